/*
 * Runs playlist loading, expanding and saving as queued background work on an IntentService worker
 * thread, and reports outcomes as broadcasts. onHandleIntent dispatches LOAD, which reads a
 * PlaylistFile through loadPlaylist; EXPAND, which rebuilds the static current playlist from
 * string-array resources with a PlaylistBuilder; and SAVE, which writes the current playlist
 * through savePlaylist. Each status change is kept in a volatile field and persisted to a private
 * SharedPreferences file, so the static getStatus, isLoading, isExpanding and isSaving helpers can
 * read progress from any Context. A CANCEL intent is acted on in onStartCommand before it is
 * queued, so it can flag work already running; onHandleIntent then ignores it.
 */
package com.dorvarel.qiraatalquran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio170902_PlaylistManager extends IntentService {
    /** Current playlist, shared between the service and its callers. */
    private static Playlist currentPlaylist;
    
    /**
     * Held in a field so onStartCommand and onDestroy, which run on the main thread, can mark the
     * running file task CANCELLED while the worker thread uses it.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Builder of the current EXPAND, cancellable from the main thread like the file task; LOAD
     * also checks it, so a builder left cancelled in this instance makes a LOAD report
     * CANCELLED_LOADING.
     */
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Last status set by setStatus in this instance; broadcasts report it, while other components
     * read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a CANCEL intent, so once set it affects every later LOAD or EXPAND
     * handled by this service instance.
     */
    private volatile boolean cancelled;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the status name last persisted by setStatus and returns UNKNOWN when none is stored;
     * PlaylistStatus.valueOf throws IllegalArgumentException for a string that is no constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = c.getSharedPreferences("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager",0);
    	if( sp != null &&
    		sp.contains("STATUS") ) {
    		result = PlaylistStatus.valueOf(
    				sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
    	}
    	
    	return result;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper c) {
    	PlaylistStatus status = getStatus(c);
    	return ((status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper c) {
    	return (getStatus(c)==PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c) {
    	PlaylistStatus status = getStatus(c);
    	return ((status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING));
    }
    

    
    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Radio170902_PlaylistManager() {
        super("Radio170902_PlaylistManager");
    }
    
    /**
     * The status extra is read from the field, so the caller must set the status before calling;
     * filename and list id are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String listID) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
        }
        if (listID != null) {
        	intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", listID);
        }
        sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously on the calling thread, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager",0);
        if( sp != null ) {
        	SharedPreferences.Editor spe = sp.edit();
        	if( spe != null ) {
        		spe.putString("STATUS", status.name());
        		spe.commit();
        	}
        }
    }
    
    /**
     * Broadcasts PLAYLIST_SAVED with the filename on success, or ERROR with ERROR_SAVING on an
     * IOException or when p is null or the filename null or empty. Example: a null filename skips
     * the write and sends ERROR without a filename extra.
     */
    private void savePlaylist(final Playlist p, final String file) {
        if (p != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see the task; while the status is SAVING
            // onDestroy leaves it running.
            playlistFile = new PlaylistFile(p);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, file);
                    // SAVED is set before the broadcast so a receiver calling getStatus already
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", file);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(file, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }
    
    /**
     * Returns null unless the file opens, is not cancelled or failed, and is young enough. On a
     * cancelled open no status is set here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
        	try {
        		// The time is taken before load, so age is measured from when loading began and a
        		// slow read does not make the file look older.
        		long now = System.currentTimeMillis();
        		playlistFile.load(this, filename);
        		// A CANCEL that arrived during load leaves the status LOADING here; onHandleIntent
        		// then sets CANCELLED_LOADING.
        		if (!playlistFile.isCancelled()) {
        			if (!playlistFile.hasFailed()) {
        				// Example: with the default maxAge of 86400000 ms, a file stamped 90000000
        				// ms ago gives age 90000000 > 86400000, so STALE is set and null returned;
        				// a future timestamp gives a negative age and is also STALE unless maxAge
        				// <= 0.
        				long age = now - playlistFile.timestamp;
        				/* A non-positive maximum age accepts any saved playlist */
        				if (maxAge <= 0 ||
        					((age >= 0) && (age <= maxAge)) ) {
        					result = playlistFile.readPlaylist(this);
        					setStatus(PlaylistStatus.FRESH);
        				} else {
        					setStatus(PlaylistStatus.STALE);
        				}
        			} else {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        		}
        	} catch(FileNotFoundException e1) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch(IOException e2) {
        		e2.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return result;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    /**
     * Can run while the worker is still busy, for example after stopSelf from a CANCEL. An
     * unfinished file task is marked CANCELLED unless a save is under way, which is left to
     * finish; an unfinished expansion is cancelled in either case.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING) {
    		if ((playlistFile != null) &&
    			(playlistFile.isPending() || playlistFile.isRunning())) {
    			playlistFile.state = TaskState.CANCELLED;
    		}
    	}
        if ((playlistExpander != null) &&
        	(playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
    	super.onDestroy();
    }

    /**
     * Runs on the main thread for each startService call, before IntentService queues the intent,
     * so a CANCEL reaches the running task at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    /* Notify the playlist file reader that the operation has been cancelled: */
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to super, which queues it like any other;
        // onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Runs on the single worker thread, so LOAD, EXPAND and SAVE are processed one at a time in
	 * arrival order; each branch first sets an in-progress status so getStatus reports it during
	 * the work.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if ("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.action.LOAD".equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		final String file = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
        		// With no MAX_AGE_MILLISECS extra the limit is 86400000 ms, 24 hours; pass 0 or a
        		// negative value to accept a file of any age.
        		final long maxAge = intent.getLongExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
        												86400000L);
        		if (file != null && !"".equals(file)) {
        			final Playlist p = loadPlaylist(file, maxAge);
        			// Cancellation is checked after the load returns, so a CANCEL overrides any
        			// result: a playlist already read is discarded and the current playlist left
        			// unchanged.
        			if (cancelled ||
        				(playlistFile != null && playlistFile.isCancelled()) ||
       					(playlistExpander != null && playlistExpander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
        			} else if (p != null) {
        				if (p != null) {
			                Intent i = new Intent();
			                i.setAction("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                i.addCategory(Intent.CATEGORY_DEFAULT);
			    	        // The current playlist is set before the broadcast is sent, so a
			    	        // receiver can fetch it with getCurrentPlaylist.
			    	        setCurrentPlaylist(p);
			                i.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", file);
			                sendBroadcast(i);
        				}
        			} else {
                        // Carries the status loadPlaylist left, which tells a missing file
                        // (NOT_FOUND) from an old one (STALE) or a read failure (ERROR_LOADING).
                        Intent i = new Intent();
                        i.setAction("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", file);
                        sendBroadcast(i);
                    }
        		} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if ("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.action.EXPAND".equals(action)) {
            	// The new playlist takes its id, title, sort order and track defaults from the
            	// current one, with tracks from four string-array resources whose ids arrive as
            	// extras.
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist p0 = getCurrentPlaylist();
                if (p0 != null) {
                	final String p0id = p0.getId();
                    // Each id defaults to 0 when the extra is absent; Resources.getStringArray
                    // throws Resources.NotFoundException for an id that names no string array.
                    final int filesID = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesID = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsID = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesID = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String file = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set true and a filename that is not empty;
                    // a missing filename passes this test and is then rejected by savePlaylist
                    // with ERROR_SAVING.
                    final boolean save = (!"".equals(file)) && (intent.getBooleanExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist p = null;
        			// A CANCEL seen before the build skips it; clearing the builder keeps the
        			// later cancel check from sending a second ERROR, and the !cancelled test
        			// below suppresses ERROR_EXPANDING.
        			if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p0.getId());
                        playlistExpander = null;
        			} else if (p0 != null) {
                        Resources r = getResources();
                        if (r != null) {
                        	playlistExpander = new PlaylistBuilder(p0.getId(), p0.getTitle());
                        	if (playlistExpander != null) {
                        		String[] files = r.getStringArray(filesID);
                        		String[] titles = r.getStringArray(titlesID);
                        		String[] descriptions = r.getStringArray(descriptionsID);
                        		String[] trackTypes = r.getStringArray(typesID);
                        		// Sort order and defaults are set on the builder before the four
                        		// arrays are passed together to addTracks, and build() yields the
                        		// replacement playlist.
                        		p = playlistExpander
                        			.sortBy(p0.getSortOrder())
                        			.setDefaultTrackType(p0.getDefaultTrackType())
                        			.setDefaultReciterImage(p0.getDefaultReciterImage())
                        			.setDefaultReciterName(p0.getDefaultReciterName())
                        			.addTracks(files,titles,descriptions,trackTypes)
                        			.build();
                        	}
                        }
        			}
        			// A cancel from onStartCommand during the build is caught here through the
        			// builder and reported with the old playlist id; any built playlist is
        			// dropped.
        			if ((playlistExpander != null) &&
        				(playlistExpander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p0id);
        			} else if (p != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				if (p != null) {
			                Intent i = new Intent();
			                i.setAction("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                i.addCategory(Intent.CATEGORY_DEFAULT);
			    	        // The expanded playlist replaces the current one before the broadcast,
			    	        // which carries the new playlist's id.
			    	        setCurrentPlaylist(p);
			                i.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", p.getId());
			                sendBroadcast(i);
        				}
        				// Saving follows PLAYLIST_EXPANDED, so receivers get a second broadcast,
        				// PLAYLIST_SAVED or ERROR, and the status moves from EXPANDED to SAVING
        				// and then SAVED or ERROR_SAVING.
        				if (save) {
        					savePlaylist(p, file);
        				}
        			} else if (!cancelled) {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, p0id);
                    }
                } else {
                	// With no current playlist there is nothing to expand, so the error carries
                	// neither filename nor playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// The playlist saved is whatever is current when this intent is handled;
            	// savePlaylist reports ERROR_SAVING if there is none or the filename is missing or
            	// empty.
            	final Playlist p = getCurrentPlaylist();
            	final String file = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
            	savePlaylist(p,file);
            } else if ("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.action.CANCEL".equals(action)) {
            	
            }
        }
    }
}
