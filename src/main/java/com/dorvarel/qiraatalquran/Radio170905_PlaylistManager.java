/*
 * Runs playlist jobs for one radio source on a single background worker, selected by the intent
 * action: load a playlist file, expand the current playlist with tracks from string-array
 * resources, or save it. Progress is kept in two places. The volatile status field is read inside
 * this instance, and the same status is committed to private SharedPreferences so that other
 * components can poll it through readStatus and its helpers. Results are announced by broadcasts.
 * The last loaded or expanded playlist is held in a static field that the expand and save actions
 * read, so a load or an explicit setCurrentPlaylist must come before either of them. A cancel
 * intent sets flags from the main thread, and the worker checks those flags after each job.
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

public class Radio170905_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD          = "com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND        = "com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE  	    = "com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL        = "com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME            	= "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID 	     	= "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID   	= "com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID         	= "com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING  	= "com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID         	= "com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS      = "com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS					= "com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_LOADED             = "com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED         = "com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED           = "com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED        		= "com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR         		= "com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the private preferences file that holds the persisted status, separate from the
	 * other radio managers.
	 */
	private static final String PREFERENCES = "com.dorvarel.qiraatalquran.Radio170905.PlaylistManager";
	private static final String STATUS      = "STATUS";
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The four fields below are volatile because onStartCommand writes them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile   fileStore;
	private volatile PlaylistBuilder expander;
	private volatile boolean        cancelled;

	public Radio170905_PlaylistManager()
	{
		super("Radio170905_PlaylistManager");
	}

	/**
	 * Reads the last status any instance committed, not this instance's field, so it can be called
	 * without the service running; it returns UNKNOWN when nothing has been stored yet. A stored
	 * name that PlaylistStatus no longer declares makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

  	static Playlist getCurrentPlaylist() 
  	{
    	return currentPlaylist;
  	}

  	static void setCurrentPlaylist(final Playlist playlist) 
  	{
    	currentPlaylist = playlist;
  	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is left alone so the file is completely written. A store that is
		// pending or running for a load is marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING // if saving, wait for it to complete.
			&& fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
			fileStore.state = TaskState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) // Loading playlist
		{
			// The status is committed before any work starts, so isLoadingOrExpanding reports true
			// for the whole load.
			setStatus(PlaylistStatus.LOADING);

			// Get data from intent; the maximum age defaults to one day
			final String filename  = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 × 60 × 60 × 1000, one day.
			final long   maxAge    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// The status has to be set before broadcastError, because the error intent carries the
			// current status name.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAge);
			
			// The cancel flag is checked after the load has returned. A store or builder cancelled
			// earlier in the life of this instance also turns the result into CANCELLED_LOADING,
			// even when a playlist was read.
			if (cancelled || (fileStore   != null && fileStore.isCancelled())
						  || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					// Notify the manager that the playlist has been loaded
					final Intent requestIntent = new Intent();
					requestIntent.setAction(BROADCAST_LOADED);
					requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist is published before the broadcast, so a receiver that
					// calls getCurrentPlaylist finds it.
					currentPlaylist = playlist;
					requestIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(requestIntent);
				}
			}
			else // Not loaded
			{
				// Notify the manager that the playlist has not been loaded
				final Intent requestIntent = new Intent();
				requestIntent.setAction(BROADCAST_NOT_LOADED);
				requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				requestIntent.putExtra(EXTRA_STATUS,   status.name());
				requestIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(requestIntent);
			}
			return;
		}

		if (ACTION_EXPAND.equals(action)) // Expanding playlist
		{
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist current = getCurrentPlaylist();
			Playlist expanded = null;

			if (current == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = current.getId();
			
			// Get data from intent
            final int  filesResId      = intent.getIntExtra(   EXTRA_FILES_RES_ID,         0);
			final int  titlesResId     = intent.getIntExtra(   EXTRA_TITLES_RES_ID,        0);
			final int  descriptionsId  = intent.getIntExtra(   EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int  trackTypesResId = intent.getIntExtra(   EXTRA_TRACK_TYPES_RES_ID,   0);
			final String saveAs        = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test. With the save extra set to true,
			// savePlaylist then rejects the null name and broadcasts ERROR_SAVING after the
			// EXPANDED broadcast.
			final boolean    save      = ( ! ("".equals(saveAs)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.getId());
				return;
			}
			else if (current != null)
			{
				final Resources resources = getResources();

				if (resources != null)
				{
					// The builder is kept in a field so that onStartCommand and onDestroy can
					// cancel it while build runs. Its id and title come from the current playlist,
					// and the track arrays are added to them.
					expander = new PlaylistBuilder(current.getId(), current.getTitle());
					if (expander != null)
					{
		                String[] files        = resources.getStringArray(filesResId);
		                String[] titles       = resources.getStringArray(titlesResId);
		                String[] descriptions = resources.getStringArray(descriptionsId);
		                String[] trackTypes   = resources.getStringArray(trackTypesResId);

                        expanded = expander
			                        .setDescription(current.getDescription())
			                        .setImage(current.getImage())
			                        .setCategory(current.getCategory())
			                        .setOptions(current.getOptions())
                                    .addTracks(files,
                                       titles, descriptions, trackTypes)
                                    .build();
					}
				}
			}

			// Cancellation of the builder takes precedence over a non-null result, so a playlist
			// built after a cancel is dropped.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				if (expanded != null)
				{
					// Notify the manager that the playlist has been expanded
					final Intent requestIntent = new Intent();
					requestIntent.setAction(BROADCAST_EXPANDED);
					requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, and before any save,
					// which then writes this expanded playlist.
					currentPlaylist = expanded;
					requestIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
					sendBroadcast(requestIntent);
				}

				if (save) 
				{
					savePlaylist(expanded, saveAs);
				}
			}
			else //  not expanded
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) // Saving playlist
		{
			// The SAVING status is committed even if savePlaylist then rejects a null playlist or
			// filename. In that case it is immediately replaced by ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			// get data from intent
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(getCurrentPlaylist(), filename);
			return;
		}

		if (ACTION_CANCEL.equals(action)) // Cancelling is handled in onStartCommand
		{
			return;
		}
	}

	@Override
	public int onStartCommand (final Intent intent,
							   final int    flags,
							   final int    startId)
	{
		// onStartCommand runs on the main thread, so a cancel takes effect at once and does not
		// wait for the queued intent. The cancelled flag is never cleared, so every later load or
		// expand handled by this instance reports a cancellation.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (fileStore != null) fileStore.state = TaskState.CANCELLED;
			if (expander  != null) expander.cancel();

			stopSelf();
		}

		// Cancel intents are still passed on to the worker queue, where onHandleIntent returns at
		// once.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename,
							      final long   maxAgeMillis)
	{
		Playlist playlist = null;
		fileStore = new PlaylistFile();

		if (fileStore != null)
    	{
			try
			{
		    	// The time is taken before the file is read. For example, with a timestamp two
		    	// hours old, the age is 7200000, which is within the default 86400000, so the
		    	// status is FRESH.
		    	final long currentTime = System.currentTimeMillis();

				fileStore.load(this, filename); // read the playlist file

				if ( ! fileStore.isCancelled() && ! fileStore.hasFailed())
				{
					final long age = currentTime - fileStore.timestamp;
					// A non-positive maximum age accepts a file of any age. A timestamp later than
					// now gives a negative age, which counts as STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
	    			{
						playlist = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else setStatus(PlaylistStatus.STALE); // older than maxAgeMillis
				}
				else if (fileStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (final FileNotFoundException fe)
        	{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe)
			{
            	// Errors other than FileNotFoundException are only logged, and the caller sees a
            	// null playlist with ERROR_LOADING.
            	ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist,
							  final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

		    // Replacing fileStore points onDestroy's SAVING check at the store that is writing.
		    fileStore = new PlaylistFile(playlist);

		    if (fileStore != null)
		    {
			    try
			    {
				    fileStore.save(this, filename); // encode and saves the playlist
				    setStatus(PlaylistStatus.SAVED);

				    final Intent requestIntent = new Intent();
				    requestIntent.setAction(BROADCAST_SAVED);
				    requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    requestIntent.putExtra(EXTRA_FILENAME, filename);
				    sendBroadcast(requestIntent);
				    return;
			    }
			    catch (final IOException ioe)
			    {
                    ioe.printStackTrace();
			    }
		    }
		}

		// Reached on invalid input and on an IOException during save. The successful path returns
		// before this line.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus playlistStatus)
	{
		status = playlistStatus;

		// Update the SharedPreferences cache
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS, playlistStatus.name());
				// commit writes synchronously rather than in the background, so a readStatus made
				// after a broadcast already sees the new value.
				editor.commit();
			}
		}
    }

	/**
	 * The current status is always attached to the error broadcast, while the filename and
	 * playlist id are attached only when they are non-null.
	 */
	private void broadcastError(final String filename,
						        final String playlistId)
	{
		// Notify the manager that there has been an error
		final Intent requestIntent = new Intent();
		requestIntent.setAction(BROADCAST_ERROR);
		requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
		requestIntent.putExtra(EXTRA_STATUS,   status.name());
		if (filename != null) requestIntent.putExtra(EXTRA_FILENAME,    filename);
		if (playlistId != null) requestIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(requestIntent);
	}

} // end PlaylistManager
