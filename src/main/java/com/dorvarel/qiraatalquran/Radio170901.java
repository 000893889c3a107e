/*
 * Shows a radio station's playlist as a list with play, pause, stop, previous, next, shuffle and
 * repeat controls, driving playback through a bound AudioService and downloads through an
 * AudioCacheService. On create it either builds the playlist straight from resource arrays or, for
 * an expandable list, asks Radio170901_PlaylistManager to load or expand it, with results arriving
 * through PlaylistManagerReceiver. Between onStart and onStop it binds both services and registers
 * three receivers, which call back into package-visible fields and methods such as playlist,
 * audioService, setTrackTitle and updateNowPlaying. Playback commands go out as service intents
 * built from the service's action names, and shuffle and repeat choices persist in the
 * AudioActivity shared preferences.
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

public class Radio170901 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance; onCreate passes its "list" lookup to the action
     * bar setup.
     */
    private static ThemeProvider sTheme = new ThemeProvider();

    private static boolean sFirstRun = true;


    /**
     * Null until the service connection supplies it and again after onDestroy; code here checks it
     * before use, and the three receivers read it directly.
     */
    AudioService audioService;
    /**
     * When null, download and delete requests fall back to intents sent to AudioCacheService,
     * while cancelling a download and resetting progress are skipped.
     */
    AudioCacheService audioCacheService;
    /**
     * The running track-info task; onDestroy cancels it and applyMetadata clears it once a result
     * is handed on.
     */
    TrackInfoTask loaderTask = null;
    /**
     * Item whose details the progress dialog is fetching; saved under GettingTrackInfo so a
     * recreated screen still knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    private CacheSyncTask170901 metadataTask;
    CacheStore pendingLoad;

    /**
     * Scroll state taken in onRestoreInstanceState and applied once in onResume, then dropped so a
     * later resume does not jump back.
     */
    private Parcelable listState;
    private ImageView backgroundImage;

    /**
     * Added to list row positions in clicks and context menus to form playlist indices; with
     * offset 0, row 3 is index 3.
     */
    private int playlistOffset;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    TextView timeCurrentView;
    SeekBar seekBar;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog; setTrackInfo fills them and onSaveInstanceState keeps
     * them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Compared with a live stream's URI before its info is fetched: an equal URI skips the fetch
     * and delivers empty metadata. Kept in saved state.
     */
    volatile String lastBad7Html;

    private Toast statusToast = null;

    /**
     * The screen's list; PlaylistManagerReceiver replaces it when the manager loads or expands a
     * list.
     */
    Playlist playlist;
    /**
     * True when the resource arrays describe a list the manager must load or expand; it chooses
     * that path in onCreate and drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle, saved so onCreate can show it again.
     */
    String statusText;

    boolean pendingPlayRequest;
    /**
     * When set, the next refreshListAdapter that has both a playlist and a service may start track
     * 0 once; onCreate clears it.
     */
    boolean pendingPlaybackSync;
    /**
     * Whether the track-info dialog is up; onPrepareDialog fills the dialog only then, and
     * onCreate loads the playlist with max age 0 while it, or a pending fetch, is active.
     */
    boolean showingTrackInfo;
    /**
     * Together with bindRequested this makes onStart bind once and onStop unbind only what was
     * bound or requested.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * shows it once the item is created.
     */
    private boolean refreshProgressPending;
    private MenuItem refreshMenuItem;

    /**
     * These flags gate both the context menu entries and their handlers; ringtone, notification
     * and alarm start off, and share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareProviderAvailable = false;

    /**
     * Managed dialog ids passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Reloaded from preferences on each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * -1 means not yet resolved; onCreate reads the theme index only while it is -1.
     */
    int themeId = -1;

    /**
     * Display rotation recorded when the screen is created.
     */
    private int lastRotation = -1;

    private Radio170901$AudioServiceReceiver audioServiceReceiver;
    private Radio170901$SetRingtoneReceiver setRingtoneReceiver;
    private Radio170901$PlaylistManagerReceiver playlistManagerReceiver;

    boolean playbackRequested = false;


    private ServiceConnection serviceConnection = new AudioServiceConnection170901(this);

    private ServiceConnection cacheServiceConnection = new CacheServiceConnection170901(this);

    /**
     * Started only while the service is paused and stopped for the other states; it runs a
     * BlinkIndicatorRunnable bound to this screen.
     */
    ProgressTimer controlsTimer = new ProgressTimer(new BlinkIndicatorRunnable(this));

    /**
     * Posted one second later by updateNowPlaying while the service is playing.
     */
    Runnable updateTimeRunnable = new ProgressUpdateRunnable170901(this);

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the screen's list to the service first, so the TRACK_INDEX extra
                // refers to that list; before the service is bound the button does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Current index of the screen's list, or 0 when there is no playlist.
                    playIntent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // The same PLAYER_TYPE value that onStart sends when binding.
                    playIntent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list it moves tracks itself; otherwise only the
                // local cursor moves and the rows redraw, so nothing starts playing. Next works
                // the same way.
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(TrackAdvanceReason.MANUAL);
                    final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast naming the result.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Cycles the saved REPEAT_MODE (default OFF) from OFF to ONE_TRACK to ALL_TRACKS
                // and back to OFF; an unknown saved name makes valueOf throw.
                final RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
                        "com.dorvarel.qiraatalquran.AudioActivity", 0)
                        .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the list row and the group id the action, as onCreateContextMenu adds
     * them; the playlist index is rebuilt by adding playlistOffset.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;
        final int itemId = item.getItemId();
        // Items with no id are left to the superclass.
        if (itemId != -1) {
            final int playlistIndex = itemId + playlistOffset;
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(playlistIndex);
                    break;
                case 16:
                    // Pause acts only when the service holds this list and the chosen row is its
                    // current track, and it turns auto-resume off first; stop below follows the
                    // same rule.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(playlistIndex)) {
                        audioService.updatePlaylist();
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(playlistIndex)) {
                        audioService.updatePlaylist();
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 1:
                    // Ringtone, notification and alarm requests are ignored unless their flag is
                    // set, matching the entries offered in the menu.
                    if (ringtoneEnabled) {
                        setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(playlistIndex);
                            if (track != null) {
                                String message = buildListeningText(track);
                                // An item with neither a title nor a URI gives "", so the share
                                // text falls back to the station name.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            UiHelper.getStationName(Radio170901.this, themeId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info stores the item and opens the progress dialog; onPrepareDialog then
                // starts the fetch for it.
                case 6:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            selectedItem.getTrackType().isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(playlistIndex);
                        // Groups 12 and 11 download non-live, downloadable items, 12 without
                        // autoplay and 11 with it; when the cache service is unbound the request
                        // goes out as a DOWNLOAD intent instead.
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.getUri(), false, false);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
                                        selectedItem.getUri());
                                downloadIntent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(playlistIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.getUri(), false, true);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
                                        selectedItem.getUri());
                                downloadIntent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            // Deletion goes to the bound cache service, or out as a DELETE intent
                            // when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.getUri());
                            } else {
                                final Intent deleteIntent = new Intent(
                                        "com.dorvarel.qiraatalquran.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
                                        selectedItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateNeeded;
                        // For the service's current track the player is released before its saved
                        // progress is zeroed; for other tracks only the progress is zeroed, which
                        // needs the cache service. Rows redraw only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(playlistIndex), 0);
                            }
                            updateNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(playlistIndex), 0);
                            updateNeeded = true;
                        } else {
                            updateNeeded = false;
                        }
                        if (updateNeeded) {
                            final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result rather than true.
                    result = super.onContextItemSelected(item);
                    return result;
            }
            // Every handled group reports true, even when its guards skipped the action.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Inflates the radio controls into the stub; an inflated id of -1 lets the inflated root
        // keep the id from its own layout.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            final View musicControlsHolder = musicControls.inflate();
            if (musicControlsHolder == null) {
                musicControls.setVisibility(View.GONE);
            } else {
                final TextView trackTitle = (TextView) musicControlsHolder.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // keep the layout's default colour
                    }
                }
            }
        }
        // Buttons are looked up only if not yet set, and a layout without one simply loses that
        // control.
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
            themeId = UiHelper.getThemeIndex(this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, false, sTheme.get(this, "list"));
            UiHelper.applyTheme(this, actionBar, themeId);
        }

        final ListView playlistView = getListView();
        // Long-pressing a row builds the menu in onCreateContextMenu.
        registerForContextMenu(playlistView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio170901_background_image);
        }
        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        // Restores what onSaveInstanceState wrote; a fetch in progress or an open info dialog
        // marks track info as pending.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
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
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaybackSync = false;
        // If the manager is still loading, no load is started here, and only the expandability and
        // spinner state are restored.
        if (!Radio170901_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio170901_track_types,
                    R.array.Radio170901_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is one day, 1000*60*60*24 = 86,400,000 ms, unless track info is showing
                // or pending, in which case 0 is passed.
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = 1000 * 60 * 60 * 24 * 1;
                }

                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built directly from four resource arrays, with repeat
                // off and the stored playlist mode, and is bound to the list at once.
                playlist = new PlaylistBuilder(this)
                        .setName("Radio170901/radio_playlist_610289_137436_170901")
                        .addTracks(this,
                                R.array.Radio170901_track_files,
                                R.array.Radio170901_track_titles,
                                R.array.Radio170901_track_descriptions,
                                R.array.Radio170901_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                refreshListAdapter(playlistView);
            }
        } else {
            // A fresh start recomputes expandability; a recreated screen keeps the values restored
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(
                                this,
                                R.array.Radio170901_track_types,
                                R.array.Radio170901_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio170901_PlaylistManager.isExpanding(this)) {
                // Before the options menu exists this only marks the spinner as pending.
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ActivityHelper.init(this);

        final Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // A long-press on a ListView row supplies AdapterContextMenuInfo, whose position is that
        // row.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        final int itemIndex = info.position + playlistOffset;
        // An index outside the playlist gives a menu with no items.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem playlistItem = playlist.getItem(itemIndex);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.getTitle());
                // Items use the row as their id; onContextItemSelected adds playlistOffset back.
                menu.add(
                        6,
                        info.position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, since hasCellularService is false only
            // for PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasCellularService()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs are built once per id here, and their contents are filled each time they are
     * shown, in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO:
                final LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can find its views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogClickDismissListener(Radio170901.this))
                        .setOnCancelListener(new DismissCancelListener(Radio170901.this))
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                final ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog goes through CancelTaskDialogListener.
                progressDialog.setOnCancelListener(new CancelTaskDialogListener(Radio170901.this));
                break;
            case DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The provider's share intent is built from the current track at the time the menu is
        // created.
        if (shareProviderAvailable) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
                        .getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    final Intent shareIntent = createShareIntent();
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Default items are appended after the radio items.
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only when it is needed, and a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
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

        final AudioService service = audioService;
        // Cancels any track-info fetch and drops the service and background image references, so
        // they do not outlive the screen.
        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView listView, final View itemView, final int position, final long id) {
        // Row plus offset gives the playlist index; a negative result is ignored.
        final int itemPosition = playlistOffset + position;
        if (itemPosition >= 0) {
            playTrack(itemPosition);
        }
        super.onListItemClick(listView, itemView, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh stores the scroll position before the manager rebuilds the list, so
                // refreshListAdapter can restore it afterwards.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            // Shuffle items leave handled false, so the item is also offered to UiHelper and the
            // superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    final AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
        }
        // Items not handled above go to UiHelper, then to the superclass.
        return handled || UiHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // Saves the scroll position and current track each time the screen pauses.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, shoutcast, description) shows its heading,
        // rule and text only when its string is non-empty. setTrackInfo sets artist, album and
        // year to "", so those sections stay hidden for the info it produces.
        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView
                        .findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView
                        .findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView = trackInfoView
                        .findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView
                        .findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView
                        .findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than run now, so the scroll happens on a later pass of
                            // the main loop, after the description text has been set.
                            scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the item chosen from the context menu.
            final AudioItem selectedItem = pendingTrackItem;
            if (selectedItem != null) {
                if (selectedItem.getTrackType().isLiveStream()) {
                    // Live streams fetch HTML only for a URI that differs from lastBad7Html; an
                    // equal URI goes straight to applyMetadata with empty metadata.
                    if (isDifferentFromLastHtml(selectedItem.getUri())) {
                        pendingTrackItem = selectedItem;
                        final RadioTrackListener170901 trackInfoCallback = new RadioTrackListener170901(
                                this, selectedItem);
                        final HtmlFetchTask fetchTask = new HtmlFetchTask(trackInfoCallback);
                        loaderTask = fetchTask;
                        final String url = selectedItem.getUri();
                        fetchTask.execute(url);
                    } else {
                        applyMetadata(selectedItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = selectedItem;
                    final TrackInfoCallback170901 trackInfoCallback = new TrackInfoCallback170901(
                            this, selectedItem);
                    // Asset tracks are opened from the app's assets, prefixed by the playlist
                    // folder when one is set: folder "a" and file "b.mp3" open "a/b.mp3". Other
                    // tracks are read as streams from their URI.
                    if (selectedItem.isAsset()) {
                        final AssetLoadTask assetTask = new AssetLoadTask(trackInfoCallback);
                        loaderTask = assetTask;
                        try {
                            String fileName = selectedItem.getUri();
                            final String folderName = playlist != null ? playlist.getFolder() : null;
                            if (folderName != null && !"".equals(folderName)) {
                                final String fullPathName = folderName + "/" + fileName;
                                fileName = fullPathName;
                            }
                            final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // A file that cannot be opened clears the fetch state and still posts
                            // ShowTrackInfoRunnable for the item.
                            e.printStackTrace();
                            loaderTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new ShowTrackInfoRunnable170901(this, selectedItem));
                            }
                        }
                    } else {
                        final StreamLoadTask streamTask = new StreamLoadTask(trackInfoCallback);
                        loaderTask = streamTask;
                        final String url = selectedItem.getUri();
                        streamTask.execute(url);
                    }
                }
            } else if (mainHandler != null) {
                // With no pending item, an error toast runnable is posted instead.
                mainHandler.post(new TrackInfoErrorToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, an EXPANDED status starts a fresh expansion and a SAVED status
        // reloads with a one-day max age; other statuses do nothing.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            final PlaylistStatus status = Radio170901_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24 * 1;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the saved scroll state once, then drops it.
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

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate and onRestoreInstanceState read back.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is written only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);

        UiHelper.updateActionBar(getSupportActionBar(), themeId);

        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor already requested; onStop clears both flags after
        // unbinding.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                final Intent playbackServiceIntent = new Intent(
                        "com.dorvarel.qiraatalquran.audio.action.START", null, this,
                        AudioService.class);
                playbackServiceIntent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
                bindService(playbackServiceIntent, serviceConnection,
                        BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound while the screen is started; its connection asks it for this
        // screen's cache file.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                BIND_AUTO_CREATE);
        // Receivers are created only when null; onStop unregisters and nulls them, so each start
        // registers one fresh set.
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter(
                    "com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio170901$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio170901$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.dorvarel.qiraatalquran.Radio170901.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dorvarel.qiraatalquran.Radio170901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorvarel.qiraatalquran.Radio170901.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorvarel.qiraatalquran.Radio170901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorvarel.qiraatalquran.Radio170901.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio170901$PlaylistManagerReceiver(
                    this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }


        // Refreshes the controls; while audioService is still null this does nothing.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable && !Radio170901_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Unbinds only what onStart or playTrack bound, then clears both flags.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is unbound on every stop, matching its unconditional bind in onStart.
        unbindService(cacheServiceConnection);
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
        // View references are dropped so setTrackTitle and updateNowPlaying look them up again;
        // updateNowPlaying refreshes the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Clears the refresh spinner and any pending request for it.
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService service = audioService;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, title "A", no
     * artist, album "B", year "2000" gives "A (B, 2000)". Link items append the URI. Without a
     * title, the URI alone is used, or "" if there is none. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String buildListeningText(final AudioItem track) {
        String result = "";
        if (track != null) {
            final String trackTitle = track.getTitle();
            if (trackTitle != null && trackTitle.length() > 0) {
                result = trackTitle;
                final String artist = track.getArtist();
                final String album = track.getAlbum();
                final String year = track.getYear();
                boolean showArtist = false;
                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }
                boolean showAlbum = false;
                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }
                boolean showYear = false;
                if (year != null && year.length() > 0) {
                    showYear = true;
                }
                if (showArtist || showAlbum || showYear) {
                    result += " (";
                    if (showArtist) {
                        result += artist;
                        if (showAlbum) {
                            result += ", " + album;
                        }
                        if (showYear) {
                            result += ", " + year;
                        }
                    } else if (showAlbum) {
                        result += album;
                        if (showYear) {
                            result += ", " + year;
                        }
                    } else if (showYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (track.showsUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += track.getUri();
                }
            } else {
                final String url = track.getUri();
                if (url != null && url.length() > 0) {
                    result = track.getUri();
                } else {
                    result = "";
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone radio; each failure shows its own toast. Only after all of
     * them is SetRingtoneService started with the item, the playlist folder and the ringtone type.
     */
    private void setAsSound(final int playlistIndex, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(playlistIndex)) {
                    selectedItem = playlist.getItem(playlistIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.getTrackType().isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra(
                                "com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra(
                                "com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to load Radio170901_playlist.json, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; PlaylistManagerReceiver's LOADED and NOT_LOADED branches handle the
     * answers.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent loadPlaylistIntent = new Intent(
                "com.dorvarel.qiraatalquran.Radio170901.PlaylistManager.action.LOAD", null, this,
                Radio170901_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
                "Radio170901_playlist.json");
        loadPlaylistIntent
                .putExtra(
                        "com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * The first call creates the PlaylistAdapter; later calls point the existing adapter at the
     * current playlist.
     */
    void refreshListAdapter(final ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                final PlaylistAdapter listAdapter = new PlaylistAdapter(this,
                        playlist, R.layout.audio_list_row_radio170901);
                setListAdapter(listAdapter);
            } else {
                final PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            // Restores the position that savePlaylistState stored: listIndex 5 with listTop -12
            // puts row 5 twelve pixels above the list's top edge.
            final SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                final int selection = prefs.getInt("listIndex", 0);
                final int center = prefs.getInt("listTop", 0);
                final ListView listViewA = getListView();
                listViewA.setSelectionFromTop(selection, center);
            }
            // Needs both a playlist and a bound service; otherwise the flag stays set for a later
            // call.
            if (pendingPlaybackSync && playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean servicePlayingThisList = playlist.isSameAs(servicePlaylist);
                // When pendingPlaybackSync is set, track 0 starts if the service is stopped or
                // paused on another list. The flag is then cleared so this happens once.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlayingThisList)) {
                    playTrack(0);
                }
                pendingPlaybackSync = false;
            }
        }
    }

    /**
     * Keeps the service and a new playlist in step. If the service already holds a list that is
     * neither the screen's playlist instance nor a match for the new one, it returns without
     * touching the service. Otherwise the new list takes the service's current track and playback
     * state, and the service adopts it.
     */
    void syncServiceToPlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When called from PlaylistManagerReceiver, playlist already refers to
                // newPlaylist, so this compares the service's list with the new one by instance.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or no longer points at its current item, the
                    // item is searched for in the new list, first with indexOf and then by URI.
                    // Example: index 4 holds another item and the current item sits at 7 in the
                    // new list, so the new list's current index becomes 7.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Also reached when the service has no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }

    void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Metadata is checked by reference against TrackMetadata.empty(), and any other object is
        // treated as real stream data.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // A song title is appended after a blank line: item "Radio" and song "S" give "Radio",
            // two line separators, then "S".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Status reads online for any non-zero getStatus, followed by one line each for
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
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
        // Artist, album and year are always blanked, so onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache
     * path; an unbound service gives false even for a cached file.
     */
    boolean isCached(final String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Null gives false; otherwise true unless equal to lastBad7Html, so while lastBad7Html is
     * still null any non-null URI counts as different.
     */
    boolean isDifferentFromLastHtml(final String s) {
        boolean result = false;
        if (s != null) {
            if (!s.equals(lastBad7Html)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * statusText is stored even when the view is not found, so the text still reaches saved state;
     * the view is looked up lazily because onStop and playTrack clear it.
     */
    void setTrackTitle(String string) {
        statusText = string;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }

    /**
     * Hands the manager an empty, named playlist through its static current-playlist slot, plus
     * the resource array ids in the intent, asking it to fill the list and save it to the JSON
     * file afterwards. The receiver's PLAYLIST_EXPANDED and ERROR_EXPANDING branches hide the
     * spinner again.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent(
                "com.dorvarel.qiraatalquran.Radio170901.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio170901_PlaylistManager.class);
        final Playlist currentPlaylist = new PlaylistBuilder(this)
                .setName("Radio170901/radio_playlist_610289_137436_170901")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (currentPlaylist != null) {
            Radio170901_PlaylistManager.setCurrentPlaylist(currentPlaylist);
            intent.putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio170901_track_files);
            intent.putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio170901_track_titles);
            intent.putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio170901_track_descriptions);
            intent.putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio170901_track_types);
            intent.putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
                    "Radio170901_playlist.json");
            intent.putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // If the builder yields no list, a toast is shown and the adapter is rebound to the
            // existing playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Sources are tried in order: the saved PLAYLIST_MODE, then the screen's list, then the
     * service's, then SEQUENTIAL; an unknown saved name makes valueOf throw.
     */
    final PlaylistMode getPlaylistMode() {
        final String savedMode = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null);
        PlaylistMode result = savedMode != null ? PlaylistMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlaylistMode();
            } else if (audioService != null) {
                result = audioService.getPlaylistMode();
            } else {
                result = PlaylistMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Records the first visible row and its top offset for refreshListAdapter, plus the list's
     * player state and current track; commit writes synchronously.
     */
    private void savePlaylistState() {
        final int listIndex = getListView().getFirstVisiblePosition();
        final View firstChild = getListView().getChildAt(0);
        int topPosition = 0;
        if (firstChild != null) {
            // With no rows laid out, the offset stays 0.
            topPosition = firstChild.getTop();
        }
        final SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", topPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Applies the mode to the screen's list and to whatever list the service holds, even another
     * station's, then saves it; a null or empty message shows no toast.
     */
    private void setPlaylistMode(final PlaylistMode playlistMode, final String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);
        }
        final SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on the screen's list, then saves REPEAT_MODE, which the
     * repeat indicator reads to choose the next mode.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        final SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * False when either side is missing; otherwise the result of isSameAs against the service's
     * list.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasCellularService() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Pause shows only when playing and the service holds this list; in every other case play
     * shows. For example, while another station plays, this screen still shows play.
     */
    void updatePlayPauseButtons(final boolean playing) {
        final boolean hidePlay = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until the time view has been found, and leaves the time label visible after
     * stopping the timer.
     */
    void stopProgressTimer() {
        if (controlsTimer != null && timeCurrentView != null) {
            controlsTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    void startProgressTimer() {
        if (controlsTimer != null) {
            controlsTimer.start();
        }
    }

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
     * Prefers the service's now-playing text (skipped when it equals no_track), plus the URI for
     * link items. Without a current service track it uses the screen's current item, and an empty
     * result falls back to the station name.
     */
    private Intent createShareIntent() {
        String message = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            final String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, title);
            }
            final AudioItem itemA = audioService.getCurrentItem();
            if (itemA != null) {
                if (itemA.showsUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += itemA.getUri();
                }
            }
        } else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                final AudioItem itemB = playlist.getCurrentItem();
                message = buildListeningText(itemB);
            }
        }
        if (message.length() == 0) {
            message = getString(R.string.listening_to,
                    UiHelper.getStationName(Radio170901.this, themeId));
        }
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        return intent;
    }

    /**
     * With no menu item yet, the request is remembered in refreshProgressPending and carried out
     * by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    /**
     * Reuses one Toast and replaces its text, so a new message takes over the one already showing.
     */
    private void showToast(final String string) {
        if (string != null && string.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(string);
                statusToast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value;
     * setAsSound passes only those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Clears the fetch state, then posts PlayTrackRunnable with the item and metadata to the main
     * thread.
     */
    void applyMetadata(final AudioItem selectedItem,
                       final TrackMetadata trackMetadata) {
        loaderTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new PlayTrackRunnable(this, selectedItem, trackMetadata));
        }
    }

    /**
     * Moves the screen's cursor and then, with a bound service, hands the service the list and
     * sends a PLAY intent with the index; with no service only the cursor moves.
     */
    void playTrack(final int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
        // The item is read from the adapter at the same index, so an adapter must already be set.
        final AudioItem listItem = (AudioItem) listAdapter.getItem(playlistIndex);
        if (listItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                audioService.setAutoResume(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", playlistIndex);
                startService(playIntent);
                // Clearing trackTitleView makes updateNowPlaying read the service's title again.
                trackTitleView = null;
                // If the service is not yet bound, the play intent itself is used to bind;
                // otherwise the controls refresh at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Acts only while the service holds this list.
     */
    final void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                final boolean playerActive = audioService.hasCurrentTrack();
                if (playerActive) {
                    // The title is refreshed only when trackTitleView is null, which is the case
                    // before the first lookup, after onStop and after playTrack.
                    if (trackTitleView == null) {
                        final String serviceTrackTitle = audioService.getNowPlayingText();
                        setTrackTitle(serviceTrackTitle);
                    }
                    final int currentPosition = audioService.getPosition();
                    // A position of -1 shows "0:00".
                    if (currentPosition != -1) {
                        final String currentPositionText = TimeFormatter.format(currentPosition);
                        setTimeText(currentPositionText);
                    } else {
                        setTimeText("0:00");
                    }
                    // While playing, updateTimeRunnable is posted to the time view to run one
                    // second later.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(updateTimeRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The list travels through the manager's static current-playlist slot, not through the intent;
     * the file name matches the one in loadPlaylist and expandPlaylist.
     */
    final void savePlaylist() {
        final Intent intent = new Intent("com.dorvarel.qiraatalquran.Radio170901.PlaylistManager.action.SAVE",
                null, this, Radio170901_PlaylistManager.class);
        intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170901_playlist.json");
        Radio170901_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Always returns OFF, regardless of the saved REPEAT_MODE.
     */
    static RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }
}
