/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the current playlist in a static field that LOAD fills, EXPAND replaces and SAVE writes
 * out. onHandleIntent dispatches on the action string to loadPlaylist, savePlaylist or an inline
 * build step, and announces each outcome with a broadcast that carries the filename, the playlist
 * id or the status. Every status change goes through setStatus, which keeps the status in memory
 * and commits it to shared preferences so the static readStatus helpers can query it from any
 * context. A CANCEL intent is acted on in onStartCommand on the main thread, which is why the task
 * fields and the cancel flag are volatile. EXPAND and SAVE need a cached playlist, so LOAD or
 * setPlaylist must run before them.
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
 * IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio170889_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with callers of getPlaylist
     * and setPlaylist; it is null until a LOAD succeeds or setPlaylist is called.
     */
    private static Playlist playlist;
    /**
     * Task of the latest load or save; onStartCommand and onDestroy mark it cancelled from the
     * main thread while the worker thread is using it.
     */
    private volatile PlaylistFile fileStore; 
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later request handled by this
     * service instance ends in a cancelled state.
     */
    private volatile boolean cancelled;

    public Radio170889_PlaylistManager() {
        super("Radio170889_PlaylistManager");
    }
        
    static Playlist getPlaylist() {
        return Radio170889_PlaylistManager.playlist;
    }

    /**
     * Returns the playlist only when the file loads and is no older than maxAgeMilliseconds;
     * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, and a cancelled or
     * failed load returns null without setting a status here. The reference time is taken before
     * loading, so load time does not count toward the age. Example: with the default limit of
     * 86,400,000 ms, a file stamped two hours earlier has age 7,200,000 and is read as FRESH, a
     * timestamp in the future gives a negative age and is STALE, and a limit of zero or less skips
     * the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	Playlist p = null;
    	fileStore = new PlaylistFile();
    	if (fileStore != null) {
	        try {
	        	long refTime = System.currentTimeMillis();
	        	fileStore.load(this, filename);
	        	if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
		            long age =  refTime - fileStore.timestamp;
		            if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
				        setStatus(PlaylistStatus.STALE);
		            } else {
		            	// FRESH is set only after readPlaylist returns; if it throws IOException,
		            	// the catch below sets ERROR_LOADING instead.
		            	p = fileStore.readPlaylist(this);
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
    	return p;
    }
    
	/**
	 * Reads the status last committed by setStatus, so it works from any context, even while the
	 * service is not running, and keeps the last value after the service ends. Returns UNKNOWN
	 * when nothing is stored; a stored name that matches no PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus pls = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			pls = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return pls;
	}

    static void setPlaylist(Playlist playlist) {
        Radio170889_PlaylistManager.playlist = playlist;
    }


    /**
     * Writes p to filename and broadcasts PLAYLIST_SAVED with the filename, or sets ERROR_SAVING
     * and broadcasts an error when p is null, the filename is null or empty, or save throws
     * IOException. The status stays SAVING while writing, which keeps onDestroy from cancelling
     * this store.
     */
    private void savePlaylist(Playlist p, String filename) {
    	if (p == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		fileStore = new PlaylistFile(p);
    		if (fileStore != null) {
    			try {
					fileStore.save(this, filename);
	            	setStatus(PlaylistStatus.SAVED);
	            	//
	            	// Broadcast intent to signal that playlist has been saved.
	            	//
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
				    e.printStackTrace();
				}
    		}
        	// Reached only after save threw, since the success path returns above.
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	}
    }
    
    /**
     * commit writes synchronously, so a readStatus call made right after this one sees the new
     * value.
     */
    private void setStatus(PlaylistStatus pls) {
    	status = pls;
		SharedPreferences sp = getSharedPreferences("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", pls.name());
				spe.commit();
			}
		}
    }
    
    /**
     * Sends the ERROR broadcast with the current status field, adding the filename and playlist id
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	//
    	// Broadcast intent to indicate the current status.
    	//
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
    }
    
	/**
	 * These checks read the persisted status, so they reflect the last setStatus call made by any
	 * instance of this service.
	 */
	static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus pls = readStatus(context);
    	return pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus pls = readStatus(context);
    	return pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
	    super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	//
                // Load and broadcast playlist 
            	//
		        String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
		        // The default maximum age is one day: 1 × 24 × 3600 × 1000 = 86,400,000 ms.
		        long maxAgeMillis = intent.getLongExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L * 24 * 3600 * 1000);
                if (filename == null || "".equals(filename)) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even when p was loaded: the playlist is dropped, not
                    // cached, and CANCELLED_LOADING is broadcast. The expander check also covers
                    // an expansion cancelled earlier in this instance.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                    		//
                            // Broadcast intent to signal that playlist has been loaded.
	                    	//
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					//
                            // Cache playlist.
	    					//
	    					Radio170889_PlaylistManager.playlist = p;
	    					broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
	    					sendBroadcast(broadcastIntent);
                        }
                    } else {
    					// p is null here, and the status sent with the filename gives the reason,
    					// such as STALE, NOT_FOUND or ERROR_LOADING.
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", status.name());
    					broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
    					sendBroadcast(broadcastIntent);
                    }
                }
	        } else if ("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Expand the cached playlist.
        		Playlist p = Radio170889_PlaylistManager.getPlaylist();
            	if (p != null) {
	                // The id is kept before building so that error broadcasts can name the
	                // playlist even after p is set to null.
	                String playlistId = p.getId();
        	        // All four resource ids must be given: the default 0 names no resource, and
        	        // getStringArray then throws Resources.NotFoundException.
        	        int tracksResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", 0);
        	        int titlesResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
        	        int descriptionsResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        	        String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
        	        boolean saveAfterExpanding = false;
        	        // A null filename passes this test and savePlaylist then ends in ERROR_SAVING;
        	        // an empty filename turns saving off.
        	        if (! "".equals(filename)) {
        	        	saveAfterExpanding = intent.getBooleanExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        	        }
			        //
                    // Build playlist.
                    //
			        if (cancelled) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, p.getId());
                        p = null;
                    } else if (p != null) {
                    	Resources res = getResources();
                        if (res != null) {
            				// The new playlist takes only the id, title, description, author,
            				// category and version of the cached one; the tracks it is given come
            				// from the four resource arrays.
            				expander = new PlaylistBuilder(p.getId(), p.getTitle());
            				if (expander != null) {
    				            String[] tracks = res.getStringArray(tracksResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
    				            String[] trackTypes = res.getStringArray(trackTypesResId);
        				        p = expander
            				  		.setDescription(p.getDescription())
                                  	.setAuthor(p.getAuthor())
                                  	.setCategory(p.getCategory())
                                  	.setVersion(p.getVersion())
                                  	.addTracks(tracks, titles, descriptions, trackTypes)
                                  	.build();
            				} else {
            					p = null;
            				}
                        } else {
            				p = null;
            			}
                    }
    				// The status can be CANCELLED_EXPANDING here only through the branch above,
    				// because this action set it to EXPANDING at the start.
    				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
    					// CANCELLED_EXPANDING was already set and broadcast above.
    				} else if (expander == null || !expander.isCancelled()) {
		                if (p == null) {
			                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError((String) null, playlistId);
                    	} else {
        			        setStatus(PlaylistStatus.EXPANDED);
        			        if (p != null) {
	                    		//
		                        // Broadcast intent to indicate that the playlist is expanded now.
		                    	//
		    					Intent broadcastIntent = new Intent();
		    					broadcastIntent.setAction("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    					//
                                // Replace cached playlist
		    					//
		    					Radio170889_PlaylistManager.playlist = p;
		    					broadcastIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", p.getId());
		    					sendBroadcast(broadcastIntent);
	                        }
	                        //
                            // Save playlist.
        	                //
	        	            if (saveAfterExpanding) {
	        	            	savePlaylist(p, filename);
	        	            }
        		        }
    				} else {
				        // Reached when onStartCommand cancelled the expander during the build; the
				        // built playlist is discarded and the cache keeps the earlier one.
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
	                }
            	} else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError((String) null, (String) null);
    			}
	        } else if ("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist reports ERROR_SAVING when no playlist is cached or no filename is
            	// given.
            	setStatus(PlaylistStatus.SAVING);
                // Save the cached playlist.
            	Playlist p = Radio170889_PlaylistManager.getPlaylist();
		        String filename = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
		        savePlaylist(p, filename);
	        } else if ("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.action.CANCEL".equals(action)) {
	        	// Cancellation is handled in onStartCommand.
	        }
		}
    }
    
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier request is still being handled on the worker thread.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.action.CANCEL".equals(action)) {
	        	// Set the cancellation flag and cancel any running load or expansion.
            	cancelled = true;
            	if (fileStore != null) {
	        		fileStore.state = TaskState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	    		// stopSelf ends the service, which leads to onDestroy cancelling any task that is
	    		// still pending or running.
	    		stopSelf();
	        }
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
    }
}
