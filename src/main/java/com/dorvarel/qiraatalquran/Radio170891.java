/*
 * An activity that lists one station's tracks and drives playback through a bound AudioService,
 * with a second binding to AudioCacheService for downloads and cached progress. onCreate builds
 * the controls. If the playlist can be expanded, it asks Radio170891_PlaylistManager to load it;
 * otherwise it builds the playlist straight from resource arrays. The manager's replies arrive as
 * broadcasts, which replace mPlaylist, sync it to the service and refresh the list adapter.
 * onStart binds the services and registers three receivers, and onStop saves, unbinds and
 * unregisters them in the reverse role. The track info flow keeps its state in fields so it
 * survives recreation: the context menu sets mPendingInfoItem, the progress dialog's
 * onPrepareDialog starts a loader, and the info dialog's onPrepareDialog shows the filled fields.
 */
package com.dorvarel.qiraatalquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

/** Main class for Radio170891 module. */
public class Radio170891 extends SherlockListActivity implements View.OnClickListener {
  /**
   * Static, so one ThemeProvider is shared by every instance of this activity; onCreate asks it
   * for the "list" value and passes that to UiHelper.setupActionBar.
   */
  private static ThemeProvider themeHelper = new ThemeProvider();

  /**
   * Keys in this activity's own preferences file from getPreferences. listIndex and listTop bring
   * back the scroll position in updateListAdapter. playerState and currentTrack are written by
   * savePreferences only when a playlist exists.
   */
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_LIST_TOP = "listTop";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  /**
   * One file name is passed to the manager for load, expand and save, so all three act on the same
   * stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Radio170891_playlist.json";
  /**
   * Folder and data name are joined with a slash to name the playlist, both in the direct build in
   * onCreate and in expandPlaylist, so both builds carry the same name.
   */
  private static final String PLAYLIST_FOLDER = "Radio170891";
  private static final String PLAYLIST_DATA_NAME = "radio_playlist_610289_137436_170891";

  /** Maximum age of a saved playlist: one day. */
  private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

  /**
   * Ids shared by showDialog, onCreateDialog and onPrepareDialog; any other id falls through to
   * the superclass in onCreateDialog.
   */
  private static final int DIALOG_ERROR = 0;
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static boolean sAutoSkipEnabled = true;
  /**
   * -1 means the theme has not been read yet; onCreate fills it once from UiHelper.getThemeIndex.
   * Later it is passed to action bar updates and to the station name used for sharing.
   */
  int themeIndex = -1;
  /**
   * Overwritten in onStart with PodcastPreferences.getDefaultPlayMode, so the initial STREAM only
   * holds until the first start.
   */
  private PlayerType mPlaybackMode = PlayerType.STREAM;
  /** Handle to a toast we already have or null. */
  private Toast mToast = null;
  /** True if service is connected. */
  boolean mServiceConnected = false;
  /** True once a bind to the audio service has been requested. */
  private boolean mBindCalled = false;
  /** Current playback time display. */
  TextView mTimeCurrentView;
  /** Seek bar showing the playback position. */
  SeekBar mSeekBar;
  /**
   * Flags that decide which per-row context menu entries exist; with these defaults only share is
   * added. onContextItemSelected checks the same flags again before acting on a ringtone,
   * notification, alarm or share choice.
   */
  private boolean mShowRingtoneOption = false;
  private boolean mShowNotificationOption = false;
  private boolean mShowAlarmOption = false;
  private boolean mShowShareOption = true;
  /**
   * When false, onCreateOptionsMenu removes the share item instead of wiring a ShareActionProvider
   * to createShareIntent.
   */
  private boolean mShowShareAction = false;
  boolean mShowCurrentTrack = false;
  /** Current music player backend */
  AudioService mAudioService;
  /** Item whose track info is being fetched. */
  AudioItem mPendingInfoItem;
  /** Saved scroll pos in track info dialog. */
  int mTrackInfoScrollPos;
  /**
   * Cancelled and cleared in onStop whenever it holds a task.
   */
  private CacheRefreshTask170891 mTrackInfoTask;
  /** View we use with the track info dialog. */
  private View mTrackInfoView;
  /** True if track info dialog is visible. */
  boolean mTrackInfoDialogIsVisible;
  /** Task fetching track info. */
  TrackInfoTask mTrackInfoLoader;
  /**
   * Saved and restored under the "LastBad7Html" key. onPrepareDialog compares a live stream's URI
   * against it through isNewHtml to decide whether to fetch again.
   */
  volatile String mShoutcastHtml;
  /**
   * Track info dialog fields, saved to and read from the instance state. setTrackInfo fills them,
   * and onPrepareDialog shows or hides one dialog section for each, depending on whether it is
   * empty.
   */
  String mTrackInfoTitle;
  String mTrackInfoAlbum;
  String mTrackInfoArtist;
  String mTrackInfoYear;
  String mTrackInfoShoutcast;
  String mTrackInfoDescription;
  /** Textview to hold the current track's title. */
  private TextView mCurrentTrackTitle;
  /**
   * True when the playlist resources can be expanded by the manager. It turns on the refresh
   * action, the save in onStop and the reload in onRestart.
   */
  private boolean mPlaylistIsExpandable;
  /** Saved list view state. */
  private Parcelable mSelectedItemState;
  /** Offset between list positions and track indexes. */
  private int mScrollPos;
  /** Saved status messages. */
  String mStatus;
  /**
   * Reset to false in onCreate. When true and a service is bound, updateListAdapter may restart
   * playback at track 0 and then clears it.
   */
  boolean mNeedsRefresh;
  /** Optional "refresh" action menu item */
  private MenuItem mRefreshItem;
  /** True if we want to show the progress action view. */
  private boolean mStartProgressOnActionReady;
  /** If true refresh action is needed */
  private boolean mNeedRefreshAction;
  /**
   * Created on the thread that builds the activity; track info results and errors are posted
   * through it, not run inline.
   */
  private final Handler handler = new Handler();
  /** Playlist to play. */
  Playlist mPlaylist;
  Intent mPlaylistRequest;
  /** Base background image. */
  private ImageView backgroundImageView;
  /** Play button on bottom. */
  private ImageButton playButton;
  /** Pause button on bottom. */
  private ImageButton pauseButton;
  /** Stop button on bottom. */
  private ImageButton stopButton;
  /** Receives broadcasts when playlists are loaded and expanded. */
  private PlaylistManagerReceiver mPlaylistReceiver;
  /**
   * Each receiver field is non-null only between its registration in onStart and its
   * unregistration in onStop, so the null checks there stop double registration.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  /** Receives broadcasts from our audio service. */
  private AudioServiceReceiver mAudioServiceReceiver;
  /**
   * Each connection object is created once per activity and reused. unbindService must get the
   * same instance that bindService got.
   */
  private ServiceConnection mAudioConnection = new RadioOneServiceConnection(this);
  private ServiceConnection mCacheConnection = new RadioOneCacheConnection(this);
  /**
   * While null, the download and delete entries in onContextItemSelected start AudioCacheService
   * with an intent instead of calling it directly; cancel and progress reset need it bound.
   */
  AudioCacheService mAudioCacheService;
  /**
   * Governs the cache binding: onStart binds the cache service only while this is false, and
   * onStop unbinds it only while this is true.
   */
  boolean mAutoPlayPending;
  /**
   * Set when the platform asks for a retained instance during a configuration change, and cleared
   * again in onPause.
   */
  private boolean mRetainingConfig;
  /**
   * Started to blink the time label while paused, and stopped in the Preparing, Playing and
   * Stopped branches of AudioServiceReceiver, which also make the label visible again.
   */
  ProgressTimer mProgressHelper = new ProgressTimer(new ToggleVisibilityRunnableOne(this));
  /** Used to set on-screen times. */
  Runnable mUpdateTime = new ProgressUpdaterOne(this);
  /**
   * -1 until onCreate reads the default display's rotation, and it stays -1 if no display is
   * returned.
   */
  private int mDisplayRotation = -1;

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Setup order matters: the content view must be set before any findViewById, and the playlist
    // work below needs the list view that the layout provides.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);

    // Get the background image to use.
    final int backgroundImageId = R.drawable.radio170891_background_image;

    // Inflate the controls layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The controls stub is inflated once with the radio controls layout. NO_ID lets the inflated
    // root keep its own id, and a null inflate result hides the stub.
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedStub = stub.inflate();
      if (inflatedStub == null) {
        stub.setVisibility(View.GONE);
      } else {
        TextView trackTitleView = (TextView) inflatedStub.findViewById(R.id.track_title);
        if (trackTitleView != null) {
          try {
            // The parse fails with IllegalArgumentException, which the catch below swallows so the
            // title keeps the layout's color.
            final int foreColor = ColorParser.parse("#bebebe");
            trackTitleView.setTextColor(foreColor);
          } catch (IllegalArgumentException e) {
            // Do nothing, just fall back on default color.
          }
        }
      }
    }

    // Each button is looked up only if not held yet, and every one found gets this activity as its
    // click listener. Missing ids are tolerated because each step is null-checked.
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

    // Read once per instance; after that it stays fixed until the activity is recreated.
    if (themeIndex == -1) {
      themeIndex = UiHelper.getThemeIndex(this);
    }

    // Get the action bar, and do some basic initialization.
    ActionBar actionBar = getSupportActionBar();
    // With no action bar, the theme and list setup are skipped; onStart still passes the possibly
    // null bar to UiHelper.updateActionBar.
    if (actionBar != null) {
      UiHelper.setupActionBar(actionBar, false, themeHelper.get(this, "list"));
      UiHelper.applyTheme(this, actionBar, themeIndex);
    }

    ListView listView = getListView();

    // Long-presses on rows build their menu in onCreateContextMenu and are handled in
    // onContextItemSelected.
    registerForContextMenu(listView);

    backgroundImageView = (ImageView) findViewById(R.id.background_image);
    if (backgroundImageView != null) {
      ImageLoader.loadImage(backgroundImageView, getResources(), backgroundImageId);
    }

    View background = findViewById(R.id.background_frosting);
    if (background != null) {
      // ARGB value with alpha 0x7f, roughly half opacity, laid as a tint over the background
      // image.
      background.setBackgroundColor(0x7f333333);
    }

    // Tells whether a track info fetch or dialog was live before recreation; it decides the max
    // age of the load below.
    boolean gettingTrackInfo;
    // A restored bundle brings back the dialog fields, status text and action flags, so a rotation
    // keeps the info dialog contents and the progress action state.
    if (savedInstanceState != null) {
      mTrackInfoDialogIsVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
      mShoutcastHtml = savedInstanceState.getString("LastBad7Html");
      String message = "got mLastBad7Html: " + mShoutcastHtml;
      mPendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // True when a pending item was saved, meaning a fetch was running, or when the info dialog
      // was open.
      gettingTrackInfo = mPendingInfoItem != null || mTrackInfoDialogIsVisible;

      mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
      mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      mTrackInfoScrollPos = savedInstanceState.getInt("TrackInfoScrollY", 0);
      mStatus = savedInstanceState.getString("StatusText");
      // setTitleText stores the text back in mStatus as well as showing it, so the restored value
      // stays consistent.
      if (mStatus != null) {
        setTitleText(mStatus);
      }

      // These restored flags can be overwritten just below when the manager is idle and
      // expandability is checked again.
      mStartProgressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }

    mNeedsRefresh = false;

    // See if playlist can be expanded automatically.
    if (!Radio170891_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandability is checked again only when the manager is neither loading nor expanding.
      // Otherwise the restored values stand, and a running expand just shows the progress action.
      mPlaylistIsExpandable = Playlist.isExpandable(this,
              R.array.Radio170891_track_types, R.array.Radio170891_track_files);
      if (mPlaylistIsExpandable) {
        mNeedRefreshAction = true;
        // Load the playlist; see if we've expanded today.
        final long maxAge = mTrackInfoDialogIsVisible || gettingTrackInfo ?
                0L : PLAYLIST_MAX_AGE_MILLIS;
        // Max age is 0 when track info was showing or being fetched, otherwise one day. For
        // example, a restore with the info dialog open passes 0L and a fresh start passes
        // 86400000L.
        loadPlaylist(maxAge);
      } else {
        // A list that cannot be expanded is built straight from the four resource arrays and shown
        // at once, with no load round trip through the manager.
        mPlaylist = new PlaylistBuilder(this)
                .setName(PLAYLIST_FOLDER + "/" + PLAYLIST_DATA_NAME)
                .addTracks(this,
                        R.array.Radio170891_track_files,
                        R.array.Radio170891_track_titles,
                        R.array.Radio170891_track_descriptions,
                        R.array.Radio170891_track_types)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        updateListAdapter(listView);
      }
    } else {
      // With no saved state and the manager already busy, expandability is still worked out so the
      // refresh action can appear in the options menu.
      if (savedInstanceState == null) {
        mPlaylistIsExpandable = Playlist.isExpandable(this,
                R.array.Radio170891_track_types, R.array.Radio170891_track_files);
        mNeedRefreshAction = mPlaylistIsExpandable;
      }

      // A load in progress shows nothing here; only an expand shows the progress action, which
      // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides.
      if (Radio170891_PlaylistManager.isExpanding(this)) {
        showProgressAction();
      }
    }

    // Let Android know that we should control the music volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
    ActivityHelper.init(this);
    // The rotation is read last, after all views and services are set up.
    Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      mDisplayRotation = display.getRotation();
    }
  }

  /** Generates description using the specified audio item.
   * @param item The item for which to generate the description.
   * @return The new description,
   */
  private String describeItem(AudioItem item) {
    // Builds share text for one item, wrapped by the listening_to format at the end. For example,
    // title "A" with artist "B" and year "2" gives "A (B, 2)". With no title the URI alone is
    // used, and a null item gives an empty string.
    String description = "";
    if (item != null) {
      String title = item.getTitle();
      // In the no-title branch showsUri is not consulted; the URI is used whenever it is
      // non-empty.
      if (title == null || title.length() <= 0) {
        String uri = item.getUri();
        if (uri != null && uri.length() > 0) {
          description = item.getUri();
        }
      } else {
        description = title;
        final String artist = item.getArtist();
        final String album = item.getAlbum();
        final String year = item.getYear();
        final boolean haveArtist = artist != null && artist.length() > 0;
        final boolean haveAlbum = album != null && album.length() > 0;
        final boolean haveYear = year != null && year.length() > 0;
        // The bracket holds only the non-empty parts, comma separated. Album and year alone give
        // "A (C, 2)", and a year alone gives "A (2)".
        if (haveArtist || haveAlbum || haveYear) {
          description += " (";
          if (haveArtist) {
            description += artist;
            if (haveAlbum) {
              description += ", " + album;
            }

            if (haveYear) {
              description += ", " + year;
            }
          } else if (haveAlbum) {
            description += album;
            if (haveYear) {
              description += ", " + year;
            }
          } else if (haveYear) {
            description += year;
          }

          description += ")";
        }

        // Append URI if we should.
        if (item.showsUri()) {
          // A space separates the URI from the title text before it.
          if (description.length() > 0) {
            description += " ";
          }

          description += item.getUri();
        }
      }
    }

    // Non-empty text is wrapped in the listening_to format; a null item gives "".
    description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
    return description;
  }

  /** Ask SetRingtoneService to set an audio item as the phone's ringtone.
   * @param index The index of the item to set as the requested type of audio.
   * @param type The type of audio to set the track as.
   */
  private void setAsRingtone(int index, int type) {
    // Every failure ends in a long toast: storage not mounted, no playlist, a bad index, a live
    // stream, or a ringtone request without a phone radio.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem ringtoneItem = null;
      if (mPlaylist != null) {
        // An index outside the playlist leaves ringtoneItem null, which leads to the
        // could-not-get-item toast.
        if (mPlaylist.isValidIndex(index)) {
          ringtoneItem = mPlaylist.getItem(index);
        }
        if (ringtoneItem != null) {
          // Live streams cannot be used; the toast names the requested type through
          // ringtoneTypeName.
          if (ringtoneItem.getTrackType().isLiveStream()) {
            String text = ringtoneTypeName(type);
            text = getString(R.string.unable_to_set_live_stream, text);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
          } else {
            // Without a phone radio only TYPE_RINGTONE is refused; notification and alarm sounds
            // still go ahead.
            if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                      Toast.LENGTH_LONG).show();
            } else {
              // The service gets the item, the playlist folder and the type as extras.
              // SetRingtoneReceiver listens for the RINGTONE_SET and ERROR actions that follow.
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
              ringtoneIntent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM",
                      ringtoneItem);
              ringtoneIntent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER",
                      mPlaylist.getFolder());
              ringtoneIntent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE",
                      type);
              startService(ringtoneIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      final String typeName = ringtoneTypeName(type);
      final String text =
              getString(R.string.unable_to_set_no_external_storage, typeName);
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
  }

  /** Load playlist using the specified max age (# of milliseconds to allow playlist data to go
   * before expiring).
   * @param maxAgeMilliseconds The number of milliseconds.
   */
  private void loadPlaylist(final long maxAgeMilliseconds) {
    // The manager is started with the LOAD action, the shared file name and the max age.
    // PlaylistManagerReceiver handles PLAYLIST_LOADED by taking the new playlist, and
    // PLAYLIST_NOT_LOADED by calling expandPlaylist.
    Intent loadIntent = new Intent(
            "com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.action.LOAD", null, this,
            Radio170891_PlaylistManager.class);
    loadIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
    loadIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
    startService(loadIntent);
  }

  /** Update the list adapter if necessary.
   * @param listView The active list.
   */
  private void updateListAdapter(ListView listView) {
    // The adapter is created on the first call only; later calls hand it the new playlist, so the
    // ListView keeps one adapter instance.
    if (listView != null) {
      if (getListAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                mPlaylist,
                R.layout.audio_list_row_radio170891);

        setListAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(mPlaylist);
        }
      }

      // The saved first visible row and its pixel offset are applied on every call. For example,
      // index 5 with top -20 puts row 5 twenty pixels above the list's top edge.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        final int index = preferences.getInt(PREF_LIST_INDEX, 0);
        final int top = preferences.getInt(PREF_LIST_TOP, 0);
        getListView().setSelectionFromTop(index, top);
      }

      // The restart check runs only when a refresh was asked for and both a playlist and a bound
      // service exist.
      if (mNeedsRefresh && mPlaylist != null && mAudioService != null) {
        final boolean isServicePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
        // The restart from track 0 happens only if the service is stopped, or is paused on
        // a different list.
        if (mAudioService.isStopped()
                || (mAudioService.isPaused() && !isServicePlaylist)) {
          playTrack(0);
        }

        // Cleared after the check, so one request leads to at most one restart decision.
        mNeedsRefresh = false;
      }
    }
  }

  /** Show the track info of the specified item later on the handler.
   * @param item The selected item.
   * @param info The selected item info.
   */
  void showMetadataLater(AudioItem item, TrackMetadata info) {
    // Clearing the loader and pending item before posting means onSaveInstanceState no longer
    // records a fetch as running.
    mTrackInfoLoader = null;
    mPendingInfoItem = null;
    if (handler != null) {
      // The result is handed to TrackLoadRunnable on the handler rather than applied inline.
      handler.post(new TrackLoadRunnable(this, item, info));
    }
  }

  /** Fill in the track info fields from the item and its stream metadata.
   * @param item The item to describe.
   * @param info The stream metadata, or the empty metadata if there is none.
   */
  void setTrackInfo(AudioItem item, TrackMetadata info) {
    // Empty metadata is detected by reference against TrackMetadata.empty(). Null or empty leaves
    // only the item title and an empty stream section.
    if (info != null && info != TrackMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // A stream song title goes below the item title after one blank line, for example "Station",
      // two separators, then "Song".
      if (info.getSongTitle().length() > 0) {
        mTrackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
      } else {
        mTrackInfoTitle = item.getTitle();
      }

      // Five lines: online when status is non-zero, otherwise offline; then current and unique
      // listeners, peak listeners, maximum listeners and bitrate.
      mTrackInfoShoutcast = new StringBuilder()
              .append(info.getStatus() != 0
                      ? getString(R.string.metadata_status_online)
                      : getString(R.string.metadata_status_offline))
              .append(lineSeparator)
              .append(getString(R.string.metadata_current_listeners,
                      info.getCurrentListeners(), info.getUniqueListeners()))
              .append(lineSeparator)
              .append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()))
              .append(lineSeparator)
              .append(getString(R.string.metadata_max_listeners, info.getMaxListeners()))
              .append(lineSeparator)
              .append(getString(R.string.metadata_bitrate, info.getBitrate()))
              .toString();
    } else {
      mTrackInfoTitle = item.getTitle();
      mTrackInfoShoutcast = "";
    }

    // Artist, album and year are set empty on every call, so onPrepareDialog hides those three
    // sections for info filled here.
    mTrackInfoArtist = "";
    mTrackInfoAlbum = "";
    mTrackInfoYear = "";
    // The description comes from the item itself, so it shows even when there is no stream
    // metadata.
    mTrackInfoDescription = item.getDescription();
  }

  /** Set the access mode for the current audio list.
   * @param mode The index to set.
   * @param message The message to display if specified.
   */
  private void setPlaylistMode(PlaylistMode mode, final String message) {
    // The mode is set on both the shown playlist and the service's playlist, which may be separate
    // objects. It is then stored by name under PLAYLIST_MODE in the shared AudioActivity
    // preferences.
    if (mPlaylist != null) {
      mPlaylist.setPlaylistMode(mode);
    }

    Playlist servicePlaylist = null;
    if (mAudioService != null) {
      servicePlaylist = mAudioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.setPlaylistMode(mode);
    }

    SharedPreferences preferences =
            getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the value is on disk before the toast appears.
        editor.commit();
      }
    }

    // Show the resulting Toast if applicable.
    if (message != null && message.length() > 0) {
      // Menu callers pass null to skip the toast; the shuffle indicator passes its on or off
      // message.
      showToast(message);
    }
  }

  /** Sets the repeat mode.
   * @param mode The repeat mode to set on the playlist and player service.
   * @param message The message to show if not null.
   */
  private void setRepeatMode(RepeatMode mode, final String message) {
    // Same pattern as setPlaylistMode, but the service itself gets the mode. onClick reads
    // REPEAT_MODE back from this file to pick the next mode in the cycle.
    if (mAudioService != null) {
      mAudioService.setRepeatMode(mode);
    }

    if (mPlaylist != null) {
      mPlaylist.setRepeatMode(mode);
    }

    SharedPreferences preferences =
            getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    // Show the resulting Toast if applicable
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /** Update play and pause buttons.
   * @param isPlaying True if the track is playing.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause shows only while playing and the service holds this activity's playlist. Otherwise
    // play shows, so playback of another list leaves this screen showing play.
    final boolean visible = isPlaying && isPlaylistActive();

    // Update play button (hide if playing).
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

    // Update pause button (hide if not playing).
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

  /** Returns true if the cache service holds a cached file for the given URI.
   * @param uri The URI to check.
   * @return True if a cached file exists.
   */
  boolean isCached(String uri) {
    // Needs a bound cache service and a non-empty URI, then checks whether a file exists at the
    // path the cache service gives for that URI.
    return mAudioCacheService != null && uri != null && uri.length() > 0
            && new File(mAudioCacheService.getPath(uri)).exists();
  }

  /** Returns true if we haven't loaded this HTML yet.
   * @param html The HTML to check.
   * @return True if it's new, or false if not.
   */
  private boolean isNewHtml(final String html) {
    // Null counts as not new. Any other value that differs from mShoutcastHtml counts as new,
    // including when mShoutcastHtml is still null.
    return html != null && !html.equals(mShoutcastHtml);
  }

  /** Play the specified track within the audio list being displayed.
   * @param trackIndex The index of the track to play.
   */
  void playTrack(int trackIndex) {
    // Set the index of the playing track in the playlist.
    if (mPlaylist != null) {
      // The index is set before the adapter and service checks, so it changes even when playback
      // does not start.
      mPlaylist.setCurrentIndex(trackIndex);
    }

    // Make sure the item at trackIndex exists.
    AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
    // Playback needs both an adapter row at trackIndex and a bound service; the lookup above
    // expects an adapter to be set already.
    if (item != null && mAudioService != null) {
      // Explicitly set our current playlist on the audio service.
      mAudioService.setPlaylist(mPlaylist);
      mAudioService.updatePlaylist();
      // Auto-resume is turned off before the explicit play request is sent.
      mAudioService.setAutoResume(false);

      // The play intent is addressed to the service's runtime class with its own play action, and
      // carries the track index.
      Intent playIntent = new Intent(
              mAudioService.getPlayAction(),
              null,
              this,
              mAudioService.getClass());

      playIntent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      // Dropping the cached title view makes refreshNowPlaying look it up again and set the
      // now-playing text.
      mCurrentTrackTitle = null;
      // When not connected yet, a bind is requested. mBindCalled records it, so onStart does not
      // bind again and onStop releases it.
      if (!mServiceConnected) {
        mBindCalled = true;
        bindService(playIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
      } else {
        // Update text view and buttons.
        refreshNowPlaying();
      }
    }
  }

  /** Hand the given playlist to the audio service, keeping its current track and state.
   * @param playlist The playlist to hand over.
   */
  private void syncServicePlaylist(Playlist playlist) {
    // Does nothing without a service and a playlist. When the service already holds this
    // activity's instance, only the playback state is copied. When it holds a different but equal
    // playlist, the current index is carried over. A different, unequal playlist makes it return
    // without handing anything over.
    if (mAudioService != null && playlist != null) {
      Playlist servicePlaylist = mAudioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isSameInstance(mPlaylist)) {
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }

          // The service playlist's own index is used only when its item matches the service's
          // current item. For example, index 3 holding another item falls back to a search by
          // item, then by URI.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                  mAudioService.getCurrentItem())) {
            // The service's current index doesn't match; try to get it from the item.
            AudioItem serviceCurrentItem = mAudioService.getCurrentItem();
            if (serviceCurrentItem != null) {
              index = playlist.indexOf(serviceCurrentItem);
              if (index == -1) {
                index = playlist.indexOfUri(serviceCurrentItem.getUri());
              }
            } else {
              index = -1;
            }
          }

          // If we found the right index, set it.
          if (playlist.isValidIndex(index)) {
            // An index of -1 or one out of range leaves the new playlist's current index
            // unchanged.
            playlist.setCurrentIndex(index);
          }
        }

        // Sync player state.
        playlist.setPlaybackState(mAudioService.getState());
      }

      // Also reached when the service had no playlist, so the given playlist is handed over in
      // that case too.
      mAudioService.setPlaylist(playlist);
      mAudioService.updatePlaylist();
    }
  }

  /** Display text in a Toast.
   * @param text The text to display.
   */
  private void showToast(final String text) {
    // Null or empty text is ignored. One Toast is reused, so a new message replaces the shown one
    // instead of queueing behind it.
    if (text != null && text.length() > 0) {
      if (mToast == null) {
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (mToast != null) {
        mToast.setText(text);
        mToast.show();
      }
    }
  }

  /** Returns the display name of a ringtone type. */
  private String ringtoneTypeName(int type) {
    // Maps the three RingtoneManager types to display strings for the toasts in setAsRingtone.
    String typeName = "";
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;

      // Any other type throws IllegalArgumentException; the callers here pass only the three
      // constants.
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeName;
  }

  /** Set the current time label.
   * @param text The text to use for the label.
   */
  void setTimeText(final String text) {
    // The time view is looked up lazily and cached. A missing view makes the call a no-op apart
    // from the lookup.
    if (mTimeCurrentView == null) {
      mTimeCurrentView =
              (TextView) findViewById(R.id.time_current);
    }

    if (mTimeCurrentView != null) {
      mTimeCurrentView.setText(text);
    }
  }

  /** Set the track title label.
   * @param text The text to display.
   */
  final void setTitleText(final String text) {
    // mStatus is updated even when no title view exists, so the text still goes into the saved
    // state.
    mStatus = text;
    if (mCurrentTrackTitle == null) {
      mCurrentTrackTitle = (TextView) findViewById(R.id.track_title);
    }

    if (mCurrentTrackTitle != null) {
      mCurrentTrackTitle.setText(text);
    }
  }

  /** Expand playlist and generate output file(s) for current device.
   */
  final void expandPlaylist() {
    // The intent uses the application context. The manager receives an empty named playlist
    // through its static setter, plus the four resource array ids and a request to save after
    // expanding.
    Intent intent = new Intent(
            "com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio170891_PlaylistManager.class);
    PlaylistBuilder builder = new PlaylistBuilder(this);
    Playlist playlist = builder
            .setName(PLAYLIST_FOLDER + "/" + PLAYLIST_DATA_NAME)
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();

    if (playlist != null) {
      // The playlist is set on the manager before the intent is sent, so it is already in place
      // when the EXPAND intent is handled.
      Radio170891_PlaylistManager.setPlaylist(playlist);
      intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
              R.array.Radio170891_track_files);
      intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
              R.array.Radio170891_track_titles);
      intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Radio170891_track_descriptions);
      intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Radio170891_track_types);

      intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
              PLAYLIST_FILENAME);
      intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              true);

      startService(intent);
      // The progress action stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it,
      // or until onStop.
      showProgressAction();
    } else {
      // When the builder gives no playlist, the list still gets an adapter, so the screen is not
      // left without one.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      // Make sure the list has an adapter assigned.
      updateListAdapter(getListView());
    }
  }

  /** Get the playlist mode currently in use.
   * @return The playlist mode.
   */
  final PlaylistMode getPlaylistMode() {
    // The shown playlist's mode comes first, then the service's, then SEQUENTIAL when neither
    // exists.
    PlaylistMode mode = null;
    if (mode == null) {
      if (mPlaylist != null) {
        mode = mPlaylist.getPlaylistMode();
      } else if (mAudioService != null) {
        mode = mAudioService.getPlaylistMode();
      } else {
        mode = PlaylistMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /** Save the list scroll position and playlist state to the preferences.
   */
  private void savePreferences() {
    // The first visible row and its top offset record the scroll. For example, row 5 scrolled 20
    // pixels up stores 5 and -20, and an empty list stores top 0.
    final int index = getListView().getFirstVisiblePosition();
    View view = getListView().getChildAt(0);
    final int top = (view == null ? 0 : view.getTop());
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt(PREF_LIST_INDEX, index);
        editor.putInt(PREF_LIST_TOP, top);
        // Player state and current index are stored only when a playlist exists; otherwise the
        // earlier values stay.
        if (mPlaylist != null) {
          editor.putString(PREF_PLAYER_STATE, mPlaylist.getPlayerState().name());
          editor.putInt(PREF_CURRENT_TRACK, mPlaylist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }

  /** Returns true if the audio service is playing this activity's playlist. */
  final boolean isPlaylistActive() {
    // Uses isSameAs rather than reference equality, so a reloaded but equal playlist still counts
    // as active.
    return mAudioService != null && mPlaylist != null
            && mPlaylist.isSameAs(mAudioService.getPlaylist());
  }

  /** Returns true if this device has a phone radio or does not provide telephony info.
   *
   * @return True if this device has a cellular phone radio.
   */
  private boolean hasCellularPhone() {
    // A missing TelephonyManager counts as having a phone, so only PHONE_TYPE_NONE hides the
    // ringtone option and blocks ringtone setting.
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /** Create an Intent to use if sharing is requested. */
  private Intent createShareIntent() {
    // Builds the text in three tiers: the service's now-playing text, else the shown playlist's
    // current item, else the station name.
    String description = "";

    // Music is playing, or we have an active track selection.
    if (mAudioService != null && mAudioService.hasCurrentTrack()) {
      // Now-playing text is used unless it is empty or equals the no-track string. For example,
      // "no track" text is skipped and only the URI may remain.
      String title = mAudioService.getNowPlayingText();
      if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
        description = getString(R.string.listening_to, title);
      }

      // The URI of the service's current item is appended after a space when the item shows it.
      AudioItem item = mAudioService.getCurrentItem();
      if (item != null && item.showsUri()) {
        if (description.length() > 0) {
          description += " ";
        }

        description += item.getUri();
      }
    } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
      // Get the item's description instead.
      description = describeItem(mPlaylist.getCurrentItem());
    }

    // Empty text at this point falls back to listening to the station name for the current theme.
    if (description.length() == 0) {
      description =
              getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
    }

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, description);
    return intent;
  }

  /** Show 'in progress' action. */
  final private void showProgressAction() {
    // Before the options menu exists there is no refresh item, so the request is remembered and
    // onCreateOptionsMenu applies it later.
    if (mRefreshItem != null) {
      mRefreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      mStartProgressOnActionReady = false;
    } else {
      mStartProgressOnActionReady = true;
    }
  }

  /** Hide 'in progress' action. */
  final void hideProgressAction() {
    // Clears the pending flag as well, so a later menu creation does not bring the spinner back.
    if (mRefreshItem != null) {
      mRefreshItem.setActionView(null);
    }

    mStartProgressOnActionReady = false;
  }

  /** Update status text and set time display. */
  final void refreshNowPlaying() {
    // Runs only when the service holds this activity's playlist; otherwise the title, time and
    // buttons are left as they are.
    if (mAudioService != null && isPlaylistActive()) {
      final boolean isActive = mAudioService.hasCurrentTrack();
      if (isActive) {
        // The title is taken from the service only when no title view is cached. playTrack and
        // onStop clear that cache.
        if (mCurrentTrackTitle == null) {
          setTitleText(mAudioService.getNowPlayingText());
        }

        int position = mAudioService.getPosition();
        // -1 means there is no position, which is shown as 0:00.
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }

        // While playing, mUpdateTime is posted one second later on the time view.
        if (mAudioService.isPlaying() && mTimeCurrentView != null) {
          mTimeCurrentView.postDelayed(mUpdateTime, 1000);
        }
      } else {
        setTimeText("0:00");
      }

      // Set buttons appropriately.
      updatePlayPauseButtons(mAudioService.isPlaying());
    }
  }

  /** Ask the playlist manager to save the current playlist. */
  final void savePlaylist() {
    // The current playlist is set on the manager through its static setter before the SAVE intent
    // is started.
    Intent intent = new Intent(
            "com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.action.SAVE",
            null,
            this,
            Radio170891_PlaylistManager.class);
    intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
    Radio170891_PlaylistManager.setPlaylist(mPlaylist);
    startService(intent);
  }

  /** Handle activity return event. */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // Lifecycle helper first, then the default back handling, which finishes the activity.
    LifecycleHelper.onBackPressed(this);
    super.onBackPressed();
  }

  /**
   * Handles a view on click; not a click on an item in the list.
   *
   * @param view The view that was clicked.
   */
  @Override
  public void onClick(View view) {
    // Handles the bottom controls and the shuffle and repeat indicators; views with other ids are
    // ignored.
    if (view != null) {
      final int viewId = view.getId();
      if (viewId == R.id.play) {
        // Play button was clicked.
        if (mAudioService != null) {        // Set playlist on the audio service.
          // Play hands the shown playlist to the service first, then plays at its current index,
          // or at 0 when there is no playlist.
          mAudioService.setPlaylist(mPlaylist);
          mAudioService.updatePlaylist();

          Intent audioIntent = new Intent(
                  mAudioService.getPlayAction(),
                  null,
                  this,
                  mAudioService.getClass());

          audioIntent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX",
                  mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);

          audioIntent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
          startService(audioIntent);
        }
      } else if (viewId == R.id.pause) {
        // Pause button was clicked.
        if (mAudioService != null) {
          Intent audioIntent = new Intent(
                  mAudioService.getPauseAction(),
                  null,
                  this,
                  mAudioService.getClass());
          startService(audioIntent);
        }
      } else if (viewId == R.id.stop) {
        // Stop button was clicked.
        if (mAudioService != null) {
          Intent audioIntent = new Intent(
                  mAudioService.getStopAction(),
                  null,
                  this,
                  mAudioService.getClass());
          startService(audioIntent);
        }
      } else if (viewId == R.id.prev) {
        // Previous and next go through the service only when it is playing this list. Otherwise
        // the shown playlist's cursor moves and the rows are redrawn.
        if (isPlaylistActive()) {
          Intent audioIntent = new Intent(
                  mAudioService.getPreviousAction(),
                  null,
                  this,
                  mAudioService.getClass());
          startService(audioIntent);
        } else {
          if (mPlaylist != null) {
            mPlaylist.moveToPrevious();
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlaylistActive()) {
          Intent audioIntent = new Intent(
                  mAudioService.getNextAction(),
                  null,
                  this,
                  mAudioService.getClass());
          startService(audioIntent);
        } else {
          if (mPlaylist != null) {
            mPlaylist.moveToNext(TrackAdvanceReason.MANUAL);
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle_box) {
        // Any mode other than SEQUENTIAL counts as shuffling and is switched back to SEQUENTIAL.
        if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
          setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else { // shuffling
          setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat_box) {
        // The current repeat mode is read from the shared preferences, default OFF, and advanced
        // OFF to ONE_TRACK to ALL_TRACKS to OFF. A stored name that is not a RepeatMode makes
        // valueOf throw.
        SharedPreferences preferences = getSharedPreferences(
                "com.dorvarel.qiraatalquran.AudioActivity", Context.MODE_PRIVATE);
        RepeatMode mode = RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        switch (mode) {
          case OFF:
            // Repeat current song.
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            // Repeat all songs.
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            // Turn repeat off.
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  /** Handle playlist view context menu item selections. */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    // Item ids carry the list position and group ids pick the action; the track index adds
    // mScrollPos. For example, position 2 with offset 0 is track 2.
    final int index = item.getItemId();
    boolean handled = true;
    int trackIndex;
    if (index != -1) {
      trackIndex = mScrollPos + index;
      String description;
      // Group 1 to 3 are the ringtone types, 4 is share, 6 is track info, 11 to 13 are cache
      // actions, 14 and 15 play, 16 to 18 pause, stop or reset, and 19 deletes.
      // onCreateContextMenu adds only groups 1 to 4 and 6.
      switch (item.getGroupId()) {
        case 1:
          if (mShowRingtoneOption) {
            // Handle ringtone option.
            setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          }
          break;

        case 2:
          if (mShowNotificationOption) {
            // Handle notification sound option.
            setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;

        case 3:
          if (mShowAlarmOption) {
            // Handle alarm sound option.
            setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          }
          break;

        case 4:
          // The share text comes from describeItem for the chosen row, falling back to the station
          // name when it is empty.
          if (mShowShareOption) {
            // Handle share option.
            Intent sendIntent = null;
            if (mPlaylist != null) {
              AudioItem trackAt = mPlaylist.getItem(trackIndex);
              if (trackAt != null) {
                description = describeItem(trackAt);
                if (description.length() == 0) {
                  description = getString(R.string.listening_to,
                          UiHelper.getStationName(this, themeIndex));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;

        case 6:
          // Track info was selected.
          if (mPlaylist != null) {
            final AudioItem trackAt = mPlaylist.getItem(trackIndex);
            if (trackAt != null) {
              trackAt.getTrackType().isLiveStream();
              // The item is stored before showDialog, so onPrepareDialog for the getting-info
              // dialog finds it and starts the fetch.
              mPendingInfoItem = trackAt;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        case 11:
          if (mPlaylist != null) {
            final AudioItem trackAt = mPlaylist.getItem(trackIndex);
            // Only downloadable, non-live items are downloaded. Groups 11 and 12 differ only in
            // the last boolean passed to downloadFile and in the AUTOPLAY extra.
            if (trackAt != null && trackAt.isDownloadable()
                    && !trackAt.getTrackType().isLiveStream()) {
              // Download and play when done.
              if (mAudioCacheService != null) {
                mAudioCacheService.downloadFile(trackAt.getUri(), false, true);
              } else {
                Intent intent = new Intent(
                        "com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", trackAt.getUri());
                intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          break;

        case 12:
          if (mPlaylist != null) {
            final AudioItem trackAt = mPlaylist.getItem(trackIndex);
            if (trackAt != null && trackAt.isDownloadable()
                    && !trackAt.getTrackType().isLiveStream()) {
              if (mAudioCacheService != null) {
                mAudioCacheService.downloadFile(trackAt.getUri(), false, false);
              } else {
                Intent intent = new Intent(
                        "com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", trackAt.getUri());
                intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        case 13:
          // Cancelling needs a bound cache service; unlike download and delete, there is no intent
          // fallback.
          if (mPlaylist != null && mAudioCacheService != null) {
            final AudioItem trackAt = mPlaylist.getItem(trackIndex);
            if (trackAt != null) {
              mAudioCacheService.cancelDownload(trackAt.getUri());
            }
          }
          break;

        // Groups 14 and 15 both simply play the chosen track.
        case 14:
          playTrack(trackIndex);
          break;

        case 15:
          playTrack(trackIndex);
          break;

        case 16:
          if (mAudioService != null && mPlaylist != null) {
            // Pause the track if it's in the service's playlist.
            if (mPlaylist.isSameAs(mAudioService.getPlaylist())
                    && mPlaylist.isValidIndex(trackIndex)) {
              // Pause is sent only when this list is the service's and the index is valid;
              // auto-resume is turned off first.
              mAudioService.updatePlaylist();
              mAudioService.setAutoResume(false);

              Intent intent = new Intent(
                      mAudioService.getPauseAction(),
                      null,
                      this,
                      mAudioService.getClass());
              startService(intent);
            }
          }
          break;

        case 17:
          if (mAudioService != null && mPlaylist != null) {
            // Stop the track if it's in the service's playlist.
            if (mPlaylist.isSameAs(mAudioService.getPlaylist())
                    && mPlaylist.isValidIndex(trackIndex)) {
              // Stop follows the same guard and steps as pause, with the service's stop action.
              mAudioService.updatePlaylist();
              mAudioService.setAutoResume(false);

              Intent intent = new Intent(
                      mAudioService.getStopAction(),
                      null,
                      this,
                      mAudioService.getClass());
              startService(intent);
            }
          }
          break;

        case 18:
          if (mAudioService != null && mPlaylist != null) {
            // Reset the track's progress, stopping it first if it's in the service's playlist.
            boolean refresh = false;
            // For this list, the player is released before the stored progress is set to 0. For
            // another list, only the progress is reset, and that needs the cache service.
            if (mPlaylist.isSameAs(mAudioService.getPlaylist())
                    && mPlaylist.isValidIndex(trackIndex)) {
              mAudioService.updatePlaylist();
              mAudioService.setAutoResume(false);
              mAudioService.releasePlayer();
              if (mAudioCacheService != null) {
                mAudioCacheService.setProgress(mPlaylist.getItemUri(trackIndex), 0);
              }

              refresh = true;
            } else if (mAudioCacheService != null) {
              mAudioCacheService.setProgress(mPlaylist.getItemUri(trackIndex), 0);
              refresh = true;
            }

            // Rows are redrawn only when a reset actually happened.
            if (refresh) {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case 19:
          // Delete the cached track.
          if (mPlaylist != null) {
            AudioItem trackAt = mPlaylist.getItem(trackIndex);
            if (trackAt != null) {
              // Deletes directly through a bound cache service, or otherwise by sending a DELETE
              // intent with the item's URI.
              if (mAudioCacheService != null) {
                mAudioCacheService.deleteItem(trackAt.getUri());
              } else {
                Intent intent = new Intent(
                        "com.dorvarel.qiraatalquran.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", trackAt.getUri());
                startService(intent);
              }
            }
          }
          break;

        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    } else {
      // An item id of -1 has no list position, so it goes to the superclass.
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Builds the context menu for a playlist item.
   *
   * @param menu     The menu to populate.
   * @param view     The clicked view.
   * @param menuInfo The menu context info.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    // menuInfo is cast to AdapterContextMenuInfo, which the list registered in onCreate supplies
    // for its rows.
    super.onCreateContextMenu(menu, view, menuInfo);
    AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) menuInfo;

    // See if the desired item exists, and if so, add the track info option.
    final int trackIndex = mScrollPos + info.position;
    // Nothing is added for an index outside the playlist. Each item id is the list position, so
    // onContextItemSelected can rebuild the track index.
    if (mPlaylist != null && mPlaylist.isValidIndex(trackIndex)) {
      AudioItem item = mPlaylist.getItem(trackIndex);

      if (item != null) {
        menu.setHeaderTitle(item.getTitle());
        // Track info is offered only when the row has an item; its title becomes the menu header.
        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Optionally add ringtone, notification sound, alarm tone and share options.
      if (mShowRingtoneOption && hasCellularPhone()) {
        // The ringtone entry needs both its flag and a phone radio.
        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
      }

      if (mShowNotificationOption) {
        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (mShowAlarmOption) {
        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (mShowShareOption) {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /** We have a number of auxiliary dialogs to display. */
  @Override
  protected Dialog onCreateDialog(int index) {
    // Dialogs are built once per id by the platform and refilled in onPrepareDialog each time they
    // are shown.
    final Dialog dialog;
    switch (index) {
      case DIALOG_ERROR:
        dialog = DialogFactory.create(this);
        break;

      case DIALOG_TRACK_INFO:
        // The inflated view is kept so that onPrepareDialog can fill it and onSaveInstanceState
        // can read its scroll position.
        mTrackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(mTrackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogOkClickListener(this))
                .setOnCancelListener(new DialogCancelListenerOne(this))
                .create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        // An indeterminate spinner shown while onPrepareDialog's loader runs. Cancelling it goes
        // to DialogCancelTaskListener.
        final ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogCancelTaskListener(this));
        break;

      default:
        dialog = super.onCreateDialog(index);
        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The list menu is inflated first and the default options after it, so both sets appear in
    // that order.
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share provider is given a fresh share intent each time the menu is built.
    if (mShowShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareActionProvider != null) {
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          shareActionProvider.setShareIntent(createShareIntent());
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Add the default options.
    inflater.inflate(R.menu.default_options_menu, menu);
    // mRefreshItem is kept only when the refresh action is wanted; a progress request made earlier
    // is applied now.
    if (mNeedRefreshAction) {
      mRefreshItem = menu.findItem(R.id.refresh);
      if (mStartProgressOnActionReady) {
        showProgressAction();
      }
    } else {
      mRefreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  /** Cancel the track info task and release the views. */
  @Override
  protected void onDestroy() {
    // Cancels any running track info loader and drops the references to the pending item, the
    // service and the background image.
    LifecycleHelper.onDestroy(this);
    super.onDestroy();
    if (mTrackInfoLoader != null) {
      mTrackInfoLoader.cancel(true);
      mTrackInfoLoader = null;
    }

    mPendingInfoItem = null;
    mAudioService = null;
    // Both image and background drawables are cleared before the view reference is dropped.
    if (backgroundImageView != null) {
      backgroundImageView.setImageDrawable(null);
      backgroundImageView.setBackgroundDrawable(null);
      backgroundImageView = null;
    }
  }

  /** Handle track selection from playlist.
   * @param list The list that was clicked.
   * @param view The view.
   * @param index The selection index in the list.
   * @param id The row id of the selected item.
   */
  @Override
  protected void onListItemClick(ListView list, View view, int index, long id) {
    // The tapped position plus mScrollPos gives the track index; a negative result is not played.
    final int trackIndex = mScrollPos + index;
    if (trackIndex >= 0) {
      playTrack(trackIndex);
    }

    super.onListItemClick(list, view, index, id);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // handled starts true; items that leave it false go on to UiHelper.handleMenuItem and then to
    // the superclass.
    boolean handled = true;
    switch (item.getItemId()) {
      // The scroll position is saved before expanding, so updateListAdapter can scroll back to it
      // when the new playlist arrives.
      case R.id.refresh:
        savePreferences();
        expandPlaylist();
        break;

      case R.id.share:
        startActivity(createShareIntent());
        break;

      // Shuffle items apply the mode but return false, so UiHelper and the superclass still see
      // them.
      case R.id.shuffle_mode_on:
        setPlaylistMode(PlaylistMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        handled = false;
        break;

      // Repeat items apply only when a playlist exists; otherwise they are passed on as unhandled.
      case R.id.repeat_mode_off:
        if (mPlaylist != null) {
          setRepeatMode(RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (mPlaylist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (mPlaylist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;

      // This always shows the no-current-track toast, whatever is playing.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.stop:
        if (mAudioService != null) {
          Intent audioIntent = new Intent(
                  mAudioService.getStopAction(),
                  null,
                  this,
                  mAudioService.getClass());
          startService(audioIntent);
        }
        break;

      default:
        handled = false;
        break;
    }

    // Short-circuit order: once handled here, UiHelper and the superclass are not asked.
    return handled || UiHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
  }

  /** Save our current state. */
  @Override
  protected void onPause() {
    // Scroll and player state are saved on every pause.
    LifecycleHelper.onPause(this);
    super.onPause();
    savePreferences();
    mRetainingConfig = false;
  }

  /** Fill in the track info dialog, or start fetching the track info. */
  @Override
  protected void onPrepareDialog(int index, Dialog dialog) {
    // For the info dialog, shows the stored fields. For the getting-info dialog, starts the loader
    // that fills them.
    super.onPrepareDialog(index, dialog);
    if (index == DIALOG_TRACK_INFO) {
      // Fields fill only when the visible flag is set and the view exists. Each section has a
      // heading, a divider line and text: all three show when the text is non-empty, and all hide
      // when it is empty.
      if (mTrackInfoDialogIsVisible && mTrackInfoView != null) {
        TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // An empty or null title shows the track_has_no_title string instead.
          if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
            titleView.setText(mTrackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeadingView = mTrackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = mTrackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
        if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }

          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }

          if (artistView != null) {
            artistView.setText(mTrackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }

          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }

          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        View albumHeadingView = mTrackInfoView.findViewById(R.id.album_heading);
        View albumLineView = mTrackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
        if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }

          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }

          if (albumView != null) {
            albumView.setText(mTrackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }

          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }

          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }

        View yearHeadingView = mTrackInfoView.findViewById(R.id.year_heading);
        View yearLineView = mTrackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
        if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }

          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }

          if (yearView != null) {
            yearView.setText(mTrackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }

          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }

          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeadingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
        if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }

          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }

          if (shoutcastView != null) {
            shoutcastView.setText(mTrackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }

          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }

          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        View descriptionHeadingView = mTrackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = mTrackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
        if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }

          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }

          if (descriptionView != null) {
            descriptionView.setText(mTrackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            // The saved scroll position is applied in a posted runnable, so it runs after layout,
            // when the scroll view knows its content height.
            final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new ScrollRunnable170891(this, scrollView));
            }
          }
        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }

          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }

          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    } else if (index == DIALOG_GETTING_TRACK_INFO) {
      // Start fetching the track info of the pending item.
      final AudioItem item = mPendingInfoItem;
      // Needs the item stored by the context menu; without one, an error runnable is posted
      // instead.
      if (item != null) {
        if (item.getTrackType().isLiveStream()) {
          // A live stream is fetched only when its URI differs from mShoutcastHtml; otherwise
          // empty metadata is shown straight away.
          if (isNewHtml(item.getUri())) {
            mPendingInfoItem = item;
            TrackListenerRadioOne listener = new TrackListenerRadioOne(this, item);
            HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
            mTrackInfoLoader = fetchTask;
            fetchTask.execute(item.getUri());
          } else {
            showMetadataLater(item, TrackMetadata.empty());
          }
        } else {
          // Non-live items use a callback listener. Assets go through AssetLoadTask, and
          // everything else through StreamLoadTask.
          mPendingInfoItem = item;
          TrackInfoCallbackOne listener = new TrackInfoCallbackOne(this, item);
          if (item.isAsset()) {
            AssetLoadTask assetTask = new AssetLoadTask(listener);
            mTrackInfoLoader = assetTask;
            try {
              String resource = item.getUri();
              String folder = mPlaylist != null ? mPlaylist.getFolder() : null;
              // An asset path is prefixed with the playlist folder when there is one; folder "a"
              // and URI "b.mp3" open "a/b.mp3". No mPlaylist yet means no folder.
              if (folder != null && !"".equals(folder)) {
                resource = folder + "/" + resource;
              }

              AssetFileDescriptor assetFD = getAssets().openFd(resource);
              assetTask.execute(assetFD);
            } catch (IOException e) {
              // If openFd fails, the loader and pending item are cleared, so no fetch is saved as
              // running, and TrackLoadedRunnable is posted.
              e.printStackTrace();
              mTrackInfoLoader = null;
              mPendingInfoItem = null;
              if (handler != null) {
                handler.post(new TrackLoadedRunnable(this, item));
              }
            }
          } else {
            StreamLoadTask streamTask = new StreamLoadTask(listener);
            mTrackInfoLoader = streamTask;
            streamTask.execute(item.getUri());
          }
        }
      } else if (handler != null) {
        handler.post(new ShowTrackErrorRunnable(this));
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
    // Only expandable playlists reload. EXPANDED status expands again, SAVED loads with the
    // one-day max age, and any other status does nothing.
    if (mPlaylistIsExpandable) {
      LifecycleHelper.onRestart();

      // If the playlist is expanded, expand it again; if it's saved, load it.
      PlaylistStatus status = Radio170891_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
      }
    }
  }

  /** Restore the saved list state. */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Kept until onResume, which applies it to the list view.
    mSelectedItemState = savedInstanceState.getParcelable("listState");
  }

  /** Finish initializing controls. */
  @Override
  protected void onResume() {
    super.onResume();
    // The saved list state is applied once and then dropped, so later resumes do not reset the
    // scroll.
    if (mSelectedItemState != null) {
      getListView().onRestoreInstanceState(mSelectedItemState);
      mSelectedItemState = null;
    }
    LifecycleHelper.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Sets the flag before the superclass returns its instance; onPause clears it.
    mRetainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  /** Save our current state. */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The keys below match the reads in onCreate; a renamed key on one side would lose that value
    // on rotation.
    mSelectedItemState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", mSelectedItemState);
    // Stored only while a fetch is pending, which onCreate reads as track info being fetched.
    if (mPendingInfoItem != null) {
      // Indicate that we may be loading track info.
      outState.putParcelable("GettingTrackInfo", mPendingInfoItem);
    }

    outState.putString("LastBad7Html", mShoutcastHtml);
    outState.putBoolean("ShowingTrackInfo", mTrackInfoDialogIsVisible);
    // The scroll position is read only while the info dialog is shown; otherwise the last stored
    // value is not written.
    if (mTrackInfoDialogIsVisible && mTrackInfoView != null) {
      // Save scroll position of track info view when it's visible.
      View trackInfoScrollView = mTrackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScrollView != null) {
        mTrackInfoScrollPos = trackInfoScrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", mTrackInfoScrollPos);
      }
    }

    outState.putString("TrackInfoTitle", mTrackInfoTitle);
    outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
    outState.putString("TrackInfoArtist", mTrackInfoArtist);
    outState.putString("TrackInfoYear", mTrackInfoYear);
    outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
    outState.putString("TrackInfoDescription", mTrackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", mStartProgressOnActionReady);
    outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
    outState.putString("StatusText", mStatus);
  }

  /** Bind to the audio service and register the broadcast receivers. */
  @Override
  protected void onStart() {
    // Binds the audio service, binds the cache service when no autoplay is pending, registers
    // three receivers, then refreshes the now-playing display.
    super.onStart();
    LifecycleHelper.onStart(this);

    // Refresh theme in the action bar.
    UiHelper.updateActionBar(getSupportActionBar(), themeIndex);
    // The play mode is read again on every start, so a changed preference takes effect without
    // recreating the activity.
    mPlaybackMode = PodcastPreferences.getDefaultPlayMode(this);
    // Binds only when neither connected nor already requested, for example when a bind from
    // playTrack is still waiting.
    if (!mServiceConnected && !mBindCalled) {
      mBindCalled = true;

      Intent intent = new Intent(
              "com.dorvarel.qiraatalquran.audio.action.START",
              null,
              this,
              AudioService.class);

      intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
      bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound the same way; its connection loads this screen's cache file.
    if (!mAutoPlayPending) {
      // The cache service is bound with auto-create; its connection object handles the result.
      bindService(new Intent(this, AudioCacheService.class), mCacheConnection,
              Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null, so repeated starts do
    // not register twice.
    if (mAudioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
      filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
      filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
      filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      mAudioServiceReceiver = new AudioServiceReceiver();
      if (mAudioServiceReceiver != null) {
        registerReceiver(mAudioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter =
              new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
    if (mPlaylistReceiver == null) {
      IntentFilter filter = new IntentFilter(
              "com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
              "com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
              "com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
              "com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      mPlaylistReceiver = new PlaylistManagerReceiver();
      if (mPlaylistReceiver != null) {
        registerReceiver(mPlaylistReceiver, filter);
      }
    }

    // Update album art, playback buttons, and seekbar.
    refreshNowPlaying();
  }

  /** Save the playlist, unbind from the service and unregister the receivers. */
  @Override
  protected void onStop() {
    // Saves the playlist, cancels any info task, unbinds, unregisters the receivers and clears
    // cached views.
    super.onStop();

    // Saves only expandable playlists, and only when the manager is not already saving or
    // expanding.
    if (mPlaylistIsExpandable && !Radio170891_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (mTrackInfoTask != null) {
      mTrackInfoTask.cancel(true);
      mTrackInfoTask = null;
    }

    // A bind still waiting for its connection callback is released too.
    if (mServiceConnected || mBindCalled) {
      // Unbinds with the same connection object that was bound, then resets both flags so onStart
      // binds again.
      unbindService(mAudioConnection);
      mServiceConnected = false;
      mBindCalled = false;
    }

    // The cache connection is unbound only while an autoplay is pending, and that flag is then
    // cleared.
    if (mAutoPlayPending) {
      unbindService(mCacheConnection);
      mAutoPlayPending = false;
    }

    if (mAudioServiceReceiver != null) {
      unregisterReceiver(mAudioServiceReceiver);
      mAudioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (mPlaylistReceiver != null) {
      unregisterReceiver(mPlaylistReceiver);
      mPlaylistReceiver = null;
    }

    // Dropping the cached views forces fresh lookups; for example, refreshNowPlaying sets the
    // title again after the next start.
    mCurrentTrackTitle = null;
    mSeekBar = null;
    // The progress action is hidden because the menu may be rebuilt before the manager reports
    // again.
    hideProgressAction();
    LifecycleHelper.onStop(this);
  }

  @Override
  protected void onUserLeaveHint() {
    // Nothing to do.
  }

  /** Receiver class for handling playlist manager events. */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Inner receiver with access to the activity's fields. Loaded and expanded both replace
     * mPlaylist and sync it, not-loaded triggers an expand, and errors only hide the progress
     * action when expanding failed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean updatePlayer;
      final String action = intent.getAction();
      if ("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {
        // Only hand the new playlist to the service if it has none or is playing ours.
        updatePlayer = mAudioService != null
                && (mAudioService.getPlaylist() == null
                || mAudioService.getPlaylist().isSameAs(mPlaylist));

        // The mode is read before mPlaylist is replaced, so the new list keeps the old list's
        // mode; repeat is reset to OFF.
        PlaylistMode mode = getPlaylistMode();
        RepeatMode repeatMode = RepeatMode.OFF;
        // The playlist comes from the manager's static getter, not from the broadcast intent. A
        // null result leaves everything as it was.
        Playlist playlist = Radio170891_PlaylistManager.getPlaylist();
        if (playlist != null) {
          mPlaylist = playlist;
          mPlaylist.setRepeatMode(repeatMode);
          mPlaylist.setPlaylistMode(mode);
          // The sync runs before the adapter update, so the list shows the current index carried
          // over from the service.
          syncServicePlaylist(mPlaylist);
          updateListAdapter(getListView());
          // A freshly loaded list is saved straight back through the manager.
          savePlaylist();
          if (updatePlayer) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.updatePlaylist();
          }

          // Update the playlist button state.
          refreshNowPlaying();

          // When this list is active but paused, the progress timer blinks the time display again
          // after a reload.
          if (mAudioService != null && isPlaylistActive()
                  && mAudioService.getState() == PlaybackState.Paused) {
            if (mProgressHelper != null) {
              mProgressHelper.start();
            }
          }
        }
      } else if ("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        // A failed load falls back to expanding from resources, which shows the progress action
        // until done.
        expandPlaylist();
      } else if ("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        // Only hand the new playlist to the service if it has none or is playing ours.
        updatePlayer = mAudioService != null
                && (mAudioService.getPlaylist() == null
                || mAudioService.getPlaylist().isSameAs(mPlaylist));

        PlaylistMode mode = getPlaylistMode();
        RepeatMode repeatMode = RepeatMode.OFF;
        Playlist playlist = Radio170891_PlaylistManager.getPlaylist();
        if (playlist != null) {
          mPlaylist = playlist;
          mPlaylist.setRepeatMode(repeatMode);
          mPlaylist.setPlaylistMode(mode);
          syncServicePlaylist(mPlaylist);
          updateListAdapter(getListView());
          if (updatePlayer) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.updatePlaylist();
          }
        }

        // Hidden even when the manager returned no playlist, so the spinner never stays after an
        // expand finishes.
        hideProgressAction();
      } else if ("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
        // Nothing to do.
      } else if ("com.dorvarel.qiraatalquran.Radio170891.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
        // Only ERROR_EXPANDING acts, by hiding the progress action. A status name that is not a
        // PlaylistStatus makes valueOf throw.
        String playlistStatus =
                intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status) {
            case ERROR_EXPANDING:
              hideProgressAction();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /** Broadcast Receiver class for handling Intents broadcast by the AudioService. */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Every broadcast is dropped unless the service is playing this activity's playlist, so
      // another list's playback leaves this screen untouched.
      final String action = intent.getAction();
      // Ignore if this activity's playlist is not the service's playlist.
      if (isPlaylistActive()) {
        BaseAdapter adapter;
        if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
          final String state = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
          intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);
          // The STATE extra must name a PlaybackState constant. The adapter is redrawn after every
          // state, including unknown ones.
          switch (PlaybackState.valueOf(state)) {
            case Preparing:
            {
              if (mAudioService != null) {
                // Set the track name.
                setTitleText(mAudioService.getNowPlayingText());
              }

              // Preparing shows pause right away, stops the blink, and zeroes the seek bar and
              // time so nothing is left from the previous track.
              updatePlayPauseButtons(true);
              // When a new track starts preparing, the blinking stops and the seek bar and time
              // are reset to zero. This clears any leftover position from the previous track.
              if (mProgressHelper != null && mTimeCurrentView != null) {
                mProgressHelper.stop();
                mTimeCurrentView.setVisibility(View.VISIBLE);
              }

              // Reset the seekbar and time indicator.
              if (mSeekBar != null) {
                mSeekBar.setProgress(0);
              }

              setTimeText("0:00");
            }
            break;

            case Playing:
            {
              // Playing refreshes the title and time. The blink stops so the time label stays
              // visible.
              refreshNowPlaying();
              updatePlayPauseButtons(true);
              // While playing, the blinking stops and the time label is made visible.
              if (mProgressHelper != null && mTimeCurrentView != null) {
                mProgressHelper.stop();
                mTimeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            break;

            case Stopped:
            {
              // Only this branch looks up the seek bar lazily. The other branches use it only if
              // it is already set.
              if (mSeekBar == null) {
                mSeekBar = (SeekBar) findViewById(R.id.seekbar);
              }

              if (mSeekBar != null) {
                mSeekBar.setProgress(0);
              }

              setTimeText("0:00");
              updatePlayPauseButtons(false);
              if (mProgressHelper != null && mTimeCurrentView != null) {
                mProgressHelper.stop();
                mTimeCurrentView.setVisibility(View.VISIBLE);
              }

              // Clear now playing text.
              if (mStatus != null && !mStatus.equals(getString(R.string.no_track))) {
                setTitleText("");
              }
            }
            break;

            case Paused:
            {
              // Paused shows play and starts the timer that blinks the time label.
              updatePlayPauseButtons(false);
              // While paused, the timer blinks the time label.
              if (mProgressHelper != null) {
                mProgressHelper.start();
              }
            }
            break;

            default:
              break;
          }

          // Update adapter bindings.
          adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {
          // The seek bar and the time label both use the SEEK_POSITION extra, 0 if absent; without
          // a seek bar only the time changes.
          if (mSeekBar != null) {
            final int seekPosition =
                    intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
            mSeekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
          } else {
            final int seekPosition =
                    intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Now playing text; update appropriate text field.
          String description =
                  intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no-track string. While stopped, any other text is blanked
          // unless the status already reads no-track.
          if (description == null || description.length() == 0) {
            description = getString(R.string.no_track);
          } else {
            // Don't show now playing text while stopped.
            if (mAudioService != null &&
                    mAudioService.getState() == PlaybackState.Stopped) {
              if (mStatus != null && !mStatus.equals(getString(R.string.no_track))) {
                description = "";
              }
            }
          }

          setTitleText(description);
        } else if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)) {
          // No action for now.
        } else if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
          // A service error replaces the title text only when a message is present.
          final String status =
                  intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
          if (status != null) {
            setTitleText(status);
          }
        } // Ignore unknown actions.
      } // else, Ignore; this activity's playlist is not current.
    }
  }

  /** Broadcast Receiver class for Intents broadcast by the AudioCacheService. */
  public static class AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio170891 mActivity;

    @Override
    public void onReceive(Context context, Intent intent) {
      // No action here for now.
    }
  }

  /** Broadcast Receiver class for handling Intents broadcast by the SetRingtoneService. */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Both registered actions, RINGTONE_SET and ERROR, are accepted and ignored.
      final String action = intent.getAction();
      if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Ignore; no action here for now.
      } else if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action)) {
        // Ignore; no action here for now.
      }
    }
  }
}
