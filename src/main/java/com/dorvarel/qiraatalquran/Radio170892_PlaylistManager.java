/*
 * Loads, expands and saves a playlist on an IntentService worker thread. LOAD reads a file through
 * PlaylistFile and keeps it only if it is recent enough. EXPAND passes the shared static playlist
 * through PlaylistBuilder to append tracks named by string-array resources, and SAVE writes that
 * playlist out. Progress is kept as a PlaylistStatus both in a field and under the key STATUS in
 * this class's own preferences file, which the static query helpers read, and every result is
 * announced by broadcast. EXPAND and SAVE depend on a playlist already set by LOAD or setPlaylist.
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

public class Radio170892_PlaylistManager
	extends IntentService
{
	/**
	 * Volatile since the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile PlaylistFile storage;
	/**
	 * Kept from the latest EXPAND so a cancel can reach it; later LOAD requests in this instance
	 * also consult its cancelled state.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Only CANCEL sets this and nothing clears it, so later LOAD and EXPAND requests with valid
	 * input in this instance end cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it survives between service instances; only a successful LOAD or EXPAND replaces
	 * it.
	 */
	static private Playlist currentPlaylist;

	public Radio170892_PlaylistManager() {
		super("Radio170892_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Yields a playlist only when the load neither failed nor was cancelled and the age check
	 * passes; a cancelled, unfailed load leaves the status unchanged and returns null, so
	 * onHandleIntent reports the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		storage = new PlaylistFile();
		if (storage != null) {
			try {
				long then = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Measured from just before loading, e.g. with maxAge 86400000 a file stamped
					// 3600000 ms earlier is FRESH, and one stamped in the future has negative age
					// and is STALE.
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
	 * Gives UNKNOWN when nothing is stored; setStatus stores only enum names, so what it writes
	 * parses back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips to ERROR_SAVING, and an IOException from
	 * save lands on the same status and error broadcast.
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
					broadcast.setAction("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
		SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				// commit is synchronous, so readStatus from another component sees this value as
				// soon as setStatus returns.
				prefEditor.putString("STATUS", status.name()).commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is read from the field, so the failing status must be set before calling
	 * this.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.ERROR");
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
		// While the status is SAVING the file task is not marked cancelled, so a running save
		// continues.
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
			if ("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				// Missing extra means a maximum age of 86400000 ms, i.e. 24 hours.
				final long maxAge = intent.getLongExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null); 
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Any cancel flag, whether on this instance, the file or a builder left over from
				// an earlier EXPAND, makes the load CANCELLED_LOADING, even if a playlist was
				// read.
				if (!cancelled && ((storage == null) || !storage.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Forwards the status loadPlaylist set, such as STALE or NOT_FOUND, as the
						// reason nothing loaded.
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
			
			else if ("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// If no playlist is shared yet, the request ends in ERROR_EXPANDING without a
				// playlist id.
				Playlist playlist = Radio170892_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String id = playlist.getId();
					// Absent resource-id extras come back as 0, and that value goes to
					// getStringArray unchanged.
					final int filesId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
					// A null filename is not caught here; the save is then tried and savePlaylist
					// reports ERROR_SAVING.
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
						
								// Old id, title, tracks, current index and repeat mode carry over,
								// and the resource tracks are appended after the existing ones.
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
				
					// A cancel during the build throws away the built playlist even though build
					// returned.
					if ((expander != null) && expander.isCancelled()) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcast);
						}
						// Follows the EXPANDED broadcast and moves the status on to SAVING, then
						// SAVED or ERROR_SAVING.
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
			
			else if ("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.action.SAVE".equals(action)) {
				// Set before savePlaylist checks its arguments, so a rejected request still shows
				// SAVING first.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			
			else if ("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread ahead of the queue, so it reaches work the worker
				// is already doing; the CANCEL intent is still queued by super and does nothing in
				// onHandleIntent.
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
