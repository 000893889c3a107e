/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist through
 * PlaylistFile and accepts it only if it is young enough, EXPAND rebuilds the shared static
 * playlist with PlaylistBuilder by appending tracks from string-array resources, and SAVE writes
 * that playlist to a file. Each step records a PlaylistStatus in a field and in a private
 * preferences file, so the static helpers can report progress to any component with a context.
 * Each outcome goes out as a broadcast. EXPAND and SAVE use the static playlist, so a LOAD or
 * setPlaylist call must come first or they end in an error status.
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

public class Radio170891_PlaylistManager
	extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile PlaylistFile storage;
	/**
	 * Builder of the latest EXPAND, kept so CANCEL or onDestroy can cancel it; later LOAD requests
	 * in this instance also check its cancelled state.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL request and never cleared, so later LOAD and EXPAND requests with valid
	 * input end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it only on success.
	 */
	static private Playlist currentPlaylist;

	public Radio170891_PlaylistManager() {
		super("Radio170891_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and its age fits; a
	 * cancelled but not failed load sets no status here and returns null, leaving onHandleIntent
	 * to report the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		storage = new PlaylistFile();
		if (storage != null) {
			try {
				long then = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Age counts from just before the load began, e.g. with maxAge 86400000 a file
					// stamped 7200000 ms earlier is FRESH, while a future timestamp gives a
					// negative age and is STALE.
					long age = then - storage.timestamp;
					// a non-positive maximum age accepts any saved playlist
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						Playlist playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						return playlist;
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (Playlist)null;
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; setStatus writes only enum names, so values
	 * written here parse back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING, and an
	 * IOException falls through to the same status and error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistFile(playlist);
			if (storage == null) {
				return;
			}
			else {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				}
				catch (IOException x) {
					x.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null); 
	}

	// the status is also persisted so other components can query it
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				// commit writes synchronously, so once setStatus returns, readStatus elsewhere
				// sees the new value.
				prefEditor.putString("STATUS", status.name()).commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers must set the failing status first.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
		if (id != null) broadcast.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Storage is left alone while the status is SAVING, so a save in progress is not marked
		// cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
			storage.state = TaskState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 86400000 ms, i.e. 24 hours.
				final long maxAge = intent.getLongExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null); 
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);

				// A cancel flag on this instance, the file or a builder left from an earlier
				// EXPAND turns the result into CANCELLED_LOADING, even if a playlist was read.
				if (!cancelled && ((storage == null) || !storage.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						broadcast.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, (String)null);
				}
			}
			
			else if ("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no shared playlist the request ends in ERROR_EXPANDING with no playlist id.
				Playlist playlist = Radio170891_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String id = playlist.getId();
					// A missing resource-id extra gives 0, which is passed to getStringArray
					// unchanged.
					final int filesId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so a save may still be tried and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveWhenDone = (!"".equals(filename)) && intent.getBooleanExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.getId());
						playlist = null;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
						
								// The result keeps the old id, title, tracks, current index and
								// repeat mode and appends the resource tracks after them.
								playlist = expander
									  .withTitle(playlist.getTitle())
									  .withTracks(playlist.getTracks())
									  .withCurrentTrack(playlist.getCurrentIndex())
									  .setRepeatMode(playlist.getRepeatMode())
									  .addTracks(files, titles, descriptions, trackTypes)
									  .build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					
					// A cancel that lands while the builder runs discards its result even though
					// build returned.
					if ((expander != null) && expander.isCancelled()) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast and moves the status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveWhenDone) savePlaylist(playlist, filename);
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, id); 
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null); 
				}
			}

			else if ("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.action.SAVE".equals(action)) {
				// Readers see SAVING even for a request that savePlaylist then rejects.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}

			else if ("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so this
				// reaches work already under way; super still queues the CANCEL intent, which
				// onHandleIntent ignores.
				cancelled = true;
				if (storage != null) {
					storage.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
