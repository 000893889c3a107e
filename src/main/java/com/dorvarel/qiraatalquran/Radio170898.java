/*
 * Runs the radio track-list screen: it builds or loads the playlist, shows it in a list and drives
 * a separate audio service through start intents while listening to its broadcasts. onCreate
 * either builds the playlist from four resource arrays or asks the playlist manager service to
 * load or expand it, and the manager receiver then applies the result through syncServicePlaylist
 * and updatePlaylistAdapter. onStart binds the audio and cache services and registers three
 * receivers, and onStop unbinds and unregisters them. Shuffle and repeat choices live in shared
 * preferences, the list scroll position in the activity's own preferences, and track-info dialog
 * fields in the saved instance state.
 */
package com.dorvarel.qiraatalquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio170898 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Returned by logStatus; it is private and never reassigned, so it stays true.
	 */
	private static boolean verboseLogging = true;
	
	/**
	 * Name given to both the playlist built directly in onCreate and the one built for expansion.
	 */
	private static final String RADIO_PLAYLIST_NAME = 
		"Radio170898/radio_playlist_610289_137436_170898";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the max age used on a normal start and when onRestart
	 * reloads after a save.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000; // 1 day
		
	/**
	 * Shared by all instances; onCreate passes its "list" value to the action bar setup.
	 */
	private static ThemeProvider actionBarHelper = new ThemeProvider();

    /**
     * -1 means not resolved yet; onCreate fills it once and it then picks the theme and the
     * station name used in share text.
     */
    int styleIndex = -1;
	
	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from getPreferences, which
	 * holds the list scroll position and player state.
	 */
	private static final String PREF_FILE_NAME = "com.dorvarel.qiraatalquran.AudioActivity";
	private PlayerType playbackSource = PlayerType.STREAM;
	private ImageButton stopButton;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * Created on first use by showToast and reused, so each message updates one Toast object.
	 */
	private Toast toast = null;
	/**
	 * bindingInProgress stops onStart from calling bindService a second time while a bind is
	 * pending. onStop clears both flags when the service was connected or a bind was pending.
	 */
	boolean serviceConnected = false;
	private boolean bindingInProgress = false;
	/**
	 * Cleared in onDestroy; callers test it for null before use.
	 */
	AudioService audioService;
	private TextView trackTitleView;
	TextView timeCurrentView;
	/**
	 * Cleared in onStop and looked up again only by the Stopped broadcast; while it is null,
	 * position broadcasts update the time text alone.
	 */
	SeekBar seekBar;
	private ImageView backgroundImage;
    private View trackInfoView;
    
    /**
     * With these false, onCreateContextMenu adds no ringtone, notification or alarm items and
     * onContextItemSelected ignores groups 1 to 3.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    
    /**
     * Adds the share item (group 4) to each row's context menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * While false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareActionEnabled = false;
    
    boolean autoLoadEnabled = false;
    boolean isLoading;
    
    /**
     * Contents of the track info dialog; applyTrackMetadata fills them, onPrepareDialog shows them
     * and the instance state carries them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    // Used to post runnables to the UI thread
    private final Handler uiHandler = new Handler();
    
    // Display rotation recorded in onCreate
    private int lastRotation = -1;
    
    /**
     * Each is non-null exactly while registered: onStart creates and registers it only when null,
     * onStop unregisters and clears it.
     */
    private Radio170898$AudioServiceReceiver audioServiceReceiver;
    private Radio170898$SetRingtoneReceiver setRingtoneReceiver;
    private Radio170898$PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Last text passed to setTrackTitle; receivers compare it with no_track, and it is saved as
     * StatusText.
     */
    String statusText;
    
    // Playlist object
    Playlist playlist;
    
    /**
     * Cleared by resetCacheUi; delete and download menu actions fall back to start intents while
     * it is null.
     */
    AudioCacheService audioCacheService;
    
    /**
     * The connection objects are kept in fields so the same instance given to bindService can be
     * given to unbindService in onStop.
     */
    private ServiceConnection audioServiceConnection = 
		new AudioServiceConnection170898(this);

    private ServiceConnection cacheServiceConnection = 
		new CacheServiceConnection170898(this);
    
    /**
     * Added to list positions to get playlist indices; it is private and never assigned, so it
     * stays 0 and positions equal indices.
     */
    private int listOffset;
    
    /**
     * True when the resource arrays need the playlist manager; it chooses between load/expand and
     * a direct build, and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistIsExpandable;
    
    /**
     * Set only while the options menu holds the refresh item; showRefreshProgress falls back to
     * startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the menu existed so onCreateOptionsMenu can replay it;
     * saved in the instance state.
     */
    private boolean startProgressWhenReady;
    
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    TrackInfoTask pendingLoader;
    
    private BackgroundTask170898 pendingTask;
    
    // Audio track info stuff
    volatile String lastBad7Html;
    /**
     * onPrepareDialog fills the info dialog only while this is true; a restored true value also
     * makes onCreate load the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched: set by context menu group 6 before the waiting dialog,
     * saved as GettingTrackInfo, cleared when a result is posted or the fetch fails.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task; cancelled in onDestroy and cleared when its result is posted.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * When true, the next updatePlaylistAdapter with a bound service may start track 0 and then
     * clears it; onCreate resets it to false.
     */
    boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * List scroll state read in onRestoreInstanceState and applied once in onResume, then dropped.
     */
    private Parcelable listState;
    
    /**
     * Builds the "listening to" text for an item. Example: title "T", album "A", no artist, track
     * number "3" gives "T (A, 3)". A shareable URI "u" makes it "T (A, 3) u". With an empty title
     * the URI alone is used, or "" if that is empty too. A null item gives "" too.
     */
    private String getTrackDisplayText(AudioItem nowPlaying) {
   		String tempStatus = "";
    	if (nowPlaying != null) {
    		tempStatus = nowPlaying.getTitle();
    		if (tempStatus != null && tempStatus.length() > 0) {
    			String albumName = nowPlaying.getAlbum();
    			String artistName = nowPlaying.getArtist();
    			String trackNum = nowPlaying.getYear();
    			
    			boolean hasAlbum = albumName != null && albumName.length() > 0;
    			boolean hasArtist = artistName != null && artistName.length() > 0;
    			boolean hasTrackNum = trackNum != null && trackNum.length() > 0;
    			
    			// Parts are joined with ", " in the fixed order album, artist, track number; for
    			// example artist "B" and track "3" with no album give "T (B, 3)".
    			if(hasAlbum || hasArtist || hasTrackNum) {
    				tempStatus += " (";
    				if(hasAlbum) {
    					tempStatus += albumName;
    					if(hasArtist) {
    						tempStatus += ", " + artistName;
    					}
    					if(hasTrackNum) {
    						tempStatus += ", " + trackNum;
    					}
    				} else {
    					if(hasArtist) {
    						tempStatus += artistName;
    						if(hasTrackNum) {
    							tempStatus += ", " + trackNum;
    						}
    					} else {
    						if(hasTrackNum) {
    							tempStatus += trackNum;
    						}
    					}
    				}
    				tempStatus += ")";
    			}

    			if (nowPlaying.showsUri()) {
    				if (tempStatus.length() > 0) {
    					tempStatus += " ";
    				}
    				tempStatus += nowPlaying.getUri();
    			}
				
    		} else {
    			// Without a title the URI is used alone and showsUri is not consulted.
    			tempStatus = nowPlaying.getUri();
    			if(tempStatus == null || tempStatus.length() <= 0) {
    				tempStatus = "";
    			} else {
    				tempStatus = nowPlaying.getUri();
    			}
    		}
    	}
    	// The built text goes through the listening_to format string before it is returned; the
    	// examples above describe the text passed to it.
    	return tempStatus.length() > 0 ? getString(R.string.listening_to, tempStatus) : "";
	}
    
    /**
     * Checks in order that external storage is mounted, that a playlist exists and the index gives
     * an item, that the item is not a live stream and, for TYPE_RINGTONE, that the device has a
     * phone radio; each failure shows a long toast and returns. Otherwise it sends the item, the
     * playlist folder and the type to SetRingtoneService in a start intent.
     */
    private void setRingtoneOfType(int songIndex, int ringtoneType) {
    	
    	String sdState = Environment.getExternalStorageState();
    	if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
    		// getRingtoneTypeName throws for any value other than the three RingtoneManager types,
    		// but it is called only on these error paths.
    		String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
    		return;
    	}

	    if(playlist != null) {
			AudioItem item = null;
			// An invalid index leaves item null, which gives the could-not-get-item toast rather
			// than an exception.
			if(playlist.isValidIndex(songIndex)) item = playlist.getItem(songIndex);
			if(item != null) {
				if (item.getTrackType().isLiveStream()) {
					String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(Radio170898.this, toastText, Toast.LENGTH_LONG).show();
				} else {
					
					boolean hasPhone = hasCellularRadio();
					if(!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio170898.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent setRingtoneIntent = new Intent(Radio170898.this, SetRingtoneService.class);
					setRingtoneIntent.putExtra(
							"com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM",
							item);
					setRingtoneIntent.putExtra(
							"com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
					setRingtoneIntent.putExtra(
							"com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(setRingtoneIntent);
				}
			} else {
				Toast.makeText(Radio170898.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio170898.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
    
	/**
	 * Starts the playlist manager's LOAD action for Radio170898_playlist.json with maxAge in
	 * milliseconds; onCreate passes 0 when track info state was restored, and the one-day value
	 * otherwise.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent loadIntent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170898.PlaylistManager.action.LOAD",
				null, // URI
				this,
				Radio170898_PlaylistManager.class);
		loadIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170898_playlist.json");
		loadIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
    
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
	 * the scroll position written by savePlaybackState. If autoPlayPending is set, it starts track
	 * 0 when the service is stopped, or when the service is paused on a different playlist.
	 */
	void updatePlaylistAdapter(ListView lv) {
		if(lv != null) {
			if(getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(
						this, 
						playlist, 
						R.layout.audio_list_row_radio170898));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Reads the per-activity preferences that savePlaybackState writes; with nothing saved
			// it selects row 0 at offset 0.
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if(sharedPreferences != null) {
				int index = sharedPreferences.getInt("listIndex", 0);
				int top = sharedPreferences.getInt("listTop", 0);
			    getListView().setSelectionFromTop(index, top);
			}
			
			// Start playing if we were supposed to
			if(autoPlayPending && playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playingThis = playlist.isSameAs(currentPlaylist);
				// Example: if the service is paused on another playlist, playingThis is false and
				// track 0 starts; if it is paused on this playlist, its position is kept.
				if(audioService.isStopped() 
					|| (audioService.isPaused() && !playingThis)) {
					playTrack(0);
				}
				// Cleared whether or not playback started, so the request runs at most once.
				autoPlayPending = false;
			}
			
		}
	}

    /**
     * Clears the task and pending item on the calling thread so a new request can begin, then
     * posts TrackStartRunnable with the track and result to the UI thread.
     */
    void postTrackMetadata(AudioItem currentTrack, TrackMetadata result) {
    	trackInfoTask = null;
    	pendingTrackInfoItem = null;
    	if(uiHandler != null) {
    		uiHandler.post(new TrackStartRunnable(this, currentTrack, result));
    	}
	}
    
    // Fills the track info fields from a stream's metadata, if there is any
    void applyTrackMetadata(AudioItem currentTrack, TrackMetadata metadata) {
    	// The != test compares references, so only the exact object empty() returns counts as
    	// empty here.
    	if(metadata != null && metadata != TrackMetadata.empty()) {
    		String lineSeparator = System.getProperty("line.separator");
    		if(metadata.getSongTitle().length() > 0) {
    			// Example: title "R" and song "S" give "R", two line separators, then "S".
    			trackInfoTitle = currentTrack.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
    		} else {
    			trackInfoTitle = currentTrack.getTitle();
    		}
    		// Status 0 reads as offline and any other value as online; the listener counts and
    		// bitrate follow, one per line.
    		trackInfoShoutcast = new StringBuilder()
    				.append(metadata.getStatus() != 0
    						? getString(R.string.metadata_status_online)
    						: getString(R.string.metadata_status_offline))
    				.append(lineSeparator)
    				.append(getString(R.string.metadata_current_listeners,
    						Integer.valueOf(metadata.getCurrentListeners()),
    						Integer.valueOf(metadata.getUniqueListeners())))
    				.append(lineSeparator)
    				.append(getString(R.string.metadata_peak_listeners,
    						Integer.valueOf(metadata.getPeakListeners())))
    				.append(lineSeparator)
    				.append(getString(R.string.metadata_max_listeners,
    						Integer.valueOf(metadata.getMaxListeners())))
    				.append(lineSeparator)
    				.append(getString(R.string.metadata_bitrate,
    						Integer.valueOf(metadata.getBitrate())))
    				.toString();
    	} else {
    		trackInfoTitle = currentTrack.getTitle();
    		trackInfoShoutcast = "";
    	}
    	// Artist, album and year are always blanked, so onPrepareDialog hides those rows for
    	// tracks filled here.
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = currentTrack.getDescription();
    }
	
    /**
     * Started when playback pauses and stopped when it plays, prepares or stops; BlinkTask170898
     * is given this screen.
     */
    ProgressTimer progressController = new ProgressTimer(new BlinkTask170898(this));
	/**
	 * Posted on the time view one second later by updatePlaybackUi while the service is playing.
	 */
	Runnable positionUpdater = new ProgressUpdater170898(this);
	
	/**
	 * Applies the mode to both the screen's playlist and the service's playlist, which need not be
	 * the same object, then stores PLAYLIST_MODE with a synchronous commit and shows the toast
	 * when text is given.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastText) {
		if(playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		AudioService audioSvc1 = audioService;
		Playlist servicePlaylist = null;
		if(audioSvc1 != null) {
			servicePlaylist = audioSvc1.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
		}
		SharedPreferences prefs = getSharedPreferences(Radio170898.PREF_FILE_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("PLAYLIST_MODE", playlistMode.name());
				edit.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Sets repeat on the service itself and on the screen's playlist; the stored REPEAT_MODE is
	 * what onClick reads to choose the next mode in its cycle.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		AudioService audioService1 = audioService;
		if(audioService1 != null) {
			audioService1.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences(Radio170898.PREF_FILE_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Exactly one of play and pause is made visible: pause only when playing is true and the
	 * service plays this playlist, so a service busy with another playlist shows play here.
	 */
	void updatePlayPauseButtons(boolean playing) {
		playing = playing && isServicePlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// True if the cache service holds a downloaded file for this URI
	boolean isFileCached(String uri) {
		// Returns false when the cache service is unbound or the URI is null or empty. Otherwise
		// it checks for the file at the path getPath gives.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Example: with lastBad7Html "u", url "u" gives false and url "v" gives true; a null url gives
	 * false.
	 */
	boolean hasNewMetadata(String url) {
		return url != null && !url.equals(lastBad7Html);
	}
	
	/**
	 * Sets the playlist's current index, hands the playlist to the service, turns auto resume off
	 * and starts the service's play action with TRACK_INDEX. The item comes from the list adapter,
	 * so the adapter must already be set; a null item returns before the service is touched,
	 * though the playlist index has already changed.
	 */
	void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		if(audioItem == null) return;
		if(audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setAutoResume(false);
			Intent startIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			startIntent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", index);
			startService(startIntent);
			
			// Clearing the cached title view makes the next updatePlaybackUi take the title from
			// the service.
			trackTitleView = null;
			// When not yet connected, binds with the same intent and marks the bind as pending so
			// onStart does not bind again.
			if(!serviceConnected) {
				bindingInProgress = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	// Hands the freshly loaded playlist to the service, keeping its current track
	void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				// If the service already holds the screen's current playlist object, the index
				// search is skipped and only the playback state is copied.
				if(!servicePlaylist.isSameInstance(playlist)) {
					// A service playlist with different content is left alone: the method returns
					// without handing the new playlist over.
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the service's current
					// item; otherwise the new playlist is searched for that item, first by item,
					// then by URI. Example: service index 2 but its current item now sits at 4, so
					// 4 is used; if neither search finds it, -1 fails isValidIndex and no index is
					// set.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service has no playlist, in which case the new one is handed
			// over with no index or state copied.
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}
    
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(Radio170898.this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}
	
	/**
	 * Finds the time view once and caches it; when the layout lacks it, the text is dropped.
	 */
	void setTimeText(String s) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}
	
	/**
	 * statusText is stored even when the title view is missing, so the receivers' no_track checks
	 * still see it.
	 */
	final void setTrackTitle(String statusText1) {
		this.statusText = statusText1;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(statusText1);
		}
	}

	/**
	 * Builds a playlist carrying the name, modes and owner but no addTracks call, hands it to the
	 * manager's static setter, then starts the EXPAND action with the four resource array ids and
	 * a request to save to Radio170898_playlist.json, showing the refresh spinner. If the builder
	 * returns null, a toast is shown and the adapter is refreshed with the current playlist
	 * instead.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170898.PlaylistManager.action.EXPAND",
				null, // URI
				getApplicationContext(),
				Radio170898_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist newexpPlaylist = builder
        	.setName(RADIO_PLAYLIST_NAME)
        	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
        	.setPlaylistMode(getPlaylistMode())
        	.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
	    	.build();
        if(newexpPlaylist != null) {
        	Radio170898_PlaylistManager.setPlaylist(newexpPlaylist);
        	expandIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", R.array.Radio170898_track_files);
        	expandIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio170898_track_titles);
        	expandIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio170898_track_descriptions);
        	expandIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio170898_track_types);
    		expandIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170898_playlist.json");
        	expandIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        	startService(expandIntent);
        	showRefreshProgress();
        } else {
        	Toast.makeText(Radio170898.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	updatePlaylistAdapter(getListView());
        }
	}

	/**
	 * Prefers the screen's playlist, then the service, then SEQUENTIAL; the stored PLAYLIST_MODE
	 * preference is not read here.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.getPlaylistMode();
			} else {
				if(audioService != null) {
					shuffleMode = audioService.getPlaylistMode();
				} else {
					shuffleMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}
	
    /**
     * Stores the first visible row and its pixel offset for updatePlaylistAdapter, plus the
     * playlist's player state and current index. Example: row 5 first visible with its top 12 px
     * above the list gives listIndex 5 and listTop -12; an empty list gives top 0.
     */
    private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
	    View v = getListView().getChildAt(0);
	    int top = (v == null) ? 0 : v.getTop();
	    SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
	    if(sharedPreferences != null) {
	    	SharedPreferences.Editor edit = sharedPreferences.edit();
	    	if(edit != null) {
	    		edit.putInt("listIndex", index);
	    		edit.putInt("listTop", top);
	    		if(playlist != null) {
	    			edit.putString("playerState", playlist.getPlayerState().name());
	    			edit.putInt("currentTrack", playlist.getCurrentIndex());
	    		}
	    		edit.commit();
	    	}
	    }    	
	}
	
	/**
	 * Uses isSameAs rather than ==; false when the service reference is null or the screen has no
	 * playlist.
	 */
	final boolean isServicePlayingThisPlaylist() {
		if(audioService != null) {
			return playlist != null && playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}
	
	/**
	 * Assumes a phone radio unless TelephonyManager reports PHONE_TYPE_NONE; a null
	 * TelephonyManager also counts as having one.
	 */
	private boolean hasCellularRadio() {
		boolean hasPhone = true;
	    TelephonyManager telephony = (TelephonyManager)
	        getSystemService(Context.TELEPHONY_SERVICE);
	    if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
	        hasPhone = false;
	    }
	    return hasPhone;
	}
	
    /**
     * Uses the service's current track when there is one: its now-playing text wrapped in
     * listening_to unless empty or no_track, plus the URI when the item shows it. Otherwise it
     * uses the screen playlist's current item through getTrackDisplayText, and if the text is
     * still empty, listening_to with the station name.
     */
    private Intent createShareIntent() {
    	String tempStatus = "";
    	Intent intent = null;

    	AudioService svc = audioService;
    	if(svc != null && svc.hasCurrentTrack()) {
    		String audioItemTitle = svc.getNowPlayingText();
    		boolean hasTitle = audioItemTitle != null && audioItemTitle.length() > 0;
    		if(hasTitle && !audioItemTitle.equals(getString(R.string.no_track))) {
    			tempStatus = getString(R.string.listening_to, audioItemTitle);
    		}
    		
    		AudioItem nowPlaying = svc.getCurrentItem();
	    	if (nowPlaying != null) {
		    	// In this branch the URI is appended unwrapped, so a track with no usable title
		    	// shares the bare URI, unlike getTrackDisplayText, which wraps it.
		    	if (nowPlaying.showsUri()) {
		    		if (tempStatus.length() > 0) {
		    			tempStatus += " ";
		    		}
		    		tempStatus += nowPlaying.getUri();
		    	}
	    	}
    	} else if(playlist != null && playlist.getCurrentIndex() != -1) {
    		AudioItem currentTrack = playlist.getCurrentItem();
    		tempStatus = getTrackDisplayText(currentTrack);
    	}
    	
    	if(tempStatus.length() == 0) {
    		tempStatus = getString(R.string.listening_to, 
    				UiHelper.getStationName(this, styleIndex));
    	}

    	intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, tempStatus);
		
		return intent;
	}
    
	/**
	 * Shows an indeterminate spinner as the refresh item's action view; before that item exists it
	 * sets startProgressWhenReady so onCreateOptionsMenu shows it later.
	 */
	void showRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also drops any deferred request, so hiding before the menu exists prevents the later
	 * spinner.
	 */
	final void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
    
	/**
	 * Does nothing unless the service plays this playlist. Position -1 shows 0:00, and the title
	 * is set only while the title view is not cached, which playTrack and onStop force by clearing
	 * it.
	 */
	final void updatePlaybackUi() {
		if(audioService != null && isServicePlayingThisPlaylist()) {
			if(audioService.hasCurrentTrack()) {
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int currentPosition = audioService.getPosition();
				if(currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					setTimeText("0:00");
				}
				if(audioService.isPlaying() && timeCurrentView != null) {
					// positionUpdater is posted once here, one second later.
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * The playlist is handed over through the manager's static setter, not the intent, and before
	 * startService sends the SAVE action.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170898.PlaylistManager.action.SAVE",
				null, // URI
				this,
				Radio170898_PlaylistManager.class);
		saveIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170898_playlist.json");
		Radio170898_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			final int viewId = v.getId();
			if (viewId == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
			        Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
			        // Play sends the playlist's current index, or 0 without a playlist, with
			        // PLAYER_TYPE 3, the same value onStart uses.
			        int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
					startService(playIntent);
				}
			} else if (viewId == R.id.pause) {
				if(audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if(audioService != null) {
			        Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go through the service only when it plays this playlist;
				// otherwise they only move the screen playlist's index and redraw the list,
				// without starting playback.
				if(isServicePlayingThisPlaylist()) {
	        		Intent prevIntent = new Intent(audioService.getPreviousAction(),
	    					null, this, audioService.getClass()); 
	    			startService(prevIntent);
				} else {
					if(playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio170898.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if(isServicePlayingThisPlaylist()) {
	        		Intent nextIntent = new Intent(audioService.getNextAction(),
	    					null, this, audioService.getClass());
	    			startService(nextIntent);
				} else {
					if(playlist != null) {
						playlist.moveToNext(TrackAdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio170898.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				
				// Toggle shuffle mode
				if(getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
					setPlaylistMode(PlaylistMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (viewId == R.id.indicator_repeat_box) {
				
				// Cycle repeat modes
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(Radio170898.PREF_FILE_NAME,
						Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// The current mode comes from the REPEAT_MODE preference, not the playlist: OFF,
				// ONE_TRACK, ALL_TRACKS, then OFF again. valueOf throws if the stored name is not
				// a RepeatMode.
				switch(repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, 
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, 
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the list position, since onCreateContextMenu adds items with
	 * info.position as their id, and the group id selects the action. Each handled group returns
	 * true whether or not its action ran; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		final int selectedIndex = item.getItemId();
		if (selectedIndex != AdapterView.INVALID_POSITION) {
			final int songIndex = selectedIndex + listOffset;
			final int groupId = item.getGroupId();
			switch (groupId) {
				case 14:
					playTrack(songIndex);
					break;
				case 15:
					playTrack(songIndex);
					break;
				case 16:
					// Pause and stop act only when the service plays this playlist and the row is
					// its current track; otherwise the item does nothing.
					AudioService service6 = audioService;
					if(service6 != null && playlist != null 
						&& playlist.isSameAs(service6.getPlaylist()) && playlist.isCurrentIndex(songIndex)) {
						service6.updatePlaylist();
						service6.setAutoResume(false);
			        	Intent pauseIntent = new Intent(service6.getPauseAction(),
								null, this, service6.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					service6 = audioService;
					if(service6 != null && playlist != null 
						&& playlist.isSameAs(service6.getPlaylist()) && playlist.isCurrentIndex(songIndex)) {
						service6.updatePlaylist();
						service6.setAutoResume(false);
			        	Intent stopIntent = new Intent(service6.getStopAction(),
								null, this, service6.getClass());
						startService(stopIntent);
					}
					break;
				// Resets the stored progress of the row's URI to 0; for the current track it first
				// releases the service's player. The list redraws only if something changed, which
				// needs the cache service unless the row is the current track.
				case 18:
					service6 = audioService;
					if(service6 != null && playlist != null) {
						boolean changed = false;
						if(playlist.isSameAs(service6.getPlaylist()) && playlist.isCurrentIndex(songIndex)) {
							service6.updatePlaylist();
							service6.setAutoResume(false);
							service6.releasePlayer();
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(songIndex), 0);
							}
							changed = true;
						} else {
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(songIndex), 0);
								changed = true;
							}
						}
						if(changed) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file through the bound cache service, or by a DELETE start
				// intent while it is unbound.
				case 19:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(songIndex);
						if(audioItem != null) {
							if(audioCacheService != null) {
								audioCacheService.deleteItem(
										audioItem.getUri());
							} else {
								Intent deleteIntent = new Intent(
										"com.dorvarel.qiraatalquran.AudioCache.action.DELETE",
										null, // URI
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
										audioItem.getUri());
								startService(deleteIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13:
					if(playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(songIndex);
						if(audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case 11:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(songIndex);
						// Only downloadable items that are not live streams are queued. Group 11
						// passes auto-play true and group 12 false, both to downloadFile and to
						// the fallback intent's AUTOPLAY extra.
						if(audioItem != null && audioItem.isDownloadable()
								&& !audioItem.getTrackType().isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.downloadFile(
										audioItem.getUri(),
										false,
										true);
							} else {
								Intent downloadIntent = new Intent(
										"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
										null, // URI
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
										audioItem.getUri());
								downloadIntent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY",
										true);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 12:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(songIndex);
						if(audioItem != null && audioItem.isDownloadable()
								&& !audioItem.getTrackType().isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.downloadFile(
										audioItem.getUri(),
										false,
										false);
							} else {
								Intent downloadIntent = new Intent(
										"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
										null, // URI
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
										audioItem.getUri());
								downloadIntent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY",
										false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Each ringtone item re-checks its flag, so it does nothing while that flag is
				// false.
				case 1:
					if(ringtoneMenuEnabled) {
						setRingtoneOfType(songIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if(notificationMenuEnabled) {
						setRingtoneOfType(songIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if(alarmMenuEnabled) {
						setRingtoneOfType(songIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				// Shares the selected row's text rather than the playing track's; empty text falls
				// back to listening_to with the station name.
				case 4:
					if(shareMenuEnabled) {
						Intent shareIntent = null;
						if(playlist != null) {
							AudioItem nowPlaying = playlist.getItem(songIndex);
							if (nowPlaying != null) {
								String tempStatus = getTrackDisplayText(nowPlaying);
								
								if (tempStatus == null || tempStatus.length() == 0) {
									tempStatus = getString(R.string.listening_to, 
											UiHelper.getStationName(Radio170898.this, styleIndex));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, tempStatus);
							} else {
								Toast.makeText(Radio170898.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Radio170898.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if(shareIntent != null) {
							startActivity(shareIntent);
						}
						
					}
					break;
				// Stores the item and shows the waiting dialog; onPrepareDialog then starts the
				// fetch for it.
				case 6:
					if(playlist != null) {
						AudioItem nowPlaying = playlist.getItem(songIndex);
						if (nowPlaying != null) {
							nowPlaying.getTrackType().isLiveStream();
							pendingTrackInfoItem = nowPlaying;
							showDialog(DIALOG_WAITING_TRACK_INFO);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up the interface
		setContentView(R.layout.audio_list);
    	
		// Add media file type-specific views
    	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music_controls stub is replaced by radio_controls; setInflatedId(-1) leaves the
		// inflated view with no id, and if inflation returns null the stub is hidden.
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View stream_view = stub.inflate();
			if(stream_view == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitleText = (TextView) stream_view
						.findViewById(R.id.track_title);
				if(trackTitleText != null) {
					try {
						// If ColorParser.parse rejects the string, the title keeps its layout
						// color.
						int color = ColorParser.parse("#bebebe");
						trackTitleText.setTextColor(color);
					} catch (IllegalArgumentException e) {
						// Don't set the color
					}
				}
			}
		}
    	
    	if(playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		
    	if(pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
    	if(stopButton == null) {
    		stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
	    // Set up the action bar
		if (styleIndex == -1) {
			// Resolved once per instance; it then sets the theme here, the action bar in onStart
			// and the station name in share text.
			styleIndex = UiHelper.getThemeIndex(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			UiHelper.setupActionBar(
					actionBar, 
					false, 
					actionBarHelper.get(this, "list"));
			UiHelper.applyTheme(this, actionBar, styleIndex);
		}
		
		// Register a context menu to show when tracks are long-pressed
	    ListView listView = getListView();
	    registerForContextMenu(listView);
	    
	    // Set the background image
	    backgroundImage = (ImageView) findViewById(R.id.background_image);
	    if(backgroundImage != null) {
	    	ImageLoader.loadImage(backgroundImage, getResources(), 
    			R.drawable.radio170898_background_image);
	    }
	    
	    // Darken background behind track list by covering it with a dark gray view
	    View background_frosting = (View) findViewById(R.id.background_frosting);
	    if(background_frosting != null) {
	    	background_frosting.setBackgroundColor(0x7f333333); // 50% dark gray
	    }
	    
	    // Ends true when the dialog was showing or an info fetch was pending, and then makes the
	    // playlist load below ignore the file's age.
	    boolean hasSavedTrackInfo = false;
	    if(savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	hasSavedTrackInfo = showingTrackInfo;
	    	lastBad7Html = savedInstanceState.getString("LastBad7Html");
	    	String logMessage = "got mLastBad7Html: " + lastBad7Html;
		    pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    hasSavedTrackInfo = pendingTrackInfoItem != null ? true : hasSavedTrackInfo;
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
	    	if(statusText != null) {
	    		setTrackTitle(statusText);
	    	}
    		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    
	    autoPlayPending = false;
	    // While the manager is already loading, no new request is made; otherwise an expandable
	    // playlist is loaded through the manager and a fixed one is built here from four parallel
	    // resource arrays.
	    if(!Radio170898_PlaylistManager.isLoading(this)) {
        	playlistIsExpandable = Playlist.isExpandable(this,
	    			R.array.Radio170898_track_types, 
	    			R.array.Radio170898_track_files);
        	if(playlistIsExpandable) {
        		needRefreshAction = true;
        		// Example: a restored screen that was showing track info passes 0; otherwise
        		// 86,400,000 ms is passed.
        		long maxAge = !showingTrackInfo && !hasSavedTrackInfo ? DEFAULT_PLAYLIST_MAX_AGE : 0;
        		loadPlaylistWithMaxAge(maxAge);
        	} else {
    	        PlaylistBuilder builder = new PlaylistBuilder(this);
    	        playlist = builder
    		    	.setName(RADIO_PLAYLIST_NAME)
    		    	.addTracks(this, // Context 
    		    			R.array.Radio170898_track_files, // Files array
    		    			R.array.Radio170898_track_titles, // Titles array
    		    			R.array.Radio170898_track_descriptions, // Descriptions array
    		    			R.array.Radio170898_track_types) // Track types array
    		    	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
    		    	.setPlaylistMode(getPlaylistMode())
    		    	.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
    		    	.build();
    	        updatePlaylistAdapter(listView);
        	}
	    } else {
	    	// Expandability is recomputed only on a fresh start; after recreation the restored
	    	// flags are kept.
	    	if(savedInstanceState == null) {
    	        playlistIsExpandable = Playlist.isExpandable(this,
    	    			R.array.Radio170898_track_types, 
    	    			R.array.Radio170898_track_files);
    	        needRefreshAction = playlistIsExpandable;
	    	}
	    	// An expansion still running shows the spinner again, deferred until the menu exists.
	    	if(Radio170898_PlaylistManager.isExpanding(this)) {
	    		showRefreshProgress();
	    	}
	    }
        
        // Allow the user to control media volume using hardware keys
  		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
        // Initialize last used rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) lastRotation = display.getRotation();
	}
	
	/**
	 * Adds items only for a valid playlist index, each with the list position as its id and a
	 * group that selects the action in onContextItemSelected. The ringtone item also needs a phone
	 * radio, and the track info item a non-null item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int songIndex = info.position + listOffset;
		if(playlist != null) {
			if(playlist.isValidIndex(songIndex)) {
				AudioItem audioItem = playlist.getItem(songIndex);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.getTitle());
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if(ringtoneMenuEnabled) {
					if(hasCellularRadio()) {
						menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if(notificationMenuEnabled) {
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if(alarmMenuEnabled) {
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if(shareMenuEnabled) {
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * Dialog ids for showDialog: 0 for about, 3 for waiting on track info and DIALOG_TRACK_INFO,
	 * 2, further down; onCreateDialog and onPrepareDialog dispatch on them.
	 */
	private static final int DIALOG_ABOUT = 0;
	private final static int DIALOG_WAITING_TRACK_INFO = 3;
	
	/**
	 * Builds each dialog when its id is first shown; per-show content is filled in
	 * onPrepareDialog. The info dialog's view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(id == DIALOG_ABOUT) {
			dialog = DialogFactory.create(this);
		} else if(id == DIALOG_WAITING_TRACK_INFO) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the waiting dialog calls CancelTaskListener170898, which is given this
			// screen.
			progressDialog.setOnCancelListener(new CancelTaskListener170898(this));
		} else if(id == DIALOG_TRACK_INFO) {
	        LayoutInflater factory = LayoutInflater.from(this);
	        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	        AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
        		.setTitle(R.string.track_info_dialog_title)
        		.setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, 
                		new DialogOkListener170898(this))
                .setOnCancelListener(new DialogCancelListener170898(this))
		        .create();
	        dialog = trackInfoDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Inflates the radio menu, removes share unless shareActionEnabled, appends the default menu
	 * and keeps the refresh item only when needRefreshAction; a spinner requested earlier appears
	 * now that refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareActionEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if(shareItem != null) {
	        	ShareActionProvider provider = (ShareActionProvider) 
	        			shareItem.getActionProvider();
	        	if(provider != null) {
	        		provider.setShareHistoryFileName("share_history.xml");
	        		provider.setShareIntent(createShareIntent());
	        	}
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        
        if(needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if(startProgressWhenReady) {
	        	showRefreshProgress();
	        }
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels the info task with interruption, clears the service reference and releases the
	 * background image's drawables; unbinding and unregistering happen in onStop.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService audioSvc = audioService;
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if(backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * listOffset is 0, so a click plays the row's own index; a negative index is skipped.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {		
		final int songIndex = position + listOffset;
		
		if(songIndex >= 0) {
			playTrack(songIndex);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Repeat items need a playlist; without one, result stays false and the item goes on to
	 * UiHelper and the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				// The shuffle items leave result false, so they also reach UiHelper and
				// super.
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			// Always shows the no_current_track toast and counts as handled.
			case R.id.goto_current_track:
				if(playlist != null) {
					AudioService service1 = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				result = true;
				break;
			case R.id.stop:
				if(audioService != null) {
		        	Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			// Saves the scroll position first, so updatePlaylistAdapter can restore it when the
			// expanded playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				result = true;
				break;
		}
		// Unhandled items go to UiHelper.handleMenuItem first, then to the superclass.
		if (!result) {
			if (UiHelper.handleMenuItem(this, item)) {
				return true;
			}
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Saves scroll position, player state and current index each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();

		savePlaybackState();
		retainingConfig = false;
	}
	
	private final static int DIALOG_TRACK_INFO = 2;
	
	/**
	 * For the info dialog, and only while showingTrackInfo is set, an empty title shows
	 * track_has_no_title, and each optional section (artist, album, year, stream status,
	 * description) shows its heading, line and text only when its field is non-empty and hides all
	 * three otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO) {
			if(showingTrackInfo) {
				if(trackInfoView != null) {
					TextView titleTextView = 
						(TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleTextView != null) {
						if(trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							titleTextView.setText(getString(R.string.track_has_no_title));
						} else {
							titleTextView.setText(trackInfoTitle);
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = 
						(TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = 
						(TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = 
						(TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = 
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = 
						(TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView.
									findViewById(R.id.scrollview);
							if(scrollView != null) {
								// ScrollRunnable170898 is posted with this screen and the scroll
								// view, so it runs on a later pass of the UI thread.
								scrollView.post(new ScrollRunnable170898(this, scrollView));
							}
						}
					} else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if(id == DIALOG_WAITING_TRACK_INFO) {
			// For a live stream, metadata is fetched only when hasNewMetadata allows it; otherwise
			// empty metadata is posted at once. Asset files are opened under the playlist folder,
			// for example folder "f" and URI "a.mp3" give "f/a.mp3". Other items are read through
			// StreamLoadTask.
			final AudioItem currentTrack = pendingTrackInfoItem;
			if(currentTrack != null) {
				if(currentTrack.getTrackType().isLiveStream()) {
					
					if(hasNewMetadata(currentTrack.getUri())) {
						pendingTrackInfoItem = currentTrack;
						RadioTrackListener170898 callback = new RadioTrackListener170898(Radio170898.this, currentTrack);
						HtmlFetchTask task = new HtmlFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{currentTrack.getUri()});
					} else {
						TrackMetadata result = TrackMetadata.empty();
						postTrackMetadata(currentTrack, result);
					}
				} else {
					pendingTrackInfoItem = currentTrack;
					TrackInfoCallback170898 callback = new TrackInfoCallback170898(Radio170898.this, currentTrack);
					if(currentTrack.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						trackInfoTask = task;
						try {
							String filename = currentTrack.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							if(folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							// openFd opens the asset's file descriptor; an IOException clears the
							// task and item and posts TrackInfoRunnable170898 instead.
							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(uiHandler != null) {
								uiHandler.post(new TrackInfoRunnable170898(this, currentTrack));
							}
						}
					} else {
						StreamLoadTask task = new StreamLoadTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{currentTrack.getUri()});
					}
				}
			} else {
				// With no pending item, TrackInfoFailureRunnable170898 is posted instead of
				// starting a task.
				if(uiHandler != null) {
					uiHandler.post(new TrackInfoFailureRunnable170898(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, reads the manager's last status: EXPANDED expands again, SAVED
	 * reloads with the one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(playlistIsExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio170898_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DEFAULT_PLAYLIST_MAX_AGE);
			}
		}
	}
	
	/**
	 * Only stored here; onResume applies it once the list view is ready.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore previously saved list state if there is some
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Update the list with the previously saved state
		if(listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	/**
	 * Sets retainingConfig before returning the superclass value; onPause resets it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the list state, the pending info item, lastBad7Html, the info dialog fields and the
	 * refresh flags under the keys onCreate and onRestoreInstanceState read. The dialog's scroll
	 * offset is captured only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if(pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				final View scrollView = 
						trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio service only when neither connected nor binding, binds the cache service,
	 * registers each receiver that is null, then refreshes the playback UI.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		
		// Set up the action bar every time
		UiHelper.updateActionBar(getSupportActionBar(), styleIndex);
		
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		if(!serviceConnected && !bindingInProgress) {
			bindingInProgress = true;
	        // Create the service if it's not already running and bind to it
	        Intent startIntent = new Intent("com.dorvarel.qiraatalquran.audio.action.START",
					null, this, AudioService.class);
	        startIntent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen is started; its connection asks it for
		// this screen's cache file.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
				Context.BIND_AUTO_CREATE);
		
		if(audioServiceReceiver == null) {
	        // Hook up the broadcast receiver so we can modify the seek bar and play/pause buttons
			IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Radio170898$AudioServiceReceiver(this);
	        if(audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
		}
		
		if(setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter(
					"com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new Radio170898$SetRingtoneReceiver(this);
	        if(setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, filter);
	        }
		}
		
		if(playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter(
	        		"com.dorvarel.qiraatalquran.Radio170898.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.dorvarel.qiraatalquran.Radio170898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.dorvarel.qiraatalquran.Radio170898.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.dorvarel.qiraatalquran.Radio170898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.dorvarel.qiraatalquran.Radio170898.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new Radio170898$PlaylistManagerReceiver(this);
	        if(playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, filter);
	        }
		}
		
		updatePlaybackUi();
	}
    
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels pendingTask,
	 * unbinds both services, unregisters the receivers and drops cached views, undoing onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if(playlistIsExpandable && !Radio170898_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		// The service is unbound if it was connected or a bind is pending.
		if(serviceConnected || bindingInProgress) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindingInProgress = false;
		}
		// Unbound without a check, matching the bind onStart makes on every start.
		unbindService(cacheServiceConnection);
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes them be looked up again after a restart; with
		// trackTitleView null, updatePlaybackUi also retakes the title from the service.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioSvc = audioService;
	}
	
	/**
	 * Returns verboseLogging, which stays true.
	 */
	static boolean logStatus() {
		return verboseLogging;
	}
	
	/**
	 * Starts the given screen's progressController; throws if radio is null.
	 */
	static void resumePlayback(Radio170898 radio) {
		radio.progressController.start();
	}
	
	/**
	 * Returns RepeatMode.OFF whatever the screen's state.
	 */
	static RepeatMode selectedRingtoneType() {
		return RepeatMode.OFF;
	}
	
	/**
	 * Plays track 0 of the given screen through playTrack.
	 */
	static void scrollToPlayingTrack(Radio170898 radio) {
		radio.playTrack(0);
	}
	
	/**
	 * Cancels any pending auto-play request.
	 */
	static void clearRestorePending(Radio170898 radio) {
		radio.autoPlayPending = false;
	}
	
	/**
	 * Drops the screen's cache service reference, so cache menu actions fall back to start
	 * intents.
	 */
	static void resetCacheUi(Radio170898 radio) {
		radio.audioCacheService = null;
	}
	
	/**
	 * Resets the saved info dialog scroll offset to 0.
	 */
	static void updateTrackInfoDisplay(Radio170898 radio) {
		radio.trackInfoScrollY = 0;
	}
	
	/**
	 * Forgets the running track info task without cancelling it.
	 */
	static void clearTrackInfo(Radio170898 radio) {
		radio.trackInfoTask = null;
	}
	
	/**
	 * Forgets the item whose track info is pending.
	 */
	static void stopInfoTask(Radio170898 radio) {
		radio.pendingTrackInfoItem = null;
	}
    
}
