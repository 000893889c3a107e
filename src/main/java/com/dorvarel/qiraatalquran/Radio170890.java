/*
 * Shows a radio playlist built from resource arrays as a list and drives a bound AudioService to
 * play it, with an AudioCacheService for downloads and cached files. When the playlist is
 * expandable, onCreate asks Radio170890_PlaylistManager to load it. Expansion, loading and saving
 * run in that service, which exchanges the Playlist through its static setPlaylist and
 * getPlaylist, and results return as broadcasts. onStart binds both services and registers the
 * three receivers that feed those broadcasts into this activity's package-visible fields and
 * methods, and onStop undoes these steps. Shuffle and repeat modes persist in a shared preferences
 * file, and the list scroll position persists in the activity's own preferences.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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

public class Radio170890 extends SherlockListActivity implements View.OnClickListener {
    private static boolean firstLaunch = true;

	/**
	 * The screen's playlist. Receivers replace it after a load or expansion. Comparing it with the
	 * service's playlist through isSameAs decides whether playback broadcasts, controls and
	 * context actions apply to it.
	 */
	Playlist playlist;
	
	private static ThemeProvider themeProvider = new ThemeProvider();

	/**
	 * When set, the next refreshList call starts track 0 if the service is stopped, or paused on
	 * another playlist, and then clears the flag.
	 */
	boolean needsListRefresh;
	
	private View trackInfoView;
	/**
	 * True while the track info dialog is shown. It is saved and restored across recreation
	 * together with the trackInfo fields below, which hold that dialog's text and scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info dialog 3 is loading. A non-null value restored in onCreate counts as a
	 * pending info request.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * -1 until onCreate resolves the theme through UiHelper; also picks the station name used in
	 * share text.
	 */
	int themeIndex = -1;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	
	private MenuItem refreshMenuItem;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private TrackInfoTask infoLoadTask;
	
	/**
	 * List view state from onSaveInstanceState or onRestoreInstanceState, applied once in onResume
	 * and then dropped.
	 */
	private Parcelable listState;
	/**
	 * Set by onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;

    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000, used as the maximum playlist age for
     * loads.
     */
    private static final int INFO_REFRESH_INTERVAL = 24*60*60*1000;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast statusToast = null;
    
    AudioService audioService;
	/**
	 * onStart binds only when neither flag is set, and onStop unbinds when either is set and then
	 * clears both, so each bind is paired with one unbind.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	CacheStore pendingLoader;
	AudioCacheService audioCacheService;
    boolean playerReady;
    
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. The audio
     * receiver compares it with the no_track string, and it is saved across recreation.
     */
    String statusText;
    
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu then shows the spinner once it finds the refresh item.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it from the playlist's
     * expandability or restores it from saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
	/**
	 * Added to list positions to get playlist indexes in clicks and context menus.
	 */
	private int listOffset;
    TrackInfoTask trackInfoTask;
    /**
     * URI that isNewTrack compares against before fetching live-stream info, saved under the key
     * LastBad7Html. It is volatile, so every read sees the latest write from any thread.
     */
    volatile String lastBadHtml;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the item context
	 * menu and their handlers.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps the share action.
     */
    private boolean shareAvailable = false;
	boolean showingControls = false;
    /**
     * Created with the activity on the main thread, so tasks posted to it run there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    private Radio170890$AudioServiceReceiver audioReceiver;
    private Radio170890$SetRingtoneReceiver ringtoneReceiver;
    private Radio170890$PlaylistManagerReceiver playlistReceiver;

    private ServiceConnection playerConnection = new AudioServiceConnection170890(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection170890(this);

	/**
	 * Drives BlinkIndicatorTask: started while playback is paused and stopped for the other
	 * handled states.
	 */
	ProgressTimer progressTimer = new ProgressTimer( new BlinkIndicatorTask(this) );
	/**
	 * updateNowPlaying posts this on the time view one second ahead while the service is playing.
	 */
	Runnable positionUpdater = new ProgressUpdateTask(this);
    
    /**
     * Builds share text for one item: the title, then an optional "(album, artist, year)" group
     * with only the non-empty parts, then the URI for remote items. For example, title "A", artist
     * "B", year "1999" and no album give "A (B, 1999)". With no title the URI alone is used. A
     * null item, or one with neither title nor URI, gives an empty string.
     */
    private String describeItem(AudioItem item) {
    	String itemTitle = "";
    	if (item != null) {
    		String title = item.getTitle();
    		if (title != null && title.length() > 0) {
    			itemTitle = title;
    			String album = item.getAlbum();
    			String artist = item.getArtist();
    			String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {
					itemTitle += " (";
					if (hasAlbum) {
						itemTitle += album;
						if (hasArtist) {
							itemTitle += (", " + artist);
						}
						if (hasYear) {
							itemTitle += (", " + year);
						}
					}
					else if (hasArtist) {
						itemTitle += artist;
						if (hasYear) {
							itemTitle += (", " + year);
						}
					}
					else if (hasYear) {
						itemTitle += year;
					}
					
					itemTitle += ")";
				}
				
				if (item.isDownloadable()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.getUri();
				}
    		}
    		else {
    			String uri = item.getUri();
    			if (uri != null && uri.length() > 0) {
    				itemTitle = item.getUri();
    			}
    		}
    	}
    	
        // A non-empty description is wrapped in the listening_to string resource. An empty one
        // stays empty, so callers can fall back to the station name.
        return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
    }
    
	/**
	 * Sends one playlist item to SetRingtoneService to become the sound of the given
	 * RingtoneManager type. It checks, in order, that external storage is mounted, a playlist
	 * exists, the index is valid, the item is not a live stream and, for ringtones only, that the
	 * device has telephony. The first failed check shows a toast instead. The service reports back
	 * through the RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsSound(int position, int type) {
		String ringtone = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(ringtone)) {
	        if (playlist != null) {
	        	AudioItem item = null;
	        	// An out-of-range position leaves item null, which leads to the could-not-get-item
	        	// toast.
	        	if (playlist.isValidIndex(position)) {
	        		item = playlist.getItem(position);
	        	}
	        	
	    		if (item != null) {
	    			if (item.getTrackType().isLiveStream()) {
	    				// getTypeLabel throws IllegalArgumentException for any type other than
	    				// ringtone, notification or alarm, both here and in the storage message
	    				// below.
	    				String formattedString = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
	    				Toast.makeText(Radio170890.this, formattedString, Toast.LENGTH_LONG).show();
	    			}
	    			else {
	    				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
	    	    			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    				}
	    				else {
		    			    Intent intent = new Intent(this, SetRingtoneService.class);
		    			    intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", item);
		    			    intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		    			    intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", type);
		    			    startService(intent);	
	    				}
	        		}
	    		}
	    		else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
	        }
	        else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
		}
		else {
			String formattedString = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, formattedString, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the playlist manager's LOAD action for Radio170890_playlist.json, with maxAgeMillis
	 * as its MAX_AGE_MILLISECS extra. The result comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 while track info is showing or pending, and
	 * one day otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent refresh = new Intent("com.dorvarel.qiraatalquran.Radio170890.PlaylistManager.action.LOAD", null, this, Radio170890_PlaylistManager.class);
		refresh.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170890_playlist.json");
		refresh.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(refresh);
	}
	
	/**
	 * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, then
	 * restores the scroll position that savePosition stored. A null list does nothing at all.
	 */
	void refreshList(ListView list) {
		if (list != null) {
	        if (getListAdapter() == null) {
	        	setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio170890));
	    	}
	        else {
	        	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	        	if (adapter != null) {
	            	adapter.setPlaylist(playlist);
	        	}
	        }

	        SharedPreferences settings = getPreferences(MODE_PRIVATE);
	        if (settings != null) {
		    	int pos = settings.getInt("listIndex", 0);
		    	int top = settings.getInt("listTop", 0);		    	
		        // Restores through getListView rather than the list argument. Both defaults are 0,
		        // the top of the list.
		        getListView().setSelectionFromTop(pos, top);
	        }
	        
			if (needsListRefresh && playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.isSameAs( audioService.getPlaylist() );
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. A service paused on this playlist is
				// left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
					playTrack(0);
				}
				
				needsListRefresh = false;
			}
		}
	}
	
	/**
	 * Clears the pending fetch state and posts PlayItemTask to uiHandler, so the result is shown
	 * on the handler's thread whatever thread delivers it.
	 */
	void applyTrackInfo(AudioItem item, TrackMetadata info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new PlayItemTask(this, item, info));
		}
	}
	
	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be a
	 * different object. It then stores the enum name under PLAYLIST_MODE, where getPlaylistMode
	 * looks first. A null or empty message, as the options menu passes, shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		
		if (audioPlaylist != null) {
    		audioPlaylist.setPlaylistMode(mode);
		}
    	
        SharedPreferences preferences = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", mode.name());
	        	editor.commit();
	        }
        }

        if (message != null && message.length() > 0) {
        	showToast(message);
        }
	}

	/**
	 * Same pattern for repeat mode: the service, then the screen's playlist, then the REPEAT_MODE
	 * preference that onClick reads back to cycle modes.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
    		audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
	        playlist.setRepeatMode(mode);
		}
		
        SharedPreferences preferences = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", mode.name());
	        	editor.commit();
	        }
        }
        
        if (message != null && message.length() > 0) {
        	showToast(message);
        }
	}

	/**
	 * The pause button shows only when playing is true and the service holds this screen's
	 * playlist; otherwise the play button shows. For example, playing true while another playlist
	 * plays still shows play. The button views are looked up once and then cached.
	 */
	void updatePlayControls(boolean playing) {
		boolean thisPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
        	playButton.setVisibility(thisPlaylist ? View.GONE : View.VISIBLE);
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
        	pauseButton.setVisibility(thisPlaylist ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; onPrepareDialog fetches live-stream
	 * info only then.
	 */
	boolean isNewTrack(String url) {
		return url != null && (!url.equals(lastBadHtml));
	}

	/**
	 * Selects position in the playlist and asks the service to play it, after first giving the
	 * service this playlist. The item is read from the list adapter, which must already be set.
	 * Nothing is sent without a service reference.
	 */
	void playTrack(int position) {
        if (playlist != null) {
        	playlist.setCurrentIndex(position);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        
        if (item != null) {
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.updatePlaylist();
        		audioService.setAutoResume(false);

    		    // Uses the service's own play action and class; TRACK_INDEX selects the track.
    		    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		    intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", position);
    		    startService(intent);
        		
                // Dropping the cached title view makes updateNowPlaying look it up again and
                // reload the title from the service.
                trackTitleView = null;
        		// When not yet bound, the same intent is used to bind; otherwise the display syncs
        		// at once.
        		if (!serviceBound) {
                	bindRequested = true;
        			bindService(intent, playerConnection, BIND_AUTO_CREATE);
        		}
                else {
                    updateNowPlaying();
        		}
            }
		}
	}
	
	private void showToast(String message) {
    	if (message != null && message.length() > 0) {
    		if (statusToast == null) {
    			statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}

    		if (statusToast != null) {
    			statusToast.setText(message);
                statusToast.show();
    		}
    	}
	}
	    
    /**
     * The time view is found on first use and cached. Unlike the title view and seek bar, onStop
     * does not clear it.
     */
    void setTimeText(String position) {
	    if (currentTimeView == null) {
	    	currentTimeView = (TextView) findViewById(R.id.time_current);
	    }
	    
	    if (currentTimeView != null) {
	        currentTimeView.setText(position);
	    }
    }
    
	TextView currentTimeView;
	SeekBar seekBar;
    
    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
		String label;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return label;
	}

    /**
     * statusText is updated even if the title view cannot be found, so later comparisons and saved
     * state still see the text.
     */
    final void setTrackTitle(String title) {
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }
	
    /**
     * Rebuilds the playlist from the Radio170890 resource arrays through the manager's EXPAND
     * action. The empty default playlist goes into the manager's static holder before
     * startService, so the service finds it there. The manager is asked to save after expanding.
     * The refresh spinner shows until a PLAYLIST_EXPANDED or ERROR broadcast hides it. If building
     * fails, a toast shows and the list is redrawn with the current playlist.
     */
    final void expandPlaylist() {
		Intent load = new Intent( "com.dorvarel.qiraatalquran.Radio170890.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio170890_PlaylistManager.class );
		Playlist defaultPlaylist = new PlaylistBuilder(this)
        .setName( "Radio170890/radio_playlist_610289_137436_170890" )
        .setLoadMode( PlaylistLoadMode.AUTOMATIC )
        .setPlaylistMode( getPlaylistMode() )
        .setRepeatMode( RepeatMode.OFF )
        .setOwner( getClass().getName() )
        .build();
		
		if (defaultPlaylist != null) {
            Radio170890_PlaylistManager.setPlaylist( defaultPlaylist );
    		load.putExtra( "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", R.array.Radio170890_track_files );
        load.putExtra( "com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio170890_track_titles );
        load.putExtra( "com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio170890_track_descriptions );
        load.putExtra( "com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio170890_track_types );
        load.putExtra( "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170890_playlist.json" );
        load.putExtra( "com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
    		startService(load);
    		showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView list = getListView();
			refreshList(list);
		}
	}
    
    /**
     * Checks the stored PLAYLIST_MODE preference first, then this playlist's mode, then the
     * service's, then falls back to SEQUENTIAL. A stored name that is not a PlaylistMode constant
     * makes valueOf throw.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        String savedMode = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
        	mode = PlaylistMode.valueOf(savedMode);
        }
        if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
	        	mode = audioService.getPlaylistMode();
	        }
	        else {
	        	mode = PlaylistMode.SEQUENTIAL;
	        }
        }
        
        return mode;
    }

	/**
	 * Stores the first visible row and its top offset under listIndex and listTop, plus the
	 * playlist's player state and current index. For example, row 5 scrolled 20 pixels above the
	 * list top stores 5 and -20, and setSelectionFromTop in refreshList restores exactly that
	 * position.
	 */
	private void savePosition() {
        ListView list = this.getListView();
        int pos = list.getFirstVisiblePosition();
        
        View firstItem = getListView().getChildAt(0);
        // An empty list has no child, so the offset defaults to 0.
        int top = (firstItem == null) ? 0 : firstItem.getTop();
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
		        editor.putInt("listIndex", pos);
		        editor.putInt("listTop", top);

	            if (playlist != null) {
			        editor.putString("playerState", playlist.getPlayerState().name());
			        editor.putInt("currentTrack", playlist.getCurrentIndex());
	        	}
	        
		        editor.commit();
	        }
        }
	}
	
	/**
	 * True only when both the service and a playlist exist and the service's playlist isSameAs
	 * this one. It decides throughout whether playback state belongs to this screen.
	 */
	final boolean isPlayingThisPlaylist() {
		return 
			audioService != null && 
			playlist != null && 
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports no
	 * phone, which blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean telephony;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        
        return telephony;
	}
	
	/**
	 * Share text comes from the service's now-playing text plus the URI of a downloadable current
	 * item. When the service has no current track, it comes from describeItem on this playlist's
	 * current item instead. The station name is the last fallback. The no_track placeholder is not
	 * shared as a title.
	 */
	private Intent buildShareIntent() {
		String share = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlayingString = audioService.getNowPlayingText();
			if (nowPlayingString != null && 
				nowPlayingString.length() > 0&& 
				!nowPlayingString.equals(getString(R.string.no_track))) {
					share = getString(R.string.listening_to, nowPlayingString);
				}
			
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isDownloadable()) {
				if (share.length() > 0) {
					share += " ";
				}
				share += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			share = describeItem(playlist.getCurrentItem());
		}
		
		if (share.length() == 0) {
		    share = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex)); 
		}
		
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, share);
        
        return shareIntent;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

    /**
     * Always clears progressPending, so a spinner requested before the menu existed is cancelled
     * too.
     */
    final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		progressPending = false;
	}

    /**
     * Syncs the title, time text and play controls with the service, but only while the service
     * holds this playlist. The title is reloaded only after the title view has been dropped, and a
     * position of -1 shows 0:00. While playing, positionUpdater is posted one second later to keep
     * the time moving.
     */
    final void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
	        if (audioService.hasCurrentTrack()) {
	        	if (trackTitleView == null) {
	        		setTrackTitle( audioService.getNowPlayingText() );
	        	}
		        
		        int pos = audioService.getPosition();
		        if (pos != -1) {
		        	setTimeText( TimeFormatter.format(pos) );
		        }
		        else {
		        	setTimeText( "0:00" );
		        }
		        	
			    boolean playing = audioService.isPlaying();
		        if (playing && currentTimeView != null) {
		            currentTimeView.postDelayed(positionUpdater, 1000);
		        }
	        }
	        else {
	            setTimeText( "0:00" );
	        }
	        
	        updatePlayControls(audioService.isPlaying());
        }
    }
    
	/**
	 * Puts this playlist in the manager's static holder before starting SAVE, since the service
	 * reads it from there.
	 */
	final void savePlaylist() {
		Intent save = new Intent("com.dorvarel.qiraatalquran.Radio170890.PlaylistManager.action.SAVE", null, this, Radio170890_PlaylistManager.class);
		save.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170890_playlist.json");
		Radio170890_PlaylistManager.setPlaylist( playlist );
    	startService( save );
	}

	/**
	 * Fills the track info dialog fields. Metadata other than the shared empty instance, compared
	 * by identity, adds the current song after a blank line. It also builds a status block: online
	 * for a non-zero status, then listener counts, peak, maximum and bitrate, one per line.
	 * Artist, album and year are always cleared. The description comes from the item, which must
	 * be non-null.
	 */
	void setTrackInfo(AudioItem item, TrackMetadata info) {
		if (info != null && info != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.getTitle();
			}
			
			trackInfoShoutcast = new StringBuilder()
					.append(info.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
					.toString();
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Cached means the cache service is bound, the URI is non-empty and a file exists at the
	 * service's path for it.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected.
	void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// The service holds a playlist that is neither this screen's nor the new one, so
				// it is left untouched.
				if (!oldPlaylist.isSameAs(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					// Keeps the old index if it still points at the service's current item.
					// Otherwise it searches the new playlist for that item, then by its URI. For
					// example, if the item moved from index 3 to 5, indexOf finds 5; if it is not
					// found at all, -1 leaves the selection unchanged.
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioItem.getUri());
							}
						}
						else {
							trackIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				
				// The new playlist takes over the service's playback state.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			
			// Also reached when the service had no playlist, which then simply receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	/**
	 * Needs the time view. It stops the blinking and forces the view visible, so the view is not
	 * left hidden mid-blink.
	 */
	void stopTimeBlink() {
		if (progressTimer != null && currentTimeView != null) {
			progressTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar on first use, then zeroes it and the time text.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setTimeText("0:00");
	}

	void startTimeBlink() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    }
    
	/**
	 * LifecycleHelper sees the back press before the activity handles it.
	 */
	@Override
    public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current index (0 without a playlist)
     * with PLAYER_TYPE 3. Pause and stop only send the service's actions. Previous and next go to
     * the service while it plays this playlist; otherwise they only move this playlist's selection
     * and redraw the list. The shuffle box toggles between SEQUENTIAL and SHUFFLE. The repeat box
     * cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
    	if (view != null) {
    		int id = view.getId();
    		if (id == R.id.play) {
                if (audioService != null) {
                	audioService.setPlaylist(playlist);
                	audioService.updatePlaylist();

        		    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        		    intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        	        intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
        		    startService(intent);
                }
    		}
    		else if (id == R.id.pause) {
                if (audioService != null) {
		    	    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    	    startService(intent);
                }
    		}
    		else if (id == R.id.stop) {
                if (audioService != null) {
		    	    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    	    startService(intent);
                }
    		}
    		else if (id == R.id.prev) {
	    		if (isPlayingThisPlaylist()) {
			        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			        startService(intent);
	    		}
	    		else if (playlist != null) {
		        	playlist.moveToPrevious();
		        	BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
		        	if (baseAdapter != null) {
			    		baseAdapter.notifyDataSetChanged();
		        	}
		        }
		    	else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
    		}
    		else if (id == R.id.next) {
	    		if (isPlayingThisPlaylist()) {
			        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			        startService(intent);
	    		}
	    		else if (playlist != null) {
		        	playlist.moveToNext(TrackAdvanceReason.MANUAL);
		        	BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
		        	if (baseAdapter != null) {
			    		baseAdapter.notifyDataSetChanged();
		        	}
		        }
		    	else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
    		}
    		else if (id == R.id.indicator_shuffle_box) {
            	if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
            		setPlaylistMode( PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
            	}
            	else {
            		setPlaylistMode( PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
            	}
    		}
    		else if (id == R.id.indicator_repeat_box) {
                // The repeat mode is read back from the preference, defaulting to OFF when unset.
                // An unknown stored name makes valueOf throw.
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeatMode) {
				
				case OFF: {
					setRepeatMode( RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
					break;
				}
				
				case ONE_TRACK: {
					setRepeatMode( RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
					break;
				}
				
				case ALL_TRACKS: {
					setRepeatMode( RepeatMode.OFF, getString(R.string.repeat_is_off) );
					break;
				}
				
				default: {
					break;
				}
                }
    		}
    	}
    }

    /**
     * The menu item id carries the list position set in onCreateContextMenu, and listOffset is
     * added back to get the playlist index. The group id picks the action. Every listed group
     * reports handled, and an unlisted group goes to the superclass. An item id of -1 is passed
     * straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	boolean handled = false;
    	
    	int itemId = item.getItemId();
    	if (itemId != -1) {
    		int position = listOffset + itemId;

    		switch (item.getGroupId()) {
    		// Groups 1 to 3 map to the three sound types of setAsSound and run only while their
    		// flag is on.
    		case 1: {
    			if (ringtoneEnabled) {
    				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
    			}
    			break;
    		}
    			
    		case 2: {
    			if (notificationEnabled) {
    				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
    			}
    			break;
    		}
    			
    		case 3: {
    			if (alarmEnabled) {
    				setAsSound(position, RingtoneManager.TYPE_ALARM);
    			}
    			break;
    		}
    			
    		case 4: {
    			if (shareEnabled) {
    		        Intent intent = null;
    		        
    				if (playlist != null) {
    					AudioItem audioItem = playlist.getItem(position);
			    		if (audioItem != null) {
            				String share = describeItem(audioItem);
            				// Falls back to the station name when the item gives no share text.
            				if (share.length() == 0) {
            				    share = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex)); 
            				}
            				
            			    intent = new Intent(Intent.ACTION_SEND);
            		        intent.setType("text/plain");
            		        intent.putExtra(Intent.EXTRA_TEXT, share);
        			    }
			    		else {
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    		}
    				}
    				else {
    	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}

    				if (intent != null) {
        			    startActivity(intent);
        			}
    			}
    			break;
    		}
    			
    		case 6: {
    			if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null) {
		    			audioItem.getTrackType().isLiveStream();
		    			// onPrepareDialog reads trackInfoItem for dialog 3 to start the info
		    			// fetch.
		    			this.trackInfoItem = audioItem;
		    			showDialog(3);
		    		}
    			}
    			break;
    		}
    		
    		// Downloads a downloadable, non-live item through the bound cache service, or by
    		// starting the service with a DOWNLOAD intent when it is not bound. Groups 11 and 12
    		// differ only in AUTOPLAY, true here and false in 12, matching the third downloadFile
    		// argument.
    		case 11: {
    			if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null && audioItem.isDownloadable()) {
		    			if (!audioItem.getTrackType().isLiveStream()) {
		    				if (audioCacheService != null) {
		    					String uri = audioItem.getUri();
		                		audioCacheService.downloadFile(uri, false, true);
		    				}
		    				else {
			                    Intent load = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                    load.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
			                    load.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
			                    startService(load);
		    				}
		        		}
		    		}
    			}
    			break;
    		}
    		
    		case 12: {
    			if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null && audioItem.isDownloadable()) {
		    			if (!audioItem.getTrackType().isLiveStream()) {
		    				if (audioCacheService != null) {
		    					String uri = audioItem.getUri();
		                		audioCacheService.downloadFile(uri, false, false);
		    				}
		    				else {
			                    Intent load = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                    load.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
			                    load.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
			                    startService(load);
		    				}
		        		}
		    		}
    			}
    			break;
    		}
    		
    		// Cancelling needs the bound cache service; otherwise nothing happens.
    		case 13: {
    			if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null) {
		    			String uri = audioItem.getUri();
		            	audioCacheService.cancelDownload(uri);
		    		}
    			}
    			
    			break;
    		}
    		
    		// Groups 14 and 15 both play the selected position.
    		case 14: {
    			playTrack(position);
    			break;
    		}
    			
    		case 15: {
    			playTrack(position);
    			break;
    		}
    			
    		// Pause (16) and stop (17) act only when the position is the current track of the
    		// playlist the service holds.
    		case 16: {
    			if (audioService != null && playlist != null) {
    				boolean isThisPlaylist = playlist.isSameAs( audioService.getPlaylist() );
					boolean isCurrentTrack = isThisPlaylist && playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
	        			audioService.updatePlaylist();
	            		audioService.setAutoResume(false);
	        
	        		    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	        		    startService(intent);
					}
				}
    			
    			break;
    		}
    			
    		case 17: {
    			if (audioService != null && playlist != null) {
    				boolean isThisPlaylist = playlist.isSameAs( audioService.getPlaylist() );
					boolean isCurrentTrack = isThisPlaylist && playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
	        			audioService.updatePlaylist();
	            		audioService.setAutoResume(false);
	        
	        		    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        		    startService(intent);
					}
				}
    			
    			break;
    		}
    			
    		// Resets the item's stored progress to 0, releasing the player first when the item is
    		// the current track of the service's playlist. The list is redrawn only if the
    		// progress was actually reset.
    		case 18: {
    			if (audioService != null && playlist != null) {
    				boolean isThisPlaylist = playlist.isSameAs( audioService.getPlaylist() );
					boolean isCurrentTrack = isThisPlaylist && playlist.isCurrentIndex(position);
					boolean updatedProgress = false;
					if (isCurrentTrack) {
	        			audioService.updatePlaylist();
	            		audioService.setAutoResume(false);
	            		audioService.releasePlayer();
	            		
	            		if (audioCacheService != null) {
	            			audioCacheService.setProgress(playlist.getItemUri(position), 0);
	            		}
	            		updatedProgress = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
	            		updatedProgress = true;
						}
					}
					
					if (updatedProgress) {
						BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
			        	if (baseAdapter != null) {
				    		baseAdapter.notifyDataSetChanged();
			        	}
					}
				}
    			break;
    		}
    			
    		// Deletes the cached file through the bound service, or by starting the service with a
    		// DELETE intent.
    		case 19: {
    			if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null) {
		    			if (audioCacheService != null) {
		    				audioCacheService.deleteItem(audioItem.getUri());
		    			}
		    			else {
		                    Intent load = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                    load.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
		                    startService(load);
		    			}
		    		}
    			}
    			
    			break;
    		}
    		
    		default: {
    			return super.onContextItemSelected(item);
    		}
    			
    		}
    		
    		handled = true;
    	}
    	else {
    		handled = super.onContextItemSelected(item);
    	}
    	
        return handled;
    }
    
    /**
     * Inflates the radio controls into the stub, wires play, pause and stop to onClick, and
     * applies the theme and background. It restores the saved fields, then requests a playlist
     * load, builds the playlist directly, or waits for a manager operation already running. The
     * saved keys must match those written in onSaveInstanceState.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps its own id.
			stub.setInflatedId(View.NO_ID);
			View root = stub.inflate();
        	
	        if (root == null) {
	        	stub.setVisibility(View.GONE);
	        }
	        else {
				TextView trackTitleView = (TextView) root.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					// A color string that ColorParser rejects leaves the default color.
					try {
						trackTitleView.setTextColor( ColorParser.parse("#bebebe") );
					}
					catch (IllegalArgumentException e) {
					}
				}
	        }
		}

        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
	        playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
	        pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null) {
        	stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
	        stopButton.setOnClickListener(this);
        }

        if (themeIndex == -1) {
			themeIndex = UiHelper.getThemeIndex((Context) this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	UiHelper.setupActionBar(actionBar, false, themeProvider.get(this, "list"));
	        UiHelper.applyTheme(this, actionBar, themeIndex);
        }
        
        ListView list = getListView();
        registerForContextMenu(list);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio170890_background_image);
        }

        View content = findViewById(R.id.background_frosting);
        if (content != null) {
        	// Semi-transparent grey over the background image; alpha 0x7F is about half opacity.
        	content.setBackgroundColor(0x7F333333);
        }
        
        boolean trackInfoPending;
        if (savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        String deb = "got mLastBad7Html: " + lastBadHtml;
	        
	        trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        // Track info counts as pending if a fetch item was saved or the dialog was showing.
	        trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;

	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
	        	setTrackTitle(statusText);
	        }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
        	trackInfoPending = false;
        }

        needsListRefresh = false;

        // When the manager is idle, an expandable playlist is loaded from its file, and a fixed
        // one is built straight from the four resource arrays. For example, a fresh launch loads
        // with a one-day maximum age, while recreation with the info dialog open passes 0.
        if (!Radio170890_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio170890_track_types, R.array.Radio170890_track_files);
        	if (playlistExpandable) {
	            needRefreshAction = true;
	            loadPlaylist(!showingTrackInfo && !trackInfoPending ? INFO_REFRESH_INTERVAL : 0);
        	}
        	else {
		        playlist = new PlaylistBuilder(this)
		        .setName( "Radio170890/radio_playlist_610289_137436_170890" )
		        .addTracks(this, R.array.Radio170890_track_files, R.array.Radio170890_track_titles, R.array.Radio170890_track_descriptions, R.array.Radio170890_track_types)
		        .setLoadMode( PlaylistLoadMode.AUTOMATIC )
		        .setPlaylistMode( getPlaylistMode() )
		        .setRepeatMode( RepeatMode.OFF )
		        .setOwner( getClass().getName() )
		        .build();
		        
		        refreshList(list);
        	}
        }
        else {
        	// A manager operation is already running, and its broadcast will deliver the playlist.
        	// The flags are computed only on a fresh start, since saved state already holds them.
        	if (savedInstanceState == null) {
	            playlistExpandable = Playlist.isExpandable(this, R.array.Radio170890_track_types, R.array.Radio170890_track_files);
                needRefreshAction = playlistExpandable;
        	}
        	
            if (Radio170890_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Volume keys control the music stream on this screen.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout) );
        ActivityHelper.init(this);
        
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	lastRotation = display.getRotation();
        }
	}
    
    /**
     * Each entry's item id is the raw list position without listOffset, and onContextItemSelected
     * adds the offset back. The track info entry needs a real item, and the ringtone entry also
     * needs telephony. Nothing is added for an invalid position or without a playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		
		boolean valid = playlist != null;
        AudioItem audioItem = null;
		if (valid) {
	        valid = playlist.isValidIndex(position);
			if (valid) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
			        menu.setHeaderTitle( audioItem.getTitle() );
			        menu.add( 6, info.position, 0, R.string.audio_context_menu_track_info );
				}
				else {
			        menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony()) {
					menu.add( 1, info.position, 0, R.string.audio_context_menu_ringtone );
				}
				
				if (notificationEnabled) {
					menu.add( 2, info.position, 0, R.string.audio_context_menu_notification_sound );
				}
				
				if (alarmEnabled) {
					menu.add( 3, info.position, 0, R.string.audio_context_menu_alarm_sound );
				}
				
				if (shareEnabled) {
					menu.add( 4, info.position, 0, R.string.audio_context_menu_share );
				}
			}
		}
    }

    /**
     * Dialog 0 comes from DialogFactory. Dialog 2 is the track info view that onPrepareDialog
     * fills. Dialog 3 is the indeterminate progress shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch (id) {
		case 0: {
			dialog = DialogFactory.create(this);
			break;
		}
        case 2: {
            trackInfoView = (LayoutInflater.from(this))
            		                      .inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok,
                            		new DismissOnClickListener170890(this))
                            .setOnCancelListener(
                            		new DismissOnCancelListener170890(this)).create();
            break;
        }
        case 3: {
            ProgressDialog loader = new ProgressDialog(this);
            dialog = loader;
            loader.setMessage(getString(R.string.getting_track_info));
            loader.setIndeterminate(true);
            loader.setOnCancelListener(
            		new CancelLoadListener170890(this));
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        
        return dialog;
    }
    
    /**
     * The share action stays only when shareAvailable, with its intent built once here. The
     * refresh item exists only when needRefreshAction is set, and a spinner requested earlier is
     * shown now that the item is known.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
	            if (shareProvider != null) {
	            	shareProvider.setShareHistoryFileName("share_history.xml");
	            	shareProvider.setShareIntent(buildShareIntent());
	            }
            }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        
        inflater.inflate(R.menu.default_options_menu, menu);
        
        if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressPending) {
	        	showRefreshProgress();
	        }
        }
        else {
	        refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
    	return super.onCreateOptionsMenu(menu);
	}
    
    /**
     * Cancels a running info task, drops the service reference and clears the background image
     * drawables.
     */
    @Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

        AudioService service = audioService;
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;

        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
	}
    
    /**
     * Negative playlist indexes are ignored.
     */
    @Override
	protected void onListItemClick(ListView list, View v, int position, long id) {
        int trackIndex = listOffset + position;
        if (trackIndex >= 0) {
	        playTrack(trackIndex);
        }
        
        super.onListItemClick(list, v, position, id);
	}

    /**
     * Refresh saves the scroll position before expanding, so refreshList can restore it. Shuffle
     * items leave handled false, so those ids also pass to UiHelper.handleMenuItem and the
     * superclass. Repeat items count as handled only when a playlist exists.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
		switch (item.getItemId()) {
		
		case R.id.stop: {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
			
			handled = true;
			break;
		}
		
		case R.id.refresh: {
            savePosition();
            expandPlaylist();
			handled = true;
			break;
		}
		
		case R.id.share: {
			startActivity(buildShareIntent());
			handled = true;
	        break;
		}
		
		case R.id.shuffle_mode_on: {
        	setPlaylistMode(PlaylistMode.SHUFFLE, null);
	    	break;
		}
		
		case R.id.shuffle_mode_off: {
        	setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        	break;
		}
		
		case R.id.repeat_mode_off: {
			if (playlist != null) {
	        	setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
        	break;
		}
		
		case R.id.repeat_mode_single: {
			if (playlist != null) {
	        	setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
        	break;
		}
		
		case R.id.repeat_mode_all: {
			if (playlist != null) {
	        	setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
        	break;
		}
        
        case R.id.goto_current_track: {
        	if (playlist != null) {
        		AudioService service = audioService;
        	}
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
    		break;
        }
          
		default: {
			break;
		}
			
		}

        return handled || UiHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause.
     */
    @Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		
		savePosition();
		retainingConfig = false;
	}
    
    /**
     * For dialog 2, each section's heading, divider and text show only when its field is
     * non-empty, and the description restores its scroll offset through a posted task. For dialog
     * 3, the info fetch for trackInfoItem starts, and its task is stored in trackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == 2) {
        	if (showingTrackInfo && trackInfoView != null) {
	            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (textView != null) {
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	                    textView.setText(trackInfoTitle);
	                } else {
	                    textView.setText(
	                            getString(R.string.track_has_no_title));
	                }
	            }
	
	            View view = trackInfoView.findViewById(R.id.artist_heading);
	            View divider = trackInfoView.findViewById(R.id.artist_line);
	            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	                if (view != null) view.setVisibility(View.VISIBLE);
	                if (divider != null) divider.setVisibility(View.VISIBLE);
	                if (textView != null) {
	                    textView.setText(trackInfoArtist);
	                    textView.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (view != null) view.setVisibility(View.GONE);
	                if (divider != null) divider.setVisibility(View.GONE);
	                if (textView != null) textView.setVisibility(View.GONE);
	            }
	
	            view = trackInfoView.findViewById(R.id.album_heading);
	            divider = trackInfoView.findViewById(R.id.album_line);
	            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	                if (view != null) view.setVisibility(View.VISIBLE);
	                if (divider != null) divider.setVisibility(View.VISIBLE);
	                if (textView != null) {
	                    textView.setText(trackInfoAlbum);
	                    textView.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (view != null) view.setVisibility(View.GONE);
	                if (divider != null) divider.setVisibility(View.GONE);
	                if (textView != null) textView.setVisibility(View.GONE);
	            }
	
	            view = trackInfoView.findViewById(R.id.year_heading);
	            divider = trackInfoView.findViewById(R.id.year_line);
	            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	                if (view != null) view.setVisibility(View.VISIBLE);
	                if (divider != null) divider.setVisibility(View.VISIBLE);
	                if (textView != null) {
	                    textView.setText(trackInfoYear);
	                    textView.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (view != null) view.setVisibility(View.GONE);
	                if (divider != null) divider.setVisibility(View.GONE);
	                if (textView != null) textView.setVisibility(View.GONE);
	            }
	
	            view = trackInfoView.findViewById(R.id.shoutcast_heading);
	            divider = trackInfoView.findViewById(R.id.shoutcast_line);
	            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	                if (view != null) view.setVisibility(View.VISIBLE);
	                if (divider != null) divider.setVisibility(View.VISIBLE);
	                if (textView != null) {
	                    textView.setText(trackInfoShoutcast);
	                    textView.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (view != null) view.setVisibility(View.GONE);
	                if (divider != null) divider.setVisibility(View.GONE);
	                if (textView != null) textView.setVisibility(View.GONE);
	            }
	
	            view = trackInfoView.findViewById(R.id.description_heading);
	            divider = trackInfoView.findViewById(R.id.description_line);
	            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	                if (view != null) view.setVisibility(View.VISIBLE);
	                if (divider != null) divider.setVisibility(View.VISIBLE);
	                if (textView != null) {
	                    textView.setText(trackInfoDescription);
	                    textView.setVisibility(View.VISIBLE);
	                    
	                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
	                    		R.id.scrollview);
	                    if (scrollView != null)  {
	                    	// Posting runs the scroll after the current layout pass rather than
	                    	// immediately.
	                    	scrollView.post(new ScrollToPositionTask170890(this, scrollView));
	                    }
	                }
	            }
	            else {
	                if (view != null) view.setVisibility(View.GONE);
	                if (divider != null) divider.setVisibility(View.GONE);
	                if (textView != null) textView.setVisibility(View.GONE);
	            }
        	}
    	}
    	else if (id == 3) {
	        AudioItem audioItem = trackInfoItem;
	            if (audioItem != null) {
	            if (audioItem.getTrackType().isLiveStream()) {
	                String lastTrack = audioItem.getUri();
	                // Live streams fetch HTML from their URI unless it matches lastBadHtml; in
	                // that case empty metadata is shown right away.
	                if (isNewTrack(lastTrack)) {
	                    trackInfoItem = audioItem;
	                    RadioItemListener170890 listener = 
	                    		new RadioItemListener170890(this, audioItem);
	                	HtmlFetchTask fetchTask =
	                			new HtmlFetchTask(listener);
	                    trackInfoTask = fetchTask;
	                    fetchTask.execute(audioItem.getUri());
	                }
	                else {
	                    applyTrackInfo(audioItem, TrackMetadata.empty());
	                }
	            }
	            else {
	                trackInfoItem = audioItem;
	                
	                TrackInfoLoadListener170890 infoListener = 
	                	new TrackInfoLoadListener170890(this, audioItem);
	                if (audioItem.isAsset()) {
	                	AssetLoadTask loadTask = new AssetLoadTask(infoListener);
		                trackInfoTask = loadTask;
		                try {
		                    String filename = audioItem.getUri();
                    		// Asset paths are prefixed with the playlist folder when one is set;
                    		// for example, folder x and uri a.mp3 open x/a.mp3.
                    		String playlistFilename = playlist != null ? playlist.getFolder() : null;
		                    if (playlistFilename != null && !"".equals(playlistFilename)) {
		                    	filename = playlistFilename + "/" + filename;
		                    }
		                    AssetFileDescriptor afd = getAssets().openFd(filename);
		                    loadTask.execute(afd);
		                }
		                catch (IOException e) {
		                    e.printStackTrace();
		                    
	        				// A missing asset clears the pending state and posts a reset task
	        				// instead of loading.
	        				trackInfoTask = null;
	                		trackInfoItem = null;
	                		if (uiHandler != null) {
	                		    uiHandler.post(new TrackInfoResetTask170890(this, audioItem));
	                		}
		                }
	                }
	                else {
		                // Other tracks are read from their URI by StreamLoadTask.
		                StreamLoadTask loadTask = new StreamLoadTask(infoListener);
	                	trackInfoTask = loadTask;
	                	loadTask.execute(audioItem.getUri());
	                }
	            }
	        }
	        else {
	            // Without an item, an error toast is posted.
	            if (uiHandler != null) {
	                uiHandler.post(new TrackInfoErrorToast170890(this));
	            }
	        }
    	}
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
    
    /**
     * For an expandable playlist, re-reads the manager's stored status. EXPANDED expands again and
     * SAVED reloads with a one-day maximum age; other statuses do nothing.
     */
    @Override
	protected void onRestart() {
    	super.onRestart();
    	
        if (playlistExpandable) {
        	LifecycleHelper.onRestart();
        	PlaylistStatus status = Radio170890_PlaylistManager.readStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(INFO_REFRESH_INTERVAL);
        	}
        }
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
       
    /**
     * The list state is applied once and then cleared, so later resumes don't jump back.
     */
    @Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
	    	listState = null;
		}
		
		LifecycleHelper.onResume(this);
	}

    @Override
	public Object onRetainNonConfigurationInstance() {
    	retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
    
    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is taken from the
     * live view only while the dialog shows; otherwise the key is omitted and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	listState = getListView().onSaveInstanceState();
    	savedInstanceState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        	    trackInfoScrollY = scrollView.getScrollY();
        	    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }
    
    /**
     * Binds the audio service with a START intent and PLAYER_TYPE 3, binds the cache service,
     * registers the three receivers, then syncs the now-playing display. Receivers are created
     * only when null, and onStop nulls them, so each start registers them once.
     */
    @Override
	protected void onStart() {
		super.onStart();
        
        LifecycleHelper.onStart(this);
        
        UiHelper.updateActionBar( getSupportActionBar(), themeIndex );
        
        playbackType = PodcastPreferences.getDefaultPlayMode(this);

    	if (!serviceBound && !bindRequested) {
			bindRequested = true;
		    Intent intent = new Intent("com.dorvarel.qiraatalquran.audio.action.START", null, this, AudioService.class);
		    intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
	    	bindService(intent, playerConnection, BIND_AUTO_CREATE);
    	}

    	// The cache service is bound on every start and unbound on every stop; its connection
    	// loads this screen's cache file.
    	bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
	        audioReceiver = new Radio170890$AudioServiceReceiver(this);
	        if (audioReceiver != null) {
		        registerReceiver(audioReceiver, filter);
	        }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
	        ringtoneReceiver = new Radio170890$SetRingtoneReceiver(this);
        	if (ringtoneReceiver != null) {
		        registerReceiver(ringtoneReceiver, filter);
        	}
		}

        if (playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.Radio170890.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.dorvarel.qiraatalquran.Radio170890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.dorvarel.qiraatalquran.Radio170890.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.dorvarel.qiraatalquran.Radio170890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.dorvarel.qiraatalquran.Radio170890.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
	    	playlistReceiver = new Radio170890$PlaylistManagerReceiver(this);
	    	if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
	    	}
        }

        updateNowPlaying();
	}
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * infoLoadTask. It then unbinds both services, unregisters the receivers, drops cached views
     * and hides the spinner.
     */
    @Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Radio170890_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }

        if (infoLoadTask != null) {
        	infoLoadTask.cancel(true);
        	infoLoadTask = null;
        }
        
        if (serviceBound || bindRequested) {
        	unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

        unbindService(cacheConnection);

        if (audioReceiver != null) {
	        unregisterReceiver(audioReceiver);
	        audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
	        unregisterReceiver(ringtoneReceiver);
	        ringtoneReceiver = null;
        }
        
    	if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
    	}
    	
    	// Cleared views are looked up again on next use.
    	trackTitleView = null;        	
    	seekBar = null;

        hideRefreshProgress();
       
		LifecycleHelper.onStop(this);
	}
    
    @Override
	protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}
