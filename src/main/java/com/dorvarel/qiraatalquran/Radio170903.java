/*
 * Shows a streaming radio playlist as a list with player controls, and passes user actions on to
 * the player service, the cache service, the ringtone service and the playlist manager. It does
 * this either with started-service intents or with direct calls on bound services. onStart binds
 * AudioService and AudioCacheService and registers three receivers; onStop saves the playlist,
 * unbinds, and unregisters and clears those receivers. The playlist comes from
 * Radio170903_PlaylistManager when the track types are expandable: it is loaded from
 * Radio170903_playlist.json or expanded from the track arrays, then passed back through the
 * manager's static current playlist plus a broadcast. Otherwise it is built inline in onCreate.
 * Track info uses managed dialogs: the progress dialog starts a metadata task, showMetadata posts
 * the result to the UI thread, and the track info fields survive rotation through the saved
 * instance state.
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

/**
 * Track list for a streaming radio playlist.
 */
public class Radio170903
    extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * Shared by every instance of this screen. onCreate asks it for a boolean for the "list"
     * style, which is passed on to UiHelper.setupActionBar.
     */
    private static ThemeProvider activityHelper = new ThemeProvider();

    /**
     * Private and never reassigned in this class, so syncPlaybackState() returns true.
     */
    private static boolean sEnabled = true;

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid and
     * gives an item, the item is not a live stream, and, for TYPE_RINGTONE only, the device has a
     * phone. The first failure shows a long toast and ends the call. On success,
     * SetRingtoneService is started with the item, the playlist folder and the type, and its reply
     * arrives at SetRingtoneReceiver.
     */
    private void setRingtone(
        int index,
        int type
        )
    {
        // Make sure phone has an external storage.
        String externalStorageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes, so read-only media counts as missing storage.
        // getRingtoneTypeName is called here, and it throws for a type outside the three it knows.
        if ( !Environment.MEDIA_MOUNTED.equals( externalStorageState ) )
        {
            String message = getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName( type )
                );

            Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
                ).show();
        }

        // Make sure we have a playlist.
        else if ( playlist == null )
        {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG
                ).show();
        }

        else
        {
            // Get the selected item.
            AudioItem audioItem = null;

            // The index is range-checked before getItem, so an out-of-range index ends in the
            // could_not_get_selected_item toast rather than in the playlist.
            if ( playlist.isValidIndex( index ) == true )
            {
                audioItem = playlist.getItem( index );
            }

            if ( audioItem == null )
            {
                Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                    ).show();
            }

            // Make sure media isn't a live stream.
            else if ( audioItem.getTrackType().isLiveStream() == true )
            {
                String message = getString(
                    R.string.unable_to_set_live_stream,
                    getRingtoneTypeName( type )
                    );

                Toast.makeText(
                    this,
                    message,
                    Toast.LENGTH_LONG
                    ).show();
            }

            // A ringtone can only be set on a device with a phone.
            else if ( isPhoneCapable() == false &&
                      type == RingtoneManager.TYPE_RINGTONE )
            {
                // Only the ringtone type needs a phone; notification and alarm sounds can still be
                // set on a device whose TelephonyManager reports PHONE_TYPE_NONE.
                Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
                    ).show();
            }

            else
            {
                // Create the intent for starting this service.
                Intent serviceIntent = new Intent(
                    this,
                    SetRingtoneService.class
                    );

                // Get the audio item representing the media.
                serviceIntent.putExtra(
                    "com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM",
                    audioItem  );

                // Get the folder where the media lives.
                serviceIntent.putExtra(
                    "com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER",
                    playlist.getFolder()
                    );

                // Get the audio ringtone type.
                serviceIntent.putExtra(
                    "com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE",
                    type
                    );

                // Start the service that copies the track as the sound
                // for the specified type.
                startService( serviceIntent );
            }
        }
    }

    /**
     * Maps the three RingtoneManager sound types to their localized names for the toasts in
     * setRingtone. Any other value, such as RingtoneManager.TYPE_ALL, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(
        int type
        )
    {
        String typeName;

        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(
                    R.string.ringtone
                    );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(
                    R.string.notification_sound
                    );
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(
                    R.string.alarm_sound
                    );
                break;

            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + type
                    );
        }

        return typeName;
    }

    /**
     * The current theme index.
     */
    int themeIndex = -1;

    /**
     * Replaced in every onStart with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so quick successive mode changes
     * replace the shown text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * bound and bindRequested together guard the player binding. onStart and playTrack bind only
     * when the player is not already bound or requested, and onStop unbinds when either is set,
     * then clears both.
     */
    boolean bound = false;
    boolean serviceBound;
    private boolean bindRequested = false;
    /**
     * Player service reached through playerConnection. Code here checks it for null, either
     * directly or through isPlayingPlaylist(), before use, and onDestroy clears it.
     */
    AudioService audioService;

    /**
     * Cache service used to download, cancel and delete tracks.
     */
    AudioCacheService audioCacheService;

    /**
     * For receiving state changed and position changed messages from the
     * player service.
     */
    private Radio170903$AudioServiceReceiver audioServiceReceiver;

    /**
     * For receiving ringtone set messages from the set ringtone service.
     */
    private Radio170903$SetRingtoneReceiver ringtoneReceiver;

    /**
     * Active playlist when playing track list.
     */
    Playlist playlist;

    TrackInfoTask pendingRequest;

    /**
     * For receiving playlist loaded and not loaded messages from
     * the playlist manager.
     */
    private Radio170903$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Displays the title of the current track.
     */
    private TextView trackTitleView;

    /**
     * Optional background image to show on main screen.
     */
    private ImageView backgroundImage;

    /**
     * Button for beginning playback.
     */
    private ImageButton playButton;

    /**
     * Button for pausing the playback.
     */
    private ImageButton pauseButton;

    /**
     * Button for stopping the playback.
     */
    private ImageButton stopButton;

    /**
     * Displays playback progress.
     */
    SeekBar seekBar;

    /**
     * Displays minutes and seconds of playback so far.
     */
    TextView timeCurrentView;

    /**
     * Updates the current playing time.
     */
    Runnable timeUpdater = new ProgressUpdateRunnable170903( this );

    /**
     * Indicates if the menu item to refresh the playlist should be
     * shown to the user.
     */
    private boolean playlistExpandable;

    /**
     * Indicate if we need Refresh action to appear in this list's
     * actionbar menu.
     */
    private boolean needRefreshAction;

    /**
     * Indicates if we should start the first track when the
     * list adapter is next updated.
     */
    boolean listRefreshPending;

    /**
     * Background task that is cancelled when the activity stops.
     */
    private CacheRefreshTask170903 backgroundTask;

    /**
     * Scroll state of the list view. onSaveInstanceState writes it, onRestoreInstanceState reads
     * it back, and onResume applies it once and then clears it.
     */
    private Parcelable listState;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Offset added to list positions to get the playlist index.
     */
    private int listOffset;

    /**
     * Indicates whether to show ringtone option on context menu.
     */
    private boolean ringtoneEnabled = false;

    /**
     * Indicates whether to show notification option on context menu.
     */
    private boolean notificationEnabled = false;

    /**
     * Indicates whether to show alarm option on context menu.
     */
    private boolean alarmEnabled = false;

    /**
     * Indicates whether to show share option on context menu.
     */
    private boolean shareEnabled = true;

    /**
     * Indicates whether the share option is included in the
     * options menu.
     */
    private boolean shareProviderEnabled = false;

    /**
     * Refresh item in actionbar where we may place an infinite progress bar
     * to indicate loading of the playlist is in process.
     */
    private MenuItem refreshItem;

    /**
     * Indicate if we need a progress indicator to appear in the
     * actionbar once the refresh item is available.
     */
    private boolean progressVisible;

    boolean autoPlay = false;

    /**
     * Posts track info results to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to the player service.
     */
    private ServiceConnection playerConnection = new RadioServiceConnection170903( this );

    /**
     * Bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection170903( this );

    /**
     * Address of the last HTML page; a new track info request for
     * the same address shows empty metadata.
     */
    volatile String lastHtml;

    /**
     * Dialog box that provides information about the current track.
     */
    private View trackInfoView;

    /**
     * AudioItem for track we are getting info about. Not null while a track
     * information task is in progress.
     */
    AudioItem pendingItem;

    /**
     * The background task to retrieve track metadata. Is null when no
     * task is in operation.
     */
    TrackInfoTask metadataTask;

    /**
     * Screen rotation captured when the activity was created.
     */
    private int screenRotation = -1;

    /**
     * Indicates whether the user clicked Track Info. It does not mean
     * that the dialog box is currently displayed.
     */
    boolean showingTrackInfo;

    /**
     * Saves track title for dialog box in case user turns screen
     * when dialog is displayed.
     */
    String trackInfoTitle;

    /**
     * Saves track album for dialog box in case user turns screen
     * when dialog is displayed.
     */
    String trackInfoAlbum;

    /**
     * Saves track artist for dialog box in case user turns screen
     * when dialog is displayed.
     */
    String trackInfoArtist;

    /**
     * Saves track year for dialog box in case user turns screen
     * when dialog is displayed.
     */
    String trackInfoYear;

    /**
     * Saves track shoutcast metadata for dialog box in case user turns
     * screen when dialog is displayed.
     */
    String trackInfoShoutcast;

    /**
     * Saves track description for dialog box in case user turns screen
     * when dialog is displayed.
     */
    String trackInfoDescription;

    /**
     * Saves scrolling position of track description for dialog box
     * in case user turns screen when dialog is displayed.
     */
    int trackInfoScrollY;

    /**
     * Saves status text in case we turn the screen.
     */
    String statusText;

    /**
     * Blinks the elapsed time while playback is paused.
     */
    ProgressTimer progressIndicator =
        new ProgressTimer(
            new DialogBlinkRunnable170903( this )
            );

    /**
     * Format what is playing.
     */
    private String formatNowPlaying(
        AudioItem audioItem
        )
    {
        // Builds "Title (Artist, Album, Year)" from only the parts that are present. For example,
        // title "T" with no artist, album "A" and year "2010" gives "T (A, 2010)". An item without
        // a title shows its URI instead, and a null item gives empty text. Non-empty text is
        // passed through R.string.listening_to.
        String text;

        if ( audioItem != null )
        {
            String title = audioItem.getTitle();
            if ( title != null &&
                 title.length() > 0 )
            {
                text = audioItem.getTitle();

                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // If we have metadata to add.
                if ( hasArtist || hasAlbum || hasYear )
                {
                    // The opening parenthesis is added only when at least one of artist, album or
                    // year is present, so a bare title gets no empty "()".
                    text = text + " (";

                    if ( hasArtist )
                    {
                        text = text + artist;

                        if ( hasAlbum )
                        {
                            text = text + ", " + album;
                        }

                        if ( hasYear )
                        {
                            text = text + ", " + year;
                        }
                    }

                    else if ( hasAlbum )
                    {
                        text = text + album;

                        if ( hasYear )
                        {
                            text = text + ", " + year;
                        }
                    }

                    else if ( hasYear )
                    {
                        text = text + year;
                    }

                    text = text + ")";
                }

                // Append the URI if the item asks for it.
                if ( audioItem.showsUri() )
                {
                    // Separates the URI from the title part with a single space.
                    if ( text.length() > 0 )
                    {
                        text = text + " ";
                    }

                    text = text + audioItem.getUri();
                }
            }

            else
            {
                // Without a title the URI alone is used, and showsUri() is not consulted on this
                // path.
                String assetFileName = audioItem.getUri();

                if ( assetFileName != null &&
                     assetFileName.length() > 0 )
                {
                    text = audioItem.getUri();
                }

                else
                {
                    text = "";
                }
            }
        }

        else
        {
            text = "";
        }

        // Add "Listening to" to the now playing text.
        return ( text.length() > 0 ) ? getString(
            R.string.listening_to,
            text
            ) : "";
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(
        long maxAgeMilliseconds
        )
    {
        // Asks the manager to read Radio170903_playlist.json. PlaylistManagerReceiver handles the
        // reply: PLAYLIST_LOADED applies the list and PLAYLIST_NOT_LOADED starts expandPlaylist.
        Intent serviceIntent = new Intent(
            "com.dorvarel.qiraatalquran.Radio170903.PlaylistManager.action.LOAD",
            null,
            this,
            Radio170903_PlaylistManager.class
            );

        serviceIntent.putExtra(
            "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
            "Radio170903_playlist.json"
            );

        // A maximum age in milliseconds. onCreate passes 86400000 (24 hours), or 0 when track info
        // is shown or pending; onRestart always passes 86400000.
        serviceIntent.putExtra(
            "com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds
            );

        startService( serviceIntent );
    }

    /**
     * Show the playlist in the list and restore the scroll position.
     */
    void updateListAdapter(
        ListView listView
        )
    {
        // With no list view nothing happens at all, and listRefreshPending stays set.
        if ( listView != null )
        {
            // The first call creates the PlaylistAdapter around the current playlist. Later calls
            // swap the playlist into the existing adapter, so the list keeps one adapter for the
            // life of the activity.
            if ( getListAdapter() == null )
            {
                setListAdapter(
                    new PlaylistAdapter(
                        this,
                        playlist,
                        R.layout.audio_list_row_radio170903
                        )
                    );
            }

            else
            {
                PlaylistAdapter listAdapter =
                    (PlaylistAdapter)getListAdapter();

                if ( listAdapter != null )
                {
                    listAdapter.setPlaylist( playlist );
                }
            }

            // Per-activity preferences written by savePlaylistState. With no saved values, index 0
            // and offset 0 put the list at its top. The position is applied to getListView(), not
            // to the listView argument.
            SharedPreferences settings = getPreferences( MODE_PRIVATE );

            if ( settings != null )
            {
                int index = settings.getInt( "listIndex", 0 );
                int top = settings.getInt( "listTop", 0 );

                getListView().setSelectionFromTop( index, top );
            }

            // Because && binds tighter than ||, track 0 starts when the player is stopped, or when
            // it is paused on a different list. Either way the flag is cleared, so the pending
            // start is tried only once per refresh.
            if ( listRefreshPending &&
                 playlist != null &&
                 audioService != null )
            {
                boolean isPlayingPlaylist = playlist.isSameAs(
                    audioService.getPlaylist()
                    );

                if ( audioService.isStopped() ||
                     audioService.isPaused() && !isPlayingPlaylist )
                {
                    playTrack( 0 );
                }

                listRefreshPending = false;
            }
        }
    }

    /**
     * Clear the pending request and show the track info on the UI thread.
     */
    void showMetadata(
        AudioItem audioItem,
        TrackMetadata trackMetadata
        )
    {
        // Cleared before posting, so onSaveInstanceState no longer records GettingTrackInfo and a
        // new request can begin.
        metadataTask = null;
        pendingItem = null;

        if ( handler != null )
        {
            // Task callbacks may call this off the main thread. The Handler was created with the
            // activity, so it is bound to the main looper and the runnable runs on the UI thread.
            handler.post(
                new PlayTrackRunnable170903(
                    this,
                    audioItem,
                    trackMetadata
                    )
                );
        }
    }

    /**
     * Fill the track info fields from the item and its stream metadata.
     */
    void setTrackInfo(
        AudioItem audioItem,
        TrackMetadata trackMetadata
        )
    {
        // TrackMetadata.empty() is compared by reference, so only that exact instance takes the
        // plain-title branch. Any other non-null metadata builds the title as the item title, two
        // line breaks, then the song title if there is one. getSongTitle() must not return null,
        // because its length is read.
        if ( trackMetadata != null &&
             trackMetadata != TrackMetadata.empty() )
        {
            String lineSeparator = System.getProperty( "line.separator" );

            if ( trackMetadata.getSongTitle().length() > 0 )
            {
                trackInfoTitle = audioItem.getTitle() +
                    lineSeparator +
                    lineSeparator +
                    trackMetadata.getSongTitle();
            }

            else
            {
                trackInfoTitle = audioItem.getTitle();
            }

            // Builds five lines: online or offline (any non-zero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners, and bitrate, joined by the
            // system line separator.
            trackInfoShoutcast = new StringBuilder()
                .append( trackMetadata.getStatus() != 0
                    ? getString( R.string.metadata_status_online )
                    : getString( R.string.metadata_status_offline ) )
                .append( lineSeparator )
                .append( getString(
                    R.string.metadata_current_listeners,
                    Integer.valueOf( trackMetadata.getCurrentListeners() ),
                    Integer.valueOf( trackMetadata.getUniqueListeners() ) ) )
                .append( lineSeparator )
                .append( getString(
                    R.string.metadata_peak_listeners,
                    Integer.valueOf( trackMetadata.getPeakListeners() ) ) )
                .append( lineSeparator )
                .append( getString(
                    R.string.metadata_max_listeners,
                    Integer.valueOf( trackMetadata.getMaxListeners() ) ) )
                .append( lineSeparator )
                .append( getString(
                    R.string.metadata_bitrate,
                    Integer.valueOf( trackMetadata.getBitrate() ) ) )
                .toString();
        }

        else
        {
            trackInfoTitle = audioItem.getTitle();
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so onPrepareDialog hides those three rows.
        // The description may be null, in which case its row is hidden too.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Set the shuffle mode of the playlists and save it.
     */
    private void setPlaylistMode(
        PlaylistMode playlistMode,
        String message
        )
    {
        // Updates this screen's list and the player's list, which may be the same object, and then
        // persists the mode under PLAYLIST_MODE. getPlaylistMode() reads the lists, not this
        // preference. A null or empty message suppresses the toast, as the options-menu paths use.
        if ( playlist != null )
        {
            playlist.setPlaylistMode( playlistMode );
        }

        Playlist servicePlaylist;

        if ( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }

        else
        {
            servicePlaylist = null;
        }

        if ( servicePlaylist != null )
        {
            servicePlaylist.setPlaylistMode( playlistMode );
        }

        SharedPreferences settings = getSharedPreferences(
            "com.dorvarel.qiraatalquran.AudioActivity",
            MODE_PRIVATE
            );

        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();

            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", playlistMode.name() );
                // commit() writes synchronously; its boolean result is not checked.
                editor.commit();
            }
        }

        if ( message != null &&
             message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * Set the repeat mode of the player and playlist and save it.
     */
    private void setRepeatMode(
        RepeatMode repeatMode,
        String message
        )
    {
        // Mirrors setPlaylistMode for the repeat mode, saving it under REPEAT_MODE. The repeat
        // indicator in onClick reads that key back to choose the next mode in the cycle.
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null )
        {
            playlist.setRepeatMode( repeatMode );
        }

        SharedPreferences settings = getSharedPreferences(
            "com.dorvarel.qiraatalquran.AudioActivity",
            MODE_PRIVATE
            );

        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();

            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( message != null &&
             message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * Show the pause button while playing and the play button otherwise.
     */
    void updatePlayPauseButtons(
        boolean playing
        )
    {
        // The pause button shows only when playing and when the player is on this screen's list.
        // Playback of another list leaves the play button visible here.
        boolean showPause = playing && isPlayingPlaylist();

        // The button is looked up again whenever the field is null, for example when onCreate
        // found no such view.
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            if ( showPause )
            {
                playButton.setVisibility( View.GONE );
            }

            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            if ( showPause )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }

            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Indicates whether the cache service has a local copy of the URI.
     */
    boolean isCached(
        String uri
        )
    {
        // Short-circuits, so getPath is called only with a connected cache service and a
        // non-empty URI. A missing file counts as not cached.
        return audioCacheService != null &&
            uri != null &&
            uri.length() > 0 &&
            new File( audioCacheService.getPath( uri ) ).exists();
    }

    /**
     * A null page URL is never new, so onPrepareDialog takes the empty-metadata path for it. With
     * lastHtml still null, any non-null URL counts as new.
     */
    boolean isNewHtml(
        String pageUrl
        )
    {
        return pageUrl != null && !pageUrl.equals( lastHtml );
    }

    static boolean syncPlaybackState()
    {
        return sEnabled;
    }

    static RepeatMode getSavedPlaybackMode()
    {
        return RepeatMode.OFF;
    }

    /**
     * Start playing the track at the given playlist index.
     */
    void playTrack(
        int index
        )
    {
        // The index is stored in the playlist before the playlist is handed to the service, so the
        // service sees it as current. getListAdapter() must not be null here, because getItem is
        // called on it directly.
        if ( playlist != null )
        {
            playlist.setCurrentIndex( index );
        }

        if ( (AudioItem)getListAdapter().getItem( index ) != null &&
             audioService != null )
        {
            // Order matters: the player receives the list and refreshes from it, and auto-resume
            // is turned off, before the play intent arrives.
            audioService.setPlaylist( playlist );
            audioService.updatePlaylist();
            audioService.setAutoResume( false );

            // The intent uses the service's own play action and class, so the command reaches the
            // running service through startService, with the track index as an extra.
            Intent serviceIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
                );

            serviceIntent.putExtra(
                "com.dorvarel.qiraatalquran.extra.TRACK_INDEX",
                index
                );

            startService( serviceIntent );

            // Clearing the view field makes the next updateNowPlaying call setTrackTitle, because
            // that method writes the title only while trackTitleView is null.
            trackTitleView = null;

            // The first playback also binds with the same intent and marks bindRequested, so
            // onStart does not bind a second time. An already bound screen refreshes its display
            // straight away.
            if ( !bound )
            {
                bindRequested = true;

                bindService(
                    serviceIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE
                    );
            }

            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the player, keeping its
     * current track when it is in the new list.
     */
    void syncPlayerPlaylist(
        Playlist newPlaylist
        )
    {
        // Called after a load or expand, with the new list already stored in this.playlist. When
        // the player holds a different list object that is not isSameAs the new one, the method
        // returns and the player keeps its own list. Otherwise it tries to keep the current track
        // at the same position. In every other case the player gets the new list and its playback
        // state is copied in.
        if ( audioService != null &&
             newPlaylist != null )
        {
            Playlist mediaList = audioService.getPlaylist();

            if ( mediaList != null )
            {
                Playlist.prepare();

                // When mediaList.isSameInstance(playlist) is true, the index search is skipped and
                // only the playback state is copied.
                if ( !mediaList.isSameInstance( (Object)playlist ) )
                {
                    if ( !mediaList.isSameAs( newPlaylist ) )
                    {
                        return;
                    }

                    int oldIndex = mediaList.getCurrentIndex();

                    // The old index is kept only if the item there is still the service's current
                    // item. Otherwise the current item is searched for in the new list.
                    if ( oldIndex == -1 ||
                         !AudioItem.isSame(
                             mediaList.getItem( oldIndex ),
                             audioService.getCurrentItem()
                             ) )
                    {
                        AudioItem trackItem = audioService.getCurrentItem();

                        if ( trackItem != null )
                        {
                            // The search is first by item, then by URI. For example, a reloaded
                            // list whose AudioItem objects are new but whose URI for the playing
                            // stream is unchanged still finds that track.
                            oldIndex = newPlaylist.indexOf( trackItem );

                            if ( oldIndex == -1 )
                            {
                                oldIndex = newPlaylist.indexOfUri(
                                    trackItem.getUri()
                                    );
                            }
                        }

                        else
                        {
                            oldIndex = -1;
                        }
                    }

                    // An index of -1 or one past the end leaves the new list's current index as
                    // built.
                    if ( newPlaylist.isValidIndex( oldIndex ) )
                    {
                        newPlaylist.setCurrentIndex( oldIndex );
                    }
                }

                newPlaylist.setPlaybackState( audioService.getState() );
            }

            // Also reached when the player had no list at all, which hands it the new one
            // directly.
            audioService.setPlaylist( newPlaylist );
            audioService.updatePlaylist();
        }
    }

    private void showToast(
        String message
        )
    {
        // Null or empty messages are ignored, so callers can pass null to change a mode silently.
        if ( message != null &&
             message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    void setTimeText(
        String text
        )
    {
        // The view is looked up lazily; if the layout lacks time_current, the text is dropped.
        if ( timeCurrentView == null )
        {
            timeCurrentView = (TextView)findViewById( R.id.time_current );
        }

        if ( timeCurrentView != null )
        {
            timeCurrentView.setText( text );
        }
    }

    final void setTrackTitle(
        String text
        )
    {
        // Recorded before the view is looked up, so the title survives rotation through StatusText
        // even when no view exists. The receivers compare against this value to detect the
        // no_track text.
        statusText = text;

        if ( trackTitleView == null )
        {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText( text );
        }
    }

    /**
     * Ask the playlist manager to expand the playlist from the
     * track resources and save it.
     */
    final void expandPlaylist()
    {
        // Built on the application context. The new list is handed over through the static
        // Radio170903_PlaylistManager.setCurrentPlaylist, and the intent carries only resource ids,
        // the file name and the save flag.
        Intent serviceIntent = new Intent(
            "com.dorvarel.qiraatalquran.Radio170903.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio170903_PlaylistManager.class
            );

        // No tracks are added here; the resource array ids travel in the intent. The list is named
        // and owned like the inline list in onCreate, with the current shuffle mode and repeat
        // OFF.
        Playlist newPlaylist = new PlaylistBuilder( this )
            .setName( "Radio170903/radio_playlist_610289_137436_170903" )
            .setLoadMode( PlaylistLoadMode.AUTOMATIC )
            .setPlaylistMode( getPlaylistMode() )
            .setRepeatMode( RepeatMode.OFF )
            .setOwner( getClass().getName() )
            .build();

        if ( newPlaylist != null )
        {
            // Stored in the manager's static slot before the service is started. The EXPAND reply
            // is read back from the same slot by PlaylistManagerReceiver.
            Radio170903_PlaylistManager.setCurrentPlaylist( newPlaylist );

            serviceIntent.putExtra(
                "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio170903_track_files
                );

            serviceIntent.putExtra(
                "com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio170903_track_titles
                );

            serviceIntent.putExtra(
                "com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio170903_track_descriptions
                );

            serviceIntent.putExtra(
                "com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio170903_track_types
                );

            serviceIntent.putExtra(
                "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
                "Radio170903_playlist.json"
                );

            serviceIntent.putExtra(
                "com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
                );

            startService( serviceIntent );

            // The spinner shows now if the refresh item exists, or later once the options menu is
            // created.
            showRefreshProgress();
        }

        else
        {
            // If the builder gives no list, a toast is shown and the existing playlist is
            // redisplayed, so the list stays usable.
            Toast.makeText(
                this,
                R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG
                ).show();

            updateListAdapter( getListView() );
        }
    }

    /**
     * Priority: this screen's playlist, then the bound player, then SEQUENTIAL. The local starts
     * as null, so the lookup always runs.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode playlistMode = null;

        if ( playlistMode == null )
        {
            if ( playlist != null )
            {
                playlistMode = playlist.getPlaylistMode();
            }

            else if ( audioService != null )
            {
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
     * Indicates whether the player is playing this activity's playlist.
     */
    final boolean isPlayingPlaylist()
    {
        // All three must hold; isSameAs is given the player's list, which may be null.
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Stop blinking and show the elapsed time.
     */
    void stopProgressIndicator()
    {
        // Does nothing until timeCurrentView has been found. Otherwise the indicator stops and the
        // time is made visible, whatever blink phase it was in.
        if ( progressIndicator != null &&
             timeCurrentView != null )
        {
            progressIndicator.stop();
            timeCurrentView.setVisibility( View.VISIBLE );
        }
    }

    private boolean isPhoneCapable()
    {
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false.
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );

        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Create an intent to share what is playing.
     */
    private Intent createShareIntent()
    {
        // The text comes from the first available source. The first is the player's current track
        // (its now-playing text, unless that is no_track, plus the URI when the item shows it).
        // The second is the playlist's current item, formatted. The last is the station name for
        // the theme.
        String text = "";

        if ( audioService != null &&
             audioService.hasCurrentTrack() )
        {
            String nowPlayingText = audioService.getNowPlayingText();

            if ( nowPlayingText != null &&
                 nowPlayingText.length() > 0 &&
                 !nowPlayingText.equals( getString( R.string.no_track ) ) )
            {
                text = getString(
                    R.string.listening_to,
                    nowPlayingText
                    );
            }

            AudioItem audioItem = audioService.getCurrentItem();

            if ( audioItem != null &&
                 audioItem.showsUri() )
            {
                if ( text.length() > 0 )
                {
                    text = text + " ";
                }

                text = text + audioItem.getUri();
            }
        }

        else if ( playlist != null &&
                  playlist.getCurrentIndex() != -1 )
        {
            // formatNowPlaying already wraps the text in listening_to and returns "" for a null
            // item.
            text = formatNowPlaying( playlist.getCurrentItem() );
        }

        // For example, with nothing playing and no current index, the shared text is listening_to
        // filled with UiHelper.getStationName for themeIndex.
        String shareText = text.length() == 0
            ? getString(
                R.string.listening_to,
                UiHelper.getStationName( this, themeIndex )
                )
            : text;

        Intent sendIntent = new Intent( Intent.ACTION_SEND );
        sendIntent.setType( "text/plain" );
        sendIntent.putExtra( Intent.EXTRA_TEXT, shareText );

        return sendIntent;
    }

    private void showRefreshProgress()
    {
        // When the refresh item exists, the progress view replaces its icon and nothing stays
        // pending. Otherwise progressVisible is set, onCreateOptionsMenu shows the spinner once
        // the item exists, and onSaveInstanceState keeps the flag across rotation.
        if ( refreshItem != null )
        {
            refreshItem.setActionView(
                R.layout.actionbar_indeterminate_progress
                );

            progressVisible = false;
        }

        // Show it once the refresh item exists.
        else
        {
            progressVisible = true;
        }
    }

    void resetSeekBar()
    {
        // Looks up the bar if needed, then zeroes both the bar and the elapsed time text.
        if ( seekBar == null )
        {
            seekBar = (SeekBar)findViewById( R.id.seekbar );
        }

        if ( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }

        setTimeText( "0:00" );
    }

    final void hideRefreshProgress()
    {
        // Also clears the pending flag, so a menu created later does not bring the spinner back.
        if ( refreshItem != null )
        {
            refreshItem.setActionView( null );
        }

        progressVisible = false;
    }

    /**
     * Show the title and elapsed time of the track being played.
     */
    final void updateNowPlaying()
    {
        // Works only when the player is on this screen's list. The title is written only while
        // trackTitleView is null, which is the case after playTrack or onStop clears it; otherwise
        // the broadcasts keep the title current.
        if ( audioService != null &&
             isPlayingPlaylist() )
        {
            if ( audioService.hasCurrentTrack() )
            {
                if ( trackTitleView == null )
                {
                    setTrackTitle( audioService.getNowPlayingText() );
                }

                int position = audioService.getPosition();

                // A position of -1 shows 0:00 rather than formatting the negative value.
                if ( position != -1 )
                {
                    setTimeText( TimeFormatter.format( position ) );
                }

                else
                {
                    setTimeText( "0:00" );
                }

                if ( audioService.isPlaying() &&
                     timeCurrentView != null )
                {
                    // Each call posts timeUpdater once, one second later, and only while playing
                    // with a time view present.
                    timeCurrentView.postDelayed( timeUpdater, 1000L );
                }
            }

            else
            {
                setTimeText( "0:00" );
            }

            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    /**
     * Ask the playlist manager to save the playlist.
     */
    final void savePlaylist()
    {
        Intent serviceIntent = new Intent(
            "com.dorvarel.qiraatalquran.Radio170903.PlaylistManager.action.SAVE",
            null,
            this,
            Radio170903_PlaylistManager.class
            );

        serviceIntent.putExtra(
            "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
            "Radio170903_playlist.json"
            );

        // The static slot is set just before the SAVE intent, so the manager saves this list. A
        // null playlist is stored as it stands. PlaylistManagerReceiver ignores the PLAYLIST_SAVED
        // reply.
        Radio170903_PlaylistManager.setCurrentPlaylist( playlist );

        startService( serviceIntent );
    }

    /**
     * Start blinking the elapsed time.
     */
    void startProgressIndicator()
    {
        if ( progressIndicator != null )
        {
            progressIndicator.start();
        }
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data
        )
    {
        super.onActivityResult(
            requestCode,
            resultCode,
            data
            );
    }

    @Override
    public void onBackPressed()
    {
        // The helper runs before super, which finishes the activity.
        LifecycleHelper.onBackPressed( this );

        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if ( view != null )
        {
            final int viewId = view.getId();

            if ( viewId == R.id.play )
            {
                // Play always hands this screen's list to the player, even if another list was
                // playing. It starts from the list's current index, sends -1 if the list has none,
                // and sends 0 when there is no list.
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.updatePlaylist();

                    // Create the intent for starting this service.
                    Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                        );

                    // Get the position of the current playlist item.
                    int trackIndex = 0;

                    if ( playlist != null )
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    serviceIntent.putExtra(
                        "com.dorvarel.qiraatalquran.extra.TRACK_INDEX",
                        trackIndex
                        );

                    // Specify the player to use to play this item.
                    serviceIntent.putExtra(
                        "com.dorvarel.qiraatalquran.extra.PLAYER_TYPE",
                        3
                        );

                    // Start the service to send the intent to
                    // the player.
                    startService( serviceIntent );
                }
            }

            else if ( viewId == R.id.pause )
            {
                // Pause and stop go to the player whichever list it is playing.
                if ( audioService != null )
                {
                    // Create the intent for starting this service.
                    Intent serviceIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                        );

                    // Start the service to send the intent to
                    // the player.
                    startService( serviceIntent );
                }
            }

            else if ( viewId == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                        );

                    startService( serviceIntent );
                }
            }

            /**
             * Move to prior track.
             */
            else if ( viewId == R.id.prev )
            {
                // When the player is on this list, the service changes track. Otherwise only the
                // list's cursor moves and the rows redraw, and nothing starts playing.
                if ( isPlayingPlaylist() == true )
                {
                    Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                        );

                    startService( serviceIntent );
                }

                else if ( playlist != null )
                {
                    playlist.moveToPrevious();

                    BaseAdapter baseAdapter =
                        (BaseAdapter)getListAdapter();

                    if ( baseAdapter != null )
                    {
                        baseAdapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                        ).show();
                }
            }

            /**
             * Move to next track.
             */
            else if ( viewId == R.id.next )
            {
                // Same as previous, with the playlist told the move is MANUAL.
                if ( isPlayingPlaylist() == true )
                {
                    Intent serviceIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                        );

                    startService( serviceIntent );
                }

                else if ( playlist != null )
                {
                    playlist.moveToNext( TrackAdvanceReason.MANUAL );

                    BaseAdapter baseAdapter =
                        (BaseAdapter)getListAdapter();

                    if ( baseAdapter != null )
                    {
                        baseAdapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                        ).show();
                }
            }

            /**
             * Toggle shuffle on or off.
             */
            else if ( viewId == R.id.indicator_shuffle_box )
            {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the indicator
                // toggles between the two.
                PlaylistMode playlistMode = getPlaylistMode();

                if ( playlistMode == PlaylistMode.SEQUENTIAL )
                {
                    setPlaylistMode(
                        PlaylistMode.SHUFFLE,
                        getString(
                            R.string.audio_shuffle_is_on
                            )
                        );
                }

                else
                {
                    setPlaylistMode(
                        PlaylistMode.SEQUENTIAL,
                        getString(
                            R.string.audio_shuffle_is_off
                            )
                        );
                }
            }

            /**
             * Cycle through the repeat options.
             */
            else if ( viewId == R.id.indicator_repeat_box )
            {
                // The cycle follows the saved REPEAT_MODE preference, not the player: OFF, then
                // ONE_TRACK, then ALL_TRACKS, then OFF. A missing value counts as OFF, and a
                // stored name that is not a RepeatMode makes valueOf throw.
                RepeatMode repeatMode = RepeatMode.valueOf(
                    getSharedPreferences(
                        "com.dorvarel.qiraatalquran.AudioActivity",
                        MODE_PRIVATE
                        ).getString( "REPEAT_MODE", RepeatMode.OFF.name() )
                    );

                switch ( repeatMode )
                {
                    case OFF:
                        setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            getString(
                                R.string.repeating_current_song
                                )
                            );
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            getString(
                                R.string.repeating_all_songs
                                )
                            );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                            RepeatMode.OFF,
                            getString(
                                R.string.repeat_is_off
                                )
                            );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Indicates what the user wants to do with the selected item.
     */
    @Override
    public boolean onContextItemSelected(
        android.view.MenuItem item
        )
    {
        // The item id is the list position that onCreateContextMenu gave it. Adding listOffset
        // turns it into a playlist index, matching onCreateContextMenu and onListItemClick.
        boolean handled = false;

        // Get the index of the item that was selected.
        int index = item.getItemId();

        // If we got an index.
        if ( index != -1 )
        {
            // Make the index relative to the beginning of the playlist.
            index = listOffset + index;

            // Determine which menu option was selected.
            switch ( item.getGroupId() )
            {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    // Each sound option works only while its enabled flag is set. setRingtone
                    // repeats the storage, item and phone checks.
                    if ( ringtoneEnabled == true )
                    {
                        setRingtone(
                            index,
                            RingtoneManager.TYPE_RINGTONE
                            );
                    }

                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if ( notificationEnabled == true )
                    {
                        setRingtone(
                            index,
                            RingtoneManager.TYPE_NOTIFICATION
                            );
                    }

                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if ( alarmEnabled == true )
                    {
                        setRingtone(
                            index,
                            RingtoneManager.TYPE_ALARM
                            );
                    }

                    break;

                // Shares the selected item, not the track that is playing. An item whose formatted
                // text is empty falls back to listening_to with the station name.
                case CONTEXT_MENU_GROUP_SHARE:
                    if ( shareEnabled == true )
                    {
                        Intent sendIntent = null;

                        if ( playlist != null )
                        {
                            AudioItem audioItem =
                                playlist.getItem( index );

                            if ( audioItem != null )
                            {
                                String text = formatNowPlaying(
                                    audioItem
                                    );

                                if ( text.length() == 0 )
                                {
                                    String shareName =
                                        UiHelper.getStationName(
                                            this,
                                            themeIndex
                                            );

                                    text = getString(
                                        R.string.listening_to,
                                        shareName
                                        );
                                }

                                sendIntent = new Intent(
                                    Intent.ACTION_SEND
                                    );

                                sendIntent.setType( "text/plain" );

                                sendIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    text
                                    );
                            }

                            else
                            {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                    ).show();
                            }
                        }

                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                                ).show();
                        }

                        if ( sendIntent != null )
                        {
                            startActivity( sendIntent );
                        }
                    }

                    break;

                // pendingItem marks the request, and showDialog then runs onPrepareDialog, which
                // starts the metadata task for this item.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if ( playlist != null )
                    {
                        // Get the selected track.
                        AudioItem audioItem =
                            playlist.getItem( index );

                        if ( audioItem != null )
                        {
                            if ( audioItem.getTrackType().isLiveStream() == true )
                            {
                            }
                            else
                            {
                            }

                            // Use the audio item as an indicator that
                            // we are getting track metadata.
                            pendingItem = audioItem;

                            // Show the progress dialog that starts
                            // getting the track info.
                            showDialog( DIALOG_GETTING_RADIO_TRACK_INFO );
                        }
                    }

                    break;

                // Only downloadable, non-live items are cached. A bound cache service is called
                // directly. Otherwise a DOWNLOAD intent on the application context starts the
                // service with the URI and AUTOPLAY true.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AUTOPLAY:
                    if ( playlist != null )
                    {
                        // Get the selected track.
                        AudioItem audioItem =
                            playlist.getItem( index );

                        if ( audioItem != null &&
                             audioItem.isDownloadable() == true &&
                             audioItem.getTrackType().isLiveStream() == false )
                        {
                            // Cache the file so it can be
                            // played offline.
                            if ( audioCacheService != null )
                            {
                                // The third argument matches the AUTOPLAY extra of the intent
                                // path: true here, false in the plain download case.
                                audioCacheService.downloadFile(
                                    audioItem.getUri(),
                                    false,
                                    true
                                    );
                            }

                            else
                            {
                                // Create the intent for starting this service.
                                Intent serviceIntent = new Intent(
                                    "com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                    );

                                // Tell the service the URI of the file
                                // to download.
                                serviceIntent.putExtra(
                                    "com.dorvarel.qiraatalquran.extra.FROM_URI",
                                    audioItem.getUri()
                                    );

                                // Tells the service to auto-play after
                                // the download finishes.
                                serviceIntent.putExtra(
                                    "com.dorvarel.qiraatalquran.extra.AUTOPLAY",
                                    true
                                    );

                                startService( serviceIntent );
                            }
                        }
                    }

                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if ( playlist != null )
                    {
                        // Get the selected track.
                        AudioItem audioItem =
                            playlist.getItem( index );

                        if ( audioItem != null &&
                             audioItem.isDownloadable() == true &&
                             audioItem.getTrackType().isLiveStream() == false )
                        {
                            // Cache the file so it can be
                            // played offline.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.downloadFile(
                                    audioItem.getUri(),
                                    false,
                                    false
                                    );
                            }

                            else
                            {
                                // Create the intent for starting this service.
                                Intent serviceIntent = new Intent(
                                    "com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                    );

                                // Tell the service the URI of the file
                                // to download.
                                serviceIntent.putExtra(
                                    "com.dorvarel.qiraatalquran.extra.FROM_URI",
                                    audioItem.getUri()
                                    );

                                // Tells the service not to auto-play after
                                // the download finishes.
                                serviceIntent.putExtra(
                                    "com.dorvarel.qiraatalquran.extra.AUTOPLAY",
                                    false
                                    );

                                startService( serviceIntent );
                            }
                        }
                    }

                    break;

                // Cancelling needs a bound cache service; there is no intent path for it.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if ( playlist != null &&
                         audioCacheService != null )
                    {
                        // Get the selected track.
                        AudioItem audioItem =
                            playlist.getItem( index );

                        if ( audioItem != null )
                        {
                            audioCacheService.cancelDownload(
                                audioItem.getUri()
                                );
                        }
                    }

                    break;

                case CONTEXT_MENU_GROUP_PLAY:
                    // Play and replay behave the same, starting the chosen index from the
                    // beginning through playTrack.
                    playTrack( index );
                    break;

                case CONTEXT_MENU_GROUP_REPLAY:
                    playTrack( index );
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause the track if it is the one being played.
                    if ( audioService != null &&
                         playlist != null )
                    {
                        // Acts only on the row that is the current track of the list the player is
                        // playing; other rows are ignored.
                        boolean isPlayingPlaylist =
                            playlist.isSameAs(
                                audioService.getPlaylist()
                                );

                        boolean isCurrentItem =
                            isPlayingPlaylist == true &&
                            playlist.isCurrentIndex( index );

                        if ( isPlayingPlaylist == true &&
                             isCurrentItem == true )
                        {
                            // The player refreshes from the list and auto-resume is turned off
                            // before the pause intent is sent.
                            audioService.updatePlaylist();
                            audioService.setAutoResume( false );

                            // Create the intent for starting this service.
                            Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                                );

                            // Start the service to send the intent to
                            // the player.
                            startService( serviceIntent );
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    // Stop the track if it is the one being played.
                    if ( audioService != null &&
                         playlist != null )
                    {
                        boolean isPlayingPlaylist =
                            playlist.isSameAs(
                                audioService.getPlaylist()
                                );

                        boolean isCurrentItem =
                            isPlayingPlaylist == true &&
                            playlist.isCurrentIndex( index );

                        if ( isPlayingPlaylist == true &&
                             isCurrentItem == true )
                        {
                            // Same checks and steps as pause, with the stop action.
                            audioService.updatePlaylist();
                            audioService.setAutoResume( false );

                            // Create the intent for starting this service.
                            Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                                );

                            // Start the service to send the intent to
                            // the player.
                            startService( serviceIntent );
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_NO_RESUME:
                    if ( audioService != null &&
                         playlist != null )
                    {
                        // For the track that is playing, the player is released and the cached
                        // progress is reset to 0. For any other track, only the cached progress is
                        // reset, which needs a bound cache service. Either reset redraws the rows.
                        boolean updateAdapter = false;

                        boolean isPlayingPlaylist =
                            playlist.isSameAs(
                                audioService.getPlaylist()
                                );

                        boolean isCurrentItem =
                            isPlayingPlaylist == true &&
                            playlist.isCurrentIndex( index );

                        if ( isPlayingPlaylist == true &&
                             isCurrentItem == true )
                        {
                            updateAdapter = true;

                            audioService.updatePlaylist();
                            audioService.setAutoResume( false );

                            // Use the service to remove the
                            // saved position.
                            audioService.releasePlayer();

                            if ( audioCacheService != null )
                            {
                                // Reset saved position.
                                audioCacheService.setProgress(
                                    playlist.getItemUri( index ),
                                    0
                                    );
                            }
                        }

                        else if ( audioCacheService != null )
                        {
                            updateAdapter = true;

                            // Reset saved position.
                            audioCacheService.setProgress(
                                playlist.getItemUri( index ),
                                0
                                );
                        }

                        if ( updateAdapter == true )
                        {
                            BaseAdapter baseAdapter =
                                (BaseAdapter)getListAdapter();

                            if ( baseAdapter != null )
                            {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case CONTEXT_MENU_GROUP_DELETE:
                    if ( playlist != null )
                    {
                        // Get the selected track.
                        AudioItem audioItem =
                            playlist.getItem( index );

                        if ( audioItem != null )
                        {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // with the URI starts the service.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.deleteItem(
                                    audioItem.getUri()
                                    );
                            }

                            else
                            {
                                // Create the intent for starting this service.
                                Intent serviceIntent = new Intent(
                                    "com.dorvarel.qiraatalquran.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                    );

                                // Tell the service the URI of the file
                                // to delete.
                                serviceIntent.putExtra(
                                    "com.dorvarel.qiraatalquran.extra.FROM_URI",
                                    audioItem.getUri()
                                    );

                                startService( serviceIntent );
                            }
                        }
                    }

                    break;

                default:
                    // Unknown groups return straight away with the superclass answer, so they skip
                    // the handled = true below.
                    handled = super.onContextItemSelected(item);
                    return handled;
            }

            // Every recognised group counts as handled, even when nothing was done, for example
            // with a disabled option or no playlist.
            handled = true;
        }

        else
        {
            // An item id of -1 carries no list position, so the superclass handles it.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.audio_list );

        // Inflate the music controls if we have space in our layout.
        ViewStub viewStub = (ViewStub) findViewById(
            R.id.music_controls
            );

        // Layouts without the stub get no controls. setInflatedId(NO_ID) lets the inflated view
        // keep the id from its own layout.
        if ( viewStub != null )
        {
            viewStub.setLayoutResource(
                R.layout.radio_controls
                );

            viewStub.setInflatedId(
                ViewStub.NO_ID
                );

            View view = viewStub.inflate();

            // If we could not inflate the music controls,
            // hide the controls.
            if ( view == null )
            {
                viewStub.setVisibility(
                    View.GONE
                    );
            }

            // Otherwise, set the track title color.
            else
            {
                TextView trackTitleView = (TextView)view.findViewById(
                    R.id.track_title
                    );

                if ( trackTitleView != null )
                {
                    // If the colour string cannot be parsed, the layout's own colour stays.
                    try
                    {
                        trackTitleView.setTextColor(
                            ColorParser.parse( "#bebebe" )
                            );
                    }
                    catch ( IllegalArgumentException exc )
                    {
                    }
                }
            }
        }

        playButton = (ImageButton)findViewById( R.id.play );

        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        pauseButton = (ImageButton)findViewById( R.id.pause );

        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        stopButton = (ImageButton)findViewById( R.id.stop );

        if ( stopButton != null )
        {
            stopButton.setOnClickListener( this );
        }

        // Get the theme.
        if ( themeIndex == -1 )
        {
            // A new instance always starts at -1, so the theme index is read once here.
            // createShareIntent and onStart use it afterwards.
            themeIndex = UiHelper.getThemeIndex(
                this
                );
        }

        // Set the Theme of the action bar.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            boolean contentStyleId =
                activityHelper.get(
                    this,
                    "list"
                    );

            UiHelper.setupActionBar(
                actionBar,
                false,
                contentStyleId
                );

            UiHelper.applyTheme(
                this,
                actionBar,
                themeIndex
                );
        }

        // Add the ListView as a control that requires the context menu.
        ListView listView = getListView();
        // Long presses on rows then reach onCreateContextMenu.
        registerForContextMenu( listView );

        backgroundImage = (ImageView)findViewById(
            R.id.background_image
            );

        if ( backgroundImage != null )
        {
            ImageLoader.loadImage(
                backgroundImage,
                getResources(),
                R.drawable.radio170903_background_image
                );
        }

        View frostingView = findViewById(
            R.id.background_frosting
            );

        if ( frostingView != null )
        {
            // Set the frosting for this layout.
            frostingView.setBackgroundColor(
                2134061875
                );
        }

        // Set when we were showing or getting track info.
        boolean needTrackInfo = false;

        // Restores the state that onSaveInstanceState wrote, using the same keys.
        if ( savedInstanceState != null )
        {
            // Restore the Track Info dialog box.
            showingTrackInfo =
                savedInstanceState.getBoolean(
                    "ShowingTrackInfo"
                    );

            // Get the last HTML fetched for this task.
            // See onPrepareDialog for details.
            lastHtml =
                savedInstanceState.getString(
                    "LastBad7Html"
                    );

            String debugMessage = "got mLastBad7Html: " + lastHtml;

            // Indicate what track we are getting Track Info
            // for if we weren't finished.
            pendingItem =
                (AudioItem)savedInstanceState.getParcelable(
                    "GettingTrackInfo"
                    );

            // Either an unfinished request or an open dialog means track info is needed. That
            // forces a playlist reload with age 0 below.
            needTrackInfo =
                pendingItem != null ||
                showingTrackInfo;

            // Get the last track information we captured for
            // the current track.
            trackInfoTitle =
                savedInstanceState.getString(
                    "TrackInfoTitle"
                    );

            trackInfoAlbum =
                savedInstanceState.getString(
                    "TrackInfoAlbum"
                    );

            trackInfoArtist =
                savedInstanceState.getString(
                    "TrackInfoArtist"
                    );

            trackInfoYear =
                savedInstanceState.getString(
                    "TrackInfoYear"
                    );

            trackInfoShoutcast =
                savedInstanceState.getString(
                    "TrackInfoShoutcast"
                    );

            trackInfoDescription =
                savedInstanceState.getString(
                    "TrackInfoDescription"
                    );

            trackInfoScrollY =
                savedInstanceState.getInt(
                    "TrackInfoScrollY", 0
                    );

            statusText =
                savedInstanceState.getString(
                    "StatusText"
                    );

            if ( statusText != null )
            {
                // Puts the last title back on screen before any service broadcast arrives.
                setTrackTitle( statusText );
            }

            // Restore the refresh option status.
            progressVisible =
                savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady"
                    );

            needRefreshAction =
                savedInstanceState.getBoolean(
                    "NeedRefreshAction"
                    );

            // Restore other fields.
            playlistExpandable =
                savedInstanceState.getBoolean(
                    "PlaylistIsExpandable"
                    );
        }

        // No track starts automatically on this creation.
        listRefreshPending = false;

        // If the playlist manager is not already loading the playlist.
        if ( Radio170903_PlaylistManager.isLoading( this ) == false )
        {
            // The arrays decide whether the playlist goes through the manager. If it does, the
            // refresh action is offered.
            playlistExpandable =
                Playlist.isExpandable( this, R.array.Radio170903_track_types, R.array.Radio170903_track_files);

            if ( playlistExpandable == true )
            {
                needRefreshAction = true;

                // 86400000 milliseconds is 24 hours, the longest a saved list is accepted for.
                long maxAgeMilliseconds = 86400000L;

                // When showing or getting track info,
                // reload the playlist regardless of its age.
                if ( showingTrackInfo == true ||
                     needTrackInfo == true )
                {
                    maxAgeMilliseconds = 0;
                }

                // The reply comes through PlaylistManagerReceiver, which sets the playlist and the
                // adapter.
                loadPlaylist(
                    maxAgeMilliseconds
                    );
            }

            else
            {
                // Create a Playlist from inline resources.
                playlist = new PlaylistBuilder( this )
                    .setName("Radio170903/radio_playlist_610289_137436_170903")
                    .addTracks(
                        this,
                        R.array.Radio170903_track_files,
                        R.array.Radio170903_track_titles,
                        R.array.Radio170903_track_descriptions,
                        R.array.Radio170903_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode( getPlaylistMode() )
                    .setRepeatMode( RepeatMode.OFF )
                    .setOwner( getClass().getName() )
                    .build();

                updateListAdapter( listView );
            }
        }

        // Another instance of this activity is loading the playlist.
        else
        {
            // Another load is already running, so none is started; its broadcast fills this
            // screen. A restored instance keeps its saved flags, and a fresh one computes them.
            if ( savedInstanceState == null )
            {
                playlistExpandable =
                    Playlist.isExpandable(
                        this, R.array.Radio170903_track_types, R.array.Radio170903_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner while an expansion by the manager is still running.
            if ( Radio170903_PlaylistManager.isExpanding( this ) == true )
            {
                showRefreshProgress();
            }
        }

        // Set the volume buttons to control media level.
        setVolumeControlStream(
            AudioManager.STREAM_MUSIC
            );

        // Get the parent layout for the lifecycle helper.
        LifecycleHelper.onCreate(
            this,
            (LinearLayout)findViewById( R.id.contentLayout )
            );

        ActivityHelper.init( this );

        // Remember the screen rotation.
        Display display = ( (WindowManager)getSystemService(
            WINDOW_SERVICE
            ) ).getDefaultDisplay();

        if ( display != null )
        {
            // Stores the Surface.ROTATION_* value of the default display.
            screenRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View view,
        ContextMenu.ContextMenuInfo menuInfo
        )
    {
        // The cast assumes the menu comes from the list view registered in onCreate, whose info is
        // an AdapterContextMenuInfo.
        super.onCreateContextMenu(
            menu,
            view,
            menuInfo
            );

        AdapterView.AdapterContextMenuInfo adapterInfo =
            (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Each item added below uses the row's list position as its item id. onContextItemSelected
        // adds listOffset back to get the playlist index.
        int index = adapterInfo.position + listOffset;

        // If this index is within our list of playlist tracks.
        if ( playlist != null &&
             playlist.isValidIndex( index ) == true )
        {
            // Get the selected item.
            AudioItem audioItem = playlist.getItem(
                index
                );

            if ( audioItem != null )
            {
                // Get the audio item name to use as the menu title.
                String audioFileName = audioItem.getTitle();

                // Set the menu title.
                menu.setHeaderTitle(
                    audioFileName
                    );

                // Track info is offered only when the row has an item; otherwise the menu gets the
                // generic title.
                menu.add(
                    CONTEXT_MENU_GROUP_TRACK_INFO,
                    adapterInfo.position,
                    0,
                    R.string.audio_context_menu_track_info
                    );
            }

            else
            {
                // Add the title for the context menu.
                menu.setHeaderTitle(
                    R.string.audio_context_menu_title
                    );
            }

            // Add the choices to the context menu.
            if ( ringtoneEnabled == true &&
                 isPhoneCapable() == true )
            {
                // The ringtone option also needs a phone, which matches the check in setRingtone.
                menu.add(
                    CONTEXT_MENU_GROUP_RINGTONE,
                    adapterInfo.position,
                    0,
                    R.string.audio_context_menu_ringtone
                    );
            }

            if ( notificationEnabled == true )
            {
                menu.add(
                    CONTEXT_MENU_GROUP_NOTIFICATION,
                    adapterInfo.position,
                    0,
                    R.string.audio_context_menu_notification_sound
                    );
            }

            if ( alarmEnabled == true )
            {
                menu.add(
                    CONTEXT_MENU_GROUP_ALARM,
                    adapterInfo.position,
                    0,
                    R.string.audio_context_menu_alarm_sound
                    );
            }

            if ( shareEnabled == true )
            {
                menu.add(
                    CONTEXT_MENU_GROUP_SHARE,
                    adapterInfo.position,
                    0,
                    R.string.audio_context_menu_share
                    );
            }
        }
    }

    /**
     * Managed dialogs are created once per id and then reused. onPrepareDialog runs before every
     * showing, so per-show content is filled in there.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        LayoutInflater inflater;

        switch ( id )
        {
            case DIALOG_DOWNLOAD:
                dialog = DialogFactory.create(
                    this
                    );
                break;

            case DIALOG_TRACK_INFO:
                // Get the inflater.
                inflater = LayoutInflater.from( this );

                // Inflate the dialog layout.
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info,
                    null
                    );

                AlertDialog.Builder builder = new AlertDialog.Builder(
                    this
                    )
                    .setTitle(
                        R.string.track_info_dialog_title
                        )
                    .setView(
                        trackInfoView
                        )
                    .setPositiveButton(
                        android.R.string.ok,
                        new ClearFlagOnClickListener( this )
                        )
                    .setOnCancelListener(
                        new RadioCancelListener170903( this )
                        );

                AlertDialog alertDialog = builder.create();

                // Set the return value.
                dialog = alertDialog;
                break;

            case DIALOG_GETTING_RADIO_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(
                    this
                    );

                // Set the return value.
                dialog = progressDialog;

                progressDialog.setMessage(
                    getString(
                        R.string.getting_track_info
                        )
                    );

                progressDialog.setIndeterminate(
                    true
                    );

                // Cancelling the progress dialog goes to CancelTaskOnCancelListener with this
                // activity.
                progressDialog.setOnCancelListener(
                    new CancelTaskOnCancelListener( this )
                    );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Create the options menu items that appear when the user
     * presses the menu button.
     */
    @Override
    public boolean onCreateOptionsMenu(
        Menu menu
        )
    {
        // The share item stays only when shareProviderEnabled is set. Its provider's intent is
        // built once here, so it reflects what was playing when the menu was created.
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(
            R.menu.radio_list_options_menu,
            menu
            );

        // If we can add the share provider option menu.
        if ( shareProviderEnabled == true )
        {
            // Set up the share action provider of the share menu.
            MenuItem shareItem = menu.findItem(
                R.id.share
                );

            if ( shareItem != null )
            {
                ShareActionProvider shareActionProvider =
                    (ShareActionProvider)shareItem.getActionProvider();

                if ( shareActionProvider != null )
                {
                    shareActionProvider.setShareHistoryFileName(
                        "share_history.xml"
                        );

                    Intent shareIntent = createShareIntent();

                    shareActionProvider.setShareIntent(
                        shareIntent
                        );
                }
            }
        }

        // If we cannot use the share provider.
        else
        {
            // Remove it from the menu.
            menu.removeItem( R.id.share);
        }

        inflater.inflate(
            R.menu.default_options_menu,
            menu
            );

        // Restore Refresh action.
        if ( needRefreshAction == true )
        {
            // The refresh item is kept so showRefreshProgress can put the spinner on it. A spinner
            // that was requested earlier is shown now.
            refreshItem = menu.findItem(
                R.id.refresh
                );

            // If the progress indicator should be shown.
            if ( progressVisible == true )
            {
                showRefreshProgress();
            }
        }

        // Otherwise hide Refresh action.
        else
        {
            // With no refresh item, showRefreshProgress only records the request.
            refreshItem = null;

            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu(
            menu
            );
    }

    @Override
    protected void onDestroy()
    {
        // The player and cache services were already unbound in onStop. Here a running metadata
        // task is cancelled and its pending item dropped.
        LifecycleHelper.onDestroy( this );
        super.onDestroy();

        AudioService oldService = audioService;

        if ( metadataTask != null )
        {
            metadataTask.cancel( true );

            metadataTask = null;
        }

        pendingItem = null;

        // Detach the audio service from this activity.
        audioService = null;

        if ( backgroundImage != null )
        {
            // Clearing both drawables drops the view's references to the background image.
            backgroundImage.setImageDrawable( null );
            backgroundImage.setBackgroundDrawable( null );
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(
        ListView listView,
        View view,
        int position,
        long id
        )
    {
        // Calculate the actual playlist index.
        int index = listOffset + position;

        // A negative index, possible only if listOffset is negative, plays nothing. Super is still
        // called.
        if ( index >= 0 )
        {
            playTrack( index );
        }

        super.onListItemClick(
            listView,
            view,
            position,
            id
            );
    }

    /**
     * Called after the selection is made from
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(
        MenuItem item
        )
    {
        // Cases that set handled to false pass the item on to UiHelper.handleMenuItem and then to
        // the superclass.
        boolean handled = true;

        // Handle item selection.
        switch ( item.getItemId() )
        {
            case R.id.stop:
                if ( audioService != null )
                {
                    // Create the intent for starting this service.
                    Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                        );

                    // Start the service to send the intent to
                    // the player.
                    startService( serviceIntent );
                }

                break;

            case R.id.refresh:
                // Save the list position before the playlist
                // is refreshed.
                savePlaylistState();

                expandPlaylist();
                break;

            case R.id.share:
                // Create a share intent to share the current
                // track.
                Intent sendIntent = createShareIntent();

                // Start activity to get user response.
                startActivity(
                    sendIntent
                    );

                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(
                    PlaylistMode.SHUFFLE,
                    null
                    );

                // handled stays false after the mode change, so the item is still passed on to
                // UiHelper.handleMenuItem and then to the superclass.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(
                    PlaylistMode.SEQUENTIAL,
                    null
                    );

                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat modes change only with a playlist; without one, the item is passed on to
                // the later handlers.
                if ( playlist != null )
                {
                    setRepeatMode(
                        RepeatMode.OFF,
                        null
                        );

                    handled = true;
                }

                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode(
                        RepeatMode.ONE_TRACK,
                        null
                        );

                    handled = true;
                }

                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode(
                        RepeatMode.ALL_TRACKS,
                        null
                        );

                    handled = true;
                }

                else
                {
                    handled = false;
                }

                break;

            case R.id.goto_current_track:
                boolean foundCurrentTrack = false;

                if ( playlist != null )
                {
                    AudioService currentService = audioService;
                }

                if ( foundCurrentTrack == false )
                {
                    Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                        ).show();
                }

                break;

            default:
                handled = false;
                break;
        }

        // If we didn't handle it, pass it to the super implementation.
        if ( handled == false )
        {
            // Items this screen does not handle go to the shared UiHelper handler first, then to
            // the superclass.
            handled = UiHelper.handleMenuItem(
                this,
                item
                );

            if ( handled == false )
            {
                handled = super.onOptionsItemSelected(
                    item
                    );
            }
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        // Every pause saves the scroll position and the list's player state and current track, and
        // clears retainingConfig.
        LifecycleHelper.onPause( this );

        super.onPause();

        // Save the list scroll position.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(
        int id,
        Dialog dialog
        )
    {
        super.onPrepareDialog(
            id,
            dialog
            );

        if ( id == DIALOG_TRACK_INFO )
        {
            // The dialog is filled only after the user asked for track info and the view has been
            // inflated. Each field's heading, line and text are shown together when the value is
            // non-empty, and all three are set to GONE otherwise.
            if ( showingTrackInfo == true &&
                 trackInfoView != null )
            {
                // Set the title of the track if we
                // have a title for the dialog box.
                TextView textView = (TextView)trackInfoView.findViewById(
                    R.id.title_text
                    );

                if ( textView != null )
                {
                    // An empty or missing title shows track_has_no_title.
                    if ( trackInfoTitle != null &&
                         trackInfoTitle.length() > 0 )
                    {
                        textView.setText(
                            trackInfoTitle
                            );
                    }

                    else
                    {
                        String text = getString(
                            R.string.track_has_no_title
                            );

                        textView.setText(
                            text
                            );
                    }
                }

                // Set the artist if we have
                // artist for the dialog box.
                View artistLabel = trackInfoView.findViewById(
                    R.id.artist_heading
                    );

                View artistLine = trackInfoView.findViewById(
                    R.id.artist_line
                    );

                TextView artistTextView =
                    (TextView)trackInfoView.findViewById(
                        R.id.artist_text
                        );

                if ( trackInfoArtist != null &&
                     trackInfoArtist.length() > 0 )
                {
                    if ( artistLabel != null )
                    {
                        artistLabel.setVisibility(
                            View.VISIBLE
                            );
                    }

                    if ( artistLine != null )
                    {
                        artistLine.setVisibility(
                            View.VISIBLE
                            );
                    }

                    if ( artistTextView != null )
                    {
                        artistTextView.setText(
                            trackInfoArtist
                            );

                        artistTextView.setVisibility(
                            View.VISIBLE
                            );
                    }
                }

                else
                {
                    if ( artistLabel != null )
                    {
                        artistLabel.setVisibility(
                            View.GONE
                            );
                    }

                    if ( artistLine != null )
                    {
                        artistLine.setVisibility(
                            View.GONE
                            );
                    }

                    if ( artistTextView != null )
                    {
                        artistTextView.setVisibility(
                            View.GONE
                            );
                    }
                }

                // Set the album if we have
                // album for the dialog box.
                View albumLabel = trackInfoView.findViewById(
                    R.id.album_heading
                    );

                View albumLine = trackInfoView.findViewById(
                    R.id.album_line
                    );

                TextView albumTextView =
                    (TextView)trackInfoView.findViewById(
                        R.id.album_text
                        );

                if ( trackInfoAlbum != null &&
                     trackInfoAlbum.length() > 0 )
                {
                    if ( albumLabel != null )
                    {
                        albumLabel.setVisibility(
                            View.VISIBLE
                            );
                    }

                    if ( albumLine != null )
                    {
                        albumLine.setVisibility(
                            View.VISIBLE
                            );
                    }

                    if ( albumTextView != null )
                    {
                        albumTextView.setText(
                            trackInfoAlbum
                            );

                        albumTextView.setVisibility(
                            View.VISIBLE
                            );
                    }
                }

                else
                {
                    if ( albumLabel != null )
                    {
                        albumLabel.setVisibility(
                            View.GONE
                            );
                    }

                    if ( albumLine != null )
                    {
                        albumLine.setVisibility(
                            View.GONE
                            );
                    }

                    if ( albumTextView != null )
                    {
                        albumTextView.setVisibility(
                            View.GONE
                            );
                    }
                }

                // Set the year if we have
                // year for the dialog box.
                View yearLabel = trackInfoView.findViewById(
                    R.id.year_heading
                    );

                View yearLine = trackInfoView.findViewById(
                    R.id.year_line
                    );

                TextView yearTextView =
                    (TextView)trackInfoView.findViewById(
                        R.id.year_text
                        );

                if ( trackInfoYear != null &&
                     trackInfoYear.length() > 0 )
                {
                    if ( yearLabel != null )
                    {
                        yearLabel.setVisibility(
                            View.VISIBLE
                            );
                    }

                    if ( yearLine != null )
                    {
                        yearLine.setVisibility(
                            View.VISIBLE
                            );
                    }

                    if ( yearTextView != null )
                    {
                        yearTextView.setText(
                            trackInfoYear
                            );

                        yearTextView.setVisibility(
                            View.VISIBLE
                            );
                    }
                }

                else
                {
                    if ( yearLabel != null )
                    {
                        yearLabel.setVisibility(
                            View.GONE
                            );
                    }

                    if ( yearLine != null )
                    {
                        yearLine.setVisibility(
                            View.GONE
                            );
                    }

                    if ( yearTextView != null )
                    {
                        yearTextView.setVisibility(
                            View.GONE
                            );
                    }
                }

                // Set the shoutcast metadata if available.
                View shoutcastLabel = trackInfoView.findViewById(
                    R.id.shoutcast_heading
                    );

                View shoutcastLine = trackInfoView.findViewById(
                    R.id.shoutcast_line
                    );

                TextView shoutcastTextView =
                    (TextView)trackInfoView.findViewById(
                        R.id.shoutcast_text
                        );

                if ( trackInfoShoutcast != null &&
                     trackInfoShoutcast.length() > 0 )
                {
                    if ( shoutcastLabel != null )
                    {
                        shoutcastLabel.setVisibility(
                            View.VISIBLE
                            );
                    }

                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility(
                            View.VISIBLE
                            );
                    }

                    if ( shoutcastTextView != null )
                    {
                        shoutcastTextView.setText(
                            trackInfoShoutcast
                            );

                        shoutcastTextView.setVisibility(
                            View.VISIBLE
                            );
                    }
                }

                else
                {
                    if ( shoutcastLabel != null )
                    {
                        shoutcastLabel.setVisibility(
                            View.GONE
                            );
                    }

                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility(
                            View.GONE
                            );
                    }

                    if ( shoutcastTextView != null )
                    {
                        shoutcastTextView.setVisibility(
                            View.GONE
                            );
                    }
                }

                // Set the description if we have
                // a description for the dialog box.
                View descriptionLabel = trackInfoView.findViewById(
                    R.id.description_heading
                    );

                View descriptionLine = trackInfoView.findViewById(
                    R.id.description_line
                    );

                TextView descriptionTextView =
                    (TextView)trackInfoView.findViewById(
                        R.id.description_text
                        );

                if ( trackInfoDescription != null &&
                     trackInfoDescription.length() > 0 )
                {
                    if ( descriptionLabel != null )
                    {
                        descriptionLabel.setVisibility(
                            View.VISIBLE
                            );
                    }

                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility(
                            View.VISIBLE
                            );
                    }

                    if ( descriptionTextView != null )
                    {
                        descriptionTextView.setText(
                            trackInfoDescription
                            );

                        descriptionTextView.setVisibility(
                            View.VISIBLE
                            );

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview
                            );

                        if ( scrollView != null )
                        {
                            // Run after View has actually been created.
                            scrollView.post(
                                new ScrollToLineRunnable(
                                this,
                                scrollView
                                ));
                        }
                    }
                }

                else
                {
                    if ( descriptionLabel != null )
                    {
                        descriptionLabel.setVisibility(
                            View.GONE
                            );
                    }

                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility(
                            View.GONE
                            );
                    }

                    if ( descriptionTextView != null )
                    {
                        descriptionTextView.setVisibility(
                            View.GONE
                            );
                    }
                }
            }
        }

        // Start the task that gets the track info.
        else if ( id == DIALOG_GETTING_RADIO_TRACK_INFO )
        {
            // Starts one metadata request for pendingItem. Live streams fetch their page URL
            // through HtmlFetchTask. Other tracks read the file through AssetLoadTask for assets
            // or StreamLoadTask otherwise. Results arrive through the listener or callback.
            AudioItem audioItem = pendingItem;

            if ( audioItem != null )
            {
                if ( audioItem.getTrackType().isLiveStream() == true )
                {
                    // If we have a new page to analyze.
                    String pageUrl = audioItem.getUri();

                    // A page URL equal to lastHtml is not fetched again, and empty metadata is
                    // shown instead.
                    if ( isNewHtml( pageUrl ) == true )
                    {
                        pendingItem = audioItem;

                        // Start the background task to
                        // analyze the HTML.
                        HtmlFetchTask htmlTask = new HtmlFetchTask(
                            new RadioPlaybackListener170903(
                            this,
                            audioItem
                            ) );

                        // Kept so onDestroy can cancel the running task.
                        metadataTask = htmlTask;

                        htmlTask.execute( pageUrl );
                    }

                    else
                    {
                        TrackMetadata trackMetadata =
                            TrackMetadata.empty();

                        showMetadata(
                            audioItem,
                            trackMetadata
                            );
                    }
                }

                else
                {
                    // Both loader tasks share one callback built for this item.
                    pendingItem = audioItem;

                    // Get the stream metadata of the track.
                    RadioTrackInfoCallback170903 callback =
                        new RadioTrackInfoCallback170903(
                            this,
                            audioItem
                            );

                    // If the media is an asset, read it from
                    // the asset file.
                    if ( audioItem.isAsset() == true )
                    {
                        // When complete, set TrackInfo based on the data.
                        AssetLoadTask assetTask = new AssetLoadTask(
                            callback
                            );

                        metadataTask = assetTask;

                        try
                        {
                            String assetName =
                                audioItem.getUri();

                            // For example, folder "F" and URI "a.mp3" give the asset path
                            // "F/a.mp3". No loaded playlist, or a null or empty folder, uses the
                            // URI alone, from the assets root.
                            String folderName =
                                playlist != null ? playlist.getFolder() : null;

                            // Prepend the audio folder entry
                            // to the path if it was specified.
                            if ( folderName != null && !"".equals(folderName) )
                            {
                                assetName = folderName +
                                    "/" +
                                    assetName;
                            }

                            // openFd throws an IOException for a missing asset, and also for a
                            // compressed one, because it needs an uncompressed file to give a
                            // descriptor.
                            AssetFileDescriptor descriptor =
                                getAssets().openFd(
                                assetName
                                );

                            assetTask.execute(
                                descriptor
                                );
                        }

                        // If the asset does not exist.
                        catch ( IOException exc )
                        {
                            // A missing asset clears the pending state, so the request counts as
                            // finished, then posts RadioTrackFallbackRunnable170903 for the item.
                            exc.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if ( handler != null )
                            {
                                handler.post(
                                    new RadioTrackFallbackRunnable170903(
                                        this,
                                        audioItem
                                        )
                                    );
                            }
                        }
                    }

                    else
                    {
                        // When complete, set TrackInfo based on the data.
                        StreamLoadTask streamTask = new StreamLoadTask(
                            callback
                            );

                        // Non-asset tracks are read from their URI by StreamLoadTask.
                        metadataTask = streamTask;

                        streamTask.execute(
                            audioItem.getUri()
                            );
                    }
                }
            }

            // Without a pending track, close the dialog.
            else if ( handler != null )
            {
                // With no pending item, for example after a restore without GettingTrackInfo,
                // TrackInfoErrorRunnable170903 is posted.
                handler.post(
                    new TrackInfoErrorRunnable170903(
                        this
                        )
                    );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(
        Menu menu
        )
    {
        return super.onPrepareOptionsMenu(
            menu
            );
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Expand or load the playlist if it can be refreshed.
        if ( playlistExpandable == true )
        {
            // Only screens whose list is expandable restart through the manager. If the saved
            // status is EXPANDED the list is rebuilt; if it is SAVED it is loaded with a 24-hour
            // age limit; other statuses do nothing.
            LifecycleHelper.onRestart();
            PlaylistStatus status =
                Radio170903_PlaylistManager.readStatus( this );

            if ( status == PlaylistStatus.EXPANDED )
            {
                // Expand the playlist.
                expandPlaylist();
            }

            else if ( status == PlaylistStatus.SAVED )
            {
                long maxAgeMilliseconds = 86400000L;

                // Load the saved playlist.
                loadPlaylist(
                    maxAgeMilliseconds
                    );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(
        Bundle savedInstanceState
        )
    {
        super.onRestoreInstanceState(
            savedInstanceState
            );

        // Restore the list.
        listState = savedInstanceState.getParcelable(
            "listState"
            );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if ( listState != null )
        {
            // Restore the state of the list.
            getListView().onRestoreInstanceState(
                listState
                );

            // Cleared after one use, so later resumes do not jump back to the old position.
            listState = null;
        }

        LifecycleHelper.onResume( this
        );
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(
        Bundle savedInstanceState
        )
    {
        // Writes the keys that onCreate reads back. GettingTrackInfo is written only while a
        // request is pending, and TrackInfoScrollY only while the dialog view exists; a restore
        // without it reads 0.
        super.onSaveInstanceState(
            savedInstanceState
            );

        // Save the state of the list.
        listState = getListView().onSaveInstanceState();

        savedInstanceState.putParcelable(
            "listState",
            listState
            );

        // If we are getting info about a track.
        if ( pendingItem != null )
        {
            savedInstanceState.putParcelable(
                "GettingTrackInfo",
                pendingItem
                );
        }

        savedInstanceState.putString(
            "LastBad7Html",
            lastHtml
            );

        savedInstanceState.putBoolean(
            "ShowingTrackInfo",
            showingTrackInfo
            );

        // Save the scrolling of track description for dialog box.
        if (showingTrackInfo == true &&
            trackInfoView != null)
        {
            View view = trackInfoView.findViewById(
                R.id.scrollview
                );

            if (view != null)
            {
                // Takes the scroll offset from the live dialog, so the restored dialog opens at
                // the same place.
                trackInfoScrollY = view.getScrollY();

                savedInstanceState.putInt(
                    "TrackInfoScrollY",
                    trackInfoScrollY
                    );
            }
        }

        // Save the current track information.
        savedInstanceState.putString(
            "TrackInfoTitle",
            trackInfoTitle
            );

        savedInstanceState.putString(
            "TrackInfoAlbum",
            trackInfoAlbum
            );

        savedInstanceState.putString(
            "TrackInfoArtist",
            trackInfoArtist
            );

        savedInstanceState.putString(
            "TrackInfoYear",
            trackInfoYear
            );

        savedInstanceState.putString(
            "TrackInfoShoutcast",
            trackInfoShoutcast
            );

        savedInstanceState.putString(
            "TrackInfoDescription",
            trackInfoDescription
            );

        // Save the refresh option status.
        savedInstanceState.putBoolean(
            "StartProgressWhenActionReady",
            progressVisible
            );

        savedInstanceState.putBoolean(
            "NeedRefreshAction",
            needRefreshAction
            );

        // Save other fields.
        savedInstanceState.putBoolean(
            "PlaylistIsExpandable",
            playlistExpandable
            );

        savedInstanceState.putString(
            "StatusText",
            statusText
            );
    }

    @Override
    protected void onStart()
    {
        // Binds the player only if neither bound nor requested, binds the cache service on every
        // start, and registers each receiver whose field is null. onStop undoes each of these.
        super.onStart();

        LifecycleHelper.onStart( this
        );

        // Apply the selected Theme.
        ActionBar actionBar = getSupportActionBar();

        UiHelper.updateActionBar(
            actionBar,
            themeIndex
            );

        // Get the saved play mode.
        playerType = PodcastPreferences.getDefaultPlayMode(
            this
            );

        // If we are not bound to the service.
        if ( bound == false &&
             bindRequested == false )
        {
            // Bind to the service while displaying the track list
            // so that we can get some information back from the
            // player service.
            bindRequested = true;

            // The START intent carries player type 3. BIND_AUTO_CREATE creates the service if it
            // is not already running.
            Intent serviceIntent = new Intent(
                "com.dorvarel.qiraatalquran.audio.action.START",
                null,
                this,
                AudioService.class
                );

            serviceIntent.putExtra(
                "com.dorvarel.qiraatalquran.extra.PLAYER_TYPE",
                3
                );

            // bindService connects asynchronously, so audioService may still be unset when
            // updateNowPlaying runs at the end of onStart.
            bindService(
                serviceIntent,
                playerConnection,
                Context.BIND_AUTO_CREATE
                );
        }

        // The cache service is bound while the screen is started; its connection asks it for
        // this screen's cache file.
        bindService(
            new Intent( this, AudioCacheService.class ),
            cacheConnection,
            Context.BIND_AUTO_CREATE
            );

        if ( audioServiceReceiver == null )
        {
            // Listen for playing state and running position.
            IntentFilter intentFilter = new IntentFilter(
                "com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED"
                );

            intentFilter.addAction(
                "com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED"
                );

            intentFilter.addAction(
                "com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED"
                );

            intentFilter.addAction(
                "com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED"
                );

            intentFilter.addAction(
                "com.dorvarel.qiraatalquran.broadcast.ERROR"
                );

            // Intent category matching passes broadcasts that carry no categories, so adding
            // DEFAULT does not filter out this app's broadcasts.
            intentFilter.addCategory(
                Intent.CATEGORY_DEFAULT
                );

            audioServiceReceiver = new Radio170903$AudioServiceReceiver( this );

            if ( audioServiceReceiver != null )
            {
                registerReceiver(
                    audioServiceReceiver,
                    intentFilter
                    );
            }
        }

        if ( ringtoneReceiver == null )
        {
            // Listen to broadcasts indicating the ringtone is set.
            IntentFilter intentFilter = new IntentFilter(
                "com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET"
                );

            intentFilter.addAction(
                "com.dorvarel.qiraatalquran.SetRingtoneService.ERROR"
                );

            intentFilter.addCategory(
                Intent.CATEGORY_DEFAULT
                );

            ringtoneReceiver = new Radio170903$SetRingtoneReceiver( this );

            if ( ringtoneReceiver != null )
            {
                registerReceiver(
                    ringtoneReceiver,
                    intentFilter
                    );
            }
        }

        if ( playlistManagerReceiver == null )
        {
            // Listen to broadcasts to recreate the playlist
            // when it is reloaded.
            IntentFilter intentFilter = new IntentFilter(
                "com.dorvarel.qiraatalquran.Radio170903.PlaylistManager.broadcast.PLAYLIST_LOADED"
                );

            intentFilter.addAction(
                "com.dorvarel.qiraatalquran.Radio170903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                );

            intentFilter.addAction(
                "com.dorvarel.qiraatalquran.Radio170903.PlaylistManager.broadcast.PLAYLIST_SAVED"
                );

            intentFilter.addAction(
                "com.dorvarel.qiraatalquran.Radio170903.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                );

            intentFilter.addAction(
                "com.dorvarel.qiraatalquran.Radio170903.PlaylistManager.broadcast.ERROR"
                );

            intentFilter.addCategory(
                Intent.CATEGORY_DEFAULT
                );

            playlistManagerReceiver =
               new Radio170903$PlaylistManagerReceiver(this);

            if ( playlistManagerReceiver != null )
            {
                registerReceiver(
                    playlistManagerReceiver,
                    intentFilter
                    );
            }
        }

        // Does nothing while audioService is null or on another list; otherwise it refreshes the
        // time and buttons for a restarted screen.
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        // The playlist is saved only for an expandable list whose save is not already running in
        // the manager. Any background task is cancelled.
        super.onStop();

        // Save the playlist unless the playlist manager
        // is already saving it.
        if ( playlistExpandable == true &&
             Radio170903_PlaylistManager.isSaving( this ) == false )
        {
            savePlaylist();
        }

        // Cancel the task if one still exists.
        if ( backgroundTask != null )
        {
            backgroundTask.cancel(
                true
                );

            backgroundTask = null;
        }

        // Unbind from the service.
        if ( bound == true || bindRequested == true )
        {
            // A bind still pending is released as well as a connection that was made.
            unbindService(
                playerConnection
                );

            bound = false;
            bindRequested = false;
        }

        // Matches the unconditional cache bind in onStart.
        unbindService(
            cacheConnection
            );

        if ( audioServiceReceiver != null )
        {
            unregisterReceiver(
                audioServiceReceiver
                );

            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            unregisterReceiver(
                ringtoneReceiver
                );

            ringtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            unregisterReceiver(
                playlistManagerReceiver
                );

            playlistManagerReceiver = null;
        }

        // Detach the views so that they are found again when
        // this activity is restarted.
        trackTitleView = null;
        // Dropped so setTrackTitle, resetSeekBar and the other lookups find the views again after
        // a restart.
        seekBar = null;

        // Also clears progressVisible, so a stopped screen does not show a stale spinner.
        hideRefreshProgress();

        LifecycleHelper.onStop(
            this
            );
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService currentService = audioService;
    }

    /**
     * Save the list scroll position and the playlist position
     * in the preferences.
     */
    private void savePlaylistState()
    {
        // For example, if row 5 is the first visible row and its top is 12 pixels above the list,
        // listIndex is 5 and listTop is -12, and setSelectionFromTop(5, -12) in updateListAdapter
        // puts it back. An empty list has no child, which gives top 0.
        int index = getListView().getFirstVisiblePosition();

        // Get the 1st visible View in the list.
        View view = getListView().getChildAt( 0 );

        // Get the top of that view.
        int top = view == null ? 0 : view.getTop();

        // Save the scroll position values in the preferences.
        SharedPreferences     settings = getPreferences( MODE_PRIVATE);

        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();

            if ( editor != null )
            {
                // Save the current visible list scroll state.
                editor.putInt( "listIndex", index );
                editor.putInt( "listTop", top );

                if ( playlist != null )
                {
                    // Also stores the list's player state name and current index, which is -1 when
                    // the list has none.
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
     * Context menu group ids, used both in menu.add and in the onContextItemSelected switch. They
     * must stay distinct, or one action would run for another's item.
     */
    final private static int CONTEXT_MENU_GROUP_RINGTONE = 1;
    final private static int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    final private static int CONTEXT_MENU_GROUP_ALARM = 3;
    final private static int CONTEXT_MENU_GROUP_SHARE = 4;
    final private static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    final private static int CONTEXT_MENU_GROUP_DOWNLOAD_AUTOPLAY = 11;
    final private static int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    final private static int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    final private static int CONTEXT_MENU_GROUP_PLAY = 14;
    final private static int CONTEXT_MENU_GROUP_REPLAY = 15;
    final private static int CONTEXT_MENU_GROUP_PAUSE = 16;
    final private static int CONTEXT_MENU_GROUP_STOP = 17;
    final private static int CONTEXT_MENU_GROUP_NO_RESUME = 18;
    final private static int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. They must stay distinct from each
     * other.
     */
    final private static int DIALOG_DOWNLOAD = 0;
    final private static int DIALOG_TRACK_INFO = 2;
    final private static int DIALOG_GETTING_RADIO_TRACK_INFO = 3;
}
