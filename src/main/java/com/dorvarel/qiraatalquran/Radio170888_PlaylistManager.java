/*
 * Runs playlist jobs on an IntentService worker thread, chosen by the intent action: LOAD reads a
 * saved file and accepts it only within a maximum age, EXPAND adds tracks from string-array
 * resources to the shared playlist, SAVE writes the shared playlist to a file, and CANCEL stops
 * the current job. Results go into a static playlist field and out as broadcasts. Each status
 * change is persisted to private SharedPreferences, which the static helpers read from other
 * components. CANCEL is handled in onStartCommand on the main thread, where it sets a flag and
 * cancels the file and builder tasks that the worker checks after each step.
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

public class Radio170888_PlaylistManager extends IntentService {
	/**
	 * Current file task for a load or save, written by the worker and cancelled from the main
	 * thread, hence volatile.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder expander;
	/**
	 * Raised by CANCEL and not reset anywhere in this class, so it stays true for all later jobs
	 * handled by this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Status most recently set; error and not-loaded broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static shared playlist, replaced only by a successful load or expand and consumed by EXPAND
	 * and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Radio170888_PlaylistManager() {
		super("Radio170888_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads inFileName and returns its playlist only if it is within the allowed age, otherwise
	 * null with status explaining why. Example: expiry 3600000 and a file saved 2 hours earlier
	 * give timeDiff 7200000 > 3600000, so the status is STALE and the result is null. Negative
	 * timeDiff, a future timestamp, is also STALE, and expiry 0 accepts any age.
	 */
	private Playlist loadPlaylist(String inFileName, long expiryTimeMilisecs) {
		Playlist toReturn = null;
		
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Captured before load so the loading time itself is not added to the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, inFileName);
				// A cancelled or failed task that threw nothing sets no status here, leaving
				// LOADING in place and returning null.
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					long timeDiff = now - playlistFile.timestamp;
					if (expiryTimeMilisecs > 0 && (timeDiff < 0 || timeDiff > expiryTimeMilisecs)) {
						// La lista guardada es más antigua que el tiempo de expiración permitido.
						setStatus(PlaylistStatus.STALE);
					} else {
						toReturn = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return toReturn;
	}
	
    /**
     * Returns UNKNOWN until setStatus has written a value; valueOf throws IllegalArgumentException
     * for a stored name with no matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;

    	SharedPreferences preferences = 
    			contextWrapper.getSharedPreferences("com.dorvarel.qiraatalquran.Radio170888.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null) {
    		if (preferences.contains("STATUS")) {
    			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			statusToReturn = PlaylistStatus.valueOf(statusName);
    		}
    	}

    	return statusToReturn;
    }
    
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Saves the playlist and broadcasts PLAYLIST_SAVED. Null or empty inputs and IOException each
	 * lead to ERROR_SAVING and an ERROR broadcast carrying the file name when it is known.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// onDestroy skips cancelling the file task while status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new PlaylistFile(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.dorvarel.qiraatalquran.Radio170888.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Keeps the status in memory for broadcasts and persists it with a synchronous commit, so the
	 * static readers see it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = 
				getSharedPreferences("com.dorvarel.qiraatalquran.Radio170888.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * ERROR broadcast whose STATUS extra is the current status; FILENAME and PLAYLIST_ID appear
	 * only when given non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dorvarel.qiraatalquran.Radio170888.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reflects only the persisted status, which may belong to a job that is no longer running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}
	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// Lets an ongoing save finish, otherwise marks a running or pending file task cancelled
		// through its state field.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isRunning() || playlistFile.isPending()) {
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Invocado por Android en un thread secundario tan pronto se sirve una orden de ejecutar una acción.
	 * Ejecuta sincrónicamente la acción, por lo que bloquea el thread secundario hasta que se completa la misma.
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvarel.qiraatalquran.Radio170888.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				final long expiryTimeMilisecs = 
						intent.getLongExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, expiryTimeMilisecs);
					// Any of the cancel flags, raised from onStartCommand during the load,
					// overrides a successful read and yields CANCELLED_LOADING.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction("com.dorvarel.qiraatalquran.Radio170888.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful, uncancelled load replaces the shared
								// playlist.
								currentPlaylist = playlist;
								intent2.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(intent2);
							}
						} else {
							// Receivers get the reason through STATUS, which is STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the task failed without an exception.
							Intent intent2 = new Intent();
							intent2.setAction("com.dorvarel.qiraatalquran.Radio170888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", status.name());
							intent2.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(intent2);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// Missing or empty file name: nothing is read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.dorvarel.qiraatalquran.Radio170888.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes the shared playlist as it stands now, from a prior LOAD or
				// setCurrentPlaylist.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.getId();
					// Missing resource-id extras default to 0.
					int filesResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String clonePath = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
					// Saving is skipped for an empty clonePath; a null clonePath keeps the flag,
					// and savePlaylist reports ERROR_SAVING for it.
					boolean saveAfterExpanding = ("".equals(clonePath)) ? false : intent.getBooleanExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
						playlist = null;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field before building, so onStartCommand and
							// onDestroy can cancel this builder mid-build.
							expander = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getTitle());
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypeTitles = res.getStringArray(trackTypesResId);
								// Copies title, tracks and description from the shared playlist,
								// then adds the tracks described by the resource arrays.
								playlist = 
									expander
										.withTitle(playlistToExpand.getTitle())
										.withTracks(playlistToExpand.getTracks())
										.setDescription(playlistToExpand.getDescription())
											.addTracks(files, titles, descriptions, trackTypeTitles)
												.build();
							}
						}
					}
					
					// A builder cancelled during the build is reported as CANCELLED_EXPANDING
					// whatever build returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction("com.dorvarel.qiraatalquran.Radio170888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent2.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(intent2);
						}
						// Runs after the expanded playlist is published and broadcast; its own
						// success or error broadcast follows.
						if (saveAfterExpanding) {
							savePlaylist(playlist, clonePath);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						// Sólo si la expansión no fue cancelada.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no shared playlist to expand, the error has no file name or id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dorvarel.qiraatalquran.Radio170888.PlaylistManager.action.SAVE".equals(action)) {
				// Recorded up front so the request shows as SAVING even if savePlaylist rejects
				// its inputs at once.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME"));
			} else if ("com.dorvarel.qiraatalquran.Radio170888.PlaylistManager.action.CANCEL".equals(action)) {
				// La cancelación ya se atiende en onStartCommand.
			}
		}
	}
	
	/**
	 * Called on the main thread for every intent before it is queued for onHandleIntent, so a
	 * CANCEL reaches the running job at once; the CANCEL intent is still queued and ignored later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Interceptamos sin esperar a que termine de procesar la acción, para cancelar inmediatamente.
		if (intent != null && "com.dorvarel.qiraatalquran.Radio170888.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Raised before cancelling the tasks so the worker sees it at its next check even if
			// no task was created yet.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// La llamada a super lanza onHandleIntent sobre el thread secundario del IntentService.
		return super.onStartCommand(intent, flags, startId);
	}
}
