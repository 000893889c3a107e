/*
 * Shows one radio playlist as a list and controls its playback. Play, pause, stop, previous and
 * next requests go to AudioService as intents, and the service's broadcasts update the title, the
 * time and the buttons. The playlist is either built straight from string-array resources or, when
 * Playlist.isExpandable says so, loaded, expanded and saved as a JSON file by
 * Radio170887_PlaylistManager, which reports back by broadcast. onStart binds AudioService and
 * AudioCacheService and registers three receivers, and onStop releases each binding and receiver
 * it made. A context menu offers track info, fetched by a background task behind a progress
 * dialog, plus ringtone-type sounds and sharing. List position and the shuffle and repeat modes
 * persist in shared preferences, and dialog and status state survive recreation through the saved
 * Bundle.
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

/**
 * Activity that lists the tracks of the Radio170887 playlist and controls
 * their playback through the {@link AudioService}.
 */
public class Radio170887 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Shared by every instance; onCreate passes its get(this, "list") result to
     * UiHelper.setupActionBar.
     */
    private static ThemeProvider sTheme = new ThemeProvider();
    /**
     * Flag returned by logState(); no code in this class sets it to anything but true.
     */
    private static boolean sEnabled = true;

    /**
     * Theme index, -1 until onCreate resolves it through UiHelper.getThemeIndex. After that it is
     * reused for the action bar in onStart and for the station name in the share fallback text.
     */
    int  themeId = -1;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState writes it only while the
     * dialog is showing, refreshTrackInfo resets it to 0, and onCreate restores it with a default
     * of 0.
     */
    int  trackInfoScrollY;

    /**
     * The trackInfo fields hold the texts of the track info dialog. setTrackInfo fills them,
     * onPrepareDialog shows each section only when its text is non-empty, and all of them
     * round-trip through the saved Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by setTrackInfo from TrackMetadata, or "" when no usable
     * metadata was obtained.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Content view of the info dialog, inflated in onCreateDialog and searched later by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * The playlist the list shows. It is null until one is built from resources or delivered by
     * the playlist manager, and PlaylistManagerReceiver replaces it whole on each load or expand.
     */
    Playlist playlist;
    /**
     * Item whose track info is being fetched. It is set before showDialog(PROGRESS_DIALOG), read
     * by onPrepareDialog to choose the fetch task, and saved under "GettingTrackInfo" so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch. onDestroy cancels it, and postTrackInfo and releaseTrackInfoTask
     * clear it.
     */
    TrackInfoTask pendingTask;
    /**
     * Value that isNewMetadata compares against. It is volatile, so a write made on another thread
     * is seen by the UI thread.
     */
    volatile String lastBad7Html;

    /**
     * Overwritten in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Action bar refresh item. It is null before the menu exists or when refresh is unavailable,
     * and showProgress puts an indeterminate spinner in it.
     */
    private MenuItem refreshItem;

    CacheStore trackLoader;

    /**
     * List view state captured by onSaveInstanceState, read back in onRestoreInstanceState and
     * applied once in onResume.
     */
    private Parcelable listState;

    // Current position of the playing track
    TextView timeCurrentView;
    /**
     * Looked up lazily in the Stopped branch of AudioServiceReceiver and dropped in onStop.
     */
    SeekBar seekBar;
    /**
     * Cached title view, found lazily by setTrackTitle. playTrack and onStop set it to null, which
     * makes the next refreshPlayback reload the now playing text from the service.
     */
    private TextView trackTitleView;

    /**
     * One Toast reused by showToast, so each new message replaces the text of the same Toast.
     */
    private Toast toast;

    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText", and the receiver compares it
     * with the no_track string before blanking the title.
     */
    String statusText;

    /**
     * Bound audio service. isPlaylistPlaying returns false while it is null, so code reached only
     * after a true result from that method can call it directly.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * Cleared in onStop after the cache service is unbound; onStart binds the cache service again
     * only while this is false.
     */
    boolean serviceBound = false;
    /**
     * True while the info dialog should show its fields. When it is restored as true, onCreate
     * asks the playlist manager for the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    boolean cacheEnabled;

    /**
     * Set while the activity is being recreated for a configuration change.
     */
    private boolean retainingConfig;

    /**
     * When set, the next refreshList that has both a playlist and a service may start track 0.
     * onCreate starts each instance with it false.
     */
    boolean pendingRestore;

    /**
     * Together with bindRequested, this keeps at most one audio service bind outstanding.
     * bindRequested marks a bindService call, serviceConnected marks a finished connection, and
     * onStop unbinds when either is set.
     */
    boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * True when the track resources call for the playlist manager. It decides whether onRestart
     * reloads or re-expands and whether onStop saves, and it is kept in the saved Bundle.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is only ever set to true for expandable
     * playlists.
     */
    private boolean refreshAvailable;

    /**
     * Offset added to list positions to get playlist track numbers.
     */
    private int trackOffset;

    /* Context menu options */
    private boolean ringtoneEnabled = false;
    /**
     * These flags control both whether onCreateContextMenu adds the matching item and whether
     * onContextItemSelected acts on it.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action provider item.
     */
    private boolean shareMenuEnabled = false;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created on the thread that constructs the activity; track info results are posted to its
     * queue.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation at the time the activity was created.
     */
    private int lastRotation = -1;

    /**
     * Updates the elapsed time display while a track is playing.
     */
    Runnable timeTicker = new ProgressUpdater170887(this);

    /* Timer driving the time display indicator. */
    ProgressTimer progressIndicator = new ProgressTimer(new BlinkTask170887(this));

    /**
     * Kept as fields because unbindService must receive the same connection instance that was
     * passed to bindService.
     */
    private ServiceConnection audioConnection = new PlaybackConnection170887(this);
    private ServiceConnection cacheConnection = new CacheConnection170887(this);

    /**
     * Brings the title, the elapsed time and the play/pause buttons in line with the service, but
     * only when this activity's playlist is the one the service holds. While playing, it posts
     * timeTicker on the time view one second (1000 ms) later, one post per call.
     */
    final void refreshPlayback()
    {
        if (audioService != null
                &&  isPlaylistPlaying() == true)
        {
            if (audioService.hasCurrentTrack() == true)
            {
                // The title is reloaded only when the cached view is gone, which playTrack and
                // onStop force by nulling it.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String s;
                // A position of -1 from the service is shown as "0:00".
                if (seekPosition != -1)
                {
                    s = TimeFormatter.format(seekPosition);
                }
                else
                {
                    s = "0:00";
                }
                setTimeText(s);
                if (audioService.isPlaying() == true
                        && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(timeTicker, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // The buttons follow the service's playing flag even when it has no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds the "listening to" text for an item. It takes the title, then the non-empty artist,
     * album and year in brackets joined by ", ", then the URI when showsUri is set. Without a
     * title it uses the URI alone, and with no item or nothing to show it returns "". For example,
     * title "T", artist "A", no album and year "Y" gives "T (A, Y)" before wrapping.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying;

        if (item != null)
        {
            nowPlaying = item.getTitle();
            if (nowPlaying != null
                    &&  nowPlaying.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = (artist != null
                        &&  artist.length() > 0);
                boolean hasAlbum = (album != null
                        &&  album.length() > 0);
                boolean hasYear = (year != null
                        &&  year.length() > 0);
                // Brackets are added only when at least one of the three parts is present, so a
                // bare title stays without them.
                if (hasArtist == true || hasAlbum == true || hasYear == true)
                {
                    nowPlaying += " (";
                    // The three branches make sure the first part present has no leading comma.
                    // For example, album "B" with year "Y" and no artist gives "(B, Y)".
                    if (hasArtist == true)
                    {
                        nowPlaying += artist;
                        if (hasAlbum == true)
                        {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear == true)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum == true)
                    {
                        nowPlaying += album;
                        if (hasYear == true)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear == true)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The URI is appended only on the title path; without a title the URI already is
                // the whole text.
                if (item.showsUri() == true)
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.getUri();
                }
            }
            else
            {
                String url = item.getUri();
                if (url != null
                        &&  url.length() > 0)
                {
                    nowPlaying = item.getUri();
                }
                else
                {
                    nowPlaying = "";
                }
            }
        }
        else
        {
            nowPlaying = "";
        }
        // Non-empty text is wrapped in the listening_to format; empty text gives "".
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Asks SetRingtoneService to install a track as the sound of a RingtoneManager type. The
     * checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream and, for TYPE_RINGTONE only, a phone radio. Each failed check shows a long Toast and
     * starts nothing.
     */
    private void startSetRingtone(int trackNumber, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the could-not-get-item
                // message.
                if (playlist.isValidIndex(trackNumber) == true)
                {
                    item = playlist.getItem(trackNumber);
                }
                if (item != null)
                {
                    if (item.getTrackType().isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSetTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() == false
                            && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the playlist's folder and the sound type travel to the service
                        // as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", item);
                        String folder = playlist.getFolder();
                        intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. Callers pass 0 or 86,400,000 (24 × 60 × 60 × 1000, one
     * day).
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dorvarel.qiraatalquran.Radio170887.PlaylistManager.action.LOAD", null, this, Radio170887_PlaylistManager.class);
        intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170887_playlist.json");
        intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Gets the current playlist mode from the playlist or, failing that,
     * the service. Without either it is {@link PlaylistMode#SEQUENTIAL}.
     * @return The current PlaylistMode.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode playlistMode = null;
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                // The service's mode is used only when no playlist is held yet, for example before
                // the manager's first broadcast.
                playlistMode = audioService.getPlaylistMode();
            }
            else
            {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Attaches the adapter or points it at the current playlist, and restores the scroll position
     * stored by saveListPosition. When a restore is pending and both playlist and service exist,
     * it may start the first track. Nothing happens for a null list.
     */
    private void refreshList(ListView list)
    {
        if (list != null)
        {
            // The adapter is created once with the radio row layout; later calls only hand it the
            // new playlist.
            if (getListAdapter() == null)
            {
                setListAdapter( new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio170887) );
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Get saved instance data
            SharedPreferences preferences;
            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // Defaults of 0 put a first run at the top of the list.
                int index = preferences.getInt("listIndex", 0);
                int y = preferences.getInt("listTop", 0);
                ListView view = getListView();
                view.setSelectionFromTop(index, y);
            }
            if (pendingRestore == true)
            {
                // pendingRestore stays set until a call finds both playlist and service, so a
                // later call can still act on it.
                if (playlist != null
                        && audioService != null)
                {
                    // Track 0 starts only when the service is stopped, or paused on a different
                    // playlist. A paused session of this same playlist is left alone.
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() == true
                            || (audioService.isPaused() == true && playlistPlaying == false))
                    {
                        playTrack(0);
                    }
                    pendingRestore = false;
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text can still be
     * saved and compared.
     */
    final void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns true for a non-null value that differs from lastBad7Html, and false for null. For
     * example, with lastBad7Html "x", "x" gives false and "y" gives true.
     */
    private boolean isNewMetadata(String html)
    {
        boolean isNewMetadata = (html != null);
        if (isNewMetadata == true)
        {
            isNewMetadata = !html.equals(lastBad7Html);
        }
        return isNewMetadata;
    }

    /**
     * Clears the pending item and task before posting, so onSaveInstanceState no longer saves a
     * finished fetch. It then queues a PendingTrackTask with the item and metadata on the handler.
     */
    private void postTrackInfo(AudioItem audioItem, TrackMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            PendingTrackTask runnable = new PendingTrackTask(this, audioItem, metadata);
            handler.post(runnable);
        }
    }

    /**
     * Fills the track info fields shown by the track info dialog.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata)
    {
        // The comparison with TrackMetadata.empty() is by reference, so only that shared instance
        // counts as empty here.
        if (metadata != null
                &&  metadata != TrackMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is placed under the item title after a blank line.
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = audioItem.getTitle() + newline + newline + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.getTitle();
            }
            // Any non-zero status reads as online. The resulting text has five lines: status,
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            String status = metadata.getStatus() != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = new StringBuilder()
                    .append(status).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate())))
                    .toString();
        }
        else
        {
            trackInfoTitle = audioItem.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are reset to "" on every call, so onPrepareDialog hides those
        // three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Checks whether the cache service holds a file for the given URI.
     */
    private boolean isCached(String uri)
    {
        // True only when the cache service is bound, the URI is non-empty and the file path the
        // service maps it to exists.
        return audioCacheService != null
                &&  uri != null
                &&  uri.length() > 0
                &&  new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * service's current track selected if it is part of the new playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing when the service is unbound or the new playlist is null. Unless the service
        // plays a different playlist, it ends by giving the service the new playlist and telling
        // it to update.
        if (audioService != null
                &&  newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            // When the service holds no playlist, the new one is handed over without a
            // carried-over index or playback state.
            if (audioPlaylist != null)
            {
                Playlist.prepare();
                // The receivers assign the new playlist to the playlist field before calling, so
                // this check is true when the service already holds that same instance; then no
                // index is carried over.
                if (audioPlaylist.isSameInstance((Object)playlist) == false)
                {
                    // Returns early, leaving the service on its own playlist, when that playlist
                    // is a different one.
                    if (audioPlaylist.isSameAs(newPlaylist) == false)
                    {
                        return;
                    }
                    int trackNumber = audioPlaylist.getCurrentIndex();
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the item is searched in the new list, first as an item and then by
                    // URI. For example, if the current item sits at index 5 of the new list, 5 is
                    // selected.
                    if (trackNumber == -1
                            || AudioItem.isSame(audioPlaylist.getItem(trackNumber), audioService.getCurrentItem()) == false)
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackNumber = newPlaylist.indexOf(audioItem);
                            if (trackNumber == -1)
                            {
                                // Try to find the file name
                                trackNumber = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        }
                        else
                        {
                            trackNumber = -1;
                        }
                    }
                    // An index the new playlist cannot hold, including -1, leaves its current
                    // index untouched.
                    if (newPlaylist.isValidIndex(trackNumber))
                    {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }
                // The service's playback state is copied so the new playlist reports playing or
                // paused like the old one.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }

    /**
     * Saves list selection and scroll position and, if a playlist is
     * available, the player state and current track.
     */
    private void saveListPosition()
    {
        // Stores the first visible row and its pixel offset, which refreshList feeds back into
        // setSelectionFromTop. For example, a list scrolled so that row 7 is first and shifted up
        // 12 px stores index 7 and top -12.
        ListView list;
        list = getListView();
        int index = list.getFirstVisiblePosition();
        View child = list.getChildAt(0);
        int y = 0;
        if (child == null)
        {
            y = 0;
        }
        else
        {
            y = child.getTop();
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", y);
                if (playlist != null)
                {
                    // Player state and current index are stored only when a playlist exists.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before this method
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Without a refresh item, the request is kept in progressPending and replayed by
     * onCreateOptionsMenu once the item exists.
     */
    private void showProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a menu created later shows no spinner.
     */
    final void hideProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Sends the playlist manager a playlist built without tracks, carrying the name, load mode,
     * current shuffle mode and owner. The intent adds the resource arrays of files, titles,
     * descriptions and types to fill it from and asks for a save afterwards. The refresh spinner
     * shows until a PLAYLIST_EXPANDED or ERROR broadcast arrives.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.dorvarel.qiraatalquran.Radio170887.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio170887_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this)
                .setName("Radio170887/radio_playlist_610289_137436_170887")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        // If build returns null, the list is refreshed with the playlist already held and the user
        // is told.
        if (playlist != null)
        {
            // The playlist travels through a static setter, not the intent, so it must be set
            // before startService.
            Radio170887_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", R.array.Radio170887_track_files);
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio170887_track_titles);
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio170887_track_descriptions);
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio170887_track_types);
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170887_playlist.json");
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            ListView listView = getListView();
            refreshList(listView);
        }
    }

    /**
     * Sets the playlist mode. This method will set the playlist's mode and,
     * if the audio service is available, the mode of the service's playlist.
     * It is then saved in shared preferences.
     *
     * @param playlistMode The new playlist mode.
     *
     * @param message An optional message that will be displayed when this
     * method executes.
     */
    private void setShuffleMode(PlaylistMode playlistMode, String message)
    {
        // Save and apply properties
        if (playlist != null)
        {
            // The activity's playlist and the service's playlist are set separately, because they
            // can be different objects.
            playlist.setPlaylistMode(playlistMode);
        }
        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null)
        {
            audioPlaylist.setPlaylistMode(playlistMode);
        }
        // The mode is stored by name in the shared "AudioActivity" preferences file, the same file
        // that holds REPEAT_MODE.
        SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (message != null  && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and to the local playlist and stores its name under
     * REPEAT_MODE, which the repeat toggle in onClick reads back. A non-empty message is shown as
     * a Toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null  && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Turns play/pause buttons on and off depending on isPlaying.
     *
     * @param isPlaying If true and this playlist is the one being played,
     * the Play button will be turned off and the Pause button will be
     * turned on. Otherwise the Pause button will be turned off and the
     * Play button will be turned on.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A true flag becomes false when another playlist is playing, so this list shows Play
        // while a different one plays.
        boolean playlistPlaying = isPlaying;
        if (isPlaying == true)
        {
            playlistPlaying = isPlaylistPlaying();
        }

        // Each button is looked up only while its field is null; onCreate normally fills it.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playlistPlaying == true)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playlistPlaying == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks to see if the playlist being played is the same as the current
     * playlist.
     *
     * @return True if the audioService reference and the current playlist
     * are valid and the service playlist is the same as the current playlist.
     */
    final boolean isPlaylistPlaying()
    {
        // Returns false when either reference is null, so callers may use audioService after a
        // true result.
        boolean isPlaylistPlaying = false;
        if (audioService != null
                &&  playlist != null)
        {
            isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlaylistPlaying;
    }

    /**
     * Checks to see if the device has phone service.
     * @return True if the device has telephone services
     */
    private boolean hasPhoneService()
    {
        // Phone service is assumed when the TelephonyManager cannot be obtained.
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int n = tm.getPhoneType();
            hasPhoneService = (n != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneService;
    }

    /**
     * Starts a track of this playlist. It selects the track, gives the service the playlist with
     * auto-resume off, and sends the play action with the index as TRACK_INDEX. If not connected
     * yet it also binds with that intent; otherwise it refreshes the controls at once.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
        // The playlist index has already moved even when nothing is sent because the adapter has
        // no item there or the service is unbound.
        if (audioItem != null
                &&  audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the view makes the next refreshPlayback reload the service's now playing
            // text.
            trackTitleView = null;
            if (serviceConnected == false)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayback();
            }
        }
    }

    /**
     * Creates and shows, or modifies and shows, a Toast.
     *
     * @param message Message to display to the user.
     */
    private void showToast(String message)
    {
        // A null or empty message shows nothing. The Toast is created once with empty text and
        // reused.
        if (message != null  && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The update is dropped when the layout has no time_current view.
     */
    private void setTimeText(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Returns the name of the ringtone for a selected type.
     *
     * @param type One of the <code>RingtoneManager.TYPE_</code> constants.
     *
     * @return The display name of the sound type.
     */
    private String getSetTypeName(int type)
    {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // onContextItemSelected passes only those three.
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    // Activity Overrides
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the views, theme and action bar and restores saved state, then obtains the
        // playlist. If the manager is idle it loads an expandable playlist or builds a fixed one
        // from resources; if the manager is busy the result arrives by broadcast after onStart
        // registers the receiver.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            View view;
            // setInflatedId(-1), the value of View.NO_ID, keeps the inflated control layout's own
            // id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView labelView = (TextView)view.findViewById(R.id.track_title);
                if (labelView != null)
                {
                    try
                    {
                        // A parse failure leaves the label's default color.
                        int foregroundColor = ColorParser.parse("#bebebe");
                        labelView.setTextColor(foregroundColor);
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
        }
        // Each control found gets this activity as click listener and is kept in a field for later
        // visibility changes.
        ImageButton button = (ImageButton)findViewById(R.id.play);
        if (button != null)
        {
            playButton = button;
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.pause);
        if (button != null)
        {
            pauseButton = button;
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.stop);
        if (button != null)
        {
            stopButton = button;
            button.setOnClickListener(this);
        }
        // The theme index is resolved only once per instance.
        if (themeId == -1)
        {
            themeId = UiHelper.getThemeIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            boolean haveBackButton = false;
            UiHelper.setupActionBar(actionBar, haveBackButton, sTheme.get(this, "list"));
            UiHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Registering the list makes long presses call onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio170887_background_image);
        }
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null)
        {
            // 0x7f333333 is an ARGB color whose 0x7f alpha lets roughly half of the background
            // image show through.
            frostingView.setBackgroundColor(0x7f333333);
        }

        /* Restore activity state */
        boolean trackInfoPending = false;
        // These keys mirror those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastBad7Html;
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means recreation interrupted a track info fetch.
            trackInfoPending = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only non-null status text is pushed into the title view.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        /* If the playlist manager is not busy loading or expanding,
         * either load the saved playlist or build it from resources.
         */
        pendingRestore = false;
        // Loading or building here only when the manager is idle avoids starting a second job
        // while one is running.
        if (Radio170887_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio170887_track_types, R.array.Radio170887_track_files);
            if (playlistExpandable == true)
            {
                refreshAvailable = true;
                long maxAge = 0;
                // With the info dialog showing or a fetch pending, the load asks for a maximum age
                // of 0 instead of one day (86,400,000 ms).
                if (showingTrackInfo == true
                        || trackInfoPending == true)
                {
                    maxAge = 0;
                }
                else
                {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built straight from the four resource arrays with
                // no manager round trip, so the list is filled right away.
                playlist = new PlaylistBuilder(this)
                        .setName("Radio170887/radio_playlist_610289_137436_170887")
                        .addTracks(this,
                           R.array.Radio170887_track_files,
                           R.array.Radio170887_track_titles,
                           R.array.Radio170887_track_descriptions,
                           R.array.Radio170887_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                refreshList(listView);
            }
        }
        else
        {
            // When the activity is recreated while the manager is busy, the restored expandable
            // and refresh flags are kept; only a fresh start computes them again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio170887_track_types, R.array.Radio170887_track_files);
                if (playlistExpandable == true)
                {
                    refreshAvailable = true;
                }
            }
            // The spinner comes back when an expansion is still running.
            if (Radio170887_PlaylistManager.isExpanding(this))
            {
                showProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        ActivityHelper.init(this);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The display rotation is recorded when the activity is created.
            lastRotation = display.getRotation();
        }
    }

    /**
     * When coming back from stopped with an expandable playlist, an EXPANDED status expands again
     * and a SAVED status reloads with a one-day maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        /* If the playlist is expandable, expand it again or reload
         * the saved playlist, depending on the playlist manager status.
         */
        super.onRestart();

        if (playlistExpandable == true)
        {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Radio170887_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * The list state is only stored here; onResume applies it once the list is ready.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Restores what onStop released. It reads the default player type, binds the audio service
     * unless a bind is connected or pending, binds the cache service unless bound, and registers
     * the three receivers before refreshing the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        LifecycleHelper.onStart(this);
        
        Intent intent;

        UiHelper.updateActionBar(getSupportActionBar(), themeId);

        /* Get the configured default player mode. */
        PlayerType defaultType = PodcastPreferences.getDefaultPlayMode(this);
        playerType = defaultType;

        // Both flags are checked so that only one bind is outstanding. bindRequested is cleared in
        // onStop when the binding, pending or completed, is released.
        if (serviceConnected == false
                && bindRequested == false)
        {
            // bindRequested is set before the call, so a second onStart cannot issue another bind
            // while this one is pending.
            bindRequested = true;
            intent = new Intent("com.dorvarel.qiraatalquran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        /* Bind the AudioCacheService, which loads this activity's cache file */
        if (serviceBound == false)
        {
            intent = new Intent(this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        /* Register AudioService broadcast receiver */
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        /* Register SetRingtoneService broadcast receiver */
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        /* Register PlaylistManger broadcast receiver */
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.Radio170887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170887.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Has no effect until audioService has been set.
        refreshPlayback();
    }

    /**
     * The list position is saved each time the activity leaves the foreground. retainingConfig is
     * reset and is set again only by onRetainNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);
        
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * The framework calls this during recreation for a configuration change, so retainingConfig
     * marks that case.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The saved list state is applied once and then cleared, so later resumes keep the user's own
     * scrolling.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        /* Restore the list state saved in onSaveInstanceState(). */
        if (listState != null)
        {
            ListView listView = getListView();
            listView.onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
        
    }

    /**
     * Saves the list state, a pending track info item when there is one, and the fields of the
     * info dialog, spinner, refresh action and status. onCreate reads each value back under the
     * same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        /* Save list state */
        ListView listView = getListView();
        // The state is also kept in listState, so the same object is both saved and held in the
        // field.
        listState = listView.onSaveInstanceState();
        outState.putParcelable("listState", listState);

        /* If there is a pending item, save it.
         */
        AudioItem audioItem = pendingItem;
        if (audioItem != null)
        {
            outState.putParcelable("GettingTrackInfo", audioItem);
        }

        /* Save everything needed to restore the track info dialog.
         */
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows; otherwise onCreate falls
        // back to 0.
        if (showingTrackInfo == true
         && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }

    /**
     * Releases everything onStart set up. It saves the playlist, cancels the cache sync task,
     * unbinds both services, unregisters the receivers, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist whenever the users leaves the app
        if (playlistExpandable == true
                &&  Radio170887_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylist();
        }

        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        // A bind that is still pending is released as well as a completed connection.
        if (serviceConnected == true
                || bindRequested == true)
        {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (serviceBound == true)
        {
            unbindService(cacheConnection);
            serviceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The dropped view references are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        hideProgress();

        LifecycleHelper.onStop(this);
    }

    /**
     * Cancels a running metadata fetch, forgets the pending item and the service reference, and
     * detaches the background image drawables.
     */
    @Override
    protected void onDestroy()
    {
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        AudioService service = audioService;

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * LifecycleHelper is told about the back press before the default handling runs.
     */
    @Override
    public void onBackPressed()
    {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /* Options Menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The radio menu is inflated before the default menu, so the share and refresh items can
        // each be removed when they are turned off.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled == true)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                // The provider keeps its share history in "share_history.xml" and gets an intent
                // built from the current playback state.
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                if (shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // progressPending replays a spinner request made before the menu existed.
        if (refreshAvailable == true)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending == true)
            {
                showProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Creates an intent to share the name of the currently-playing track.
     */
    private Intent createShareIntent()
    {
        // Builds the share text in order of preference. First comes the service's now playing
        // text, unless it equals the no_track string, with the URI appended when the item asks for
        // it. Next comes the playlist's current item through buildNowPlayingText. Last comes
        // "listening to" plus the station name.
        String nowPlaying = "";
        if (audioService != null
                && audioService.hasCurrentTrack() == true)
        {
            String trackDuration = audioService.getNowPlayingText();
            if (trackDuration != null
                    &&  trackDuration.length() > 0
                    &&  trackDuration.equals(getString(R.string.no_track)) == false)
            {
                nowPlaying = getString(R.string.listening_to, trackDuration);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null
             && audioItem.showsUri() == true)
            {
                if (nowPlaying.length() > 0)
                {
                    nowPlaying += " ";
                }
                nowPlaying += audioItem.getUri();
            }
        }
        else if (playlist != null
                 && playlist.getCurrentIndex() != -1)
        {
            AudioItem audioItem = playlist.getCurrentItem();
            nowPlaying = buildNowPlayingText(audioItem);
        }
        // An empty text at this point falls back to the station name, so the shared text is never
        // empty.
        if (nowPlaying.length() == 0)
        {
            String packageTitle = UiHelper.getStationName(this, themeId);
            nowPlaying = getString(R.string.listening_to, packageTitle);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        return intent;
    }

    /**
     * Items the switch leaves unhandled, both shuffle items among them, go on to
     * UiHelper.handleMenuItem and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        boolean handled = false;
        switch (id)
        {
            case R.id.refresh:
                // The position is saved first, so the refreshList that follows the expansion
                // broadcast restores it.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            // Shuffle cases leave handled false, so after applying the mode the item still goes on
            // to UiHelper and the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat cases count as handled only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (handled == false)
        {
            if (UiHelper.handleMenuItem(this, item) == true)
            {
                handled = true;
            }
            else
            {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Sends the playlist to the manager for saving under the JSON file name. The playlist passes
     * through the manager's static setter, which must come before startService. The manager
     * answers with a PLAYLIST_SAVED broadcast.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.dorvarel.qiraatalquran.Radio170887.PlaylistManager.action.SAVE", null, this, Radio170887_PlaylistManager.class);
        intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170887_playlist.json");
        Radio170887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /* Dialogs */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 0 comes from DialogFactory, INFO_DIALOG (2) is the track info, and PROGRESS_DIALOG
        // (3) is the spinner shown while the info is fetched. Dialogs shown through showDialog are
        // created once per id and prepared again on each show.
        Dialog dialog;
        switch (id)
        {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case INFO_DIALOG:
                // The view is inflated with no parent and kept in trackInfoView, so
                // onPrepareDialog can fill it on each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener170887(this))
                        .setOnCancelListener(new DialogCancelListener170887(this))
                        .create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelLoadingListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog call. For the info dialog it fills the sections from the trackInfo
     * fields; for the progress dialog it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG)
        {
            // Fields are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo == true
                    && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section has a heading, a divider line and a text; all three are shown
                // together when the text is non-empty and hidden together otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description is present, through a
                        // task posted on the scroll view so it runs after layout.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new ScrollToPositionTask170887(this, scrollView));
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG)
        {
            // A copy is taken because the fetch and the cleanup code reassign pendingItem.
            AudioItem audioItem = pendingItem;
            if (audioItem != null)
            {
                if (audioItem.getTrackType().isLiveStream())
                {
                    // For a live stream, the stream URI is compared with lastBad7Html. When it
                    // matches, nothing is fetched and empty metadata is posted instead.
                    if (isNewMetadata(audioItem.getUri()))
                    {
                        pendingItem = audioItem;
                        PlaybackErrorListener170887 listener = new PlaybackErrorListener170887(this, audioItem);
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { audioItem.getUri() });
                    }
                    else
                    {
                        postTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = audioItem;
                    MetadataResultHandler170887 listener = new MetadataResultHandler170887(this, audioItem);
                    // Asset path example: folder "audio" and URI "a.mp3" open "audio/a.mp3", while
                    // a null or empty folder opens "a.mp3" itself.
                    if (audioItem.isAsset())
                    {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        pendingTask = task;
                        try
                        {
                            String uri = audioItem.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            // On failure the pending state is cleared and a ShowTrackInfoTask for
                            // the item is posted instead of running a fetch.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoTask170887(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        StreamLoadTask task = new StreamLoadTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { audioItem.getUri() });
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending item, a TrackInfoFailedTask is posted to the handler.
                handler.post(new TrackInfoFailedTask170887(this));
            }
        }
    }

    /**
     * Callbacks for Play, Pause, Stop, Prev, Next, Shuffle, and Repeat
     * controls.
     * @param view The clicked view.
     */
    @Override
    public void onClick(View view)
    {
        // Handles the playback and mode controls. Play, pause and stop become service intents;
        // previous and next go to the service only while it plays this playlist; shuffle and
        // repeat toggle the stored modes with a Toast.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // This playlist is handed to the service before the play action, so Play moves
                    // the service onto this list even if it was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index is 0 without a playlist and the playlist's current index
                    // otherwise.
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When another playlist, or none, is playing, only the local selection moves and
                // the list redraws to show it.
                if (isPlaylistPlaying() == true)
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying() == true)
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(TrackAdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Any mode other than SEQUENTIAL counts as shuffled, so the toggle turns it back
                // to SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the stored REPEAT_MODE
                // name or OFF when none is stored. A stored name that is not a RepeatMode constant
                // makes valueOf throw.
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeatMode)
                {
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
     * The list position plus trackOffset gives the playlist index; for example, with trackOffset
     * 0, row 3 plays track 3. A negative result plays nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int trackIndex = trackOffset + position;
        if (trackIndex >= 0)
        {
            playTrack(trackIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    /* Context Menu */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        // Each item uses the list position as its item id and a group number for its action: 6
        // track info, 1 ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected
        // decodes both.
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final int trackNumber = info.position + trackOffset;

        // An invalid index adds no items at all, not even a header.
        if (playlist != null
            &&  playlist.isValidIndex(trackNumber) == true)
        {
            AudioItem audioItem = playlist.getItem(trackNumber);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            /* Ringtone items should not appear on WiFi only devices.
             */
            if (ringtoneEnabled == true
                &&  hasPhoneService() == true)
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled == true)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled == true)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled == true)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the list position and the group chooses the action. Each known group
     * returns true even when its flag or its preconditions stop it, and unknown groups go straight
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int id = item.getItemId();

        boolean handled = false;
        if (id != -1)
        {
            // For example, a long press on row 4 with trackOffset 0 acts on track 4.
            final int trackNumber = trackOffset + id;
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneEnabled == true)
                    {
                        startSetRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled == true)
                    {
                        startSetRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled == true)
                    {
                        startSetRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case 4:
                    // The share text for a chosen track is built like the options-menu share and
                    // falls back to the station name when empty.
                    if (shareEnabled == true)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackNumber);
                            if (audioItem != null)
                            {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                {
                                    String packageTitle = UiHelper.getStationName(this, themeId);
                                    nowPlaying = getString(R.string.listening_to, packageTitle);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    AudioItem audioItem = null;
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(trackNumber);
                    }
                    if (audioItem != null)
                    {
                        audioItem.getTrackType().isLiveStream();
                        // Setting pendingItem before showDialog lets onPrepareDialog pick up the
                        // item and start the fetch.
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                    handled = true;
                    break;
                // Groups 11 and 12 download a downloadable, non-live track, with autoplay on for
                // 11 and off for 12. They call the bound cache service directly or, when it is
                // unbound, send it a DOWNLOAD intent.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem newItem = playlist.getItem(trackNumber);
                        if (newItem != null)
                        {
                            if (newItem.isDownloadable() == true
                                    &&  newItem.getTrackType().isLiveStream() == false)
                            {
                                if (audioCacheService != null)
                                {
                                    boolean archive = false;
                                    audioCacheService.downloadFile(newItem.getUri(), archive, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", newItem.getUri());
                                    intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem newItem = playlist.getItem(trackNumber);
                        if (newItem != null)
                        {
                            if (newItem.isDownloadable() == true
                                    &&  newItem.getTrackType().isLiveStream() == false)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(newItem.getUri(), false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", newItem.getUri());
                                    intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling a download works only while the cache service is bound.
                case 13:
                    if (playlist != null
                            &&  audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackNumber);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 15:
                    playTrack(trackNumber);
                    handled = true;
                    break;
                case 14:
                    playTrack(trackNumber);
                    handled = true;
                    break;
                // Groups 16 and 17 pause or stop only when the chosen track is current in the
                // playlist the service plays, with auto-resume turned off first.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) == true)
                        {
                            isCurrent = playlist.isCurrentIndex(trackNumber);
                        }
                        if (isCurrent == true)
                        {
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
                            String action = audioService.getPauseAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) == true)
                        {
                            isCurrent = playlist.isCurrentIndex(trackNumber);
                        }
                        if (isCurrent == true)
                        {
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
                            String action = audioService.getStopAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Group 18 releases the player when the track is current and resets its cached
                // progress to 0; either action redraws the list.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = false;
                        boolean markCurrentAudioItem = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) == true)
                        {
                            isCurrent = playlist.isCurrentIndex(trackNumber);
                        }
                        if (isCurrent == true)
                        {
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            markCurrentAudioItem = true;
                        }
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(trackNumber), 0);
                            markCurrentAudioItem = true;
                        }
                        if (markCurrentAudioItem == true)
                        {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Group 19 deletes the cached file through the bound service or, when it is
                // unbound, through a DELETE intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem newItem = playlist.getItem(trackNumber);
                        if (newItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(newItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", newItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Set in onCreate and looked up again lazily by updatePlayPauseButtons when null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Released in onDestroy by clearing its drawable and background.
     */
    private ImageView backgroundImage;

    /**
     * Ids for showDialog; they differ from each other and from the 0 handled by DialogFactory.
     */
    private static final int PROGRESS_DIALOG = 3;
    private static final int INFO_DIALOG = 2;

    /**
     * onStop cancels it with interruption and nulls it.
     */
    private PlaylistCacheSyncTask loadTask;

    // Entry points used by the helper classes of this activity.
    static boolean logState()
    {
        // Returns the static sEnabled flag.
        return sEnabled;
    }

    /**
     * Returns RepeatMode.OFF whatever the stored repeat mode is.
     */
    static RepeatMode getPlayMode()
    {
        return RepeatMode.OFF;
    }

    static void resumePlayback(Radio170887 radio)
    {
        // Starts the progress indicator when it exists, as the Paused state does.
        if (radio.progressIndicator != null)
        {
            radio.progressIndicator.start();
        }
    }

    static void restorePlaylist(Radio170887 radio)
    {
        // Plays track 0 through playTrack, so it needs the same bound service.
        radio.playTrack(0);
    }

    static boolean restoreListPosition(Radio170887 radio)
    {
        // Clears pendingRestore and returns false.
        radio.pendingRestore = false;
        return false;
    }

    static AudioCacheService clearCacheState(Radio170887 radio)
    {
        // Forgets the cache service and returns null.
        radio.audioCacheService = null;
        return null;
    }

    static void setTimeText(Radio170887 radio, String time)
    {
        radio.setTimeText(time);
    }

    static void setTrackTitle(Radio170887 radio, String text)
    {
        radio.setTrackTitle(text);
    }

    static void applyTrackInfo(Radio170887 radio, AudioItem audioItem, TrackMetadata metadata)
    {
        radio.setTrackInfo(audioItem, metadata);
    }

    static void postTrackInfo(Radio170887 radio, AudioItem audioItem, TrackMetadata metadata)
    {
        radio.postTrackInfo(audioItem, metadata);
    }

    static int refreshTrackInfo(Radio170887 radio)
    {
        // Resets the saved scroll offset of the info dialog to 0 and returns 0.
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfo(Radio170887 radio)
    {
        // Forgets the pending item and returns null.
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask releaseTrackInfoTask(Radio170887 radio)
    {
        // Forgets the running fetch task without cancelling it and returns null.
        radio.pendingTask = null;
        return null;
    }

    static boolean cacheFileExists(Radio170887 radio, String uri)
    {
        // Delegates to isCached.
        return radio.isCached(uri);
    }

    /**
     * Receiver for broadcasts sent by the audio cache service.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Radio170887 radio;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache service broadcasts need no UI update here.
        }
    }

    /**
     * Receiver filters and processes broadcast actions sent
     * by the audio service.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Activity whose fields and views this receiver updates; it is registered only between
         * onStart and onStop.
         */
        private final Radio170887 radio;

        public AudioServiceReceiver(Radio170887 activity)
        {
            super();
            radio = activity;
        }

        /**
         * Ignores every broadcast unless this activity's playlist is the one the service plays. It
         * then updates the title, the time, the seek bar, the buttons and the blinking time
         * indicator for state, position, text and error broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (radio.isPlaylistPlaying() == true)
            {
                if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action))
                {
                    // The state name must match a PlaybackState constant for valueOf.
                    String stateName = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
                    intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // While preparing, the title comes from the service and the time resets to
                        // "0:00". Pause shows because the flag passed is true.
                        case Preparing:
                            if (radio.audioService != null)
                            {
                                radio.setTrackTitle(radio.audioService.getNowPlayingText());
                            }
                            radio.updatePlayPauseButtons(true);
                            if (radio.progressIndicator != null
                                    &&  radio.timeCurrentView != null)
                            {
                                radio.progressIndicator.stop();
                                radio.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (radio.seekBar != null)
                            {
                                radio.seekBar.setProgress(0);
                            }
                            radio.setTimeText("0:00");
                            break;
                        // On stop the seek bar and time reset and Play shows. The title is blanked
                        // unless it is the no_track text.
                        case Stopped:
                            if (radio.seekBar == null)
                            {
                                radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
                            }
                            if (radio.seekBar != null)
                            {
                                radio.seekBar.setProgress(0);
                            }
                            radio.setTimeText("0:00");
                            radio.updatePlayPauseButtons(false);
                            if (radio.progressIndicator != null
                                    &&  radio.timeCurrentView != null)
                            {
                                radio.progressIndicator.stop();
                                radio.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (radio.statusText != null)
                            {
                                if (radio.statusText.equals(radio.getString(R.string.no_track)) == false)
                                {
                                    radio.setTrackTitle("");
                                }
                            }
                            break;
                        // Playing hands the display to refreshPlayback, which also schedules the
                        // next time tick.
                        case Playing:
                            radio.refreshPlayback();
                            radio.updatePlayPauseButtons(true);
                            if (radio.progressIndicator != null
                                    &&  radio.timeCurrentView != null)
                            {
                                radio.progressIndicator.stop();
                                radio.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused is the only state that starts the indicator; the other states
                        // stop it and leave the time visible.
                        case Paused:
                            radio.updatePlayPauseButtons(false);
                            if (radio.progressIndicator != null)
                            {
                                radio.progressIndicator.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list redraws after every state change, so rows can show the new state.
                    BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The seek position is shown as text even when no seek bar is present.
                    if (radio.seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
                        radio.seekBar.setProgress(seekPosition);
                        radio.setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        int seekPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
                        radio.setTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text becomes the no_track string. While stopped, any status other than
                    // no_track is blanked instead of replaced.
                    String nowPlaying = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null
                            ||  nowPlaying.length() == 0)
                    {
                        nowPlaying = radio.getString(R.string.no_track);
                    }
                    else if (radio.audioService != null)
                    {
                        PlaybackState state = radio.audioService.getState();
                        if (state == PlaybackState.Stopped
                                && radio.statusText != null)
                        {
                            if (radio.statusText.equals(radio.getString(R.string.no_track)) == false)
                            {
                                nowPlaying = "";
                            }
                        }
                    }
                    radio.setTrackTitle(nowPlaying);
                }
                else if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to update on track changes
                }
                else if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action))
                {
                    // The error message replaces the title; a null message changes nothing.
                    String message = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        radio.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Handles the actions broadcast by the playlist manager.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver
    {
        private final Radio170887 radio;

        /**
         * Holds the activity whose playlist the manager's broadcasts replace.
         */
        public PlaylistManagerReceiver(Radio170887 activity)
        {
            super();
            radio = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A load or expand result replaces the activity's playlist and passes it on to the
            // service. A failed load starts an expansion, and an expansion error clears the
            // spinner.
            String action = intent.getAction();
            if ("com.dorvarel.qiraatalquran.Radio170887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before radio.playlist is replaced, so it compares the service
                // with the old playlist. It is true when the service has no playlist or holds the
                // same one.
                boolean replaceTrackPosition = false;

                if (radio.audioService != null)
                {
                    if (radio.audioService.getPlaylist() == null
                            ||  radio.audioService.getPlaylist().isSameAs(radio.playlist) == true)
                    {
                        replaceTrackPosition = true;
                    }
                }

                RepeatMode repeatMode = RepeatMode.OFF;

                // The mode is read before the replacement, so the new playlist keeps the old one's
                // shuffle mode.
                PlaylistMode playlistMode = radio.getPlaylistMode();

                Playlist newPlaylist = Radio170887_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    radio.playlist = newPlaylist;
                    radio.playlist.setRepeatMode(repeatMode);
                    radio.playlist.setPlaylistMode(playlistMode);

                    // updateServicePlaylist runs before refreshList, so a pending restore sees the
                    // service already updated.
                    radio.updateServicePlaylist(radio.playlist);

                    radio.refreshList(radio.getListView());

                    // A freshly loaded playlist is saved again at once.
                    radio.savePlaylist();

                    // replaceTrackPosition is true only when audioService was non-null above, so
                    // these calls have a service.
                    if (replaceTrackPosition == true)
                    {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.updatePlaylist();
                    }

                    // A paused session of this playlist restarts the indicator, matching what the
                    // Paused state does.
                    radio.refreshPlayback();

                    if (radio.audioService != null)
                    {
                        if (radio.isPlaylistPlaying() == true)
                        {
                            if (radio.audioService.getState() == PlaybackState.Paused)
                            {
                                if (radio.progressIndicator != null)
                                {
                                    radio.progressIndicator.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.dorvarel.qiraatalquran.Radio170887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that found no usable saved playlist falls back to expanding from
                // resources.
                radio.expandPlaylist();
            }
            else if ("com.dorvarel.qiraatalquran.Radio170887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED except that nothing is saved, the controls are not
                // refreshed and the spinner is hidden.
                boolean replaceTrackPosition = false;

                if (radio.audioService != null)
                {
                    if (radio.audioService.getPlaylist() == null
                            ||  radio.audioService.getPlaylist().isSameAs(radio.playlist) == true)
                    {
                        replaceTrackPosition = true;
                    }
                }

                RepeatMode repeatMode = RepeatMode.OFF;

                PlaylistMode playlistMode = radio.getPlaylistMode();

                Playlist newPlaylist = Radio170887_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    radio.playlist = newPlaylist;
                    radio.playlist.setRepeatMode(repeatMode);
                    radio.playlist.setPlaylistMode(playlistMode);

                    radio.updateServicePlaylist(radio.playlist);

                    radio.refreshList(radio.getListView());

                    if (replaceTrackPosition == true)
                    {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.updatePlaylist();
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                radio.hideProgress();
            }
            else if ("com.dorvarel.qiraatalquran.Radio170887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to update once the playlist is saved
            }
            else if ("com.dorvarel.qiraatalquran.Radio170887.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name must match a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes the UI, by hiding the spinner.
                String statusName = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            radio.hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the SetRingtoneService.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver
    {
        private final Radio170887 radio;

        /**
         * Holds the activity for the ringtone broadcasts; both actions are received without
         * changing the UI.
         */
        public SetRingtoneReceiver(Radio170887 radioActivity)
        {
            super();
            radio = radioActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to update once the sound is set
            }
            else if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not shown here
            }
        }
    }
}
