/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome by broadcast. The status is kept in a volatile field and also
 * written to private shared preferences, so the static helpers can answer from any ContextWrapper
 * without binding to the service. A single static playlist connects the actions: LOAD fills it
 * from a file, EXPAND replaces it with a copy whose tracks come from string-array resources and
 * may then save it, and SAVE writes it out. CANCEL is acted on in onStartCommand on the main
 * thread, so it reaches a task that is already running on the worker thread.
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

public class Radio170910_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND set it, EXPAND and SAVE
	 * read it, and other code reaches it through the accessors below.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these and the main thread reads them in
	 * onStartCommand and onDestroy to cancel the running task.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder expander;

	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field
	 * rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL start command; LOAD checks it after loading, and EXPAND checks it before
	 * building.
	 */
	private volatile boolean cancelled;
	
	public Radio170910_PlaylistManager()
	{
		super("Radio170910_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status, so it can be called while the service is not running, and a
	 * status left over from an earlier run still counts.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = wrapper.getSharedPreferences("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((preferences != null) && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	/**
	 * commit writes synchronously, so the new status is already stored before any broadcast that
	 * follows, and receivers calling getStatus see it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads without being cancelled or failing and is young
	 * enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * LOADING left unchanged after a cancelled or failed load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		Playlist result = null;
		
		playlistFile = new PlaylistFile();
		
		if (playlistFile != null)
		{
			try
			{
				// Taken before loading, so time spent in load is not counted toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// With the default one-day limit of 86,400,000 ms, a file saved 25 hours
					// earlier has an age of 90,000,000 ms and is STALE; a timestamp in the future
					// gives a negative age, which is also STALE unless maxAgeMS is non-positive.
					long age = (now - playlistFile.timestamp);

					// A non-positive maximum age accepts a saved playlist of any age
					if ((maxAgeMS <= 0) || ((age >= 0) && (age <= maxAgeMS)))
					{
						result = playlistFile.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported separately.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Refuses a null playlist or a null or empty filename; every path that does not reach SAVED
	 * ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean isSaved = false;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new PlaylistFile(playlist);
			
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					
					isSaved = true;
				}
				catch (IOException ioe)
				{
					isSaved = false;
					
					ioe.printStackTrace();
				}
				
				if (isSaved)
				{
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					
					// The early return keeps the error path below for failures only.
					return;
				}
			}
		}
			
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status field, so callers set the status before calling this; the filename
	 * and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; loading and expanding are cancelled
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null))
		{
			// The file task is cancelled by setting its state directly; the loader is expected to
			// notice this state itself.
			if (playlistFile.isRunning() || playlistFile.isPending())
				playlistFile.state = TaskState.CANCELLED;
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * IntentService delivers the queued intents here one at a time on its worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				// If the caller gives no limit, a file counts as fresh for 1000 × 60 × 60 × 24 =
				// 86,400,000 ms, one day.
				long maxAgeMS = intent.getLongExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));
				Playlist playlist = null;
				
				if ((filename != null) && !"".equals(filename))
				{				
					playlist = loadPlaylist(filename, maxAgeMS);
					
					// Any cancellation, whether the flag, the file task or the builder, turns into
					// CANCELLED_LOADING, even if a playlist was already read.
					if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && 
						((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The shared playlist is replaced only when a load succeeds; a
								// failed load leaves the previous one in place.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
	
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Receivers learn why from the status extra, for example STALE or
							// NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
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
			else if ("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlist != null)
				{
					String playlistId = playlist.getId();
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException otherwise, and nothing here catches it.
					int filesId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
					// A save needs the flag and a filename that is not empty; a null filename
					// still passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
						
						if (resources != null)
						{
							// The builder takes the id and title from the current playlist, copies
							// the remaining metadata, and adds tracks from the four resource
							// arrays.
							expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
							
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								
								expandedPlaylist =
									expander
										.setDescription(playlist.getDescription())
										.setAuthor(playlist.getAuthor())
										.setCategory(playlist.getCategory())
										.setImage(playlist.getImage())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// A cancelled builder wins over any result it produced; if nothing was built
					// and the status is not already cancelled, the request ends in
					// ERROR_EXPANDING.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// get the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

							sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{					
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}
	
	/**
	 * Runs on the main thread before super queues the intent, so cancellation takes effect at once
	 * instead of waiting behind the running request; the queued CANCEL then does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (playlistFile != null)
					playlistFile.state = TaskState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
