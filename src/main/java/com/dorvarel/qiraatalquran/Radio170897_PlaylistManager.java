/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from each intent's action and reporting the outcome by broadcast. A load reads
 * a PlaylistFile, rejects it when it is older than a maximum age, and keeps the result in a static
 * playlist that callers read through getPlaylist. An expansion rebuilds that playlist with extra
 * tracks taken from string-array resources and can save it straight away. Each step stores its
 * PlaylistStatus in a field and in private SharedPreferences, so the static status checks work
 * from any ContextWrapper.
 */
package com.dorvarel.qiraatalquran;

import static com.dorvarel.qiraatalquran.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs queued intents one after another on the worker thread, while onStartCommand
 * and onDestroy run on the main thread; the volatile fields further down carry state between the
 * two.
 */
public class Radio170897_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the last status under STATUS_KEY; setStatus
	 * and readStatus must both use it.
	 */
	private static final String PLAYLIST_MANAGER_STATUS_KEY = "com.dorvarel.qiraatalquran.Radio170897.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Action and broadcast strings carry this class's own name segment, so only intents for this
	 * manager match, while the extra keys below lack it and are the same in both managers.
	 */
	private static final String ACTION_LOAD = "com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_SAVED_INTENT = "com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_MANAGER_BROADCAST_LOADED = "com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED = "com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED = "com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_FILENAME_EXTRA = "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_PARAM_STATUS = "com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_MANAGER_PARAM_PLAYLIST_ID = "com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MAX_AGE_EXTRA = "com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used when a LOAD intent has no max-age extra; a value of 0 or less turns the age check off.
	 */
	private static final long PLAYLIST_MAX_AGE_DEFAULT = 86400000L;
	/**
	 * These four extras each hold the id of a string-array resource and read as 0 when absent.
	 */
	private static final String PARAM_FILES = "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES = "com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS = "com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TYPES = "com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_AUTOSAVE = "com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared by all instances and callers; this class replaces it after a successful load or
	 * expansion, and it is the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Starts a new PlaylistFile for every call and returns a playlist only on the FRESH path;
	 * every other outcome returns null, with the reason left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pLoaded = null;
		pFile = new PlaylistFile();
		if(pFile != null) {
			try {
				//record time when we start loading the playlist
				long timeLoadingStarted = System.currentTimeMillis();
				//try to load the playlist file contents
				pFile.load(this, filename);
				// A cancelled read leaves the status at LOADING and returns null; a failed read records ERROR_LOADING.
				if(!pFile.isCancelled() && !pFile.hasFailed()) {
					//determine the age of the playlist in milliseconds (default maximum age is 24 hours)
					long age = timeLoadingStarted - pFile.timestamp;
					//if the playlist is older than the desired age or we can't get the exact age
					//return null to indicate that the playlist is stale and needs to be recreated
					if(maxAge > 0L && (age < 0L || age > maxAge)) {
						// Reached when, for example, maxAge is 86400000 and the file timestamp
						// lies 90000000 ms before the start, giving an age of 90000000, which is
						// over the limit.
						setStatus(STALE);
					}
					else {
						//create the playlist object and return it
						pLoaded = pFile.readPlaylist(this);
						setStatus(FRESH);
					}
				}
				else if(!pFile.isCancelled()) {
					setStatus(ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the general one for a missing file to be reported as NOT_FOUND.
				setStatus(NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return pLoaded;
	}
	
	/**
	 * Null until a load, an expansion or setPlaylist has stored a playlist.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted value rather than an instance field, so it works from any component; it
	 * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException for a
	 * stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences statusPrefs = cw.getSharedPreferences(PLAYLIST_MANAGER_STATUS_KEY, Context.MODE_PRIVATE);
		if(statusPrefs != null && statusPrefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, UNKNOWN.name()));
		}
		return status;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == EXPANDING);
	}
	
	/**
	 * EXPANDING counts as busy both here and in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == LOADING || ps == EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == SAVING || ps == EXPANDING);
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it writes
	 * through a new PlaylistFile and ends in SAVED with a PLAYLIST_SAVED broadcast carrying the
	 * filename, or in ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist pSave, String filename) {

		if(pSave == null || filename == null || "".equals(filename)) {
			// The status must be set first because broadcastError copies the current status into
			// the broadcast.
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(SAVING);
		// Storing it in pFile lets a CANCEL flag this save, while onDestroy skips it as long as
		// the status is SAVING.
		pFile = new PlaylistFile(pSave);
		
		if(pFile == null) {
			return;
		}
		
		try {
			pFile.save(this, filename);
			setStatus(SAVED);
			Intent saveDone = new Intent();
			saveDone.setAction(PLAYLIST_SAVED_INTENT);
			saveDone.addCategory(Intent.CATEGORY_DEFAULT);
			saveDone.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
			sendBroadcast(saveDone);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * These fields are written on the worker thread and read or flagged on the main thread, hence
	 * volatile; pFile and expander keep the most recent task and are never cleared.
	 */
	private volatile PlaylistFile pFile;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so any later LOAD or EXPAND handled by the same
	 * instance takes its cancelled path.
	 */
	private volatile boolean cancelled;
	
	/**
	 * commit writes synchronously, so the static readers see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences statusPrefs = getSharedPreferences(PLAYLIST_MANAGER_STATUS_KEY, Context.MODE_PRIVATE);
		if(statusPrefs != null) {
			Editor statusEdit = statusPrefs.edit();
			if(statusEdit != null) {
				statusEdit.putString(STATUS_KEY, status.name()).commit();
			}
		}
	}
	
	/**
	 * Callers set the status before calling, since it is copied into the broadcast; the filename
	 * and the playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent sendError = new Intent();
		sendError.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		sendError.addCategory(Intent.CATEGORY_DEFAULT);
		sendError.putExtra(PLAYLIST_MANAGER_PARAM_STATUS, status.name());
		if(filename != null) {
			sendError.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		}
		if(playlistId != null) {
			sendError.putExtra(PLAYLIST_MANAGER_PARAM_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(sendError);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public Radio170897_PlaylistManager() {
		super("Radio170897_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			//if the component was launched to handle a cancellation, set the cancelled flag
			//so we know to discard any incoming data and exit as soon as possible
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(pFile != null) {
					pFile.state = TaskState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		//if we get destroyed while the playlist file or the expansion is still busy, cancel it
		if(status != SAVING && pFile != null && (pFile.isPending() || pFile.isRunning())) {
			// Any other file task that is pending or running is marked cancelled.
			pFile.state = TaskState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				
				// Set before the filename is checked, so isLoading reports true for the whole
				// request.
				setStatus(LOADING);
				
				final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				final long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE_EXTRA, PLAYLIST_MAX_AGE_DEFAULT);
				if(filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// On return the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or it is
					// still LOADING after a cancelled read.
					Playlist p = loadPlaylist(filename, maxAge);
					
					if( !cancelled &&  //make sure the load operation wasn't cancelled
							(pFile == null || !pFile.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
						//broadcast whether the playlist could be loaded to interested listeners
						if(p != null) {
							if(p != null) {
								Intent status = new Intent();
								status.setAction(PLAYLIST_MANAGER_BROADCAST_LOADED);
								status.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver calling getPlaylist
								// gets the new playlist.
								currentPlaylist = p;
								status.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
								sendBroadcast(status);
							}
						}
						else {
							Intent status = new Intent();
							status.setAction(PLAYLIST_MANAGER_BROADCAST_NOT_LOADED);
							status.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING.
							status.putExtra(PLAYLIST_MANAGER_PARAM_STATUS, this.status.name());
							status.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
							sendBroadcast(status);
						}
					}
					else {
						// Also reached when a cancel arrives after the file was read; the loaded
						// playlist is then dropped and currentPlaylist keeps its old value.
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			
			else if(ACTION_EXPAND.equals(action)) {
				
				setStatus(EXPANDING);

				// Read once, so the expansion works on one snapshot even if setPlaylist replaces
				// the shared playlist meanwhile.
				final Playlist pToExpand = currentPlaylist;
				if(pToExpand != null) {
					final String pname = pToExpand.getId();
					Playlist pExpanded = null;
					
					final int filesResourceId = intent.getIntExtra(PARAM_FILES, 0);
					final int titlesResourceId = intent.getIntExtra(PARAM_TITLES, 0);
					final int descrsResourceId = intent.getIntExtra(PARAM_DESCRIPTIONS, 0);
					final int typesResourceId = intent.getIntExtra(PARAM_TYPES, 0);
					final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
					// A missing filename also passes this test, and savePlaylist then records
					// ERROR_SAVING.
					final boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_AUTOSAVE, false);
					
					// Taken once, so a cancel before the build is reported right here, while one
					// that arrives during the build shows only through expander.isCancelled().
					final boolean cancelledBeforeStart = cancelled;
					if(cancelledBeforeStart) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, pToExpand.getId());
						pExpanded = null;
					}
					else if(pToExpand != null) {

						Resources resources = getResources();
						if(resources != null) {

							// Kept in the field so the main thread can cancel this build while it
							// runs.
							expander = new PlaylistBuilder(pToExpand.getId(), pToExpand.getTitle());
							if(expander != null) {
								
								// Each id must name a string-array resource; an id left at 0 makes
								// getStringArray throw Resources.NotFoundException.
								String[] apnFiles = resources.getStringArray(filesResourceId);
								String[] apnTitles = resources.getStringArray(titlesResourceId);
								String[] apnDescriptions = resources.getStringArray(descrsResourceId);
								String[] apnTypes = resources.getStringArray(typesResourceId);
								// Keeps the original title, description, image and tracks, then
								// appends tracks built from the four arrays in the order they were
								// read.
								pExpanded = expander
										   .withTitle(pToExpand.getTitle())
										   .setDescription(pToExpand.getDescription())
										   .setImage(pToExpand.getImage())
										   .withTracks(pToExpand.getTracks())
										   .addTracks(apnFiles,
												apnTitles,
												apnDescriptions,
												apnTypes)
										   .build();
							}
						}
					}
					
					// The outcome checks run in this order: an early cancel has already been
					// reported, a cancelled builder gives CANCELLED_EXPANDING, a built playlist
					// gives EXPANDED, and anything else gives ERROR_EXPANDING.
					if(cancelledBeforeStart) {
						//already reported above
					} else if(expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, pname);
					} else if(pExpanded != null) {
						setStatus(EXPANDED);
						if(pExpanded != null) {
							Intent status = new Intent();
							status.setAction(PLAYLIST_MANAGER_BROADCAST_EXPANDED);
							status.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pExpanded;
							status.putExtra(PLAYLIST_MANAGER_PARAM_PLAYLIST_ID, pExpanded.getId());
							sendBroadcast(status);
						}
						if(autoSave) {
							// Runs in the same worker call, so the status moves on from EXPANDED
							// to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(pExpanded, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, pname);
					}
				}
				else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if(ACTION_SAVE.equals(action)) {
				
				// savePlaylist sets SAVING again, or ERROR_SAVING if the shared playlist or the
				// filename is missing.
				setStatus(SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
			}
			
			else if(ACTION_CANCEL.equals(action)) {
				//cancellation is handled in onStartCommand
			}
		}
	}

}
