/*
 * Runs playlist load, save and expand requests in turn on the IntentService worker thread and
 * announces each result by broadcast, using its own preferences file and action names. Every step
 * stores a PlaylistStatus in a field and in that preferences file, read back by the static
 * readStatus helpers. A static current playlist is filled by LOAD and EXPAND, saved by SAVE and
 * expanded by EXPAND, so those two rely on an earlier LOAD or setCurrentPlaylist. CANCEL is acted
 * on in onStartCommand on the main thread, flagging the instance and cancelling the store or
 * builder in use.
 */
package com.dorvarel.qiraatalquran;

import android.app.IntentService;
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
public class Radio170904_PlaylistManager extends IntentService {
	/**
	 * Volatile since the worker thread writes it and onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A fresh PlaylistFile for each load and save; cancelled from onStartCommand and onDestroy via
	 * its state field.
	 */
	private volatile PlaylistFile playlistStore;
	/**
	 * Survives after its expansion finishes and is also consulted by LOAD's cancellation test.
	 */
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Once set by CANCEL it stays set, so every later LOAD with a filename and EXPAND with a
	 * source playlist here reports cancellation.
	 */
	private volatile boolean cancelRequested;
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Yields UNKNOWN while no status is stored; valueOf throws IllegalArgumentException when the
	 * stored text matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusFromStore = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						"com.dorvarel.qiraatalquran.Radio170904.PlaylistManager",
						MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				statusFromStore = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return statusFromStore;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also reads as loading here, and as saving in isSaving, because an expansion can
	 * end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		Radio170904_PlaylistManager.currentPlaylist = newPlaylist;
	}

	/**
	 * Sends whatever status is current, so callers set the failure status before calling; filename
	 * and playlist id appear only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(
						"com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS",
						status.name());
		if (filename != null)
			broadcastIntent
					.putExtra(
							"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
							filename);
		if (playlistId != null)
			broadcastIntent
					.putExtra(
							"com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously after the field is set, so readStatus in another component sees
	 * the change once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvarel.qiraatalquran.Radio170904.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor configeditor = prefs.edit();
			if (configeditor != null) {
				configeditor.putString("STATUS", status.name());
				configeditor.commit();
			}
		}
	}

	/**
	 * Gives back a playlist only for a load that was neither cancelled nor failed and is within
	 * age; otherwise null, with status naming the reason or untouched on cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
		Playlist playlist = null;
		playlistStore = new PlaylistFile();
		if (playlistStore != null)
			try {
				// Read before loading so the load's own duration is not counted as age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				} else {
					long lastModifiedMSecs = playlistStore.timestamp;
					long lapsedMSecs = now - lastModifiedMSecs;
					// A limit of zero or less skips the check. With the 86400000 ms (24 hour)
					// default and a file 90000000 ms old, lapsedMSecs is over the limit, giving
					// STALE; a future timestamp makes lapsedMSecs negative and is STALE as well.
					if ((maxAgeMSecs > 0)
							&& ((lapsedMSecs < 0) || (lapsedMSecs > maxAgeMSecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch precedes the IOException one because FileNotFoundException extends
				// it; in the other order NOT_FOUND would never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Fails straight away with ERROR_SAVING for a null playlist or a null or empty filename;
	 * otherwise writes through a new PlaylistFile and sends PLAYLIST_SAVED with the filename on
	 * success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// With SAVING set, onDestroy will not cancel this store, so stopping the service
			// leaves the write to finish.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			} else
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
							.putExtra(
									"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	public Radio170904_PlaylistManager() {
		super("Radio170904_PlaylistManager");
	}

	/**
	 * Intents arrive here one by one, so LOAD, SAVE and EXPAND handling never runs concurrently in
	 * one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				final long maxAgeMSecs = intent
						.getLongExtra(
								"com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMSecs);
					// Tested ahead of the result, so a cancel during loading is reported even if a
					// playlist was read.
					if (cancelRequested
							|| ((playlistStore != null) && playlistStore
									.isCancelled())
							|| ((playlistExpander != null) && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist == null) {
						// Includes the status from loadPlaylist, for example STALE, NOT_FOUND or
						// ERROR_LOADING, telling receivers why no playlist came back.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent
								.putExtra(
										"com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS",
										status.name());
						broadcastIntent
								.putExtra(
										"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(broadcastIntent);
					} else if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist changes only on success; stale or failed loads leave
						// the earlier one.
						currentPlaylist = newPlaylist;
						broadcastIntent
								.putExtra(
										"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				// Writes the static playlist as it stands now, whether it came from LOAD, EXPAND
				// or setCurrentPlaylist.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// Makes a new playlist carrying the current one's metadata and tracks from four
				// string-array resources named by ids in the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist origPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String filename = "";
				boolean storeExpandedPlaylist = false;
				String playlistId = null;
				if (origPlaylist != null) {
					playlistId = origPlaylist.getId();
					final int filesNamesArrayId = intent
							.getIntExtra(
									"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesArrayId = intent
							.getIntExtra(
									"com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsArrayId = intent
							.getIntExtra(
									"com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesArrayId = intent
							.getIntExtra(
									"com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
					// Since "".equals(null) is false, a null filename still passes, and the save
					// that follows ends with ERROR_SAVING.
					storeExpandedPlaylist = (!"".equals(filename) && intent
							.getBooleanExtra(
									"com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (origPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistBuilder(
									origPlaylist.getId(), origPlaylist.getTitle());
							if (playlistExpander != null) {
								String[] filesNames = res
										.getStringArray(filesNamesArrayId);
								String[] titles = res
										.getStringArray(titlesArrayId);
								String[] descriptions = res
										.getStringArray(descriptionsArrayId);
								String[] trackTypes = res
										.getStringArray(trackTypesArrayId);
								expandedPlaylist = playlistExpander
										.setDescription(origPlaylist.getDescription()).setAuthor(
												origPlaylist.getAuthor()).setCategory(
												origPlaylist.getCategory()).setLanguage(
												origPlaylist.getLanguage()).addTracks(filesNames,
												titles, descriptions,
												trackTypes).build();
							}
						}
					}
				}
				// a missing source playlist is always reported as an expansion error
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// already reported before building
				} else if ((origPlaylist != null) && (playlistExpander != null)
						&& playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					// Covers a missing source playlist or an empty build; without a source
					// playlistId stays null and the broadcast has no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so that receivers reading getCurrentPlaylist get
						// the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent
								.putExtra(
										"com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.getId());
						sendBroadcast(broadcastIntent);
					}
					// Happens after EXPANDED is announced and advances status to SAVED or
					// ERROR_SAVING.
					if (storeExpandedPlaylist)
						savePlaylist(expandedPlaylist, filename);
				}
			} else if ("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancellation processed in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An unfinished load is cancelled but a save underway is not; the builder is cancelled
		// regardless.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
				&& (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = TaskState.CANCELLED;
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Executes on the main thread ahead of queuing, so CANCEL acts while the worker is still
		// busy instead of waiting its turn.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelRequested = true;
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is queued all the same and is ignored by onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
