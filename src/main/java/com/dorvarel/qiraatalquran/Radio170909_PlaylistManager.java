/*
 * Manages playlists from a background IntentService: LOAD reads a stored playlist file and accepts
 * it only if it is recent enough, EXPAND builds a fuller copy of the current playlist from four
 * string-array resources and may save it, and SAVE writes the current playlist to a file. The
 * worker thread handles queued intents in order, while onStartCommand handles CANCEL immediately
 * on the main thread through volatile fields shared with that worker. Each stage is stored as a
 * PlaylistStatus in SharedPreferences, which the static helpers read, and results are sent as
 * broadcasts. A static current playlist carries data from one job to the next.
 */
package com.dorvarel.qiraatalquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio170909_PlaylistManager extends IntentService
{	
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * once set, nothing resets it for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field during EXPAND so that onStartCommand and onDestroy can cancel the build from
	 * another thread.
	 */
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Replaced by every load and save; the cancel paths mark it CANCELLED through its state field.
	 */
	private volatile PlaylistFile playlistStore;
	/**
	 * Mirrors the persisted status, and broadcastError sends this value, so each caller sets the
	 * status first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist survives the service stopping and other components can use the
	 * accessors; EXPAND reports an error while it is null.
	 */
	private static Playlist currentPlaylist;
		
	public Radio170909_PlaylistManager()
	{
		super("Radio170909_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads fully and its timestamp is within the allowed
	 * age; a streamExpirationMillis of zero or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long streamExpirationMillis)
	{
		Playlist ret = null;
		playlistStore = new PlaylistFile();		
		if (playlistStore != null)
		{
			try
			{
				long nowMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// When a load fails or is cancelled without throwing, no status is set here, so it
				// stays as the caller left it, which is LOADING when called from onHandleIntent.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// a negative age means the stored timestamp lies in the future
					long ageMillis = nowMillis - playlistStore.timestamp;
					// Example with the default 86400000 ms: an age of 3600000 is FRESH, an age of
					// 90000000 is STALE, and a negative age is STALE too.
					if (streamExpirationMillis <= 0 || 
						(ageMillis >= 0 && ageMillis <= streamExpirationMillis))
					{
						ret = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);						
				}
			}
			catch (FileNotFoundException f)
			{
				// Reported as NOT_FOUND so that receivers can tell an absent file from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}

	/**
	 * Lets any component read the last persisted status without the service running, falling back
	 * to UNKNOWN if no status was stored; only enum names are ever written, so valueOf parses
	 * them.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = contextWrapper.getSharedPreferences(
				"com.dorvarel.qiraatalquran.Radio170909.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPreferences != null && statusPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(statusPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
		
	/**
	 * Success broadcasts PLAYLIST_SAVED with the filename, while a null playlist, a null or empty
	 * name, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// While the status is SAVING, onDestroy does not cancel the file task, so the write
			// can finish.
			setStatus(PlaylistStatus.SAVING);			
			playlistStore = new PlaylistFile(playlist);			
			if (playlistStore != null)
			{			
				try
				{
					playlistStore.save(this, filename);
					// Reached only if save did not throw, so any failure leaves this false for the
					// check below.
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					
					Intent saveBroadcast = new Intent();
					saveBroadcast.setAction("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					saveBroadcast.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saveBroadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field serves broadcasts from this instance, and the synchronous commit makes the value
	 * visible to getStoredStatus straight away.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences statusPreferences = getSharedPreferences("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager",
				Context.MODE_PRIVATE);
		if (statusPreferences != null)
		{
			SharedPreferences.Editor statusEditor = statusPreferences.edit();
			if (statusEditor != null)
			{
				statusEditor.putString("STATUS", status.name());
				statusEditor.commit();
			}
		}	
	}	

	/**
	 * The extras carry the current status and, when given, the filename for LOAD and SAVE or the
	 * playlist id for EXPAND.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastError = new Intent();
		broadcastError.setAction("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			broadcastError.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			broadcastError.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		sendBroadcast(broadcastError);
	}	
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();		
	}
	
	@Override
	public void onDestroy()
    {
		// On shutdown, pending or running tasks are cancelled, except a file task during SAVING,
		// so an ongoing write is allowed to complete.
		if (status != PlaylistStatus.SAVING && 
			playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))		
			playlistStore.state = TaskState.CANCELLED;		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
    }	

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.action.LOAD".equals(action))
			{
				// Persisted before the read so the static helpers see the job as busy.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				// Without this extra the maximum age is 86400000 ms, 24 hours.
				long streamExpirationMillis = intent.getLongExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, streamExpirationMillis);
					// A cancel during the load can appear in the flag or in either task's state;
					// any of them yields CANCELLED_LOADING, and a playlist that was read is
					// discarded.
					if (!cancelled && 
						(playlistStore == null || !playlistStore.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before broadcasting, so a receiver that reads
								// getCurrentPlaylist sees this playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
							// The status carries the reason loadPlaylist left, for example STALE
							// or NOT_FOUND.
							broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", status.name());					
							broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Held in a local, so a later reassignment of the static field does not change the
				// playlist used by this job.
				Playlist playlistToExpand = currentPlaylist;
				String playlistToExpandId = null;
				if (playlistToExpand != null)
				{
					playlistToExpandId = playlistToExpand.getId();
					// Each resource id must be given, since getStringArray throws
					// Resources.NotFoundException for the default 0.
					int filesResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
					// save can be true with a null filename, in which case savePlaylist reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(
							"com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The result copies the id, title, description, category, image and
							// language of the current playlist and adds tracks from the four
							// parallel arrays.
							playlistExpander = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getTitle());
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								playlist = playlistExpander.setDescription(playlistToExpand.getDescription())
									.setCategory(playlistToExpand.getCategory())
									.setImage(playlistToExpand.getImage())
									.setLanguage(playlistToExpand.getLanguage())
									.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled by onStartCommand during the build is reported as a
					// cancellation instead of using its result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast, so the status then moves to SAVED or
						// ERROR_SAVING.
						if (save)
							savePlaylist(playlist, filename);							
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Reached only when the status is not already CANCELLED_EXPANDING, so a
						// cancel reported earlier is not also sent as an error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.action.SAVE".equals(action))
			{		
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null one leads to ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Acts on CANCEL on the main thread while a job may still be running on the worker thread;
	 * super still queues the intent, which onHandleIntent then ignores.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    { 
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		if ("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.action.CANCEL".equals(action))
    		{
    			// The flag stops jobs that have no task object yet, while the two calls below stop
    			// tasks already under way.
    			cancelled = true;
    			if (playlistStore != null)
					playlistStore.state = TaskState.CANCELLED;
    			if (playlistExpander != null)
    				playlistExpander.cancel();
				// Called without a start id, so the service stops even if other intents are
				// waiting.
				stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
}
