/*
 * Runs playlist jobs in an IntentService: LOAD reads a stored playlist file and checks its age,
 * EXPAND rebuilds the current playlist with tracks from four string-array resources, and SAVE
 * writes the current playlist to a file. Intents are handled one at a time on a worker thread, but
 * onStartCommand acts on CANCEL at once by flagging and cancelling the active tasks. Every step
 * records a PlaylistStatus in a field and in SharedPreferences for the static query helpers, and
 * outcomes go out as broadcasts. The static current playlist links the jobs: LOAD and EXPAND set
 * it, while EXPAND and SAVE read it.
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

public class Radio170908_PlaylistManager extends IntentService
{	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing clears it, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Builder of the running EXPAND job, kept in a field so onStartCommand and onDestroy can
	 * cancel it from the main thread.
	 */
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * File task of the latest load or save; each loadPlaylist or savePlaylist call replaces it,
	 * and onStartCommand and onDestroy mark it CANCELLED.
	 */
	private volatile PlaylistFile playlistStore;
	/**
	 * broadcastError sends this value, so callers set the status before they report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance and is shared through getCurrentPlaylist and
	 * setCurrentPlaylist; EXPAND fails unless it is set.
	 */
	private static Playlist currentPlaylist;
		
	public Radio170908_PlaylistManager()
	{
		super("Radio170908_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the stored playlist only if the file loads and is young enough, otherwise null, with
	 * the reason left in the status; a non-positive streamExpirationMillis turns the age check
	 * off.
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
				// A cancelled load returns null without changing the status, so it stays LOADING
				// when called from onHandleIntent. A failed load returns null with ERROR_LOADING.
				if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// a negative age means the stored timestamp lies in the future
					long ageMillis = nowMillis - playlistStore.timestamp;
					// Example with the default 86400000 ms: a file stamped one hour earlier has
					// age 3600000 and is FRESH, while one stamped 25 hours earlier has age
					// 90000000, so it is STALE and null is returned.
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
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// can tell the two cases apart.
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
	 * Reads the status last persisted by setStatus from any component that has a context, even
	 * when the service is not running; it returns UNKNOWN if none was stored. valueOf can parse
	 * the value because setStatus only writes enum names.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = contextWrapper.getSharedPreferences(
				"com.dorvarel.qiraatalquran.Radio170908.PlaylistManager", Context.MODE_PRIVATE);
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
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
	 * error broadcast carrying the filename; success broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// SAVING is set before the write so that onDestroy leaves this file task running
			// instead of cancelling it.
			setStatus(PlaylistStatus.SAVING);			
			playlistStore = new PlaylistFile(playlist);			
			if (playlistStore != null)
			{			
				try
				{
					playlistStore.save(this, filename);
					// Set only after save returns, so an exception leaves it false and falls
					// through to the error report below.
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					
					Intent saveBroadcast = new Intent();
					saveBroadcast.setAction("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * commit writes synchronously, so getStoredStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences statusPreferences = getSharedPreferences("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager",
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
	 * The current status serves as the reason; filename and playlist id are added only when
	 * non-null, so LOAD and SAVE errors carry a filename and EXPAND errors a playlist id.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastError = new Intent();
		broadcastError.setAction("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.ERROR");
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
		// Unfinished tasks are cancelled when the service stops, except a file task while SAVING,
		// so a write that has already begun is not cut short.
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

			if ("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.action.LOAD".equals(action))
			{
				// Stored first so that isLoadingOrExpanding reports the job while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to 86400000 ms, 24 hours, when the extra is absent.
				long streamExpirationMillis = intent.getLongExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, streamExpirationMillis);
					// A CANCEL that arrives during the load shows up in the flag or in a task's
					// state; any of these gives CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && 
						(playlistStore == null || !playlistStore.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
							// The status gives the reason for the missing playlist, such as STALE
							// or NOT_FOUND from loadPlaylist.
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
			else if ("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist playlistToExpand = currentPlaylist;
				String playlistToExpandId = null;
				// Records that a cancel was already broadcast, so the checks after the build
				// neither report it again nor add ERROR_EXPANDING.
				boolean cancelReported = false;
				if (playlistToExpand != null)
				{
					playlistToExpandId = playlistToExpand.getId();
					// All four resource ids must be supplied, because getStringArray cannot
					// resolve the default 0 and throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
					// A null filename still lets save be true when requested; savePlaylist then
					// reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(
							"com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
						cancelReported = true;
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expanded playlist keeps the id, title, description, category,
							// image and language of the current one, with tracks built from the
							// four parallel arrays.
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

					// A cancel from onStartCommand during the build shows as a cancelled builder
					// and takes priority over any playlist the builder returned.
					if (!cancelReported && playlistExpander != null && playlistExpander.isCancelled())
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
							broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}

						// Saving follows the EXPANDED broadcast and moves the status on to SAVED
						// or ERROR_SAVING.
						if (save)
							savePlaylist(playlist, filename);							
					}
					else if (!cancelReported)
					{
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
			else if ("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.action.SAVE".equals(action))
			{		
				// If no playlist has been loaded or expanded yet, savePlaylist receives null and
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier job; super then queues the CANCEL intent, which
	 * does nothing in onHandleIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    { 
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		if ("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.action.CANCEL".equals(action))
    		{
    			// The flag covers a job that has not yet created its task object, while marking
    			// the store and cancelling the builder stop tasks already under way.
    			cancelled = true;
    			if (playlistStore != null)
					playlistStore.state = TaskState.CANCELLED;
    			if (playlistExpander != null)
    				playlistExpander.cancel();
				// stopSelf without a start id ends the service even with intents still queued.
				stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
}
