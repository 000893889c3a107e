/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast intent. LOAD reads a file through PlaylistFile and
 * rejects it when it is older than a maximum age. EXPAND rebuilds the static current playlist with
 * tracks from four string-array resources through PlaylistBuilder, and SAVE writes the current
 * playlist back to a file. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static getStatus, isLoading, isSaving and isExpanding helpers can
 * report progress to other components. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the running task before the service stops.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio170895_PlaylistManager extends IntentService {
	
	/**
	 * Builder for the current EXPAND request; volatile because onStartCommand and onDestroy cancel
	 * it from the main thread while the worker thread uses it.
	 */
	private volatile PlaylistBuilder playlistExpander;
    /**
     * Store of the latest load or save; each loadPlaylist and savePlaylist call replaces it, and
     * the main thread may mark it CANCELLED.
     */
    private volatile PlaylistFile playlistStore;
    
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND; once set it stays set for this
     * service instance.
     */
    private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast send this value,
	 * so they report whatever status was set just before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service: LOAD and EXPAND replace it, EXPAND and SAVE read it, and
	 * other components use getPlaylist and setPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio170895_PlaylistManager() {
		super("Radio170895_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return Radio170895_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns null when the store reports cancel or failure, when the file is stale, missing or
	 * unreadable. Each of these also records a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		this.playlistStore = new PlaylistFile();
    	if (this.playlistStore != null) {
			try {
				// Taken before the load, so the age is measured from the start of the request and
				// a slow read does not add to it.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					setStatus(playlistStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
					return result;  // null
				}
				long age = now - playlistStore.timestamp;
				// With the default maxAge of 86400000, a file stamped 25 hours ago has an age
				// above the limit and is STALE. A timestamp in the future gives a negative age and
				// is STALE too. A maxAge of zero or less skips the check.
				if (maxAge > 0) {
					if (age < 0 || age > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return result;  // null
					}
				}
				// FRESH is recorded only after readPlaylist returns; an IOException from load or
				// readPlaylist goes to the catches below instead.
				result = playlistStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return result;
	}
	/**
	 * Helper for getting the current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads what setStatus stored, so any context can query the state, not only the running
		// service; UNKNOWN is returned until a status has been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences currentPrefs = context.getSharedPreferences(
				"com.dorvarel.qiraatalquran.Radio170895.PlaylistManager", Context.MODE_PRIVATE);
		if (currentPrefs==null) return result;
		if (currentPrefs.contains("STATUS")) {
			String currentStatus = currentPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(currentStatus);
		}
		return result;
	}

	/**
	 * Helper for setting the current playlist from the outside.
	 */
	static void setPlaylist(Playlist playlist) {
		Radio170895_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the given file in the provided background
	 * thread.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException during the write all end in
		// ERROR_SAVING and an error broadcast that carries the filename.
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistFile(playlist);
	    	if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver that calls getStatus already
				// sees it.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the shared preference in step; commit returns only after the write, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences currentPrefs = getSharedPreferences(
				"com.dorvarel.qiraatalquran.Radio170895.PlaylistManager", Context.MODE_PRIVATE);
		if (currentPrefs==null) return;
		SharedPreferences.Editor currentEditor = currentPrefs.edit();
		if (currentEditor==null) return;
		currentEditor.putString("STATUS", status.name());
		currentEditor.commit();
	}
	/**
	 * Broadcasts an error for the current status
	 * with optional parameters.
	 */
	private void broadcastError(String filename, String id) {
		// The status extra comes from the field, not from a parameter, so callers call setStatus
		// with the error status first.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) broadcastIntent.putExtra(
				"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", 
				filename);
		if (id != null) broadcastIntent.putExtra(
				"com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the store is left alone; otherwise a pending or running store
		// is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (this.playlistStore != null &&
					(this.playlistStore.isPending() ||
							this.playlistStore.isRunning())) {
				this.playlistStore.state = TaskState.CANCELLED;
			}
		}
		
		if (this.playlistExpander != null &&
				(this.playlistExpander.isPending() || 
						this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handle intent in the provided background thread with the provided
	 * parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands queued intents to this method one at a time on a worker thread, so
		// LOAD, EXPAND and SAVE requests never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				// The default maxAge is one day: 24 × 60 × 60 × 1000 = 86400000 milliseconds.
				final long maxAge = intent.getLongExtra(
						"com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked first, so even a playlist that was read successfully is
				// dropped and reported as CANCELLED_LOADING.
				if (this.cancelled || 
						(this.playlistStore != null &&
						this.playlistStore.isCancelled()) ||
						(this.playlistExpander != null &&
						this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so receivers can fetch
						// it with getPlaylist.
						Radio170895_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, including when the store reported failure.
					broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", 
							status.name());
					broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
				return;
			} else if ("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist left by an earlier LOAD, EXPAND or setPlaylist;
				// with none, the error broadcast carries no id.
				final Playlist originalPlaylist = Radio170895_PlaylistManager.currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String originalId = originalPlaylist.getId();

				// A missing resource id extra defaults to 0, and that value is passed unchanged to
				// getStringArray below.
				final int resid_files = intent.getIntExtra(
						"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", 0);
				final int resid_titles = intent.getIntExtra(
						"com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int resid_descs = intent.getIntExtra(
						"com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int resid_types = intent.getIntExtra(
						"com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String filename = intent.getStringExtra(
						"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean save = "".equals(filename) ? false : intent
						.getBooleanExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist newPlaylist = null;

				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.getId());
					return;
				} else if (originalPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						this.playlistExpander = new PlaylistBuilder(
								originalPlaylist.getId(), originalPlaylist.getTitle());
						if (this.playlistExpander != null) {
							String[] files = res.getStringArray(resid_files);
							String[] titles = res.getStringArray(resid_titles);
							String[] descs = res.getStringArray(resid_descs);
							String[] types = res.getStringArray(resid_types);

							// The new playlist keeps the original id, title, description, creation
							// time, version and flags, and gains the tracks built from the four
							// arrays.
							newPlaylist = this.playlistExpander
									.setDescription(originalPlaylist.getDescription())
									.setCreated(originalPlaylist.getCreated())
									.setVersion(originalPlaylist.getVersion())
									.setFlags(originalPlaylist.getFlags())
									.addTracks(files, titles, descs, types).build();

						}
					}
				}

				// A builder cancel is checked before the null result, so a cancel is reported as
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (this.playlistExpander != null &&
						this.playlistExpander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
					return;
				} else if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so a receiver that calls getPlaylist gets
						// the expanded list.
						Radio170895_PlaylistManager.currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(
								"com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.getId());
						sendBroadcast(broadcastIntent);
					}
				}

				// The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(newPlaylist, filename);
				}

				return;
			} else if ("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				savePlaylist(Radio170895_PlaylistManager.currentPlaylist,
						filename);
				return;
			} 
			
			// Cancellation is handled in onStartCommand
			if ("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.action.CANCEL".equals(action)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		// This runs on the main thread before the intent is queued, so a CANCEL reaches the
    		// task in progress instead of waiting behind it.
    		if ("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    			this.cancelled = true;
        		if (this.playlistStore != null) {
    				this.playlistStore.state = TaskState.CANCELLED;
        		}
    			if (this.playlistExpander != null) {
    				this.playlistExpander.cancel();
        		}
            	// stopSelf leads to onDestroy, which cancels a builder that is still pending or
            	// running.
            	this.stopSelf();
    		}
    	}
    	// The CANCEL intent is still queued through super, and onHandleIntent returns on it
    	// without doing anything.
    	return super.onStartCommand(intent, flags, startId);
	}
}
