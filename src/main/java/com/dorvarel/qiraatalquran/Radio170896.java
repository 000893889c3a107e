/*
 * Drives one radio station screen: a list of the station's tracks, built from resource arrays or
 * from a saved playlist file, plus play, pause, stop, previous, next, shuffle and repeat controls.
 * The activity binds AudioService and AudioCacheService in onStart and releases them in onStop,
 * and in the same window registers three receivers that feed broadcasts back into package-private
 * fields and methods such as setTrackTitle, refreshPlaybackUi and syncServicePlaylist. Commands
 * reach the services as intents sent with startService, or as direct calls when a binder is held.
 * Loading, expanding and saving the playlist are delegated to Radio170896_PlaylistManager, which
 * exchanges the playlist through its static getter and setter and answers by broadcast.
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

public class Radio170896 extends SherlockListActivity implements
        View.OnClickListener {
    
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ID_ERROR = 0;
	private static final int SHOW_7_TRACK_INFO = 2;
	private static final int DOWNLOAD_7_TRACK_INFO = 3;
	
	/**
	 * Context menu group ids; onContextItemSelected switches on the same numbers written as
	 * literals, so both must change together.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	
    private static boolean autoExpandAllowed = true;
    
	private static ThemeProvider themeHelper = new ThemeProvider();
	/**
	 * Theme index looked up once in onCreate; -1 means not yet read.
	 */
	int themeIndex = -1;
	
	private PlayerType mediaSourceType = PlayerType.STREAM;
	
    private MenuItem refreshMenuItem;
	/**
	 * refreshActionPending keeps the refresh item in the options menu; progressPending records a
	 * spinner request made before that item existed, so onCreateOptionsMenu can replay it.
	 */
	private boolean refreshActionPending;
	private boolean progressPending;
	private boolean playlistExpandable;
	/**
	 * Dialog view inflated in onCreateDialog, read again by onPrepareDialog and by
	 * onSaveInstanceState for its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Item whose track info is being loaded; set before the loading dialog is shown and cleared by
	 * showTrackInfo.
	 */
	AudioItem pendingInfoItem;
	int trackInfoScrollY;
	/**
	 * Track info strings shown by the info dialog; filled by applyTrackMetadata and kept across
	 * recreation through the saved state bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private CacheSyncTaskLegacy loadingTask;
	private Toast statusToast = null;
	TextView timeCurrentView;
	private TextView trackTitleView;
	SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Mirror of the title text last set through setTrackTitle; the receivers compare it with the
	 * no-track string, and it is saved across recreation.
	 */
	String statusText;
	private ImageView backgroundImage;
	/**
	 * Offset added to a list row position to get a playlist index.
	 */
	private int listOffset;
	/**
	 * List scroll state captured on save and applied once in onResume.
	 */
	private Parcelable listState;
	private boolean retainingInstance;

	CacheStore playlistLoader;
	Playlist playlist;
	boolean pendingSelectionRestore;
	
	/**
	 * serviceConnected and bindingStarted together stop onStart from binding twice and tell onStop
	 * whether an unbind is owed.
	 */
	boolean serviceConnected = false;
	private boolean bindingStarted = false;
	
	AudioService audioService;
    AudioCacheService audioCacheService;
    boolean cacheBound;
    
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean hasShareAction = false;
    private ServiceConnection audioConnection = new AudioServiceConnection170896( this );
	private ServiceConnection cacheConnection = new CacheServiceConnection170896( this );

	private Radio170896$AudioServiceReceiver audioServiceReceiver;
	private Radio170896$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio170896$SetRingtoneReceiver setRingtoneReceiver;
	
	boolean dialogVisible = false;

	private final Handler uiHandler = new Handler();
	/**
	 * Timer that blinks the time display while paused; progressRunnable is posted one second after
	 * refreshPlaybackUi sees the service playing.
	 */
	ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerCallback170896(this));
	Runnable progressRunnable = new PositionUpdater170896(this);
	
	private int displayRotation = -1;
	
	/**
	 * URI whose track info HTML was last handled; shouldRefetchTrackInfo skips a new fetch for the
	 * same URI.
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * Running track info load; cancelled in onDestroy and cleared by showTrackInfo.
	 */
	TrackInfoTask infoTask;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// LifecycleHelper is told before the default back handling, which finishes the activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int viewId = view.getId();
		
		if (viewId == R.id.play) {
			// Hands this screen's playlist to the service before starting it, so play targets this
			// list at its current index, or 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						Radio170896.this,
						audioService.getClass());
				int fileIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", fileIndex);
				// PLAYER_TYPE 3 matches the value sent when binding in onStart.
				intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
				startService(intent);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null,
						Radio170896.this,
						audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						Radio170896.this,
						audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// While the service plays this list, skipping is done by the service; otherwise only
			// the local cursor moves and the list is redrawn to show it.
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null,
						Radio170896.this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio170896.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null,
						Radio170896.this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(TrackAdvanceReason.MANUAL);
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio170896.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle_box) {
			PlaylistMode mode = currentPlayMode();
			// Toggles from the play mode in effect: SEQUENTIAL turns into SHUFFLE, any other mode
			// back into SEQUENTIAL.
			if (mode == PlaylistMode.SEQUENTIAL) {
				applyPlayMode(PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				applyPlayMode(PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat_box) {
			// The stored REPEAT_MODE, defaulting to OFF, cycles OFF to ONE_TRACK to ALL_TRACKS and
			// back to OFF, each step saved and announced by applyRepeatMode.
			RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE)
					.getString("REPEAT_MODE", RepeatMode.OFF.name()));
			switch (repeatMode) {
			case OFF:
				applyRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				applyRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				applyRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Item ids are list row positions set in onCreateContextMenu; -1 marks an item not added
		// by this screen.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Turns the row position back into a playlist index, e.g. row 2 with offset 0 is track 2.
		index += listOffset;
		
		switch (item.getGroupId()) {
		
		case 1: // Ringtone
			// Each sound action is ignored unless its capability flag is set, the same check used
			// when the menu was built.
			if (canSetRingtone) {
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2: // Notification sound
			if (canSetNotificationSound) {
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3: // Alarm sound
			if (canSetAlarmSound) {
				setAsSound(index, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		case 4:	// Share
			if (canShare) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// An item that yields no text is shared as listening to the station name
						// instead.
						String nowPlayingMessage = buildNowPlayingText(audioItem);
						if (nowPlayingMessage.length() == 0) {
							nowPlayingMessage = getString(
									R.string.listening_to,
									UiHelper.getStationName(this, themeIndex));
						}
						
						intent = new Intent(Intent.ACTION_SEND);
					    intent.setType("text/plain");
					    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
			
		case 6:	// Track Info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.getTrackType().isLiveStream();
					// The item is held for onPrepareDialog, which starts the load when the
					// progress dialog opens.
					pendingInfoItem = audioItem;
					showDialog(DOWNLOAD_7_TRACK_INFO);
				}
			}
			break;
		
		case 11: // Download and play	
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				// Only downloadable, non-live items are fetched; a bound cache service is called
				// directly, otherwise the DOWNLOAD intent starts it, and the third downloadFile
				// argument matches the AUTOPLAY extra.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.getUri(), false, true);
					} else {
						Intent intent = new Intent(
								"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
			}
			break;
			
		case 12: // Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.getUri(), false, false);
					} else {
						Intent intent = new Intent(
								"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
			
		case 13: // Cancel download
			// Cancelling needs a bound cache service; there is no intent path here.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.getUri());
				}
			}
			break;
		
		case 14:
			playTrack(index);
			break;
		
		case 15: // Play
			playTrack(index);
			break;
			
		case 16: // Pause
			// Pause and Stop act only when the chosen row is the current track of the playlist the
			// service holds; auto-resume is turned off before the command is sent.
			if (audioService != null && playlist != null) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				boolean isCurrentTrack = playlistsMatch && playlist.isCurrentIndex(index);
				
				if (playlistsMatch && isCurrentTrack) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
			
		case 17: // Stop
			if (audioService != null && playlist != null) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				boolean isCurrentTrack = playlistsMatch && playlist.isCurrentIndex(index);
				
				if (playlistsMatch && isCurrentTrack) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
			
		case 18:	// Clear cache
			// For the playing track the player is released before the cached progress is reset to
			// 0; for any other track only the progress is reset, and that requires the cache
			// service.
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				boolean isCurrentTrack = playlistsMatch && playlist.isCurrentIndex(index);
				
				if (playlistsMatch && isCurrentTrack) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					audioService.releasePlayer();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
					}
					refresh = true;
				} else if (audioCacheService != null){
					audioCacheService.setProgress(playlist.getItemUri(index), 0);
					refresh = true;
				}
				if (refresh) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		case 19: // Delete
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// Deletes through the bound cache service, or starts it with a DELETE intent
					// when not bound.
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.getUri());
					} else {
						Intent intent = new Intent(
								"com.dorvarel.qiraatalquran.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
						startService(intent);
					}
				}
			}
			break;
		
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The control bar layout is inflated into the stub; if inflation gives no view the stub is
		// hidden.
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View controlPanel = stub.inflate();
			if (controlPanel != null) {
				// Iconified track title
				TextView textView = (TextView) controlPanel.findViewById(R.id.track_title);
				if (textView != null) {
					int iconifiedTextColor = 0;
					
					try {
						// A color string that does not parse leaves the default text color.
						iconifiedTextColor = ColorParser.parse("#bebebe");
						
						textView.setTextColor(iconifiedTextColor);
					} catch (IllegalArgumentException e) {}
				}
			} else {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up once and routed to onClick.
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
			themeIndex = UiHelper.getThemeIndex(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, themeHelper.get(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeIndex);
		}
		
		ListView listView = getListView();
		
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio170896_background_image);
		}
		View view = findViewById(R.id.background_frosting);
		if (view != null) {
			view.setBackgroundColor(0x7F333333);
		}
		
		boolean startProgress = false;
		
		// Restores the track info dialog state and status text saved in onSaveInstanceState; a
		// pending info load or an open dialog sets startProgress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			
			String message= "got mLastBad7Html: " + lastTrackInfoHtml;
			
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			startProgress = pendingInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Reapplies the saved title, which also refills statusText.
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingSelectionRestore = false;
		
		// When the playlist manager is idle, an expandable playlist is loaded from the saved file
		// while a fixed one is built at once from the resource arrays; when it is busy, its
		// broadcast delivers the playlist later.
		if (!Radio170896_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio170896_track_types,
					R.array.Radio170896_track_files);
			if (playlistExpandable) {
				refreshActionPending = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before
				// widening to long; a pending or open info dialog passes 0 instead.
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || startProgress) {
					maxAgeMillis = 0;
				}
				loadPlaylistFile(maxAgeMillis);
			} else {
				playlist = new PlaylistBuilder(this)
						.setName("Radio170896/radio_playlist_610289_137436_170896")
				.addTracks(this,
						R.array.Radio170896_track_files,
						R.array.Radio170896_track_titles,
						R.array.Radio170896_track_descriptions,
						R.array.Radio170896_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(currentPlayMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
				updateListView(listView);
			}
		} else {
			// Flags are recomputed only on a fresh start; after recreation the restored values
			// stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio170896_track_types,
						R.array.Radio170896_track_files);
				refreshActionPending = playlistExpandable;
			}
			// A running expansion gets its spinner, or a pending request if the menu isn't built
			// yet.
			if (Radio170896_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, linearLayout);
		
        ActivityHelper.init(this);
        
        // Current display rotation, read once at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
			View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Menu item ids are set to the raw row position; onContextItemSelected adds the offset
		// again.
		int index = info.position;
		index += listOffset;
		
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry additionally needs isPhoneIdle to hold.
			if (canSetRingtone && isPhoneIdle()) {
				menu.add(GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(GROUP_NOTIFICATION_SOUND,
						info.position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(GROUP_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * onCreateDialog runs once per id; later showDialog calls reuse the dialog and only
	 * onPrepareDialog runs again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_ID_ERROR:
			dialog = DialogFactory.create(this);
			break;
		case SHOW_7_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok,
					new DialogClickDismissListenerLegacy(this))
			.setOnCancelListener(new DismissCancelListenerLegacy(this))
			.create();
			break;
		case DOWNLOAD_7_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskDialogListenerLegacy(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share action provider, when used, is given an intent built from the current track.
		if (hasShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
	            ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
	            if (shareActionProvider != null) {
	                shareActionProvider.setShareHistoryFileName("share_history.xml");
	                shareActionProvider.setShareIntent(buildShareIntent());
	            }
			}
		} else {
			menu.removeItem(R.id.share);
		}
        
        // Actionbar items
		menuInflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item exists only for expandable playlists; a spinner asked for before this
		// point is shown now.
		if (refreshActionPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		
		AudioService audioService = this.audioService;
		
		// Any running info load is cancelled and forgotten along with its pending item.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		
		this.audioService = null;
		
		// Drawables are detached from the background image so the view holds no images after
		// destruction.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
		
	}

	@Override
	protected void onListItemClick(ListView l,
			View v,
			int position,
			long id) {
		int index = position + listOffset;
		
		// A negative index, possible only with a negative offset, is ignored.
		if (index >= 0) {
			playTrack(index);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
        case R.id.stop:
        	if (audioService != null) {
        		Intent intent = new Intent(audioService.getStopAction(),
						null,
						Radio170896.this,
						audioService.getClass());
        		startService(intent);
        	}
        	handled = true;
            break;
        case R.id.refresh:
        	// The scroll position is saved first so updateListView can restore it once the
        	// expanded list arrives.
        	savePlaybackState();
        	expandPlaylist();
        	handled = true;
            break;
        case R.id.share:
        	startActivity(buildShareIntent());
        	handled = true;
            break;
        // The shuffle cases leave handled false, so the item is also offered to
        // UiHelper.handleMenuItem and the superclass.
        case R.id.shuffle_mode_on:
            applyPlayMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            applyPlayMode(PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
        	// Repeat changes from the menu need a playlist and show no toast.
        	if (playlist != null) {
        		applyRepeatMode(RepeatMode.OFF, null);
        		handled = true;
        	}
            break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		applyRepeatMode(RepeatMode.ONE_TRACK, null);
        		handled = true;
        	}
            break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		applyRepeatMode(RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	}
            break;
        case R.id.goto_current_track:
        	if (playlist != null) {
        		AudioService service = audioService;
        	}
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
		}
		
		// Items not handled above go to the shared UiHelper handler, then to the superclass.
		if (!handled) {
			handled = UiHelper.handleMenuItem(this, item)
					|| super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		
		super.onPause();
		
		// List position and playback cursor are saved on every pause so updateListView can restore
		// them.
		savePlaybackState();
		
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id,
			Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == SHOW_7_TRACK_INFO) {
			// Filled only while showingTrackInfo is set; each optional section below shows its
			// heading, line and text together when the value is non-empty and hides all three
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				// Fill in track info
				TextView textView;
				View view;
				
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title falls back to the no-title string.
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistView = null;
				view = trackInfoView.findViewById(R.id.artist_heading);
				artistView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.album_heading);
				artistView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.year_heading);
				artistView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				artistView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.description_heading);
				artistView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll restore is posted so it runs after the text has been
							// applied, not during this call.
							scrollView.post(new ScrollToPositionRunnableLegacy(this, scrollView));
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DOWNLOAD_7_TRACK_INFO) {
			// onPrepareDialog runs on every showing, so each time the loading dialog opens a new
			// load is started for pendingInfoItem.
			if (pendingInfoItem != null) {
				AudioItem audioItem = pendingInfoItem;
				if (audioItem.getTrackType().isLiveStream()) {
					// Remote track
					String htmlUri = audioItem.getUri();
					// A live stream is fetched only when its URI differs from the last one
					// handled; otherwise showTrackInfo runs with empty metadata.
					boolean refetchNeeded = shouldRefetchTrackInfo(htmlUri);
					if (refetchNeeded) {
						// Load URL
						pendingInfoItem = audioItem;
						
						RadioTrackListenerLegacy callback = new RadioTrackListenerLegacy(this, audioItem);
						
						HtmlFetchTask loadTask = new HtmlFetchTask(callback);
						infoTask = loadTask;
						loadTask.execute(htmlUri);
					} else {
						// Use cached metadata
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingInfoItem = audioItem;
					
					RadioTrackInfoCallbackLegacy callback = new RadioTrackInfoCallbackLegacy(this, audioItem);
					
					if (audioItem.isAsset()) {
						AssetLoadTask loadTask = new AssetLoadTask(callback);
						infoTask = loadTask;
						
						String assetPath = null;
						
						try {
							assetPath = audioItem.getUri();
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							if (audioFolder != null
									&& !"".equals(audioFolder)) {
								// An asset path is prefixed by the playlist folder when one is
								// set, e.g. folder audio and uri a.mp3 give audio/a.mp3.
								assetPath = audioFolder + "/" + assetPath;
							}
							loadTask.execute(getAssets().openFd(assetPath));
						} catch (IOException ex) {
							// When the asset can't be opened the load is abandoned and the info is
							// shown from the item alone through the handler.
							ex.printStackTrace();
							
							infoTask = null;
							pendingInfoItem = null;
							
							if (uiHandler != null) {
								uiHandler.post(new ShowTrackInfoRunnableLegacy(this, audioItem));
							}
						}
					} else {
						// Load file
						StreamLoadTask loadTask = new StreamLoadTask(callback);
						infoTask = loadTask;
						loadTask.execute(audioItem.getUri());
					}
				}
				
			} else if (uiHandler != null) {
				// With no pending item, an error toast is posted instead of starting a load.
				uiHandler.post(new TrackInfoErrorToastRunnableLegacy(this));
				
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
		// expansion, a SAVED one reloads the file with a one-day max age.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio170896_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylistFile(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The list state from onRestoreInstanceState is applied once and dropped.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		ListView listView = getListView();
		listState = listView.onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog scroll offset is taken only while the dialog is showing; otherwise no offset
		// is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		UiHelper.updateActionBar(getSupportActionBar(), themeIndex);
		
		// The default player type preference is reread on each start.
		mediaSourceType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds at most once per start; the START intent with PLAYER_TYPE 3 creates the service if
		// needed, and the result arrives through audioConnection.
		if (!serviceConnected && !bindingStarted) {
			bindingStarted = true;
			
			Intent intent = new Intent("com.dorvarel.qiraatalquran.audio.action.START",
					null,
					Radio170896.this,
					AudioService.class);
			intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
	    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound the same way; its connection loads this screen's cache file.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and nulls it, keeping registrations paired with this start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio170896$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio170896$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio170896$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Brings the controls up to date in case playback changed while the screen was stopped.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable
				&& !Radio170896_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}
		
		// Unbinds whenever a bind was started, even if the connection never completed, and resets
		// both flags for the next onStart.
		if (serviceConnected || bindingStarted) {
		    unbindService(audioConnection);
		    serviceConnected = false;
		    bindingStarted = false;
		}
		
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping these views makes setTrackTitle and resetProgress look them up again after the
		// next start.
		trackTitleView = null;
		seekBar = null;
		
		// Clears both the spinner and any pending spinner request.
		hideRefreshSpinner();
    	
		LifecycleHelper.onStop(this);
    }

	// Called when home, search, or other window is about to be displayed
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
	
	/*** Helper methods ***/
	
	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds the share line: the title followed by album, artist and year in parentheses,
		// joined by commas, then the URI when the item shows it; an untitled item uses its URI
		// alone. For title Track, artist R and no album or year the text is Track (R), passed to
		// listening_to; an item with no text gives an empty string.
		String t = "";
		
		if (audioItem != null) {
			t = audioItem.getTitle();
			
			if (t == null || t.length() == 0) {
				t = audioItem.getUri();
				if (t == null) {
					t = "";
				}
			} else {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {
					t += " (";
					if (hasAlbum) {
						t += album;
						if (hasArtist) {
							t += ", " + artist;
						}
						if (hasYear) {
							t += ", " + year;
						}
					} else if (hasArtist) {
						t += artist;
						if (hasYear) {
							t += ", " + year;
						}
					} else if (hasYear) {
						t += year;
					}
					t += ")";
				}
				
				if (audioItem.showsUri()) {
					if (t.length() > 0) {
						t += " ";
					}
					t += audioItem.getUri();
				}
			}
		}
		
		String message = t.length() > 0 ? getString(R.string.listening_to, t) : "";
		return message;
	}
	
	/**
	 * Hands one playlist item to SetRingtoneService to become the sound of the given
	 * RingtoneManager type; the result comes back to SetRingtoneReceiver. It requires mounted
	 * external storage, a valid index and a non-live track, and a ringtone also requires
	 * isPhoneIdle; each refusal is shown as a toast.
	 */
	private void setAsSound(int index,
			int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
			
			if (audioItem != null) {
				if (audioItem.getTrackType().isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)),
									Toast.LENGTH_LONG).show();
				} else if (!isPhoneIdle()
						&& type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Starts the manager's LOAD action with this screen's file name and maxAgeMillis as the
	 * MAX_AGE_MILLISECS extra; the manager answers by broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.action.LOAD",
				null,
				this,
				Radio170896_PlaylistManager.class);
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170896_playlist.json");
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and swapping the playlist in
	 * afterwards, then restores the scroll position saved by savePlaybackState.
	 */
	void updateListView(ListView listView) {
		if (listView == null) {
			return;
		}
		
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this,
					playlist,
					R.layout.audio_list_row_radio170896));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restore listview state
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			int top = prefs.getInt("listTop", 0);
			// Missing keys give row 0 at offset 0, the top of the list.
			getListView().setSelectionFromTop(index, top);
		}
		
		// Restarts from track 0 when the service is stopped, or when it is paused and
		// holds a different playlist. The flag is cleared once this check runs.
		if (pendingSelectionRestore
				&& playlist != null
				&& audioService != null) {
			boolean restartNeeded = false;
			
			boolean currentPlaylistChanged = !playlist.isSameAs(audioService.getPlaylist());
			
			if (audioService.isStopped()) {
				restartNeeded = true;
			} else if (audioService.isPaused()
					&& currentPlaylistChanged) {
				restartNeeded = true;
			}
			
			if (restartNeeded) {
				playTrack(0);
			}
			
			pendingSelectionRestore = false;
		}
	}

	// Displays selected metadata in a dialog
	void showTrackInfo(AudioItem item,
			TrackMetadata metadata) {
        // Clearing the task and pending item first lets a new info request start; the dialog
        // update is posted to the UI thread through the handler.
        infoTask = null;
        pendingInfoItem = null;
        
		if (uiHandler != null) {
			uiHandler.post(new MetadataUpdateRunnable(this, item, metadata));
		}
	}

	// Fills the track info fields from the item and the stream metadata
	void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
		// The empty metadata sentinel is compared by identity and treated like no metadata: title
		// only, no stream block.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// A non-empty song title is appended after a blank line, e.g. title A and song B
				// give A, newline, newline, B.
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// The stream block is five lines: online when status is non-zero, current and unique
			// listeners, peak, maximum and bitrate.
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
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared on every call, so their dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	boolean isTrackCached(String uri) {
		// True only when the cache service is bound, the URI is non-empty and a file exists at the
		// cache path for it.
		return audioCacheService != null
				&& uri != null
				&& uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	// Hands the loaded playlist to the service, keeping its current track where possible
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			// With no current service playlist, the new one is simply handed over below.
			if (currentPlaylist != null) {
				Playlist.prepare();
				// If the service already holds this very instance, no index mapping is needed; if
				// it holds a playlist that doesn't match, the method returns without touching the
				// service.
				if (!currentPlaylist.isSameInstance(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keeps the service's track: if the old index still points at the item being
					// played it is reused, else that item is looked up in the new list with
					// indexOf and then by URI. Example: old index 5 holding the playing item sets
					// index 5; if index 5 holds another item and the playing one sits at 7 in the
					// new list, index 7 is set. An invalid result leaves the new index unchanged.
					int position = currentPlaylist.getCurrentIndex();
					if (position == -1
							|| !AudioItem.isSame(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = newPlaylist.indexOf(currentItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new playlist takes over the service's playback state before being installed.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	/**
	 * Ends the paused blinking of the time and shows it. Does nothing until the time view has
	 * been found by setTimeText.
	 */
	void startProgressTimer() {
		if (progressTimer != null && timeCurrentView != null) {
			progressTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Blinks the time while playback is paused.
	 */
	void pauseProgressTimer() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	/**
	 * Zeros the seek bar, looking it up again if onStop cleared it, and the time text.
	 */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Builds a playlist with this screen's name and modes but no tracks added, stores it in the
	 * manager, and asks the manager to fill it from the resource arrays and save it to the
	 * playlist file; PLAYLIST_EXPANDED or ERROR comes back to PlaylistManagerReceiver.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio170896_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setName("Radio170896/radio_playlist_610289_137436_170896")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(currentPlayMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Radio170896_PlaylistManager.setPlaylist(newPlaylist);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio170896_track_files);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio170896_track_titles);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio170896_track_descriptions);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio170896_track_types);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170896_playlist.json");
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	/**
	 * Play mode comes from this screen's playlist, else from the service, else SEQUENTIAL.
	 */
	final PlaylistMode currentPlayMode() {
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaybackState() {
		// Saves the first visible row and its pixel offset from the top (0 when the list is
		// empty), plus the cursor and player state when a playlist exists; commit writes
		// synchronously.
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		int top = itemView == null ? 0 : itemView.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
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
	 * Applies the mode to this screen's playlist and to whatever playlist the service holds, then
	 * stores it as PLAYLIST_MODE; a null or empty message shows no toast.
	 */
	private void applyPlayMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}

		Playlist currentPlaylist = null;
		AudioService service = audioService;
		if (service != null) {
			currentPlaylist = service.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.setPlaylistMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null
				&& message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern for repeat mode, set on the service itself rather than on its playlist and
	 * stored as REPEAT_MODE, which onClick reads to cycle.
	 */
	private void applyRepeatMode(RepeatMode mode, String message) {
		AudioService selectedService = audioService;
		
		if (selectedService != null) {
			selectedService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null
				&& message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Without the refresh item the request is parked in progressPending for onCreateOptionsMenu to
	 * replay.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Refreshes controls only while the service holds this screen's playlist. The title is set
	 * only when trackTitleView is null, which playTrack and onStop arrange; a position of -1 shows
	 * 0:00; while playing, progressRunnable is posted one second later on the time view.
	 */
	final void refreshPlaybackUi() {
		AudioService service = audioService;
		if (service != null) {
			if (isPlaybackActive()) {
				int position = -1;
				
				if (service.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(service.getNowPlayingText());
					}
						
					position = service.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (service.isPlaying()) {
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				
				boolean isPlaying = service.isPlaying();
				updatePlayPauseVisibility(isPlaying);
			}
		}
	}
	
	void updatePlayPauseVisibility(boolean isPlaying) {
		// The pause button replaces play only when the service is playing this screen's playlist;
		// in every other case play is shown.
		boolean areVisible = isPlaying && isPlaybackActive();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (areVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (areVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static setter, then starts the SAVE action with
	 * this screen's file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.action.SAVE",
				null,
				this,
				Radio170896_PlaylistManager.class);
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170896_playlist.json");
		Radio170896_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	boolean shouldRefetchTrackInfo(String htmlUri) {
		// A null URI never triggers a fetch; any URI other than the last handled one does.
		boolean shouldRefetch = (htmlUri != null && !htmlUri.equals(lastTrackInfoHtml));
		return shouldRefetch;
	}

	/**
	 * Sets the cursor, then starts the service on that index after handing it this playlist with
	 * auto-resume off. Nothing is sent when the adapter has no item there or the service isn't
	 * bound.
	 */
	void playTrack(int fileIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(fileIndex);
		}
		
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(fileIndex);
		if (audioItem == null) {
			return;
		}
		
		if (audioService == null) {
			return;
		}
		
		audioService.setPlaylist(playlist);
		audioService.updatePlaylist();
		audioService.setAutoResume(false);

		Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				Radio170896.this,
				audioService.getClass());
		
		intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", fileIndex);
		startService(intent);
		
		// Clearing the cached view lets refreshPlaybackUi set the new title.
		trackTitleView = null;
		
		// If no connection exists yet, the play intent is also used to bind; otherwise the
		// controls refresh at once.
		if (!serviceConnected) {
			bindingStarted = true;
	    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the visible one instead of queuing behind it.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) return;
		
		if (statusToast == null) {
			statusToast = Toast.makeText(this,
					"", 
					Toast.LENGTH_SHORT);
		}
		if (statusToast != null) {
			statusToast.setText(message);
			statusToast.show();
		}
	}

	/**
	 * Returns true when no telephony manager is available or the device reports a phone type other
	 * than PHONE_TYPE_NONE.
	 */
	private boolean isPhoneIdle() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null 
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Labels the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int type) {
		String text = null;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			text = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			text = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			text = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return text;
	}
	
	/**
	 * Records the text in statusText even when the title view can't be found, so it is still saved
	 * and compared.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Looks up the time view once; startProgressTimer does nothing until this lookup has
	 * succeeded.
	 */
	void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Prefers the service's now-playing text, ignoring the no-track text, plus the item URI when
	 * shown; with no service track the playlist's current item is described by
	 * buildNowPlayingText, and an empty result falls back to listening to the station name.
	 */
	private Intent buildShareIntent() {
		String message = "";
	    
		if (audioService != null
				&& audioService.hasCurrentTrack()) {
			// Use title of current AudioItem
			String title = audioService.getNowPlayingText();
			if (title != null
					&& title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, title);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null
					&& audioItem.showsUri()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += audioItem.getUri();
			}
		} else if (playlist != null
				&& playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = playlist.getCurrentItem();
			message = buildNowPlayingText(audioItem);
		}
		if (message.length() == 0) {
			message = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
		}
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, message);
	    return intent;
	}

	/**
	 * True only when a service is bound, a playlist is loaded and the two playlists match by
	 * isSameAs; previous, next and every AudioServiceReceiver update depend on it.
	 */
	final boolean isPlaybackActive() {
		boolean isActive = false;
		
		AudioService service = audioService;
		if (service != null && playlist != null) {
			isActive = playlist.isSameAs(service.getPlaylist());
		}
		
		return isActive;
	}

}
