package com.dorvarel.qiraatalquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * List screen for this playlist. It drives AudioService through start intents, binds to it in
 * onStart and unbinds in onStop, and registers its broadcast receivers over the same span.
 * Playlist data comes either straight from resource arrays or from Radio170902_PlaylistManager,
 * depending on whether the playlist is expandable.
 */
@SuppressWarnings("deprecation")
public class Radio170902 extends SherlockListActivity implements
View.OnClickListener {
	/**
	 * Managed dialog IDs. These are passed to showDialog and switched on in onCreateDialog and
	 * onPrepareDialog, so they must stay distinct.
	 */
	private static final int DIALOG_LOADING_AUDIO_PROGRESS_ID = 0;
	private static final int DIALOG_TRACK_INFO_LOADED = 2;
	private static final int DIALOG_TRACK_INFO_WAITING = 3;

	/**
	 * Static, so one instance is shared by every instance of this activity.
	 */
	private static ThemeProvider helper = new ThemeProvider();
	private static boolean sInitialState = true;
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it only while it still holds
	 * -1.
	 */
	private int themeId = -1;
	/**
	 * Player used to play the music, as specified via {@link PodcastPreferences}.
	 */
	private PlayerType sourceMode = PlayerType.STREAM;
	/**
	 * Toast reused for short messages to the user.
	 */
	private Toast toast = null;

	/**
	 * Whether we are currently bound to the AudioService.
	 */
	boolean serviceBound = false;
	/**
	 * Whether the activity is currently in the process of binding to the AudioService.
	 */
	private boolean bindRequested = false;
	/**
	 * Flag indicating whether the ringtone option is enabled.
	 */
	private boolean ringtoneEnabled = false;
	/**
	 * Flag indicating whether the notification sound option is enabled.
	 */
	private boolean notificationEnabled = false;
	/**
	 * Flag indicating whether the alarm sound option is enabled.
	 */
	private boolean alarmEnabled = false;
	/**
	 * Flag indicating whether the share option is enabled.
	 */
	private boolean shareEnabled = true;
	/**
	 * Flag indicating whether we should show an action bar item for sharing. 
	 */
	private boolean shareActionEnabled = false;
	boolean optionEnabled = false;
	
	/**
	 * Handler used to post track info updates.
	 */
	final private Handler handler = new Handler();
	/**
	 * Stays -1 when onCreate gets no default display.
	 */
	private int rotation = -1;

	/**
	 * A reference to the AudioService, to be used when bound to the service.
	 */
	AudioService audioService;
	/*
	 * Fields related to the audio cache feature.
	 */
	/**
	 * A reference to the AudioCacheService, to be used when bound to the service.
	 */
	AudioCacheService audioCacheService; 
	/**
	 * A BroadcastReceiver used to listen to events from the AudioService.
	 */
	private Radio170902$AudioServiceReceiver audioServiceReceiver;
	/**
	 * A BroadcastReceiver used to listen to ringtone-save events from the SetRingtoneService.
	 */
	private Radio170902$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The playlist shown in the list.
	 */
	Playlist playlist;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
	 * under "StatusText", and compared against the no_track string by the service receiver.
	 */
	String statusText;
	/**
	 * Background task that is cancelled when the activity stops.
	 */
	private CacheRefreshTask170902 loadTask;

	boolean audioCacheAvailable;

	/**
	 * The item whose track info is being loaded.
	 */
	AudioItem pendingItem;
	
	/**
	 * A reference to the track info task currently in progress.
	 */
	TrackInfoTask currentTask;
	CacheStore infoTask;
	/**
	 * The last stream URI whose track info is not requested again.
	 */
	volatile String lastHtml;
	
	/**
	 * Extra keys for the resource arrays passed to the playlist manager.
	 */
	private static final String EXTRA_FILES = "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * These extras carry resource IDs as ints, not the array contents.
	 */
	private static final String EXTRA_TITLES = "com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS = "com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES = "com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	

	/**
	 * Whether the playlist can be expanded by the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether playback should be started once the list is refreshed.
	 */
	boolean pendingSync;
	/**
	 * Whether the activity is being recreated for a configuration change.
	 */
	private boolean configurationChanging;

	/**
	 * Looked up lazily and again in updatePlayPauseButtons, since the controls come from a
	 * ViewStub and may be absent.
	 */
	private ImageButton playButton;
	/**
	 * The pause button.
	 */
	private ImageButton pauseButton;
	/**
	 * The stop button.
	 */
	private ImageButton stopButton;
	/**
	 * The title banner.
	 */
	private TextView trackTitleView;
	/**
	 * The seek bar.
	 */
	SeekBar seekBar;
	/**
	 * The current time indicator.
	 */
	TextView currentTimeView;
	
	/*
	 * Fields related to the options menu and the progress indicator on the refresh item.
	 */
	/**
	 * The refresh option menu item.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether we should start the Action View progress indicator on the refresh menu item when it's ready.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu needs the refresh action.
	 */
	private boolean needRefreshAction;

	/*
	 * Fields related to the track info dialog.
	 */
	/**
	 * View used in the track info dialog. This field is set by {@linkplain #onCreateDialog(int)}.
	 */
	private View trackInfoView;
	/**
	 * The scroll Y offset used in the Scroll View of the track info dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The title shown in the track info dialog.
	 */
	String trackInfoTitle;
	/**
	 * The album shown in the track info dialog.
	 */
	String trackInfoAlbum;
	/**
	 * The artist shown in the track info dialog.
	 */
	String trackInfoArtist;
	/**
	 * The year shown in the track info dialog.
	 */
	String trackInfoYear;
	/**
	 * The shoutcast details shown in the track info dialog.
	 */
	String trackInfoShoutcast;
	/**
	 * The description shown in the track info dialog.
	 */
	String trackInfoDescription;
	/**
	 * Whether the track info dialog is showing.
	 */
	boolean showingTrackInfo;

	/**
	 * Offset of the list due to this list looking at a subset of the complete playlist.
	 */
	private int playlistOffset;
	/**
	 * List scroll state from the bundle. onResume applies it once and clears it, so later resumes
	 * keep the user's own scrolling.
	 */
	private Parcelable listState;

	/**
	 * A BroadcastReceiver used to listen to events from the playlist manager.
	 */
	private Radio170902$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Released in onDestroy so the loaded drawable is not held past the activity.
	 */
	private ImageView backgroundImage;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// The helper runs before the default handling, which finishes the activity.
		LifecycleHelper.onBackPressed(this);
		// Continue with default behavior.
		super.onBackPressed();		
	}

	/**
	 * Handles the control buttons. Play, pause and stop only act while the service is bound. Prev
	 * and next go to the service only when it plays this playlist; otherwise they just move the
	 * local selection.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			final int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// The service gets this playlist before the play intent, so TRACK_INDEX refers
					// to this list. The index falls back to 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.prev) {
				// Not the service's playlist: the local current index moves and the list is
				// redrawn, but no playback starts.
				if(this.isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.moveToPrevious();
					final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(this.isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.moveToNext(TrackAdvanceReason.MANUAL);
					final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle_box) {
				if(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat_box) {
				final SharedPreferences repeatPreferences = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
				switch(RepeatMode.valueOf(repeatPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()))) {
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
	 * Item IDs are list row positions, as set in onCreateContextMenu, so playlistOffset is added
	 * back to get the playlist index: offset 10 and row 3 give index 13. The group ID selects the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		final int id = item.getItemId();
		// Items without an ID are left to the default handling.
		if(id != -1) {
			final int position = id + playlistOffset;
			switch (item.getGroupId()) {
			case Menu.FIRST:
				// The option flags are checked again here, not only when the menu is built.
				if(ringtoneEnabled) {
					this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case Menu.FIRST + 1:
				if(notificationEnabled) {
					this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case Menu.FIRST + 2:
				if(alarmEnabled) {
					this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Share builds a text/plain send intent for the long-pressed track. An empty
			// description is replaced by a generic line with the app name.
			case Menu.FIRST + 3:
				if(shareEnabled) {
					Intent shareIntent = null;
					if(playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							String text = describeTrack(audioItem);
							if(text.length() == 0) {
								text = getString(R.string.listening_to,
										UiHelper.getStationName(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// pendingItem must be set before showDialog, because onPrepareDialog reads it to start
			// loading the track info.
			case Menu.FIRST + 5:
				if(playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						this.pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_WAITING);
					}
				}
				break;
			// Download with autoplay. A bound cache service is called directly; otherwise a
			// DOWNLOAD intent with AUTOPLAY true starts the service. Live streams and
			// non-cacheable items are skipped.
			case Menu.FIRST + 10:
				if(playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.getTrackType().isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.getUri(), false, true);
						} else {
							final Intent intent = new Intent(
									"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			// Same as the previous group, but the intent path sends AUTOPLAY false.
			case Menu.FIRST + 11:
				if(playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null
						&& audioItem.isDownloadable()
						&& !audioItem.getTrackType().isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.getUri(), false, false);
							} else {
								final Intent intent = new Intent(
										"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
								startService(intent);
							}
					}
				}
				break;
			// Cancelling the download works only while the cache service is bound; unlike download
			// and delete, there is no intent fallback.
			case Menu.FIRST + 12:
				if(playlist != null
						&& audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case Menu.FIRST + 13:
				this.playTrack(position);
				break;
			case Menu.FIRST + 14:
				playTrack(position);
				break;
			// Pause and stop act only when the long-pressed row is the current track of the
			// playlist the service plays. Auto-resume is turned off before the action is sent.
			case Menu.FIRST + 15:
				if(audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case Menu.FIRST + 16:
				if(audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Cancel. If the row is the service's current track, the player is released before the
			// download is cancelled. Otherwise only the download is cancelled, and only while the
			// cache service is bound. The list is redrawn only if one of these happened.
			case Menu.FIRST + 17:
				if(audioService != null
						&& playlist != null) {
					boolean audioServiceUpdated =
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if(audioServiceUpdated) {
						this.audioService.updatePlaylist();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
					} else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						audioServiceUpdated = true;
					}		
					if(audioServiceUpdated) {
						final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete from the cache, either directly or through a DELETE intent when the cache
			// service is not bound.
			case Menu.FIRST + 18:
				if(playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							final Intent intent = new Intent(
									"com.dorvarel.qiraatalquran.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every known group reports handled, even when its option flag is off and nothing
			// happened.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Order matters here. The controls stub is inflated before the buttons are looked up, the
	 * bundle is read before deciding how to load the playlist, and the playlist is loaded only
	 * when the manager is not already loading it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);

		/*
		 * Create the controls ViewStub and get references to the play and pause buttons. 
		 */
		ViewStub controlsStub = ((ViewStub)findViewById(R.id.music_controls));
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id the inflated root has in its own layout, so its children can
			// still be found by id.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View controls = controlsStub.inflate();
			// If inflation gives no view, the stub is hidden.
			if(controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
			else {
				// Set the color of the track title.
				TextView textView = ((TextView)controls.findViewById(R.id.track_title));
				if(textView!= null) {
					// Any IllegalArgumentException from parsing is ignored, and the title keeps
					// the layout's color.
					try {
						textView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {
					}
				}
			}
		}
		// Buttons missing from the layout stay null and are looked up again later.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		if(themeId == -1) {
			themeId = UiHelper.getThemeIndex((Context) this);
		}
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, helper.get(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
        this.registerForContextMenu(listView);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if(backgroundImage != null) { 
        	ImageLoader.loadImage(
        		backgroundImage, getResources(), R.drawable.radio170902_background_image);
        }
        View scrim = findViewById(R.id.background_frosting);
        if(scrim != null) {
        	scrim.setBackgroundColor(0x7F333333);
        }
        /*
         * Get data from the Bundle.
         */
        boolean trackInfoRequested;
		// These keys must match the ones written in onSaveInstanceState.
		if(savedInstanceState != null) {
        	 showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
             lastHtml = savedInstanceState.getString("LastBad7Html");
             String debugMessage = "got mLastBad7Html: " + lastHtml;
        	pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	// A pending track info request counts as showing track info.
        	trackInfoRequested = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll offset is only saved while the dialog shows, hence the default 0.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 
                    0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored only if one was saved.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(
            		"StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
            		"NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean(
            		"PlaylistIsExpandable");
        } else {
        	trackInfoRequested = false;
        }
        // Reset on every creation. refreshList starts playback only while this is true.
        pendingSync = false;
        /*
         * Load the playlist from the manager service if it's not already loading.
         */
		if(!Radio170902_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio170902_track_types,
					R.array.Radio170902_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				playlist = new PlaylistBuilder(this).setName("Radio170902/radio_playlist_610289_137436_170902").addTracks(this, R.array.Radio170902_track_files,
						R.array.Radio170902_track_titles, R.array.Radio170902_track_descriptions,
						R.array.Radio170902_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(
								getPlaylistMode()).setRepeatMode(RepeatMode.OFF
								).setOwner(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
        	if(savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Radio170902_track_types,
        				R.array.Radio170902_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	if(Radio170902_PlaylistManager.isExpanding(this)) {
        		// If the menu does not exist yet, this only marks the progress as pending.
        		showRefreshProgress();
        	}
		}
        // Make the volume buttons play music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        final LinearLayout startLayout = (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, startLayout);
        ActivityHelper.init(this);
		Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Safe cast only because the context menu is registered for the list view alone.
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int groupStart = Menu.FIRST;
		// Menu items carry the row position, not the playlist index; onContextItemSelected adds
		// playlistOffset back.
		int position = adapterMenuInfo.position + playlistOffset;
		// No options are offered for a row outside the playlist.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(groupStart + 5, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled) {
				// Ringtone is offered only on devices with telephony; setAsRingtone checks this
				// again.
				if(hasTelephony()) {
					menu.add(groupStart, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);					
				}
			}
			if(notificationEnabled) {
				menu.add(groupStart + 1, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(groupStart + 2, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(groupStart + 3, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * The framework creates each dialog once per ID. Content that changes between showings is
	 * filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_LOADING_AUDIO_PROGRESS_ID:
				dialog = DialogFactory.create(this);
				break;
			case DIALOG_TRACK_INFO_LOADED:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title).setView(
						trackInfoView).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Radio170902.this.dismissDialog(DIALOG_TRACK_INFO_LOADED);
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										Radio170902.this.dismissDialog(DIALOG_TRACK_INFO_LOADED);
									}
								})
								.create();
				break;
			case DIALOG_TRACK_INFO_WAITING:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the waiting dialog also cancels the running track info task.
					public void onCancel(DialogInterface dialog) {
						Radio170902.this.dismissDialog(DIALOG_TRACK_INFO_WAITING);
						if(currentTask != null) {
							currentTask.cancel(true);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu. This adds items to the action bar if it is present.
		MenuInflater inflater = getSupportMenuInflater();
		// The list menu is inflated before the default menu, so its items come first.
		inflater.inflate(R.menu.radio_list_options_menu,
				menu);
		if(shareActionEnabled) {
			// Set up a Share action using a ShareActionProvider.
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null) {
				ShareActionProvider actionProvider =
						(ShareActionProvider)menuItem.getActionProvider();
				if(actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			// Remove the share menu item.
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if(needRefreshAction) {
			// Kept so showRefreshProgress can attach the spinner. Progress requested before the
			// menu existed is applied now.
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				showRefreshProgress();
			}
		} else {
			// Null stops show/hideRefreshProgress from touching the removed item.
			refreshItem = null;
			// Remove the Refresh menu item.
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService tempService = audioService;
		// Cancel the track info task.
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		// Only the reference is dropped; unbinding happens in onStop.
		audioService = null;
		if(backgroundImage != null) {
			// Clear the background image.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		// Row position plus offset gives the playlist index; negative results are ignored.
		int adjustedPosition = position + playlistOffset;
		if(adjustedPosition >= 0) {
			playTrack(adjustedPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Shuffle items leave handled false, so they also reach UiHelper and super. Repeat items count
	 * as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only report the item as handled if one of our menu items requested the action.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				// Set the playlist mode to shuffle.
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				if(playlist != null) {
					AudioService service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				Intent i = createShareIntent();
				startActivity(i);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is stored first, so refreshList can restore it after the
				// expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			default:
				break;
		}
		// If nothing was requested, try calling the default helper.
		if(!handled && !UiHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
			handled = false;
		} else {
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);		
		super.onPause();
		// Preserve current scroll location.
		savePlaybackState();
		// onRetainNonConfigurationInstance sets this again during a configuration change.
		configurationChanging = false;
	}
	
	/**
	 * Called on every showing, including when managed dialogs are restored after recreation. That
	 * is why the waiting branch can restart a request from a restored pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if(dialogId == DIALOG_TRACK_INFO_LOADED) {
			// Each section's heading, line and text are shown only when its field is non-empty,
			// and are hidden otherwise.
			if(showingTrackInfo && trackInfoView != null) {
	            TextView trackInfoTitleView =
	                    ((TextView)trackInfoView.findViewById(R.id.title_text));
	            if(trackInfoTitleView != null) {
	                // If the track has a title, show it. If not, show a placeholder text.
	                if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
	                    trackInfoTitleView.setText(trackInfoTitle);
	                } else {
	                    trackInfoTitleView.setText(
	                    		getString(R.string.track_has_no_title));
	                }
	            }
	            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	            View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            TextView trackInfoArtistView =
	                    ((TextView)trackInfoView.findViewById(R.id.artist_text));
	            // If the track has artist information, show it. If not, hide the dialog elements.
	            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
	                if(artistHeading != null) {
	                    artistHeading.setVisibility(View.VISIBLE);
	                }
	                if(artistLine != null) {
	                    artistLine.setVisibility(View.VISIBLE);
	                }
	                if(trackInfoArtistView != null) {
	                    trackInfoArtistView.setText(trackInfoArtist);
	                    trackInfoArtistView.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if(artistHeading != null) {
	                    artistHeading.setVisibility(View.GONE);
	                }
	                if(artistLine != null) {
	                    artistLine.setVisibility(View.GONE);
	                }
	                if(trackInfoArtistView != null) {
	                    trackInfoArtistView.setVisibility(View.GONE);
	                }
	            }
	            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	            View albumLine = trackInfoView.findViewById(R.id.album_line);
	            TextView trackInfoAlbumView =
	                    ((TextView)trackInfoView.findViewById(
	                            R.id.album_text));
	            // If the track has album information, show it. If not, hide the dialog elements.
	            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	                if(albumHeading != null) {
	                    albumHeading.setVisibility(View.VISIBLE);
	                }
	                if(albumLine != null) {
	                    albumLine.setVisibility(View.VISIBLE);
	                }
	                if(trackInfoAlbumView != null) {
	                    trackInfoAlbumView.setText(trackInfoAlbum);
	                    trackInfoAlbumView.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if(albumHeading != null) {
	                    albumHeading.setVisibility(View.GONE);
	                }
	                if(albumLine != null) {
	                    albumLine.setVisibility(View.GONE);
	                }
	                if(trackInfoAlbumView != null) {
	                    trackInfoAlbumView.setVisibility(View.GONE);
	                }
	            }
	            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	            View yearLine = trackInfoView.findViewById(R.id.year_line);
	            TextView trackInfoYearView =
	                ((TextView)trackInfoView.findViewById(R.id.year_text));
	            // If the track has year information, show it. If not, hide the dialog elements.
	            if(trackInfoYear != null && trackInfoYear.length() > 0) {
	                if(yearHeading != null) {
	                    yearHeading.setVisibility(View.VISIBLE);
	                }
	                if(yearLine != null) {
	                    yearLine.setVisibility(View.VISIBLE);
	                }
	                if(trackInfoYearView != null) {
	                    trackInfoYearView.setText(trackInfoYear);
	                    trackInfoYearView.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if(yearHeading != null) {
	                    yearHeading.setVisibility(View.GONE);
	                }
	                if(yearLine != null) {
	                    yearLine.setVisibility(View.GONE);
	                }
	                if(trackInfoYearView != null) {
	                    trackInfoYearView.setVisibility(View.GONE);
	                }
	            }
	            View shoutcastHeading =
	                    trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = trackInfoView.findViewById(
	            		R.id.shoutcast_line);
	            TextView trackInfoShoutcastView =
	                ((TextView)trackInfoView.findViewById(
	                        R.id.shoutcast_text));
	            // If the track has shoutcast information, show it. If not, hide the dialog elements.
	            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	                if(shoutcastHeading != null) {
	                    shoutcastHeading.setVisibility(View.VISIBLE);
	                }
	                if(shoutcastLine != null) {
	                    shoutcastLine.setVisibility(View.VISIBLE);
	                }
	                if(trackInfoShoutcastView != null) {
	                    trackInfoShoutcastView.setText(trackInfoShoutcast);
	                    trackInfoShoutcastView.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if(shoutcastHeading != null) {
	                    shoutcastHeading.setVisibility(View.GONE);
	                }
	                if(shoutcastLine != null) {
	                    shoutcastLine.setVisibility(View.GONE);
	                }
	                if(trackInfoShoutcastView != null) {
	                    trackInfoShoutcastView.setVisibility(View.GONE);
	                }
	            }
	            View descriptionHeading =
	                    trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLine = trackInfoView.findViewById(
	                    R.id.description_line);
	            TextView trackInfoDescriptionView =
	                    ((TextView)trackInfoView.findViewById(
	                            R.id.description_text));
	            // If the track has description information, show it. If not, hide the dialog elements.
	            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
	                if(descriptionHeading != null) {
	                    descriptionHeading.setVisibility(View.VISIBLE);
	                }
	                if(descriptionLine != null) {
	                    descriptionLine.setVisibility(View.VISIBLE);
	                }
	                if(trackInfoDescriptionView != null) {
	                    trackInfoDescriptionView.setText(
	                            trackInfoDescription);
	                    trackInfoDescriptionView.setVisibility(View.VISIBLE);
	                    final ScrollView trackInfoScrollView =
	                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                    if(trackInfoScrollView != null) {
	                        // Restore the scroll position once the layout has settled.
	                        trackInfoScrollView.post(new Runnable() {
	                            public void run() {
                                    trackInfoScrollView.scrollTo(0,
                                            trackInfoScrollY);
	                            }
	                        });
	                    }
	                }
	            } else {
	                if(descriptionHeading != null) {
	                    descriptionHeading.setVisibility(View.GONE);
	                }
	                if(descriptionLine != null) {
	                    descriptionLine.setVisibility(View.GONE);
	                }
	                if(trackInfoDescriptionView != null) {
	                    trackInfoDescriptionView.setVisibility(View.GONE);
	                }
	            }
		}
		} else if(dialogId == DIALOG_TRACK_INFO_WAITING) {
			AudioItem item = pendingItem;
			if(item != null) {
				if(item.getTrackType().isLiveStream()) {
					if(this.isDifferentFromLastHtml(item.getUri())) {
						// Remember which audio item is being processed.
						// This preserves the state across rotations.
						pendingItem = item;
						RadioPlaybackListener listener = new RadioPlaybackListener(
								this, item);
						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
						currentTask = htmlFetchTask;
						htmlFetchTask.execute(item.getUri());
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
					RadioTrackInfoCallback trackInfoCallback = new RadioTrackInfoCallback(this, item);
					// Bundled assets are opened under the playlist folder when one is set: folder
					// "a" and file "b.mp3" give "a/b.mp3".
					if(item.isAsset()) {
						AssetLoadTask assetLoadTask = new AssetLoadTask(trackInfoCallback);
						currentTask = assetLoadTask;
						try {
							String fileName = item.getUri();
							String parentFolder = playlist != null ? playlist.getFolder() : null;
							String filePath = parentFolder != null
									&& !"".equals(parentFolder) ? parentFolder + "/" + fileName : fileName;  
							AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(filePath);
							assetLoadTask.execute(assetFileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							// Failed to open the asset, so the track info cannot be shown.
							currentTask = null;
							pendingItem = null;
							if(handler != null) {
								handler.post(
										new RadioTrackFallbackRunnable(this, item));
							}
						}
					} else {
						StreamLoadTask streamLoadTask = new StreamLoadTask(trackInfoCallback);
						currentTask = streamLoadTask;
						streamLoadTask.execute(item.getUri());
					}

				}
			} else if(handler != null) {
				handler.post(new TrackInfoErrorRunnable170902(this));
			}
		}	
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only expandable playlists re-sync on restart. EXPANDED status triggers a new expansion, and
	 * SAVED status reloads with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			// Check the status of the playlist manager.
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio170902_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				final boolean expand = true;
				// 86,400,000 fits in an int, so the int product does not overflow before widening
				// to long.
				loadPlaylist(expand ? 24 * 60 * 60 * 1000 : 0);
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
		// Restore the previous scroll location.
		if(listState != null) {			
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		/*
		 * Remember that we are changing configurations.
		 */
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		/*
		 * Save information to the Bundle, used in onCreate and onRestoreInstanceState.
		 */
		// Save state in a Bundle to keep track of where the list was.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		/*
		 * Save if we are getting info for an item.
		 */
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);  
		}
		outState.putString("LastBad7Html", lastHtml);
		// Remember whether the track info dialog was showing.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		/*
		 * Remember what was shown in the track info dialog, so that we can show it
		 * when we reopen the dialog.
		 */
		if(showingTrackInfo && trackInfoView != null) {
			// Remember the scroll position in the track info dialog.
			View trackInfoScrollView =
					trackInfoView.findViewById(R.id.scrollview);
			// The scroll offset is stored only while the dialog shows; otherwise onCreate falls
			// back to 0.
			if(trackInfoScrollView != null) {
	    		// Remember the current scroll position.
	    		trackInfoScrollY = trackInfoScrollView.getScrollY();
	    		// Persist the value.
	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		/*
		 * Store the refresh progress state.
		 */
		outState.putBoolean("StartProgressWhenActionReady",
				progressPending);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
        UiHelper.updateActionBar(getSupportActionBar(), themeId);
		// Re-read on every start, so preference changes apply after returning.
		sourceMode = PodcastPreferences.getDefaultPlayMode(this);
		// Both flags stop a second bind while one is pending or active. onStop and
		// onServiceConnected handling reset them.
		if(!serviceBound && !bindRequested) {
			// Bind to the audio service if not already bound.
			bindRequested = true;
			Intent intent = new Intent(
					"com.dorvarel.qiraatalquran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound for the screen's stay in front; its connection asks it for
		// this screen's cache file.
		bindService(new Intent(this, AudioCacheService.class), playlistConnection,
				Context.BIND_AUTO_CREATE);
		// The null checks make registration happen once per start; onStop nulls the fields so the
		// next start registers again.
		if(audioServiceReceiver == null) {
			// Register broadcast receivers.
			IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio170902$AudioServiceReceiver(this);
			if(audioServiceReceiver != null) { 
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			// Register broadcast receivers.
			IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio170902$SetRingtoneReceiver(this);
			if(ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);    
			}
		}
		if(playlistManagerReceiver == null) {
			// Register broadcast receivers.
			IntentFilter filter = new IntentFilter(
					"com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio170902$PlaylistManagerReceiver(this);
			if(playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Does nothing until the service is bound and plays this playlist.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while a save is already in progress.
		if(playlistExpandable
				&& !Radio170902_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// Stop and free tasks.
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// Unbind from the audio service.
		if(serviceBound || bindRequested) {
			// Runs once connected or while the bind is pending.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(playlistConnection);
		// Unregister broadcast receivers. 
		if(audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulled so the views are looked up again. A null title view also makes updateNowPlaying
		// set the title anew.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();	
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Builds "Title (Artist, Album, Year)", leaving out empty parts: title "T", artist "A" and
	 * year "Y" give "T (A, Y)". Web links get the URI appended after a space. With no title the
	 * URI is used, or "" when there is none. A non-empty result is wrapped in the listening_to
	 * string.
	 */
	private final String describeTrack(AudioItem audioItem) {
		String trackName;
		if(audioItem != null) {
			// In general, the audio item sets the right title to display.
			trackName = audioItem.getTitle();
			if(trackName != null &&
					trackName.length() > 0) {
				// Check whether we should append additional info.
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist =
						artist != null &&
						artist.length() > 0;
				boolean hasAlbum =
						album != null &&
						album.length() > 0;
				boolean hasYear =
						year != null &&
						year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					// Append these text fragments.
					String details = trackName + " (";
					if(hasArtist) {
						details = details + artist;
						if(hasAlbum) {
							details = details + ", " + album;
						}
						if(hasYear) {
							details = details + ", " + year;
						}
					} else if(hasAlbum) {
						details = details + album;
						if(hasYear) {
							details = details + ", " + year;
						}
					} else if(hasYear) {
						details = details + year;
					}
					trackName = details + ")";
				}
				// Check if we should append the item's URI.
				if(audioItem.showsUri()) {
					if(trackName.length() > 0) {
						trackName = trackName + " ";
					}
					trackName = trackName + audioItem.getUri();
				}
			}
			else {
				// Fall back to the item's URI.
				String uri = audioItem.getUri();
				if(uri != null &&
						uri.length() > 0) {
					trackName = audioItem.getUri();
				} else {
					trackName = "";
				}
			}
		} else {
			trackName = "";
		}
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
	}

	/**
	 * Requires mounted external storage and a valid index. Live streams, and ringtones on devices
	 * without telephony, are refused with a toast. Otherwise SetRingtoneService gets the item,
	 * folder and type, and its result arrives through SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem audioItem;
				if(playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if(audioItem != null) {
					if(audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The file name
	 * must match savePlaylist and expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent intent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.action.LOAD", null,
				this,
				Radio170902_PlaylistManager.class);
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
				"Radio170902_playlist.json");
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Refresh the list view and scroll to the last position that was used for this activity.
	 */
	void refreshList(ListView listView) {
		if(listView != null) {
			// The adapter is created once and later only given the new playlist.
			if(getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio170902));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if(sharedPreferences != null) {
				// Same preferences and keys as savePlaybackState.
				int listIndex = sharedPreferences.getInt("listIndex", 0);
				int listTop = sharedPreferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// On a pending sync, track 0 starts when the service is stopped, or paused on another
			// playlist. The flag is cleared either way.
			if(pendingSync
					&& playlist != null
					&& audioService != null) {
				final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped()
							|| (audioService.isPaused()
									&& !isPlaying)) {
					playTrack(0);
				}
				pendingSync = false;
			}
		}
	}

	/**
	 * Clears the pending request and posts the track info result to the UI thread.
	 * @param audioItem the track 
	 * @param trackMetadata the track info
	 */
	void showTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
		// Cleared before posting, so onSaveInstanceState no longer saves a finished request.
		currentTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new PlayTrackRunnable170902(this, audioItem, trackMetadata));
		}
	}

	/**
	 * Applied to both the local playlist and the service's playlist, then stored under
	 * PLAYLIST_MODE. commit writes synchronously. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if(playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist nextPlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if(nextPlaylist != null) {
			nextPlaylist.setPlaylistMode(mode);
		}
		final SharedPreferences sharedPreferences = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
		if(sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		final SharedPreferences sharedPreferences = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
		if(sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing this activity's playlist; otherwise play shows. When both
		// buttons exist, exactly one of them is visible.
		final boolean updatePlayButton = isPlaying && isPlayingPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(updatePlayButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(updatePlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDifferentFromLastHtml(String trackTitle) {
		// Check whether we can avoid reloading an unplayable stream.
		return trackTitle != null && !trackTitle.equals(lastHtml);
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				// One Toast is reused, so quick messages replace each other instead of queuing.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Play the track at the specified index.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item is read from the adapter at the same index just set on the playlist.
		AudioItem trackItem = (AudioItem)this.getListAdapter().getItem(trackIndex);
		if(trackItem != null) {
			if(audioService != null) {
				// Initiate playback of the chosen track.
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				audioService.setAutoResume(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX",
					trackIndex);
				startService(intent);
				// Nulled so updateNowPlaying sets the title again; it only does so while this
				// field is null.
				trackTitleView = null;
				// If not yet bound, the same play intent is used to bind. Otherwise the display is
				// refreshed right away.
				if(!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Set the time text.
	 * @param timeText the text to set
	 */
	void setTimeText(final String timeText) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private String getTypeLabel(int type) {
		String label;
		switch(type) {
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
				// Callers pass only the three RingtoneManager types.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Set the track title.
	 * @param title the text to set
	 */
	final void setTrackTitle(final String title) {
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	final void expandPlaylist() {
		final Intent intent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio170902_PlaylistManager.class);
		String path = "Radio170902/radio_playlist_610289_137436_170902";
		// This local list holds only the path and modes. The field keeps the old list until the
		// PLAYLIST_EXPANDED broadcast replaces it.
		Playlist playlist = new PlaylistBuilder(this).setName(path).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF
				).setOwner(getClass().getName()).build();
		if(playlist != null) {
			// The list goes through the manager's static setter; the intent carries only the
			// resource IDs and the file name.
			Radio170902_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILES, R.array.Radio170902_track_files);
			intent.putExtra(EXTRA_TITLES, R.array.Radio170902_track_titles);
			intent.putExtra(EXTRA_DESCRIPTIONS, R.array.Radio170902_track_descriptions);
			intent.putExtra(EXTRA_TYPES, R.array.Radio170902_track_types);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
					"Radio170902_playlist.json");
			// The manager saves after expanding, so the EXPANDED handler does not save again.
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			// Expand the playlist asynchronously.
			startService(intent);
			// Show the progress to indicate that we are refreshing the list.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		if(playlistMode == null) {
			if(playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if(audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private void savePlaybackState() {
		// Stores the first visible row and its top in pixels, which is negative when partly
		// scrolled off. For example, row 5 shifted 20 px up gives listIndex 5 and listTop -20, the
		// values setSelectionFromTop needs.
		int listIndex = getListView().getFirstVisiblePosition();
		View childView = getListView().getChildAt(0);
		int listTop = childView == null ?
				0 : childView.getTop();    
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if(playlist != null) {
					// The enum name is stored.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means none.
		return (telephonyManager == null
				|| (telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Prefers the service's now-playing text, skipping the no_track text, plus the URI for web
	 * links. Next comes the local current track, then a generic line with the app name.
	 */
	private Intent createShareIntent() {
		String playingContent = "";
		if(audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if(title != null && title.length() > 0) {
				if(!title.equals(getString(R.string.no_track))) {
					playingContent = getString(R.string.listening_to, title);
				}
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if(audioItem != null && audioItem.showsUri()) {
				String track = audioItem.getUri();
				if(playingContent.length() > 0) {
					playingContent += " ";
				}
				playingContent += track;
			}
		} else if(playlist != null && playlist.getCurrentIndex() != -1) {
			playingContent = describeTrack(playlist.getCurrentItem());
		}
		if(playingContent.length() == 0) {
			playingContent = getString(R.string.listening_to,
					UiHelper.getStationName(this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, playingContent);
		return shareIntent;
	}

	/**
	 * Before the menu exists, only the pending flag is set. onCreateOptionsMenu applies it, and
	 * the flag is also saved in the bundle.
	 */
	private void showRefreshProgress() {
		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideRefreshProgress() {
		if(refreshItem != null) {
			refreshItem.setActionView(null);
		}
		// Cleared even without a menu item, so a later menu creation does not show the spinner.
		progressPending = false;
	}

	/**
	 * Acts only while the service plays this playlist. A position of -1 shows "0:00".
	 */
	final void updateNowPlaying() {
		if(audioService != null && this.isPlayingPlaylist()) {
			if(audioService.hasCurrentTrack()) { 
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if(position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				// Re-runs the time update one second (1000 ms) later while playing.
				if(isPlaying
						&& currentTimeView != null) {
					// Keep updating the current time while playing.
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	final void savePlaylist() {
		final Intent intent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.action.SAVE", null,
				this,
				Radio170902_PlaylistManager.class);
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
				"Radio170902_playlist.json");
		// Hand the current playlist to the manager.
		Radio170902_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Fill the track info dialog fields from the item and its stream metadata.
	 */
	void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Compared by reference with TrackMetadata.empty(). Anything else adds the song title
		// after two line separators, plus the listener summary: status online when non-zero,
		// current/limit, peak, max and bitrate.
		if(metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners()))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Cleared so their dialog sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	static boolean syncPlaybackState() {
		return sInitialState;
	}

	static RepeatMode getSavedPlaybackMode() {
		return RepeatMode.OFF;
	}

	static void refreshPendingList(Radio170902 radio) {
		radio.playTrack(0);
	}

	static void reloadPendingTrack(Radio170902 radio) {
		radio.pendingSync = false;
	}

	static void clearCacheReference(Radio170902 radio) {
		radio.audioCacheService = null;
	}

	static void clearTrackInfo(Radio170902 radio) {
		radio.pendingItem = null;
	}

	static void resetTrackDialog(Radio170902 radio) {
		radio.trackInfoScrollY = 0;
	}

	static void resetTrackState(Radio170902 radio) {
		radio.currentTask = null;
	}

	/**
	 * Whether the given URI has a file in the audio cache.
	 */
	boolean isCached(String uri) {
		// False when the cache service is not bound or the URI is empty.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the current track and state
	 * when it is the playlist the service is playing.
	 */
	void syncServicePlaylist(Playlist newList) {
		// If oldList.isSameInstance(playlist) is false and the lists do not match, the service is
		// left untouched. Otherwise the old index is kept only while it still points at the
		// service's current item; if not, the item is searched in the new list, first by item and
		// then by URI. An index is applied only when valid, and the playback state is copied over.
		// With no old list, the new one is set directly.
		if(audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if(oldList != null) {
				Playlist.prepare();
				if(!oldList.isSameInstance(playlist)) {
					if(!oldList.isSameAs(newList)) {
						return;
					}
					int position = oldList.getCurrentIndex();
					if(position == -1
							|| !AudioItem.isSame(oldList.getItem(position), audioService.getCurrentItem())) {
						// Look up the current item in the new playlist, first by item, then by URI.
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							position = newList.indexOf(currentItem);
							if(position == -1) {
								position = newList.indexOfUri(currentItem.getUri());
							}
						} else {
							position = -1;
						}
					}
					if(newList.isValidIndex(position)) {
						newList.setCurrentIndex(position);
					}
				}
				newList.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newList);
			audioService.updatePlaylist();
		}
	}

	void startProgressTimer() {
		if(progressTimer != null && currentTimeView != null) {
			// Ends the paused blinking; needs the time view, which it makes visible.
			progressTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void stopProgressTimer() {
		// Blinks the time view while playback is paused.
		if(progressTimer != null) {
			progressTimer.start();
		}
	}

	void resetSeekBar() {
		if(seekBar == null) {
			// Looked up here because the service receiver only uses it when already found.
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Connects to the audio service.
	 */
	private ServiceConnection audioConnection = new RadioServiceConnection(this);

	/**
	 * Connects to the audio cache service.
	 */
	private ServiceConnection playlistConnection = new CacheServiceConnection170902(this);

	/**
	 * Timer started and stopped along with playback.
	 */
	ProgressTimer progressTimer = new ProgressTimer(
			new DialogBlinkRunnable(this));
	/**
	 * Runnable used to update the current time while the track is playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable170902(this);

}
