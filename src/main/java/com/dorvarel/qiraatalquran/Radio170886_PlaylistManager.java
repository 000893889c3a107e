/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping the
 * result in a static field that other classes read through getCurrentPlaylist. Each stage writes
 * its status both to a field and to a private SharedPreferences file, so the static helpers such
 * as isLoading can query it from any context without a service instance. LOAD fills
 * currentPlaylist from a file. EXPAND needs currentPlaylist already set and rebuilds it with
 * tracks from string-array resources, optionally saving afterwards. SAVE writes the current
 * playlist. Results go out as default-category broadcasts carrying a filename, playlist id or
 * status.
 */
package com.dorvarel.qiraatalquran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio170886_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so the status must be set before those sends.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because they are created on the worker thread and touched by
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Set only by CANCEL and not reset here, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Radio170886_PlaylistManager() {
		super("Radio170886_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs) {
		Playlist pl = null;

		playlistStore = new PlaylistFile(); 
		if (playlistStore == null)
			return pl;

		try {
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			// On cancel or failure, null is returned and the status stays at what the caller set,
			// LOADING from onHandleIntent.
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				// Nothing to load
			} else {
				long playlistAge = now - playlistStore.timestamp;
				// With the default limit of 86400000 ms, a file stamped 90000000 ms ago is STALE
				// and yields null. A future timestamp gives a negative age and is also STALE. A
				// limit of zero or below disables the check.
				if (maxPlaylistAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAgeMillisecs)) {
					// Playlist too old or reset so reacquire
					setStatus(PlaylistStatus.STALE);
				} else {
					// Load playlist contents
					pl = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (final FileNotFoundException e) {
			// A missing file gets its own status, separate from other IO errors, so
			// PLAYLIST_NOT_LOADED receivers can tell the cases apart through the STATUS extra.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return pl;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// The file name and the STATUS key must match those written in setStatus. Returns UNKNOWN
		// when nothing has been stored yet.
		SharedPreferences prefs = cw.getSharedPreferences("com.dorvarel.qiraatalquran.Radio170886.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;

		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			} else {
				try {
					playlistStore.save(this, filename);
					saved = true;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(Radio170886_PlaylistManager.broadcast.PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Radio170886_PlaylistManager.extras.FILENAME, filename);
			this.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.Radio170886.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so readStatus in other
				// components sees the new value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Radio170886_PlaylistManager.broadcast.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so every caller sets the error status before
		// calling this.
		intent.putExtra(extras.STATUS, status.name());
		if (filename != null)
			intent.putExtra(extras.FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(extras.PLAYLIST_ID, playlistId);

		this.sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as both loading and saving in these helpers.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Allow saving to continue in background once started.
		if (status != PlaylistStatus.SAVING) {
			// The store is marked cancelled unless a save is in progress, while the expander is
			// cancelled whenever it is pending or running.
			if (playlistStore != null) {
				if (playlistStore.isPending()) {
					playlistStore.state = TaskState.CANCELLED;
				}
				else if (playlistStore.isRunning()) {
					playlistStore.state = TaskState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio170886_PlaylistManager.actions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extras.FILENAME);
				// Default maximum age is one day
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(extras.MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
					// Cancellation is checked after loading. It covers the flag, the store, and an
					// expander left over from an earlier EXPAND in this instance.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Null here covers stale, missing, unreadable or failed files; the STATUS
						// extra in the broadcast says which.
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								final Intent newIntent = new Intent();
								newIntent.setAction(Radio170886_PlaylistManager.broadcast.PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = newPlaylist;
								newIntent.putExtra(extras.FILENAME, filename);
								this.sendBroadcast(newIntent);
							}
						} else {
							final Intent newIntent = new Intent();
							newIntent.setAction(Radio170886_PlaylistManager.broadcast.PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							newIntent.putExtra(extras.STATUS, status.name());
							newIntent.putExtra(extras.FILENAME, filename);
							this.sendBroadcast(newIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Radio170886_PlaylistManager.actions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// This local copy shadows the static field, so a concurrent setCurrentPlaylist
				// does not change which playlist is expanded partway through.
				final Playlist currentPlaylist = Radio170886_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.getId();
					// Callers must supply all four array ids. A missing extra gives 0, which names
					// no resource, and getStringArray then throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(Radio170886_PlaylistManager.extras.FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Radio170886_PlaylistManager.extras.TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Radio170886_PlaylistManager.extras.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Radio170886_PlaylistManager.extras.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Radio170886_PlaylistManager.extras.FILENAME);
					// An empty filename forces no save. A null filename still passes through, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false: intent.getBooleanExtra(Radio170886_PlaylistManager.extras.SAVE_AFTER_EXPANDING, false);

					if (!cancelled && currentPlaylist != null) {
						final Resources r = getResources();
						if (r != null) {
							playlistExpander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getTitle());
							if (playlistExpander != null) {
								String[] fs = r.getStringArray(filesResId);
								String[] ts = r.getStringArray(titlesResId);
								String[] ds = r.getStringArray(descriptionsResId);
								String[] ks = r.getStringArray(trackTypesResId);
								// Copies the description, image, metadata and default info from
								// the current playlist, then adds tracks from the four parallel
								// arrays.
								newPlaylist = playlistExpander.setDescription(currentPlaylist.getDescription()).setImage(currentPlaylist.getImage()).setMetadata(currentPlaylist.getMetadata()).setDefaultInfo(currentPlaylist.getDefaultInfo()).addTracks(fs, ts, ds, ks).build();
							}
						}
					} else if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
					}
					
					// Prevents a second error broadcast when the cancelled branch above has
					// already sent one.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation has already been reported above
					} else if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								final Intent newIntent = new Intent();
								newIntent.setAction(Radio170886_PlaylistManager.broadcast.PLAYLIST_EXPANDED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before broadcasting, as in LOAD.
								Radio170886_PlaylistManager.currentPlaylist = newPlaylist;
								newIntent.putExtra(extras.PLAYLIST_ID, newPlaylist.getId());
								this.sendBroadcast(newIntent);
							}
							
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(newPlaylist, filename);
							
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					
				}
				else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Radio170886_PlaylistManager.actions.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(extras.FILENAME);
				// savePlaylist sets SAVING again itself and reports ERROR_SAVING if
				// currentPlaylist is null.
				savePlaylist(Radio170886_PlaylistManager.currentPlaylist, filename);
			} else if (Radio170886_PlaylistManager.actions.CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so CANCEL can flag work
			// already running; if it were handled in onHandleIntent, it would wait behind every
			// intent queued ahead of it.
			if (Radio170886_PlaylistManager.actions.CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}

		// The CANCEL intent still goes to super and is queued, where onHandleIntent ignores it.
		int command = super.onStartCommand(intent, flags, startId);
		return command;
	}

	/**
	 * Intent extra keys shared by requests and broadcasts; senders and receivers must use these
	 * exact strings.
	 */
	static class extras {
		static final String FILENAME = "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME";
		static final String PLAYLIST_ID = "com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID";
		static final String STATUS = "com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS";
		static final String MAX_AGE_MILLISECS = "com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS";

		static final String SAVE_AFTER_EXPANDING = "com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		static final String FILES_RES_ID = "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID";

		private extras() {
			// No instantiation
		}
	}

	/**
	 * Actions accepted by onHandleIntent and onStartCommand; any other action is ignored.
	 */
	static class actions {
		static final String LOAD = "com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.action.LOAD";
		static final String EXPAND = "com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.action.EXPAND";
		static final String SAVE = "com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.action.SAVE";
		static final String CANCEL = "com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.action.CANCEL";

		private actions() {
			// No instantiation
		}
	}

	/**
	 * Actions of the broadcasts this service sends, all with CATEGORY_DEFAULT added.
	 */
	static class broadcast {
		static final String ERROR = "com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.ERROR";
		static final String PLAYLIST_LOADED = "com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = "com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = "com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED = "com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.PLAYLIST_SAVED";

		private broadcast() {
			// No instantiation
		}
	}

}
