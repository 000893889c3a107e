/*
 * Handles playlist LOAD, EXPAND and SAVE intents in sequence on the IntentService worker thread
 * and broadcasts the result of each. Loading goes through PlaylistFile with an age limit,
 * expanding copies the static current playlist's metadata into a PlaylistBuilder together with
 * tracks read from string-array resources, and saving writes the current playlist through a new
 * PlaylistFile. Each stage stores its PlaylistStatus in a field and in this class's
 * SharedPreferences, where the static query helpers read it. CANCEL is intercepted in
 * onStartCommand, which sets the cancel flag, marks the running store and builder cancelled and
 * stops the service.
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
public class Radio170896_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the main thread may cancel it in onStartCommand or onDestroy while the
	 * worker thread builds with it.
	 */
	private volatile PlaylistBuilder playlistExpander;
    /**
     * Holds the PlaylistFile of the most recent load or save; each one replaces it.
     */
    private volatile PlaylistFile playlistStore;
    
    /**
     * Raised by CANCEL and never lowered within this instance; LOAD and EXPAND both check it.
     */
    private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast send this value, so it must be set before they
	 * are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so every service instance and the static accessors share one playlist.
	 */
	private static Playlist currentPlaylist;

	public Radio170896_PlaylistManager() {
		super("Radio170896_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return Radio170896_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns null without changing the status when the store reports cancel or failure; for
	 * stale, missing or unreadable files it returns null after storing STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		this.playlistStore = new PlaylistFile();
    	if (this.playlistStore != null) {
			try {
				// The clock is read before the load, so the age counts from the start of the
				// request.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					return result;  // null
				}
				long age = now - playlistStore.timestamp;
				// A maxAge of zero or less accepts any timestamp. Otherwise, with a maxAge of one
				// hour, a file written two hours ago is STALE, and so is one whose timestamp is
				// ahead of the clock.
				if (maxAge > 0) {
					if (age < 0 || age > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return result;  // null
					}
				}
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
		// UNKNOWN is returned until setStatus has stored a value in this class's preference file.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences currentPrefs = context.getSharedPreferences(
				"com.dorvarel.qiraatalquran.Radio170896.PlaylistManager", Context.MODE_PRIVATE);
		if (currentPrefs==null) return result;
		if (currentPrefs.contains("STATUS")) {
			String currentStatus = currentPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// A stored string that is not a PlaylistStatus constant name makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(currentStatus);
		}
		return result;
	}

	/**
	 * Helper for setting the current playlist from the outside.
	 */
	static void setPlaylist(Playlist playlist) {
		Radio170896_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the given file in the provided background
	 * thread.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Any null or empty argument skips the write and goes straight to ERROR_SAVING with an
		// error broadcast.
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistFile(playlist);
	    	if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				// The status is stored before broadcasting, so receivers querying getStatus see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * commit writes synchronously, so the stored status is current when this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences currentPrefs = getSharedPreferences(
				"com.dorvarel.qiraatalquran.Radio170896.PlaylistManager", Context.MODE_PRIVATE);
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
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.ERROR");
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

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING is reported as saving as well as loading.
	 */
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
		// A store that is saving is not marked cancelled when the service is destroyed.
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
		// IntentService calls this on one worker thread for each queued intent in turn, so
		// requests never run at the same time.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
						"com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// A null or empty filename fails before any PlaylistFile is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation takes precedence: a playlist read before the cancel arrived is
				// discarded and CANCELLED_LOADING is broadcast.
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
						broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers that call getPlaylist get the loaded
						// list.
						Radio170896_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING as left by loadPlaylist, or
					// still LOADING when the store reported failure.
					broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", 
							status.name());
					broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
				return;
			} else if ("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist there is nothing to expand, and the error broadcast
				// carries neither filename nor id.
				final Playlist originalPlaylist = Radio170896_PlaylistManager.currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String originalId = originalPlaylist.getId();

				// Each missing resource id extra is read as 0 and handed as it is to
				// getStringArray.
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
				// The flag is ignored for an empty filename; with a null filename it is read, and
				// the later save fails with ERROR_SAVING.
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

							// The result copies the original's id, title, description, creation
							// time, version and flags and adds tracks from the four arrays.
							newPlaylist = this.playlistExpander
									.setDescription(originalPlaylist.getDescription())
									.setCreated(originalPlaylist.getCreated())
									.setVersion(originalPlaylist.getVersion())
									.setFlags(originalPlaylist.getFlags())
									.addTracks(files, titles, descs, types).build();

						}
					}
				}

				// Checking the builder's cancel before the null result makes a cancelled build
				// report CANCELLED_EXPANDING.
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
								"com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// The expanded list replaces the shared playlist before the broadcast.
						Radio170896_PlaylistManager.currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(
								"com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.getId());
						sendBroadcast(broadcastIntent);
					}
				}

				// The optional save follows the EXPANDED broadcast and moves the status on through
				// SAVING.
				if (save) {
					savePlaylist(newPlaylist, filename);
				}

				return;
			} else if ("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again for a valid request, or ERROR_SAVING when there
				// is no playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				savePlaylist(Radio170896_PlaylistManager.currentPlaylist,
						filename);
				return;
			} 
			
			// Cancellation is handled in onStartCommand
			if ("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.action.CANCEL".equals(action)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		// onStartCommand runs on the main thread before queueing, so CANCEL takes effect
    		// during the task in progress.
    		if ("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    			this.cancelled = true;
        		if (this.playlistStore != null) {
    				this.playlistStore.state = TaskState.CANCELLED;
        		}
    			if (this.playlistExpander != null) {
    				this.playlistExpander.cancel();
        		}
            	// Stopping the service leads to onDestroy, which cancels a builder still pending
            	// or running.
            	this.stopSelf();
    		}
    	}
    	// The CANCEL intent is still queued, and onHandleIntent returns on it without doing
    	// anything.
    	return super.onStartCommand(intent, flags, startId);
	}
}
