/*
 * Runs playlist jobs one intent at a time on a background worker. LOAD reads a playlist file and
 * keeps it only if it is young enough, EXPAND builds a fuller playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Every outcome is
 * recorded as a status and announced by a broadcast. The status is mirrored into private shared
 * preferences so the static query methods can read it from any context. A CANCEL intent is caught
 * in onStartCommand, before queueing, so it can stop the job already running.
 */
package com.dorvarel.qiraatalquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio170893_PlaylistManager extends IntentService {
	/**
	 * An {@link IntentService} subclass for handling asynchronous task requests in
	 * a service on a separate handler thread.
	 */
	
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by CANCEL and never cleared here, so every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so the main thread can mark the running file task or builder cancelled.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder expander;
	/**
	 * Last status set; setStatus also persists it, and error broadcasts report it.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	public Radio170893_PlaylistManager() {
		super("Radio170893_PlaylistManager");		
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns the playlist only when the file loads and its age fits maxAgeMillis, otherwise null.
	 * With the default 86400000 ms, a file stamped 3600000 ms before now passes and sets FRESH,
	 * while one stamped 90000000 ms before sets STALE. A future timestamp gives a negative age and
	 * counts as stale, and a maxAgeMillis of zero or less accepts any age. A cancelled or failed
	 * task sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlst=null;
		playlistFile=new PlaylistFile();
		if (playlistFile!=null) {
			try {
				long now=System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long ageMillisecs=(now-playlistFile.timestamp);
					if (maxAgeMillis<=0 || (ageMillisecs>=0 && ageMillisecs<=maxAgeMillis)) {
						playlst=playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlst=null;							
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND and any other I/O failure ERROR_LOADING; both
				// return null.
				setStatus(PlaylistStatus.NOT_FOUND);	
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);	
			}
		}
		return playlst;
	}
	

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored text must be a PlaylistStatus
	 * constant name, because valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat=PlaylistStatus.UNKNOWN;
		SharedPreferences pmgrprefs=context.getSharedPreferences("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager", Context.MODE_PRIVATE);
		if (pmgrprefs!=null && pmgrprefs.contains("STATUS")) {
			stat=PlaylistStatus.valueOf(pmgrprefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}
	
	static void setPlaylist(Playlist plist) {
		Radio170893_PlaylistManager.currentPlaylist=plist;
	}
	/**
	 * A null playlist, a null or empty filename, or an IOException all reach ERROR_SAVING and an
	 * ERROR broadcast whose filename may be null; the early return keeps success away from that
	 * path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);						
			playlistFile=new PlaylistFile(playlist);
			if (playlistFile!=null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);						
					Intent playlistSavedIntent=new Intent();
					playlistSavedIntent.setAction("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistSavedIntent);
					return;								
				} catch (IOException e) {
					e.printStackTrace();					
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);
	}
	

	/**
	 * commit writes synchronously, so a static reader called right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus stat) {
		status=stat;
		SharedPreferences pmgrprefs=getSharedPreferences("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager", Context.MODE_PRIVATE);
		if (pmgrprefs!=null) {
			Editor pmgredit=pmgrprefs.edit();
			if (pmgredit!=null) {
				pmgredit.putString("STATUS", stat.name());
				pmgredit.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat them as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistErrorIntent=new Intent();
		playlistErrorIntent.setAction("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) {
			playlistErrorIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId!=null) {
			playlistErrorIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(playlistErrorIntent);
	}
	

	
	/**
	 * Reflects the last persisted status, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean ret=false;
		PlaylistStatus stat=readStatus(context);
		if (stat==PlaylistStatus.EXPANDING) {
			ret=true;
		}
		return ret;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean ret=false;
		PlaylistStatus stat=readStatus(context);
		if (stat==PlaylistStatus.LOADING || stat==PlaylistStatus.EXPANDING) {
			ret=true;
		}
		return ret;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean ret=false;
		PlaylistStatus stat=readStatus(context);
		if (stat==PlaylistStatus.SAVING || stat==PlaylistStatus.EXPANDING) {
			ret=true;
		}
		return ret;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
		
	/**
	 * An unfinished file task is cancelled unless a save is running, so a write can finish.
	 */
	@Override
	public void onDestroy() {
		if(status!=
				PlaylistStatus.SAVING // Must not cancel if saving.
				&& playlistFile!=null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state=TaskState.CANCELLED;
		}
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action=intent.getAction();
			if ("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);	
				Playlist pl;
				String filename=intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
				long maxAgeMillis=intent.getLongExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename!=null && !"".equals(filename)) {
					pl=loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, so a CANCEL arriving mid-load turns even a
					// good result into CANCELLED_LOADING without publishing it.
					if (cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);	
						broadcastError(filename, null);
						return;
					}
					if(pl!=null) {
						if (pl!=null) {
							Intent playlistLoadedIntent=new Intent();
							playlistLoadedIntent.setAction("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(pl);
							playlistLoadedIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedIntent);					
						}
					} else {
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why.
						Intent playlistNotLoadedIntent=new Intent();
						playlistNotLoadedIntent.setAction("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS", this.status.name());
						playlistNotLoadedIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistNotLoadedIntent);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Needs a playlist already in the static field; without one the job ends at
				// ERROR_EXPANDING with no id.
				Playlist p2=Radio170893_PlaylistManager.currentPlaylist;
				Playlist pl=null;
				String pid=null;
				if (p2!=null) {
					pid=p2.getId(); 
					final int filesResId=intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId=intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId=intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);								
					final int trackTypesResId=intent.getIntExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);								
					final String saveFilename=intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");
					boolean savePlaylistAfterExpanding;
					// A null filename passes this check and is then rejected inside savePlaylist.
					if ("".equals(saveFilename)) {  // Disallow a blank filename when saving
						savePlaylistAfterExpanding=false;
					} else {
						savePlaylistAfterExpanding=intent.getBooleanExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, p2.getId());
						return;
					} else if (p2!=null){
						final Resources resources=getResources();					
						if (resources!=null) {                       
							expander=new PlaylistBuilder(p2.getId(), p2.getTitle());
							if (expander!=null) {
								final String[] fnames=resources.getStringArray(filesResId);
								final String[] ttls=resources.getStringArray(titlesResId);
								final String[] descs=resources.getStringArray(descriptionsResId);
								final String[] trackTypes=resources.getStringArray(trackTypesResId);
								// The result keeps the current playlist's id, rid, title,
								// description and url and adds tracks from the four arrays.
								pl=expander
										.setRid(p2.getRid())
										.withTitle(p2.getTitle())
										.setDescription(p2.getDescription())
										.setUrl(p2.getUrl())
										.addTracks(fnames, ttls, descs, trackTypes)
										.build();
							}
						}
					}					    
					if ((expander!=null) && (expander.isCancelled()
							)) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, pid);
						return;
					}
					if(pl!=null) {
						// Published and announced before the optional save, so PLAYLIST_EXPANDED
						// is sent even if saving fails.
						setStatus(PlaylistStatus.EXPANDED);							
						if (pl!=null) {
							Intent playlistExpandedIntent=new Intent();
							playlistExpandedIntent.setAction("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(pl);
							playlistExpandedIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.PLAYLIST_ID", pl.getId());
							sendBroadcast(playlistExpandedIntent);
						}
						if (savePlaylistAfterExpanding) {
							savePlaylist(pl, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, pid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, null);
				}
			} else if ("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);	
				final String filename=intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME");				
				savePlaylist(Radio170893_PlaylistManager.currentPlaylist, filename);
			} else if ("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.action.CANCEL".equals(action)) {
				;
			}    
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action=intent.getAction();					
			if ("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.action.CANCEL".equals(action)) { 					
				cancelled = true;
				if (this.playlistFile!=null) {
					this.playlistFile.state=TaskState.CANCELLED;
				}
				if (this.expander!=null) {
					this.expander.cancel();
				}					
				stopSelf();						
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
