/*
 * Activity for one radio playlist. It lists tracks built from resource arrays or loaded as JSON by
 * Radio170892_PlaylistManager, drives a bound AudioService through startService intents, and
 * offers per-track context actions: track info, sharing, setting a system sound, download and
 * delete. onCreate builds or requests the playlist. onStart binds the audio and cache services and
 * registers three receivers; onStop saves the playlist and undoes those steps. The receivers
 * report back through package-visible fields and the static helpers at the end. Shuffle and repeat
 * modes persist in the com.dorvarel.qiraatalquran.AudioActivity preferences.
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
import android.os.AsyncTask;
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
import android.widget.ListAdapter;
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

public class Radio170892 extends SherlockListActivity implements
        View.OnClickListener {

    /**
     * The resolver is static, so one instance serves every activity. onCreate asks it for the
     * "list" value passed to UiHelper.setupActionBar.
     */
    private static ThemeProvider themeResolver = new ThemeProvider();

    private Radio170892$PlaylistManagerReceiver playlistManagerReceiver;
    private AsyncTask backgroundTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is written to the bundle only while that dialog
     * shows, and resetTrackInfoScroll sets it back to 0.
     */
    int trackInfoScrollY;
    /**
     * Text of the track-info dialog, filled by setTrackInfo and carried across recreation in the
     * instance bundle. A null or empty field hides its heading, line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress, saved under GettingTrackInfo so the lookup can resume
     * after recreation. showTrackInfo, the asset I/O error path and clearPendingTrackInfo set it
     * back to null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Task fetching info for pendingTrackInfoItem. onDestroy cancels it, and showTrackInfo or
     * clearTrackInfoLoader drop the reference.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Value that hasNewMetadata treats as already seen: a live stream whose URI equals it shows
     * empty metadata without a fetch. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for the track type and file arrays. When true, onCreate,
     * onRestart and onStop use the manager's JSON load/expand/save path instead of building the
     * playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * When set, updateList starts track 0 if the service is stopped, or paused on another
     * playlist, and then clears the flag. onCreate starts it at false.
     */
    boolean needsListRefresh;
    private boolean retainingConfig;
    /**
     * List scroll state captured in onSaveInstanceState or onRestoreInstanceState. onResume
     * applies it once and then clears it.
     */
    private Parcelable savedListState;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it once it finds the item.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and saved across recreation.
     */
    private boolean needsRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to form playlist indices in the click and context-menu handlers.
     */
    private int listOffset;
    /**
     * Playlist shown in the list. The receivers may replace it, and isSameAs against the service's
     * playlist decides whether broadcasts and buttons apply to this screen.
     */
    Playlist playlist;
    CacheStore playlistLoadTask;
    /**
     * Written by the receivers. onStop nulls seekBar, and resetProgress and setTimeText look the
     * views up again when they are null.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setTrackTitle, even when no title view exists. It is saved under
     * StatusText and compared with no_track by the audio receiver.
     */
    String statusText;

    /**
     * -1 means not yet resolved. onCreate reads it from UiHelper once per instance.
     */
    int themeIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;

    AudioService audioService;
    private Radio170892$AudioServiceReceiver audioServiceReceiver;
    /**
     * onStart binds the cache service while this is false, and onStop unbinds only while it is
     * true and then clears it.
     */
    boolean serviceBound;
    AudioCacheService audioCacheService;
    private Radio170892$SetRingtoneReceiver setRingtoneReceiver;

    private Toast toast = null;

    /**
     * serviceBinding marks a bind already requested, so onStart does not bind twice. onStop
     * unbinds if either flag is set and clears both.
     */
    boolean serviceConnected = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both which context-menu items are added and whether selecting one acts.
     * Only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = false;

    boolean pendingUpdate = false;

    /**
     * Created with the activity on the main thread. Track-info results and error messages are
     * posted to it so they run after the current callback.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Used for the AudioService binding in onStart, playTrack and onStop.
     */
    private ServiceConnection audioConnection = new RadioTwoServiceConnection(this);

    /**
     * Used to bind AudioCacheService in onStart and to unbind it in onStop.
     */
    private ServiceConnection ringtoneConnection = new RadioTwoCacheConnection(this);

    /**
     * Started while playback is paused and stopped, with the time view made visible, on the other
     * states. Each toggle runs ToggleVisibilityRunnableTwo.
     */
    ProgressTimer progressIndicator = new ProgressTimer(
            new ToggleVisibilityRunnableTwo(this));

    /**
     * Posted on currentTimeView 1000 ms ahead by updateNowPlaying while the service is playing.
     */
    Runnable timeUpdater = new ProgressUpdaterTwo(this);

    private static boolean firstLaunch = true;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls layout is inflated into the music_controls stub. If inflation returns null,
        // the stub is hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) inflatedView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A colour that fails to parse leaves the layout's own colour.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {}
                }
            }
        }

        // Each button is looked up only when not yet cached, then routed to onClick.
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

        // Resolved once; a recreated activity starts again from -1.
        if (themeIndex == -1) {
            themeIndex = UiHelper.getThemeIndex(this);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            UiHelper.setupActionBar(bar,
                            false, themeResolver.get(this, "list")
            );
            UiHelper.applyTheme(this, bar, themeIndex);
        }

        ListView list = getListView();
        registerForContextMenu(list);

        // Becomes true when the restored state shows or is fetching track info. The playlist is
        // then loaded with max age 0 below.
        boolean gettingTrackInfo = false;
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage,
                            getResources(),
                            R.drawable.radio170892_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        if (savedInstanceState != null) {
            boolean tmp = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo = tmp;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            final String msg = "got mLastBad7Html: " + lastBadHtml;

            // A non-null item means an info lookup was interrupted by recreation. It is kept so
            // the progress dialog's preparation has an item to look up.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the title shown before recreation back on screen.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags survive recreation so the menu and spinner come back in the same
            // state.
            refreshPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int
        // before widening.
        final long maxAge = 24 * 60 * 60 * 1000;

        needsListRefresh = false;
        // While the manager is already loading or expanding, no new request is sent. The result
        // arrives later through the PlaylistManagerReceiver registered in onStart.
        if (!Radio170892_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio170892_track_types,
                    R.array.Radio170892_track_files);

            if (playlistExpandable) {
                needsRefreshAction = true;
                // Max age is 0 while track info is showing or pending, and 86,400,000 otherwise.
                long ma = showingTrackInfo || gettingTrackInfo ? 0 : maxAge;
                loadPlaylist(ma);
            } else {
                // Arrays that need no expansion are built into the playlist here and shown at
                // once. Repeat starts at OFF and shuffle follows the saved preference.
                playlist = new PlaylistBuilder(this)
                        .setName("Radio170892/radio_playlist_610289_137436_170892")
                        .addTracks(
                                this,
                                R.array.Radio170892_track_files,
                                R.array.Radio170892_track_titles,
                                R.array.Radio170892_track_descriptions,
                                R.array.Radio170892_track_types
                        )
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                updateList(list);
            }
        } else {
            // Only a fresh start computes the flags. A recreation has already restored them from
            // the bundle.
            if (savedInstanceState == null) {
                needsRefreshAction = Playlist.isExpandable(
                        this,
                        R.array.Radio170892_track_types,
                        R.array.Radio170892_track_files
                );

                playlistExpandable = needsRefreshAction;
            }

            // Shows the spinner, or marks it pending until the options menu exists.
            if (Radio170892_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, layout);

        ActivityHelper.init(this);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        UiHelper.updateActionBar(getSupportActionBar(), themeIndex);

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        Intent serviceIntent;

        // The bind intent carries player type 3, the same value onClick sends with play.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            serviceIntent = new Intent("com.dorvarel.qiraatalquran.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache connection loads this screen's cache file once the service is bound.
        if (!serviceBound) {
            bindService(new Intent(this, AudioCacheService.class), ringtoneConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start. onStop unregisters it and sets
        // it to null, so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio170892$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio170892$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio170892$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the title, time and buttons in case the service already holds this playlist.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-driven playlists are refreshed. EXPANDED status expands again from the
        // arrays; SAVED reloads the JSON with a 24-hour age limit. Other statuses leave the list
        // as it is.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();

            PlaylistStatus status = Radio170892_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final int maxAgeHours = 24;
                final long maxAge = maxAgeHours * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved list state is applied once and dropped, so a later resume does not jump back
        // to it.
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);

        super.onPause();

        // Stores the list scroll position and player state on every pause, before the activity may
        // be killed.
        savePreferences();

        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A save is requested only when the manager is not already saving or expanding.
            if (!Radio170892_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        // unbindService is called even while the bind is still pending, because bindService was
        // already issued with this connection.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (serviceBound) {
            unbindService(ringtoneConnection);
            serviceBound = false;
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

        // View references are dropped so the next start looks them up again through setTrackTitle,
        // setTimeText and resetProgress.
        trackTitleView = null;

        seekBar = null;

        // Also clears refreshPending, so a spinner request does not carry into the next start.
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        AudioService backup = audioService;

        // Cancels any running info lookup so its result is not delivered to a destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackInfoItem = null;
        // Only the reference is dropped here; the binding itself was released in onStop.
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Also kept in savedListState, so onResume restores it when the activity returns without
        // being recreated.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the info dialog shows. Otherwise nothing is
        // written, and a restore reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog ids: 0 comes from DialogFactory, 2 is the track-info dialog, and 3 is the
        // progress dialog whose preparation starts the lookup.
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 3: {
                ProgressDialog progressDialog;
                // Indeterminate; cancelling it goes to DialogCancelListenerTwo.
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogCancelListenerTwo(
                        this));
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new InfoOkListener(this))
                        .setOnCancelListener(new InfoCancelListener(this));
                dialog = dialogBuilder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // A managed dialog is created once and prepared on each show, so the info fields are
        // refreshed here every time.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        String hasNoTitle = getString(R.string.track_has_no_title);
                        textView.setText(hasNoTitle);
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View label2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field hides its heading, line and text when empty and shows all
                // three otherwise. Artist, album, year, stream details and description all follow
                // this rule.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                label2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                label2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                label2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                label2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (label2 != null) {
                        label2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView sView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sView != null) {
                            // Posting runs ScrollRunnable after the current UI pass rather than
                            // during preparation.
                            sView.post(new ScrollRunnable(this, sView));
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog is what starts the background lookup. Results reach
            // the screen through the callback classes and showTrackInfo.
            if (pendingTrackInfoItem != null) {
                AudioItem infoItem = pendingTrackInfoItem;

                // A live stream's metadata is fetched from its URI unless that URI equals
                // lastBadHtml. In that case, empty metadata is shown at once.
                if (infoItem.getTrackType().isLiveStream()) {
                    String nowPlaying = infoItem.getUri();
                    boolean hasNewNowPlaying = hasNewMetadata(nowPlaying);
                    if (hasNewNowPlaying) {
                        pendingTrackInfoItem = infoItem;
                        MetadataCallback170892 metadataCallback = new MetadataCallback170892(
                                this, infoItem);

                        HtmlFetchTask loader = new HtmlFetchTask(metadataCallback);
                        trackInfoLoader = loader;
                        loader.execute(nowPlaying);
                    } else {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(infoItem, metadata);
                    }
                } else {
                    pendingTrackInfoItem = infoItem;

                    TrackInfoCallbackTwo infoCallback = new TrackInfoCallbackTwo(
                            this, infoItem);

                    // Asset paths get the playlist folder as a prefix when one is set. For
                    // example, folder "a" and URI "b.mp3" open "a/b.mp3".
                    if (infoItem.isAsset()) {
                        AssetLoadTask assetLoader = new AssetLoadTask(infoCallback);
                        trackInfoLoader = assetLoader;
                        try {
                            String trackPath = infoItem.getUri();
                            String audioFolder = playlist != null ? playlist.getFolder() : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                trackPath = audioFolder + "/" + trackPath;
                            }

                            AssetFileDescriptor file = getAssets().openFd(
                                    trackPath);
                            assetLoader.execute(file);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                Runnable errorMessage = new IoErrorRunnable(this, infoItem);

                                handler.post(errorMessage);
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets are read from their URI.
                        StreamLoadTask streamLoader = new StreamLoadTask(infoCallback);
                        trackInfoLoader = streamLoader;
                        streamLoader.execute(infoItem.getUri());
                    }
                }
            } else {
                // With no pending item, a NoItemRunnable is posted instead of starting a lookup.
                if (handler != null) {
                    Runnable errorMessage = new NoItemRunnable(this);

                    handler.post(errorMessage);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action provider is set up only when enabled; otherwise its menu item is
        // removed.
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent share = createShareIntent();
                    provider.setShareIntent(share);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item exists only when needsRefreshAction is set, and a spinner requested
        // earlier is applied now.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                
                handled = true;
                break;

            case R.id.refresh:
                // Stores the list position first, then asks the manager to rebuild the playlist
                // from the arrays.
                savePreferences();

                expandPlaylist();

                handled = true;
                break;

            case R.id.share:
                Intent share = createShareIntent();
                startActivity(share);
                handled = true;
                break;
            // Shuffle choices leave handled false, so the item is also offered to
            // UiHelper.handleMenuItem and then the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            // Repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to UiHelper first; only when it declines do they go to the
        // superclass.
        if (!handled) {
            if (!UiHelper.handleMenuItem(this, item)) {
                handled = super.onOptionsItemSelected(item);
            } else {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Playlist index = list position + listOffset. An out-of-range index gets no menu items.
        int position = adapterMenuInfo.position + listOffset;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            // The group id selects the action in onContextItemSelected, and the item id carries
            // the list position: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
            menu.add(6,
                    adapterMenuInfo.position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // isPhoneIdle is true when there is no TelephonyManager or the phone type is not
        // PHONE_TYPE_NONE.
        if (ringtoneEnabled && isPhoneIdle()) {
            menu.add(1, adapterMenuInfo.position,
                    0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2,
                    adapterMenuInfo.position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, adapterMenuInfo.position,
                    0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, adapterMenuInfo.position,
                    0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        // The item id is the list position stored by onCreateContextMenu; an id of -1 goes to the
        // superclass. For example, position 3 with listOffset 0 acts on playlist index 3.
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            int position = listOffset + index;

            switch (item.getGroupId()) {
                case 1:
                    // Each sound action re-checks its flag, so a menu created earlier does not act
                    // once the feature is off.
                    if (ringtoneEnabled) {
                        setAsSound(position,
                                RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsSound(position,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsSound(position,
                                RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        String shareText = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                shareText = buildNowPlayingText(audioItem);

                                // An empty share text falls back to listening_to with the station
                                // name.
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            UiHelper.getStationName(Radio170892.this,
                                                    themeIndex)
                                    );
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Records the item and shows dialog 3. The dialog's preparation then starts the
                // actual lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            infoItem.getTrackType().isLiveStream();
                            pendingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Pause (16), stop (17) and reset (18) touch playback only when the service plays
                // this playlist at this position. Auto-resume is turned off before the command.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist playing = audioService.getPlaylist();
                        boolean isPlayingTrack = playlist.isSameAs(playing)
                                && playlist.isCurrentIndex(position);
                        if (isPlayingTrack) {
                            audioService.updatePlaylist();

                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist playing = audioService.getPlaylist();
                        boolean isPlayingTrack = playlist.isSameAs(playing)
                                && playlist.isCurrentIndex(position);
                        if (isPlayingTrack) {
                            audioService.updatePlaylist();

                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Reset zeroes the stored progress for the item's URI and releases the
                        // player first when it is the current track. The rows redraw only if
                        // something was reset.
                        boolean reset = false;

                        Playlist playing = audioService.getPlaylist();
                        boolean isPlayingTrack = playlist.isSameAs(playing)
                                && playlist.isCurrentIndex(position);
                        if (isPlayingTrack) {
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            reset = true;
                        }

                        if (reset) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 12 downloads without autoplay and 11 with it. Live streams and items that
                // are not downloadable are skipped. Without a bound cache service, a DOWNLOAD
                // intent with the matching AUTOPLAY extra is started instead.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.getUri(), false, false);
                                } else {
                                    Intent download = new Intent(
                                            "com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    download.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
                                    download.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.getUri(), false, true);
                                } else {
                                    Intent download = new Intent(
                                            "com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    download.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
                                    download.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
                                    startService(download);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Delete uses the bound cache service, or starts a DELETE intent for the item's
                // URI when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent delete = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
                                startService(delete);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly.
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position,
            long id) {
        // Negative indices are ignored.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            // Play gives the service this playlist and starts at its current index, or at 0 when
            // there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist. Otherwise they only
            // move the local current index and redraw the rows.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(TrackAdvanceReason.MANUAL);
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            PlaylistMode mode = getShuffleMode();
            if (mode == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Repeat mode comes from preferences, not the playlist, and cycles OFF → ONE_TRACK →
            // ALL_TRACKS → OFF. An unknown stored name makes valueOf throw.
            RepeatMode mode = RepeatMode.valueOf(getSharedPreferences(
                    "com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE)
                    .getString("REPEAT_MODE", RepeatMode.OFF.name()));
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks the manager service to load Radio170892_playlist.json. PlaylistManagerReceiver handles
     * the outcome.
     */
    private void loadPlaylist(long maxAgeToIgnore) {
        Intent intent = new Intent(
                "com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.action.LOAD",
                null,
                this,
                Radio170892_PlaylistManager.class
        );
        intent.putExtra(
                "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
                "Radio170892_playlist.json"
        );
        intent.putExtra(
                "com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeToIgnore
        );
        startService(intent);
    }

    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio170892_PlaylistManager.class
        );

        // The builder gets no tracks here. The playlist goes to the manager through a static
        // setter, together with the four array resource ids, and SAVE_AFTER_EXPANDING asks for the
        // JSON file to be written afterwards.
        Playlist expansion = new PlaylistBuilder(this)
                .setName("Radio170892/radio_playlist_610289_137436_170892")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        // If build returns null, a toast is shown and the list redraws with the current playlist.
        if (expansion != null) {
            Radio170892_PlaylistManager.setPlaylist(expansion);

            intent.putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio170892_track_files
            );
            intent.putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio170892_track_titles
            );
            intent.putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio170892_track_descriptions
            );
            intent.putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio170892_track_types
            );
            intent.putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
                    "Radio170892_playlist.json"
            );
            intent.putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true
            );
            startService(intent);

            showRefreshProgress();
        }
        else {
            Toast.makeText(
                    this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG
            ).show();

            ListView list = getListView();

            updateList(list);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * The result depends on phone type only. For example, a device reporting PHONE_TYPE_NONE gives
     * false.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneIsIdle = telMan == null
                || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return phoneIsIdle;
    }

    /**
     * Checks run in order and each failure ends with a toast: external storage mounted, playlist
     * present, valid index, not a live stream, and for ringtones isPhoneIdle. Only then is the
     * item sent to SetRingtoneService with the playlist folder and the type.
     */
    private void setAsSound(final int index, final int type) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            final String toastText = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)
            );
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.getTrackType().isLiveStream()) {
            final String text = getString(
                    R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)
            );
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE) {
            final String text = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
        intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is created lazily and reused for later messages. Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, stores it as
     * PLAYLIST_MODE, and toasts the message when there is one. getShuffleMode reads the stored
     * value first.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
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

        SharedPreferences playerState = getSharedPreferences(
                "com.dorvarel.qiraatalquran.AudioActivity",
                MODE_PRIVATE
        );
        if (playerState != null) {
            SharedPreferences.Editor editor = playerState.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name()
                );
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores it as REPEAT_MODE for the
     * repeat toggle in onClick, and toasts any message.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences playerState = getSharedPreferences(
                "com.dorvarel.qiraatalquran.AudioActivity",
                MODE_PRIVATE
        );
        if (playerState != null) {
            SharedPreferences.Editor editor = playerState.edit();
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
     * Exactly one of the two buttons shows. Pause shows only when playing is true and the service
     * holds this playlist; otherwise play shows.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean visible = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the PlaylistAdapter on first use and later only swaps its playlist; the cast expects
     * any existing adapter to be a PlaylistAdapter. The scroll position saved by savePreferences
     * is then reapplied. For example, listIndex 12 with listTop -30 puts row 12 thirty pixels
     * above the top edge.
     */
    private void updateList(ListView view) {
        if (view != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(
                        this,
                        playlist,
                        R.layout.audio_list_row_radio170892
                );

                setListAdapter(adapter);
            } else {
                PlaylistAdapter podAdapter = (PlaylistAdapter) getListAdapter();
                if (podAdapter != null) {
                    podAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int offset = settings.getInt(
                        "listIndex",
                        0
                );
                int top = settings.getInt(
                        "listTop",
                        0
                );
                getListView().setSelectionFromTop(offset, top);
            }

            // Starts track 0 when a refresh was requested and the service is stopped, or paused on
            // another playlist. The flag is then cleared.
            if (needsListRefresh && playlist != null
                    && audioService != null) {
                boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
                }

                needsListRefresh = false;
            }
        }
    }

    /**
     * The same index addresses the playlist and the adapter. Nothing is sent when the adapter has
     * no item there or no service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();

                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the title view makes updateNowPlaying write the new track's title.
                trackTitleView = null;

                // When not yet connected, the play intent is also used to bind. Otherwise the
                // display refreshes at once.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then the local playlist, then the service,
     * then SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    final PlaylistMode getShuffleMode() {
        String saved = getSharedPreferences(
                "com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null);
        PlaylistMode mode = saved != null ? PlaylistMode.valueOf(saved) : null;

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

    /**
     * Does nothing unless the service holds this playlist. The title is written only when
     * trackTitleView is null. A position of -1 shows 0:00, and while playing, timeUpdater is
     * posted 1000 ms ahead.
     */
    final void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(timeUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Compares with isSameAs, not identity, so an equivalent playlist object also counts.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    final void setTrackTitle(String text) {
        // Stored before the view lookup so the text survives even when the view is missing.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The playlist reaches the manager through a static setter, not the intent; only the filename
     * travels as an extra.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.action.SAVE",
                null,
                this,
                Radio170892_PlaylistManager.class
        );
        intent.putExtra(
                "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
                "Radio170892_playlist.json"
        );
        Radio170892_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem
                    .setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Without a menu item, the request is kept in refreshPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Stores the first visible row and its top pixel offset (0 when the list is empty) for
     * updateList. It also stores the playlist's player state name and current index.
     */
    private void savePreferences() {
        int index = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString(
                            "playerState",
                            playlist.getPlayerState().name()
                    );
                    editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex()
                    );
                }

                editor.commit();
            }
        }
    }

    /**
     * With a current service track, the text is listening_to with the now-playing text (skipped
     * when empty or no_track), followed by the item URI when showsUri. Otherwise it is the local
     * current item's text. In either case an empty result falls back to the station name.
     */
    private Intent createShareIntent() {
        String shareText = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
            final String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 &&
                    !nowPlaying.equals(getString(R.string.no_track))) {

                shareText = getString(
                        R.string.listening_to,
                        nowPlaying
                );
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.showsUri()) {
                    String message = item.getUri();
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + message;
                }
            }
        } else if (playlist != null) {
            int index = playlist.getCurrentIndex();
            if (index != -1) {
                AudioItem updater = playlist.getCurrentItem();
                shareText = buildNowPlayingText(updater);
            }
        }

        if (shareText.length() == 0) {
            shareText = getString(
                    R.string.listening_to,
                    UiHelper.getStationName(this, themeIndex)
            );
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);

        super.onBackPressed();
    }

    /**
     * Formats the title with its extras, wrapped in listening_to unless empty. Title "T", artist "B" and
     * year "Y" give "T (B, Y)"; an album, when present, comes first. Without a title the URI is
     * used alone, or "" when the URI is empty too.
     */
    private String buildNowPlayingText(AudioItem updater) {
        String nowPlaying = "";
        if (updater != null) {
            nowPlaying = updater.getTitle();

            boolean hasNowPlaying = nowPlaying != null
                    && nowPlaying.length() > 0;
            if (hasNowPlaying) {
                final String album = updater.getAlbum();
                final String artist = updater.getArtist();
                final String year = updater.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }

                // The URI follows the extras after a space. For example, "T (B, Y)" with URI "u"
                // becomes "T (B, Y) u".
                if (updater.showsUri()) {
                    String message = updater.getUri();
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + message;
                }
            } else {
                nowPlaying = updater.getUri();
                if (nowPlaying == null || nowPlaying.length() <= 0) {
                    nowPlaying = "";
                }
            }
        }

        String text = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

        return text;
    }

    /**
     * Any non-null value that differs from lastBadHtml counts as new. A null lastBadHtml makes
     * every non-null string new.
     */
    private boolean hasNewMetadata(String html) {
        boolean newInfo = html != null && !html.equals(lastBadHtml);
        return newInfo;
    }

    /**
     * Clears the lookup state before posting TrackLoadRunnableTwo, so a new request can start as
     * soon as this one finishes.
     */
    private void showTrackInfo(AudioItem infoItem, TrackMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            Runnable trackUpdater = new TrackLoadRunnableTwo(this, infoItem, metadata);
            handler.post(trackUpdater);
        }
    }

    // Entry points used by the receivers and helper classes of this activity.

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    static void showList(Radio170892 radio, ListView view) {
        radio.updateList(view);
    }

    /**
     * Metadata counts as absent when it is null or is the TrackMetadata.empty instance itself,
     * compared by identity. With a song title, the track title and song title are separated by a
     * blank line. Artist, album and year are always cleared.
     */
    static void setTrackInfo(Radio170892 radio, AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            // Builds five lines: online or offline by status != 0, then current and unique
            // listeners, peak, maximum and bitrate, joined by the platform line separator.
            radio.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? radio.getString(R.string.metadata_status_online)
                    : radio.getString(R.string.metadata_status_offline)).append(separator)
                    .append(radio.getString(R.string.metadata_current_listeners,
                    metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(separator)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                    metadata.getPeakListeners())).append(separator)
                    .append(radio.getString(R.string.metadata_max_listeners,
                    metadata.getMaxListeners())).append(separator)
                    .append(radio.getString(R.string.metadata_bitrate,
                    metadata.getBitrate())).toString();
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
    }

    static boolean isVerboseLogging() {
        return false;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the cache
     * path exists.
     */
    static boolean isCached(Radio170892 radio, String uri) {
        return radio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(radio.audioCacheService.getPath(uri)).exists();
    }

    static void postTrackInfo(Radio170892 radio, AudioItem item, TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    /**
     * Both callers pass radio.playlist, the same object the identity check uses. If the service
     * holds a different list, this returns without changes. For a matching copy, the service's
     * current item is located in playlist, first by item and then by URI, and becomes its current
     * index. The playback state is copied, and the service is given the playlist.
     */
    static void syncServicePlaylist(Radio170892 radio, Playlist playlist) {
        if (radio.audioService != null && playlist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(radio.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when its item matches the
                    // service's current item.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            radio.audioService.getCurrentItem())) {
                        AudioItem serviceItem = radio.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = playlist.indexOf(serviceItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(serviceItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.setPlaybackState(radio.audioService.getState());
            }
            radio.audioService.setPlaylist(playlist);
            radio.audioService.updatePlaylist();
        }
    }

    static void updateButtons(Radio170892 radio, boolean playing) {
        radio.updatePlayPauseButtons(playing);
    }

    static boolean isPositionLogging() {
        return true;
    }

    static boolean isNewHtml(Radio170892 radio, String html) {
        return radio.hasNewMetadata(html);
    }

    static boolean isTextLogging() {
        return true;
    }

    static int resetTrackInfoScroll(Radio170892 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static boolean isCacheLogging() {
        return false;
    }

    static AudioItem clearPendingTrackInfo(Radio170892 radio) {
        radio.pendingTrackInfoItem = null;
        return null;
    }

    static RepeatMode defaultRepeatMode() {
        return RepeatMode.OFF;
    }

    static TrackInfoTask clearTrackInfoLoader(Radio170892 radio) {
        radio.trackInfoLoader = null;
        return null;
    }

    static void stopProgressBlink(Radio170892 radio) {
        if (radio.progressIndicator != null && radio.currentTimeView != null) {
            radio.progressIndicator.stop();
            radio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static void showTime(Radio170892 radio, String text) {
        radio.setTimeText(text);
    }

    /**
     * Looks the seek bar up again when onStop has cleared it, then zeroes it and the time text.
     */
    static void resetProgress(Radio170892 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setTimeText("0:00");
    }

    static void startProgressBlink(Radio170892 radio) {
        if (radio.progressIndicator != null) {
            radio.progressIndicator.start();
        }
    }

    static void playFirstTrack(Radio170892 radio) {
        radio.playTrack(0);
    }

    static boolean clearListRefresh(Radio170892 radio) {
        radio.needsListRefresh = false;
        return false;
    }

    static CacheStore clearPlaylistLoadTask(Radio170892 radio) {
        radio.playlistLoadTask = null;
        return null;
    }
}
