/*
 * List screen that shows a fixed radio playlist and drives the audio service. onCreate either
 * builds the playlist from array resources or, when the arrays make it expandable, asks
 * Radio170894_PlaylistManager to load or expand it, and the playlist-manager receiver installs the
 * result. onStart binds the audio and cache services and registers three broadcast receivers;
 * onStop undoes this and saves an expandable playlist. Buttons, list clicks and both menus become
 * intents for the audio, ringtone and cache services, while audio-service broadcasts come back
 * through package-visible methods that update the title, time text and buttons. Repeat and shuffle
 * modes persist in a shared preferences file, and track-info state survives recreation in the
 * saved bundle.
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

public class Radio170894 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Broadcasts sent by the audio service; onStart registers the audio-service receiver for all
     * five, and that receiver acts on them only while this screen's playlist is the service's.
     */
    final static String STATE_CHANGED_ACTION = "com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED";
    final static String POSITION_CHANGED_ACTION = "com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED";
    final static String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED";
    final static String TRACK_CHANGED_ACTION = "com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED";
    final static String ERROR_ACTION = "com.dorvarel.qiraatalquran.broadcast.ERROR";

    private static boolean playerActive = true;

    /**
     * Static, so every instance of this screen shares one provider; onCreate passes what it
     * returns for "list" into the action bar setup.
     */
    private static ThemeProvider helper = new ThemeProvider();

    /**
     * -1 means not read yet; onCreate fills it once from UiHelper, and it then selects the action
     * bar theme and the station name used in share texts.
     */
    int themeId = -1;

    /**
     * Read again from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Dialog ids handled by onCreateDialog and onPrepareDialog; preparing the progress dialog
     * starts the track-info fetch, and the info dialog shows its result.
     */
    private static final int DIALOG_MUSIC_ACTIONS = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    
    /**
     * Actions for Radio170894_PlaylistManager; their results come back as broadcasts handled by
     * the playlist-manager receiver.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.dorvarel.qiraatalquran.Radio170894.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.dorvarel.qiraatalquran.Radio170894.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.dorvarel.qiraatalquran.Radio170894.PlaylistManager.action.EXPAND";

    /**
     * Each flag decides whether its context-menu entry is added, and onContextItemSelected checks
     * it again before acting; only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareActionVisible = false;
    /**
     * Set only while the options menu has a refresh item; showRefreshProgress needs it to show the
     * spinner and otherwise defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Keys of the bundle written in onSaveInstanceState and read back in onCreate; the list state
     * key is read in onRestoreInstanceState.
     */
    private static final String LAST_TRACK_INFO_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TASK_ITEM_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String LIST_STATE_KEY = "listState";

    /**
     * Keys in the "com.dorvarel.qiraatalquran.AudioActivity" preferences file, written by
     * setPlaylistMode and setRepeatMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Inflated by onCreateDialog for the info dialog, filled by onPrepareDialog and read by
     * onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * Volatile so a write from another thread is seen by the UI thread; differsFromLastHtml
     * compares a live stream's URI with it to decide whether to fetch again.
     */
    volatile String lastHtml;
    /**
     * The running fetch; onDestroy cancels it, and postMetadata or a failed asset open clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the info dialog's scroll view, written to the bundle only while the
     * dialog shows.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; setTrackInfo fills them, and in onPrepareDialog each null or
     * empty one other than the title hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it goes into the bundle, so after recreation onCreate sees
     * an unfinished fetch, and postMetadata clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Together with pendingTrackInfoItem it makes onCreate pass a maximum age of 0 when it loads
     * the playlist.
     */
    boolean showingTrackInfo;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask loadTask;
    /**
     * List scroll state from the bundle, applied once by onResume and then dropped so later
     * resumes keep the user's position.
     */
    private Parcelable listState;

    boolean scrollToTrack;
    CacheStore pendingLoader;
    /**
     * Null while the audio service is not connected and after onDestroy; code here and in the
     * receivers checks it before use.
     */
    AudioService audioService;
    /**
     * Used for downloads, deletions and cached progress when connected; without it the download
     * and delete actions start the cache service with an intent instead.
     */
    AudioCacheService audioCacheService;
    private Radio170894$AudioServiceReceiver audioServiceReceiver;
    private Radio170894$SetRingtoneReceiver setRingtoneReceiver;
    private Radio170894$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound and serviceStartRequested together decide whether onStart binds the audio
     * service and whether onStop unbinds it, so each start binds at most once.
     */
    boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Added to adapter positions to get playlist indices in the list click and context-menu
     * handlers.
     */
    private int listOffset;
    
    // Player UI elements
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Dropped in onStop; resetPosition looks it up again, but the receiver's position branch only
     * uses it when already set.
     */
    SeekBar seekBar;
    /**
     * Found lazily by setTimeText; updatePlaybackUi posts the position updater on it and
     * stopTimeBlink needs it.
     */
    TextView timeCurrentView;
    
    // Playlist
    Playlist playlist;

    // Refresh action
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh item existed; onCreateOptionsMenu shows
     * the spinner once it finds the item, and the flag survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the track arrays make an expandable playlist; if so the playlist goes through the
     * playlist manager instead of being built in onCreate, and onStop and onRestart save or reload
     * it.
     */
    private boolean playlistExpandable;
    
    // Status text
    String statusText;

    /* A single toast is reused and only its text is changed, so that a new
     * message replaces the one being shown.
     */
    private Toast toast = null;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Intent extra naming the player type; the play and start intents here put 3 in it.
     */
    static final String PLAYER_TYPE_KEY = "com.dorvarel.qiraatalquran.extra.PLAYER_TYPE";
    /**
     * Intent extra carrying the playlist index to play.
     */
    private static final String TRACK_INDEX_KEY = "com.dorvarel.qiraatalquran.extra.TRACK_INDEX";
    private static final String AUDIO_FOLDER_KEY = "com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER";
    
    boolean pendingShowInfo = false;

    /**
     * When true, refreshList starts the first track if the service is stopped, or paused on
     * another playlist, and then clears it; onCreate resets it to false.
     */
    boolean restorePending;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the "listening to" text for an item. Title with artist, album and year gives "Title
     * (Artist, Album, Year)". Missing parts are dropped, so title with year only gives "Title
     * (Year)". The URI is appended after a space when the item shows it. Without a title the bare
     * URI is used and no metadata is added. A null item, or one with no title and no URI, gives
     * an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String itemDescription = "";
        
        if (audioItem != null) {
            itemDescription = audioItem.getTitle();
            // Without a title the URI stands alone, and no artist, album or year is added even
            // when present.
            if (itemDescription == null || itemDescription.length() <= 0) {
                itemDescription = audioItem.getUri();
                if (itemDescription == null || itemDescription.length() <= 0) {
                    itemDescription = "";
                } else {
                    itemDescription = audioItem.getUri();
                }
            } else {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = (artist == null || artist.length() <= 0) ? false : true;
                boolean hasAlbum = (album == null || album.length() <= 0) ? false : true;
                boolean hasYear = (year == null || year.length() <= 0) ? false : true;
                
                // The bracket opens only when at least one part exists and later parts follow a
                // comma, so artist and year alone give "(Artist, Year)".
                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription += " ("; 
                    if (hasArtist) {
                        itemDescription += artist;
                        if (hasAlbum) {
                            itemDescription += ", " + album;
                        }
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemDescription += album;
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }                    
                    } else if (hasYear) {
                        itemDescription += year;                        
                    }        
                    itemDescription += ")";
                }
                
                // The URI goes after the title and any bracket, separated by one space.
                if (audioItem.showsUri()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }                
                    itemDescription += audioItem.getUri();
                }
            }
        }
        
        // An empty description returns an empty string rather than a formatted one, letting
        // callers fall back to the station name.
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Maps the three RingtoneManager types to labels for toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only these three constants.
     */
    private String getTypeLabel(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone); 
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;                
            }
            case RingtoneManager.TYPE_ALARM: { 
                result = getString(R.string.alarm_sound);
                break; 
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType); 
            }
        }
        return result;
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the offset is a valid
     * index, the item is not a live stream and, for ringtones, the device has a phone; the first
     * failed check shows a long toast, otherwise SetRingtoneService starts with the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int offset, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(offset) ? playlist.getItem(offset) : null;
                if (audioItem != null) {
                    if (audioItem.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra(AUDIO_FOLDER_KEY, playlist.getFolder());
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }    
    
    @Override
    public void onBackPressed() {
        // LifecycleHelper runs before super, whose default back handling finishes the activity.
        LifecycleHelper.onBackPressed(this);            
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id; each playback command is an intent started on the bound
     * service's own class with the action that service reports, and does nothing while it is not
     * connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent so the index in the
                    // intent refers to it; without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(TRACK_INDEX_KEY, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE_KEY, 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it changes track itself; otherwise only the
                // local cursor moves and the list is redrawn, with no playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(TrackAdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between the two modes and reports the new state in the reused
                // toast.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // The current repeat mode is read from the preferences, not the playlist; a
                // missing value counts as OFF, the button steps OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, and an unknown stored name makes valueOf throw.
                SharedPreferences repeatPreferences = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", Context.MODE_PRIVATE);
                switch (RepeatMode.valueOf(repeatPreferences.getString(REPEAT_MODE, RepeatMode.OFF.name()))) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        
    }

    private Intent buildShareIntent(String text) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;        
    }
    
    /**
     * Chooses the share text in order: the service's now-playing text, unless empty or the "no
     * track" string, followed by the URI for items that show it; else this playlist's current
     * item; else the station name.
     */
    private Intent buildShareIntent() {
        String nowPlaying = "";
        // The service's track is used whether or not it belongs to this playlist.
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                nowPlaying = getString(R.string.listening_to, title);
            }
            
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.showsUri()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }                
                nowPlaying += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            nowPlaying = buildNowPlayingText(audioItem);
        } 
        
        if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
        }
        
        return buildShareIntent(nowPlaying);
    }
    
    /**
     * With the refresh item present the spinner replaces its icon at once; otherwise the request
     * waits in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {    
            startProgressWhenReady = true;
        }    
    }
    
    /**
     * Clears the deferred request too, so a menu created later shows no spinner for a finished
     * expansion.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Both connections are created per instance with this screen, bound in onStart and unbound in
     * onStop.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection170894(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection170894(this);

    /**
     * Builds the views, restores the bundle, then decides where the playlist comes from: built
     * directly from resources, requested from the playlist manager, or left to a load or expansion
     * the manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);

        // The controls come from a stub; View.NO_ID keeps the inflated layout's own root id
        // instead of replacing it.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                // Make the track title text light grey
                TextView titleView = (TextView)controlsView.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // A colour the parser rejects throws IllegalArgumentException, which
                        // leaves the default colour.
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {}                    
                }
            }
        }

        // The buttons are found here and again, if still null, in updatePlayPauseButtons.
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
        
        if (themeId == -1) {
            themeId = UiHelper.getThemeIndex((Context) this);
        }        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, false, helper.get(this, "list"));
            UiHelper.applyTheme(this, actionBar, themeId); 
        }

        final ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio170894_background_image);
        }
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // ARGB colour: alpha 0x7F, about half opaque, over dark grey 0x333333, laid over the
            // background image.
            frostingView.setBackgroundColor(0x7F333333);
        }                

        boolean needToLoadTrackInfo = false; 
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            lastHtml = savedInstanceState.getString(LAST_TRACK_INFO_HTML_KEY);
            String text = "got mLastBad7Html: " + lastHtml;
            pendingTrackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_TASK_ITEM_KEY);
            // A fetch cut off by recreation, or an open info dialog, means the track info has to
            // be loaded again.
            needToLoadTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // The title is restored before any broadcast arrives, so the saved text shows at
                // once.
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        restorePending = false;
        // While the manager is already loading or expanding no new request is made; its broadcast
        // fills the playlist later.
        if (!Radio170894_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio170894_track_types, R.array.Radio170894_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // A stored playlist up to 86400 * 1000 ms, 24 hours, old is accepted; a maximum
                // age of 0 is passed instead while track info is being restored.
                if (!showingTrackInfo && !needToLoadTrackInfo) {
                    maxAge = 86400 * 1000;
                } else {
                    maxAge = 0;
                }
                
                loadPlaylist(maxAge);
            } else {                    
                // Not expandable: the playlist is built at once from the four arrays with repeat
                // off and the mode from getPlaylistMode, which gives SEQUENTIAL while neither
                // playlist is known.
                playlist = new PlaylistBuilder(this).setName("Radio170894/radio_playlist_610289_137436_170894")
                    .addTracks(this, R.array.Radio170894_track_files, R.array.Radio170894_track_titles, R.array.Radio170894_track_descriptions, R.array.Radio170894_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(getClass().getName())
                    .build();    
                refreshList(listView);    
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the bundle
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio170894_track_types, R.array.Radio170894_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress keeps the spinner up until the playlist-manager receiver
            // hides it.
            if (Radio170894_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, layout);
        ActivityHelper.init(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Each entry's item id is the adapter position and its group id the action;
     * onContextItemSelected adds listOffset back. Entries appear only for a valid index, and track
     * info only when the item exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int offset = adapterMenuInfo.position + listOffset; 
        if (playlist != null) {
            if (playlist.isValidIndex(offset)) {
                AudioItem item = playlist.getItem(offset);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);                    
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }    
                // The ringtone entry also needs telephony, matching the check in setAsRingtone.
                if (ringtoneEnabled && hasPhone()) {
                    menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
            
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
        final boolean result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Dispatches on the group id, with the item id holding the adapter position; an id of -1 and
     * unknown groups go to super, and every handled group returns true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean result = false;
        int offset = menuItem.getItemId();
        if (offset != -1) {
            offset += listOffset;
            switch (menuItem.getGroupId()) {
                case 1: {
                    // The flags are checked again, so an entry shown earlier does nothing once
                    // disabled.
                    if (ringtoneEnabled) {
                        setAsRingtone(offset, RingtoneManager.TYPE_RINGTONE);                        
                    }
                    result = true;
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        setAsRingtone(offset, RingtoneManager.TYPE_NOTIFICATION);                        
                    }                    
                    result = true;
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        setAsRingtone(offset, RingtoneManager.TYPE_ALARM);                        
                    }                    
                    result = true;
                    break;
                }
                case 4: {
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(offset);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    // An item with neither title nor URI shares the station name
                                    // instead.
                                    nowPlaying = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
                                }
                                intent = buildShareIntent(nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();                
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                }
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(offset);
                        if (audioItem != null) {
                            boolean isRemote = audioItem.getTrackType().isLiveStream();                              
                            pendingTrackInfoItem = audioItem;
                            // The item is stored first because onPrepareDialog for the progress
                            // dialog reads it to start the fetch.
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    result = true;
                    break;
                }
                case 11: {
                    // Download now
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(offset);
                        // Live streams and items not marked downloadable are skipped; a connected
                        // cache service downloads directly, otherwise the cache service is started
                        // with the URI and an autoplay flag, true here.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            boolean isRemote = audioItem.getTrackType().isLiveStream();                            
                            if (!isRemote) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.getUri(), false, true);
                                } else {
                                    Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);  
                                    intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);                                    
                                    startService(intent);  
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                }
                // Differs from download now only in the autoplay flag, false here.
                case 12: {
                    // Download later
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(offset);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            boolean isRemote = audioItem.getTrackType().isLiveStream();                            
                            if (!isRemote) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.getUri(), false, false);
                                } else {
                                    Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);  
                                    intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);                                    
                                    startService(intent);  
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 13: {
                    // Delete download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the connected cache service; without it nothing
                        // happens.
                        AudioItem audioItem = playlist.getItem(offset);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    result = true;
                    break;
                }
                case 14: {
                    // Play song
                    playTrack(offset);
                    result = true;
                    break;
                }
                case 15: {
                    playTrack(offset);
                    result = true;
                    break;
                }
                // Pause and stop act only when the service plays this playlist and the offset is
                // its current track; auto-resume is switched off before the command.
                case 16: {
            		if (audioService != null) {
                        if (playlist != null) {    	    
            		    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(offset)) {
                                audioService.updatePlaylist();
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
            	        }    	    
                        }
            		}    
                    result = true;
                    break;
                }
                case 17: {
            		if (audioService != null) {
                        if (playlist != null) {   	    
            		    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(offset)) {
                                audioService.updatePlaylist();
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }    	    
            		}
                    result = true;
                    break;
                }
                // For the service's current track the player is released and its cached progress
                // reset to 0; for another track only the progress is reset, which needs the cache
                // service; the list is redrawn whenever something changed.
                case 18: {
            		if (audioService != null) {
                        if (playlist != null) {    	    
                        boolean needsNotifyDataSetChanged;
            		    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(offset)) {
                                audioService.updatePlaylist();
                                audioService.setAutoResume(false);
                                audioService.releasePlayer();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(offset), 0);
                                }
                                needsNotifyDataSetChanged = true;
            	        } else if (audioCacheService != null) {
            	            audioCacheService.setProgress(playlist.getItemUri(offset), 0);
            	            needsNotifyDataSetChanged = true;
            	        } else {
            	            needsNotifyDataSetChanged = false;
            	        }
                        if (needsNotifyDataSetChanged) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                            	adapter.notifyDataSetChanged();
                            }
                        }    	    
                        }
            		}
                    result = true;
                    break;
                }
                case 19: {
                    // Delete song
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(offset);
                        if (audioItem != null) {
                            // A connected cache service deletes the item directly; otherwise a
                            // DELETE intent with the URI starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);  
                                intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }                         
                        }                            
                    }
                    result = true;
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }
    
    /**
     * The info dialog keeps its inflated view in trackInfoView and gets its contents each time in
     * onPrepareDialog; the progress dialog's cancel listener receives this screen.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_MUSIC_ACTIONS: {
                result = DialogFactory.create(this);
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener170894(this))
                        .setOnCancelListener(new DialogCancelListener170894(this))
                        .create();                   
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
            	ProgressDialog progress = new ProgressDialog(this);
            	result = progress;
            	progress.setMessage(getString(R.string.getting_track_info));
            	progress.setIndeterminate(true);
            	progress.setOnCancelListener(new TaskCancelListener(this));
            	
                break;
            }
            default: {
                result = super.onCreateDialog(id);
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share provider's intent is built once here from the current track, so later track
        // changes reach it only when the menu is recreated.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);            
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        
        // The refresh item is kept only for expandable playlists; holding it lets
        // showRefreshProgress swap in the spinner.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress(); // This will clear startProgressWhenReady
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);            
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Cancels the info fetch and drops the service, the pending item and the background image, so
     * the destroyed screen holds none of them.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService previousService = audioService;
        
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A negative playlist index is ignored; otherwise the clicked row's track starts playing.
        int offset = listOffset + position;
        if (offset >= 0) {
            playTrack(offset);
        }
        super.onListItemClick(l, v, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            
            // The scroll position is saved first so refreshList can restore it once the expanded
            // playlist arrives.
            saveListPosition();
            expandPlaylist();
            result = true;
            
        } else if (id == R.id.share) {
            
            Intent intent = buildShareIntent();
            startActivity(intent);
            result = true;
            
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes apply only when a playlist exists; otherwise the item goes on to
            // UiHelper and super.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.goto_current_track) {
            if (playlist != null) {
                AudioService service = audioService;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        
        // Items not handled above go to UiHelper first, then to super.
        if (!result) {
            result = UiHelper.handleMenuItem(this, item);
            if (!result) {
                result = super.onOptionsItemSelected(item);
            }
        }
        
        return result;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // Saving on every pause keeps listIndex and listTop current for refreshList.
        saveListPosition();
        
        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog has a heading, a line view and a text per field; a null or empty value
        // hides all three, otherwise they are shown with the text.
        if (id ==  DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // The title row always shows, with a fixed text when the track has no title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        String track = getString(R.string.track_has_no_title);
                        textView.setText(track);
                    }
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);                    
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);                    
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);                    
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {                        
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted to run on the UI thread after the text has been
                            // set.
                            scrollView.post(new ScrollToPositionTask170894(this, scrollView));
                        }
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Starts the fetch for the pending item: live streams load their page with
            // HtmlFetchTask unless the URI equals lastHtml, assets are opened from the assets
            // folder, and other items are read from their URI.
            if (pendingTrackInfoItem != null) {
                final AudioItem audioItem = pendingTrackInfoItem;            
                if (audioItem.getTrackType().isLiveStream()) {
                    // A URI equal to lastHtml skips the fetch and posts empty metadata, so only
                    // the item's own title and description appear.
                    if (!differsFromLastHtml(audioItem.getUri())) {
                        TrackMetadata metadata = TrackMetadata.empty();
                        postMetadata(audioItem, metadata);
                    } else {
                        pendingTrackInfoItem = audioItem;
                        PlaybackListener playbackListener = new PlaybackListener(this, audioItem); 
                        HtmlFetchTask task = new HtmlFetchTask(playbackListener); 
                        trackInfoTask = task;
                        task.execute(audioItem.getUri());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;                
                    InfoCallback infoCallback = new InfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(infoCallback); 
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                // A playlist folder is prefixed to the asset name: folder "audio"
                                // and URI "t1.mp3" open "audio/t1.mp3".
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                            task.execute(fileDescriptor);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // On failure both are cleared so a recreation does not retry, and the
                            // reset task is posted to the handler to run after dialog preparation
                            // returns.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ResetTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        StreamLoadTask task = new StreamLoadTask(infoCallback); 
                        trackInfoTask = task;
                        task.execute(audioItem.getUri());
                    }
                }
            } else {
                // Without a pending item an error task is posted instead.
                if (handler != null) {
                    handler.post(new ShowTrackInfoErrorTask(this));
                }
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
        // Only expandable playlists are refreshed: a manager status of EXPANDED starts a new
        // expansion and SAVED reloads the file with the 24-hour limit; other statuses change
        // nothing.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Radio170894_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400 * 1000);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once, so later resumes keep the user's position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);        
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears it.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }    

    /**
     * Writes the list state and all track-info fields; the pending item is written only when set
     * and the dialog scroll only while the dialog shows, so otherwise onCreate reads null and 0
     * for them.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);        
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, listState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(TRACK_INFO_TASK_ITEM_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_TRACK_INFO_HTML_KEY, lastHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        
        outState.putString(STATUS_TEXT_KEY, statusText);
        
    }
	
    /**
     * Binds the audio service once per start with the START action, binds the cache service,
     * registers one of each receiver and then refreshes the controls from the service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        UiHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Both flags are cleared in onStop, so a restarted screen binds again.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.dorvarel.qiraatalquran.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_KEY, 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started; its connection requests this
        // screen's cache file.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        // Receivers are created only when null; onStop unregisters them and sets them to null, so
        // each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio170894$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio170894$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.Radio170894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170894.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio170894$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }   
        // Does nothing until audioService is set.
        updatePlaybackUi();
    }
    
    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the load task, unbinds both services, unregisters the receivers and hides
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio170894_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();    
        }        
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // the audio connection is unbound only after a bind request; the cache connection is bound
        // on every start.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;        
        }
        unbindService(cacheConnection);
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
        
        // The title and seek bar views are dropped so they are looked up again.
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
     * Stores the first visible row and its top offset in the activity's own preferences, which
     * refreshList reads back; an empty list stores 0 as the offset. The playlist's player state
     * and index are stored alongside.
     */
    private void saveListPosition() {
        int topPosition = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        int top = firstView == null ? 0 : firstView.getTop(); 
        
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", topPosition);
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
     * Asks the playlist manager to read the playlist file, passing maxAgeMillis as the maximum
     * age; the playlist-manager receiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Radio170894_PlaylistManager.class);
        intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170894_playlist.json");
        intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);  
        startService(intent);
    }
    
    boolean differsFromLastHtml(String html) {
        // A null value never differs, so a live stream without a URI gets empty metadata instead
        // of a fetch.
        return html != null && !html.equals(lastHtml);
    }    

    // Constant settings of this player, queried by the receivers
    static boolean hasSeekBar() {
        return false;
    }

    static boolean showsElapsedTime() {
        return true;
    }

    static boolean showsNowPlayingText() {
        return true;
    }

    static boolean usesAudioCache() {
        return false;
    }

    static RepeatMode getRepeatMode() {
        // Applied by the playlist-manager receiver to every loaded or expanded playlist.
        return RepeatMode.OFF;
    }

    static String formatTime(int position) {
        // Used by the audio-service receiver for the position text.
        return TimeFormatter.format(position);
    }
    
    final void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the bundle and the receivers'
        // "no track" checks see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    void postMetadata(AudioItem item, TrackMetadata metadata) {
        // Clearing these first means a later onSaveInstanceState no longer saves the item, so
        // recreation does not fetch again; LoadTrackTask then runs on the handler's thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new LoadTrackTask(this, item, metadata));
        }
    }       

    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Empty metadata is recognised by identity with TrackMetadata.empty(). Real metadata puts
        // the song under the item title after two line separators, so "Station" and "Song" give
        // "Station", a blank line and "Song", and fills the stream block with status, listener
        // counts and bitrate.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Any nonzero status reads as online; each statistic line comes from a format
            // resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate()))).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides their rows; only the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    boolean isCached(String uri) {
        // True only when the cache service is connected, the URI is non-empty and a file exists at
        // the service's path for it.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Prefers this screen's playlist, then the service's, then SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
        	playlistMode = audioService.getPlaylistMode();
            } else {
        	playlistMode = PlaylistMode.SEQUENTIAL;
            }                
        }    
        return playlistMode;
    }

    final void updatePlaybackUi() {
        // Acts only while the service plays this playlist; the receivers call it on Playing and
        // after a playlist arrives.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // setTrackTitle caches the view, so the title is set here only on the first call
                // after the view was dropped; playTrack and onStop drop it to force a refresh.
                if (trackTitleView == null) {    
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows 0:00.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // While playing, positionUpdater is posted one second later on the time view.
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
    	// A playing service counts only when it plays this playlist, and exactly one of play and
    	// pause is visible when both exist.
    	isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }        
    }

    // Stops the blinking of the time text and shows it
    void stopTimeBlink() {
        // Does nothing until setTimeText has found the time view.
        if (positionTimer != null && timeCurrentView != null) {
            positionTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    void startTimeBlink() {
        // positionTimer drives the blink runnable; stopTimeBlink stops it and leaves the text
        // visible.
        if (positionTimer != null) {
            positionTimer.start();
        }
    }

    void resetPosition() {
        if (seekBar == null) {
            // The seek bar id may not exist in this layout, in which case only the time text
            // resets.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    final void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Radio170894_PlaylistManager.class);
        intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170894_playlist.json");
        // The playlist goes through the manager's static holder before the service starts, because
        // the intent carries only the file name.
        Radio170894_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }     

    final void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Radio170894_PlaylistManager.class);
        // This local playlist shadows the field: it has the name and modes but no tracks, the
        // intent carries the resource arrays, and the field changes only when PLAYLIST_EXPANDED
        // arrives.
        Playlist playlist = new PlaylistBuilder(this).setName("Radio170894/radio_playlist_610289_137436_170894")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (playlist != null) {
            Radio170894_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", R.array.Radio170894_track_files);
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio170894_track_titles);
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio170894_track_descriptions);
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio170894_track_types);
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170894_playlist.json");
            // The manager is asked to save after expanding, which is why the EXPANDED handler does
            // not save.
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays up until the playlist-manager receiver hides it on
            // PLAYLIST_EXPANDED or ERROR_EXPANDING.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }        
    
    final boolean isPlayingPlaylist() {
        // True only with both service and playlist present and the service's playlist matching
        // this one by isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Hands newPlaylist to the service, first carrying over the position when the service's
     * playlist is a different object that isSameAs the new one: the old current index is kept if
     * it still holds the service's current item, otherwise that item is searched in the new
     * playlist, first as an item and then by URI. A different, unrelated service playlist makes it
     * return without touching the service.
     */
    static void inlineSetPlaylist(Radio170894 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = activity.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isSameInstance((Object) activity.playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int offset = oldPlaylist.getCurrentIndex();
                    // Example: old index 3 holding the service's current item keeps 3; if the item
                    // there differs and indexOf finds the current item at 5, 5 is used; an item
                    // found nowhere gives -1.
                    if (offset == -1 || !AudioItem.isSame(oldPlaylist.getItem(offset), activity.audioService.getCurrentItem())) {
                        AudioItem audioItem = activity.audioService.getCurrentItem();
                        if (audioItem != null) {
                            offset = newPlaylist.indexOf(audioItem);
                            if (offset == -1) {
                                offset = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            offset = -1;
                        }
                    }                            
                    if (newPlaylist.isValidIndex(offset)) {
                        newPlaylist.setCurrentIndex(offset);
                    }
                }
                // The service's playback state is copied even when the service already holds this
                // very playlist object.
                newPlaylist.setPlaybackState(activity.audioService.getState());
            }

            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.updatePlaylist();
        }        
    }
    
    private void playTrack(int offset) {
        // The index is set on the playlist before the service gets it, and the item is taken from
        // the adapter at the same offset; nothing plays without an item or a connected service.
        if (playlist != null) {
            playlist.setCurrentIndex(offset);
        }    
    	AudioItem item = (AudioItem)getListAdapter().getItem(offset);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);    
            audioService.updatePlaylist();
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_KEY, offset);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi set the title from
            // the service again.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind it; otherwise
            // the controls are refreshed now.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();                
            }
        }
    }

    void playFirstTrack() {
        playTrack(0);
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }        
    }

    final void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    
    /**
     * Created with the activity, so it posts to the thread that built it; track-info results are
     * posted through it.
     */
    private final Handler handler = new Handler();
    
    /**
     * Blinks the time text while paused.
     */
    ProgressTimer positionTimer = new ProgressTimer(new BlinkRunnable170894(this));
    
    /**
     * Posted on the time view by updatePlaybackUi while the service plays.
     */
    Runnable positionUpdater = new ProgressUpdater170894(this);
    
    void refreshList(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter; later calls only give it the new playlist.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio170894));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The scroll saved by saveListPosition is reapplied; without saved values the list
            // starts at the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);   
            }
            if (restorePending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: a stopped service always starts track 0, a paused one
                // only when it holds another playlist, and a playing service is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);    
                }
                restorePending = false;
            }
        }
    }    
    
    /**
     * The mode goes to this playlist, the service's playlist and the preferences file; menu items
     * pass no message, so only the shuffle button shows a toast.
     */
    private final void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.setPlaylistMode(mode);
        }
        
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }        
    }
    
    /**
     * Like setPlaylistMode but the service is told directly; the repeat button reads the stored
     * value back to choose the next mode.
     */
    private final void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }        
    }    
}
