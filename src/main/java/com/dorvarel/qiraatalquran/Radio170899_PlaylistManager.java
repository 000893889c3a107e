/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast whose action carries this service's name. The playlist
 * being worked on sits in a static field that callers share through getCurrentPlaylist and
 * setCurrentPlaylist. A successful load or expand replaces it, and expand and save read it, so a
 * load is needed before the other two have anything to work on. Every state change goes through
 * setStatus, which also persists it in SharedPreferences, so the static is...Expanding helpers can
 * report progress to other components. A CANCEL intent is acted on at once in onStartCommand,
 * which flags the service and its live tasks before stopping it.
 */
package com.dorvarel.qiraatalquran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio170899_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a service instance and every caller in the process sees it; it stays
	 * null until a load or expand succeeds.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set only in onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * a new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The store used by the latest load or save, kept in a field so onStartCommand and onDestroy
	 * can mark it cancelled while the worker thread is using it.
	 */
	private volatile PlaylistFile storageTask;
	
	/**
	 * The builder from the latest expand; it stays set after that expand ends, so later requests
	 * handled by the same instance still see whether it was cancelled.
	 */
	private volatile PlaylistBuilder expanderTask;
	
	
	public Radio170899_PlaylistManager() {
		super("Radio170899_PlaylistManager");
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Returns the stored playlist, or null with the status left at STALE, NOT_FOUND or
	 * ERROR_LOADING. The time is taken before the load, so age counts from when the request began.
	 * With maxAge 86400000 and a stored timestamp 90000000 ms before now, age exceeds maxAge and
	 * the result is STALE. A timestamp later than now also counts as stale, and a maxAge of zero
	 * or less skips the age check entirely.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storageTask = new PlaylistFile();
		if (storageTask != null) {
			try {
				long now = System.currentTimeMillis();
				storageTask.load(Radio170899_PlaylistManager.this, filename);
				// If the store reports cancelled or failed without throwing, the status is set to
				// ERROR_LOADING here (a cancel is then reported by the caller) and null is returned.
				if (!storageTask.isCancelled() && !storageTask.hasFailed()) {
					long age = now - storageTask.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {		
						playlist = storageTask.readPlaylist(Radio170899_PlaylistManager.this); // get the playlist from the store task
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;
	}

	
	/**
	 * Reads the status persisted by setStatus, so it reflects the last state any request wrote,
	 * not only a running one; it is UNKNOWN if nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
			storedStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
	 * playlist, a null or empty filename, or an IOException ends instead with ERROR_SAVING and an
	 * error broadcast. The return after the success broadcast keeps the error path below from also
	 * running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			storageTask = new PlaylistFile(playlist);
			if (storageTask != null) {
				try {
					storageTask.save(Radio170899_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    		intent.addCategory(Intent.CATEGORY_DEFAULT);
		    		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
		    		sendBroadcast(intent);
		    		return;
				} catch (IOException e) {
					// Just fall through to exit via the error status setting below
					e.printStackTrace();
				}				
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}


	/**
	 * Uses commit rather than apply, so the value is on disk before the caller broadcasts and a
	 * receiver calling getStoredStatus already sees the new state.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}
	
	
	/**
	 * Sends the ERROR broadcast with the current status name; the filename and playlist id extras
	 * are added only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);		
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	/**
	 * A save in progress is left unmarked so its write is not flagged as cancelled during
	 * teardown, while a pending or running load or expand is cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (storageTask != null) && (storageTask.isPending() || storageTask.isRunning())) {
			storageTask.state = TaskState.CANCELLED;
		}
		if ((expanderTask != null) && (expanderTask.isPending() || expanderTask.isRunning())) {
			expanderTask.cancel();
		  }
		super.onDestroy();
	}
	

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if ("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.action.LOAD".equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	final String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
		    	final long maxAgeMillis = 
		    			intent.getLongExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		    	if ((filename == null) || ("".equals(filename))) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
		    	else {
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    		// Cancellation wins over any result: a CANCEL seen in onStartCommand, a store
		    		// marked cancelled, or a cancelled builder left from an earlier expand in this
		    		// instance all report CANCELLED_LOADING, even if a playlist was read.
		    		if (cancelled ||
		    			(storageTask != null && storageTask.isCancelled()) ||
		    			((expanderTask != null) && (expanderTask.isCancelled()))) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	    	broadcastError(filename, null);
		    		}
		    		else if (playlist != null) {
		    			if (playlist != null) {
		    		    	Intent loadedIntent = new Intent();
		    				loadedIntent.setAction("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				loadedIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
		    				// The shared playlist is replaced before the broadcast, so a receiver
		    				// calling getCurrentPlaylist gets the one just loaded.
		    				setCurrentPlaylist(playlist);
		    				sendBroadcast(loadedIntent);
		    			}
		    		}
		    		else {
		    	    	Intent notLoadedIntent = new Intent();
		    			notLoadedIntent.setAction("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING, the last
		    			// also when the store failed without an exception.
		    			notLoadedIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", status.name());
		    			notLoadedIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
		    			sendBroadcast(notLoadedIntent);
		    		}
		    	}
		    }
		    else if ("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.action.EXPAND".equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Expanding works on the shared playlist; if nothing has set it, the request ends
		    	// with ERROR_EXPANDING and an error broadcast that carries neither filename nor
		    	// id.
		    	Playlist playlist = getCurrentPlaylist();
		    	if (playlist != null) {
		    		final String playlistId = playlist.getId();
			    	final int tracksRes = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", 0);
			    	final int labelsRes = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	final int descriptionsRes = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	final int trackTypesRes = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    	final String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
			    	// An empty filename turns saving off here, but a missing (null) filename still
			    	// reads the flag, and savePlaylist then reports ERROR_SAVING.
			    	final boolean saveAfterExpanding = 
			    			(("".equals(filename)) ? false : 
			    				intent.getBooleanExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		    		// A cancel that arrived before the build skips the resource lookup; nulling
		    		// the playlist keeps the success branch below from running.
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.getId());
		    			playlist = null;
		    		}
		    		else if (playlist != null) {
		    			Resources resources = getResources();
		    			if (resources != null) {
			    			expanderTask = 
			    				new PlaylistBuilder(playlist.getId(), playlist.getTitle());
				    		if (expanderTask != null) {
				    			// Each of the four id extras must name a string-array resource;
				    			// the default 0 is not a valid resource id, so getStringArray
				    			// throws Resources.NotFoundException when an extra is missing.
				    			String[] tracks = resources.getStringArray(tracksRes);
				    			String[] labels = resources.getStringArray(labelsRes);
				    			String[] descriptions = resources.getStringArray(descriptionsRes);
				    			String[] trackTypes = resources.getStringArray(trackTypesRes);
					    		// The builder gets the current playlist's id, title, description,
					    		// category, image and tracks, then the four resource arrays, and
					    		// build yields the playlist that replaces the shared one below.
					    		playlist =
					    			expanderTask.
					    				setDescription(playlist.getDescription()).
						    			setCategory(playlist.getCategory()).
						    			setImage(playlist.getImage()).
						    			withTracks(playlist.getTracks()).
						    			addTracks(tracks, labels, descriptions, trackTypes).
						    			build();
					    	}
				    		else {
				    			playlist = null;
				    		}
		    			}
		    			else {
		    				playlist = null;
		    			}
		    		}
			    	// Checked after the build, so a cancel that reached the builder while it ran
			    	// is reported as CANCELLED_EXPANDING whatever build returned.
			    	if ((expanderTask != null) && (expanderTask.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
			    	else if (playlist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		if (playlist != null) {
			    			Intent expandedIntent = new Intent();
			    			expandedIntent.setAction("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Set before the broadcast so receivers reading getCurrentPlaylist see
			    			// the expanded playlist.
			    			setCurrentPlaylist(playlist);
			    			expandedIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
			    			sendBroadcast(expandedIntent);
			    		}
			    		// The save runs on the same worker thread after the expanded broadcast, so
			    		// receivers get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an
			    		// error.
			    		if (saveAfterExpanding) {
			    			savePlaylist(playlist, filename);
			    		}
			    	}
			    	else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
		    	}
		    	else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
		    }
		    else if ("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.action.SAVE".equals(action)) {
		    	// SAVE writes whatever playlist is currently shared; if none is set, savePlaylist
		    	// reports ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
		    	final Playlist playlist = getCurrentPlaylist();
		    	String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
		    	savePlaylist(playlist, filename);
		    }
		    else if ("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.action.CANCEL".equals(action)) {
		    	// Generally the cancelled flag will be checked at suitable points.  There is no loop in here.
		    }
        }
    }
    
    /**
     * Runs on the main thread before the intent reaches the worker queue, so a CANCEL takes effect
     * while the worker is still busy with an earlier request. It sets the flag, marks the live
     * store and builder cancelled, and stops the service. The CANCEL intent is still passed on to
     * super, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
        final String action = intent.getAction();
        if ("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.action.CANCEL".equals(action)) {
          cancelled = true;
      	  if (storageTask != null) {
      		  storageTask.state = TaskState.CANCELLED;
      	  }
          if (expanderTask != null) {
        	  expanderTask.cancel();
          }
          stopSelf();
        }     
      }
      return super.onStartCommand(intent, flags, startId);
    }
    
}
