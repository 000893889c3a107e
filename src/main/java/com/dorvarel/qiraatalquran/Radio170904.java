/*
 * Runs the Radio170904 track list screen and drives playback through a bound AudioService.
 * onCreate builds the playlist from resource arrays or asks Radio170904_PlaylistManager to load a
 * saved one. onStart binds the audio and cache services and registers three receivers that feed
 * service and manager broadcasts back into methods here, and onStop saves, unbinds and
 * unregisters. Buttons, row clicks, context and options menus become intents for the service,
 * while playlist and repeat modes are mirrored into the service and stored in shared preferences.
 * Track info dialogs are filled by tasks started in onPrepareDialog, whose results come back
 * through postTrackInfo and applyTrackInfo.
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

public class Radio170904
    extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * Returned by setupUiFromAudioService; it is private and no method here changes it from true.
     */
    private static boolean    playerActive = true;
    /**
     * -1 means not read yet; onCreate fills it from UiHelper.getThemeIndex, and it picks the
     * action bar theme and the station name used in share text.
     */
    int                       themeIndex   = -1;
    private PlayerType        playlistMode = PlayerType.STREAM;
    /**
     * Static, so one ThemeProvider serves every instance; onCreate asks it for the list value
     * passed to setupActionBar.
     */
    private static ThemeProvider     actionBarHelper = new ThemeProvider();
    /**
     * Created on first use by showStatus and then reused, so a new status replaces the text of the
     * toast already showing instead of queueing another toast.
     */
    private Toast             statusToast  = null;
    /**
     * Player service reached through playerConnection and cleared in onDestroy. Callers here check
     * it for null, except the prev and next branches of onClick, which rely on isPlayingPlaylist
     * having checked it.
     */
    AudioService              audioService;
    CacheStore                pendingLoader;
    /**
     * True while the track info dialog should be filled. It is saved and restored across
     * recreation, and a restored true value makes onCreate load the playlist with a max age of 0.
     */
    boolean                   showingTrackInfo;
    /**
     * Refresh action of the options menu, or null when the menu has not been created or has no
     * refresh item; showRefreshProgress puts the spinner layout on it.
     */
    private MenuItem          refreshMenuItem;
    /**
     * Set when progress was requested before refreshMenuItem existed, so onCreateOptionsMenu shows
     * the spinner once it finds the item. Saved as StartProgressWhenActionReady.
     */
    private boolean           progressVisible;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean           needRefreshAction;
    // Other
    private CacheRefreshTask170904    loadTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog, filled in onPrepareDialog
     * and read in onSaveInstanceState for the scroll offset.
     */
    private View              trackInfoView;
    /**
     * Task fetching info for pendingTrackItem; cleared by postTrackInfo and when an asset fails to
     * open, and cancelled in onDestroy.
     */
    TrackInfoTask             trackInfoTask;
    /**
     * Saved as GettingTrackInfo in onSaveInstanceState, so a recreated screen that shows the
     * progress dialog again has the item to fetch.
     */
    AudioItem                 pendingTrackItem;  // MUST BE NON-NULL FOR DIALOG TO SHOW
    /**
     * Compared by isNewTrackInfo with a stream URI; an equal value skips the fetch. volatile makes
     * a write by one thread visible to the others.
     */
    volatile String           lastBad7Html;
    boolean                   stopOnLeave = false;
    /**
     * A Handler created with the screen is tied to the thread that built the screen, so runnables
     * posted through it run on that thread.
     */
    private final Handler     uiHandler   = new Handler();
    
    /**
     * Playlist shown by the list. It is built in onCreate or replaced by the playlist receiver,
     * and isPlayingPlaylist compares it with the service's playlist.
     */
    Playlist                   playlist;
    /**
     * True when the track resources need expanding; then the playlist is loaded from a file, saved
     * in onStop and refreshed in onRestart.
     */
    private boolean            playlistExpandable;
    
    /**
     * Cache service reached through trackServiceConnection; while it is null, downloads and
     * deletes fall back to intents started on AudioCacheService.
     */
    AudioCacheService          audioCacheService;
    
    // Common track info
    String                    trackInfoTitle;
    String                    trackInfoAlbum;
    String                    trackInfoArtist;
    String                    trackInfoYear;
    /**
     * Multi-line listener and bitrate summary built by applyTrackInfo, or empty when there is no
     * metadata.
     */
    String                    trackInfoShoutcast;
    String                    trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and read back in onCreate
     * with 0 as the default.
     */
    int                       trackInfoScrollY;
    
    // ListActivity
    boolean                   pendingSelectionRestore;
    private boolean           retainingInstance;
    /**
     * List view state carried from onRestoreInstanceState to onResume, then set back to null once
     * applied.
     */
    private Parcelable        listState;
    
    /**
     * Added to row positions before indexing the playlist; it is private and never assigned, so a
     * row position and its playlist index are equal.
     */
    private int               listOffset;
    
    /**
     * Display rotation recorded in onCreate; it stays -1 when no display is available.
     */
    private int               lastRotation = -1;
    
    // Binding
    boolean                   serviceBound = false;
    boolean                   serviceReady;
    /**
     * Set once bindService has been called for the player, so onStart does not bind twice; onStop
     * clears it together with serviceBound.
     */
    private boolean           bindRequested = false;
    
    // Event Receivers
    private  Radio170904$AudioServiceReceiver      audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets it to null.
     */
    private Radio170904$SetRingtoneReceiver        ringtoneReceiver;
    private Radio170904$PlaylistManagerReceiver    playlistReceiver;
    
    // Context menu
    private boolean           ringtoneEnabled       = false;
    /**
     * The ringtone, notification and alarm flags start false and share starts true; each gates
     * both its context menu entry and its handler, and no method here changes them.
     */
    private boolean           notificationEnabled   = false;
    private boolean           alarmEnabled          = false;
    private boolean           shareEnabled          = true;
    /**
     * False removes the share action provider from the options menu; sharing a row stays available
     * from the context menu.
     */
    private boolean           shareAvailable        = false;
    
    // Widgets
    SeekBar                   seekBar;
    /**
     * Released in onDestroy by clearing both its image and background drawables.
     */
    private ImageView         backgroundImage;
    /**
     * The play and pause buttons are looked up on first use and toggled so that only one of them
     * is visible at a time.
     */
    private ImageButton       pauseButton;
    private ImageButton       playButton;
    private ImageButton       stopButton;
    /**
     * Found on first use by setTimeText; refreshPlaybackUi also posts progressUpdater on this
     * view.
     */
    TextView                  currentTimeView;
    /**
     * Set to null in playTrack and onStop; a null value also tells refreshPlaybackUi to take the
     * title from the service again.
     */
    private TextView          trackTitleView;
    
    /**
     * Last text passed to setTrackTitle, kept even without a title view. The receivers compare it
     * with no_track, and it is saved as StatusText.
     */
    String                    statusText;
    
    /**
     * Builds the text for one item: the title, then any non-empty season, episode and scheme in
     * parentheses, then the URI for web links. Example: title "Track", season "2", no episode,
     * scheme "live" gives "Track (2, live)". An empty title falls back to the bare URI without
     * parentheses, and a null item gives an empty name. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String buildListeningText(AudioItem item){
        String listeningText;
        if (item != null){
            listeningText = item.getTitle();
            if (listeningText != null && listeningText.length() > 0){
                // Append the season, episode and scheme, if any
                String thisSeason = item.getArtist();
                String thisEpisode = item.getAlbum();
                String thisScheme = item.getYear();
                // Each part counts only when non-null and non-empty, and commas go only between
                // parts that are present. Example: empty season, episode "5" and scheme "live"
                // give " (5, live)".
                boolean epSeason = (thisSeason != null && thisSeason.length() > 0);
                boolean epNumber = (thisEpisode != null && thisEpisode.length() > 0);
                boolean epScheme = (thisScheme != null && thisScheme.length() > 0);
                if (epSeason || epNumber || epScheme){
                    listeningText += " (";
                    if (epSeason){
                        listeningText += thisSeason;
                        if (epNumber)
                            listeningText += ", " + thisEpisode;
                        if (epScheme)
                            listeningText += ", " + thisScheme;
                    } else if (epNumber){
                        listeningText += thisEpisode;
                        if (epScheme)
                            listeningText += ", " + thisScheme;
                    } else if (epScheme){
                        listeningText += thisScheme;
                    }
                    listeningText += ")";
                }
                // The URI follows after a space; the length check always passes here because this
                // branch needs a non-empty title.
                if (item.showsUri()){
                    if (listeningText.length() > 0)
                        listeningText += " ";
                    String uriText = item.getUri();
                    listeningText += uriText;
                }
            } else {
                // Without a title the URI alone is used and showsUri is not consulted; an empty
                // URI leaves the text empty.
                String localAudioItemTitle = item.getUri();
                if (localAudioItemTitle != null && localAudioItemTitle.length() > 0)
                    listeningText = item.getUri();
                else
                    listeningText = "";
            }
        } else {
            listeningText = "";
        }
        // An empty result stays empty rather than being formatted, so callers can detect it and
        // fall back to the station name.
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }
    
    /**
     * Checks, in this order, mounted external storage, a playlist, a valid item at position, a
     * non-live track and, for ringtones only, a phone radio; the first failure shows a toast and
     * returns. Otherwise the item, the playlist folder and the type go to SetRingtoneService,
     * whose broadcasts arrive at the ringtone receiver.
     */
    private void setAsRingtone(int position, int ringtoneType){
        String folderPath;
        String sdcardStatus = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdcardStatus)){
            // getRingtoneTypeName throws for any type other than ringtone, notification or alarm,
            // so this message needs one of those three.
            String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeString),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null){
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
            return;
        }
        AudioItem selectedAudioItem = null;
        if (playlist.isValidIndex(position)){
            selectedAudioItem = playlist.getItem(position);
        }
        if (selectedAudioItem == null){
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedAudioItem.getTrackType().isLiveStream()){
            String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, ringtoneTypeString),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone can only be set on a device with a phone radio
        if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE){
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }
        
        // The folder may be null; it is passed on as is.
        folderPath = playlist.getFolder();
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(
            "com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM",
                selectedAudioItem);
        intent.putExtra(
            "com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER",
                folderPath);
        intent.putExtra(
            "com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        this.startService(intent);
    }
    
    /**
     * Starts the playlist manager's LOAD action for Radio170904_playlist.json with
     * maxAgeMilliseconds as MAX_AGE_MILLISECS. onCreate passes 0 when track info is being restored
     * and one day otherwise, and onRestart passes one day. The playlist receiver handles the
     * LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMilliseconds){
        Intent mgrIntent = new Intent(
            "com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.action.LOAD",
            null, this, Radio170904_PlaylistManager.class);
        mgrIntent.putExtra(
            "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
                "Radio170904_playlist.json");
        mgrIntent
            .putExtra(
                "com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMilliseconds);
        startService(mgrIntent);
    }
    
    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, then
     * restores the saved scroll position and starts the first track when a selection restore is
     * pending. A null listView changes nothing.
     */
    void bindListAdapter(ListView listView){
        if (listView != null){
            // Assign a list adapter to our list view
            if (this.getListAdapter() == null){
                setListAdapter(new PlaylistAdapter(this, playlist,
                    R.layout.audio_list_row_radio170904));
            } else {
                PlaylistAdapter existingAdapter = ((PlaylistAdapter)this
                    .getListAdapter());
                if (existingAdapter != null)
                    existingAdapter.setPlaylist(playlist);
            }
            
            // Restore saved list view position, if applicable
            // Do this after assigning the list adapter to the list view
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            // listIndex and listTop are written by saveListPosition. Example: listIndex 12 and
            // listTop -30 put row 12 at the top, shifted up 30 pixels; with no saved values the
            // list starts at row 0.
            if (prefs != null){
                int firstPosition = prefs.getInt("listIndex", 0);
                int firstOffset = prefs.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(firstPosition,
                    firstOffset);
            }
            
            // Start the first track if playback is pending
            if (pendingSelectionRestore && playlist != null && audioService != null){
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on another playlist; a paused service holding this playlist is left
                // alone. The flag is cleared whether or not playback starts.
                boolean listIsActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || audioService.isPaused() && !listIsActive){
                    playTrack(0);
                }
                pendingSelectionRestore = false;
            }
        }
    }
    
    // Called when we have finished getting the track info
    void postTrackInfo(AudioItem audioItem, TrackMetadata metadata){
        // The previous pending item is no longer pending
        trackInfoTask = null;
        // Clearing both fields first means a new request can start while the dialog for this
        // result is still being posted.
        pendingTrackItem = null;
        // Notify user
        if (uiHandler != null){
            // Posting through uiHandler runs the dialog on the screen's thread, whichever thread
            // called this method.
            uiHandler.post(new ShowTrackDialogRunnable(this, audioItem,
                metadata));
        }
    }
    
    // Fill the track info fields from the item and the stream metadata
    void applyTrackInfo(AudioItem audioItem, TrackMetadata metadata){
        // Only real metadata adds the song title and the listener block; the comparison with
        // TrackMetadata.empty() is by reference.
        if (metadata != null && metadata != TrackMetadata.empty()){
            String lineSeparator = System.getProperty("line.separator");
            // The song title follows a blank line. Example: title "Station" and song "Song" give
            // "Station", two line separators, then "Song".
            if (metadata.getSongTitle().length() > 0){
                trackInfoTitle = audioItem.getTitle() + lineSeparator
                    + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.getTitle();
            }
            // Status 0 reads as offline and any other value as online; current and unique
            // listeners, peak, maximum and bitrate follow, one line each.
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
            trackInfoTitle = audioItem.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on every call, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.getDescription();
    }
    
    /**
     * Sets the mode on the screen's playlist and on the service's playlist, which can be different
     * objects, stores its name under PLAYLIST_MODE in the AudioActivity preferences, and shows
     * statusText as a toast when it is non-empty. commit writes synchronously before returning.
     */
    private void applyPlaylistMode(PlaylistMode mode, String statusText){
        
        if (playlist != null){
            
            playlist.setPlaylistMode(mode);
        }
        Playlist servicePlaylist = null;
        if (audioService != null){
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null){
            
            servicePlaylist.setPlaylistMode(mode);
        }
        
        // Save shuffle state to persistent configuration
        SharedPreferences prefs = getSharedPreferences(
            "com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (statusText != null && statusText.length() > 0){
            showStatus(statusText);
        }
    }
    
    /**
     * Same pattern as applyPlaylistMode, except that the service takes the mode directly rather
     * than through its playlist.
     */
    private void applyRepeatMode(RepeatMode mode, String statusText){
        
        if (audioService != null){
            audioService.setRepeatMode(mode);
        }
        if (playlist != null){
            playlist.setRepeatMode(mode);
        }
        
        // Save repeat state to persistent configuration
        SharedPreferences prefs = getSharedPreferences(
            "com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                // onClick reads this name back with RepeatMode.valueOf to choose the next mode, so
                // only constant names may be stored here.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (statusText != null && statusText.length() > 0){
            showStatus(statusText);
        }
    }
    
    /**
     * Pause shows and play hides only when show is true and the service holds this playlist; in
     * every other case play shows. Example: show true while the service plays another playlist
     * still shows play.
     */
    void updatePlayPauseButtons(boolean show){
        boolean hasControl = false;
        if (show && this.isPlayingPlaylist()){
            hasControl = true;
        }
        if (playButton == null){
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null){
            if (hasControl)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null){
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null){
            if (hasControl)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    // True if the given stream page differs from the last one that failed
    boolean isNewTrackInfo(String html7){
        // A null page counts as not new; a null lastBad7Html never equals a non-null page, so that
        // page counts as new.
        boolean newTrackInfo = (html7 != null);
        if (newTrackInfo){
            newTrackInfo = (!html7.equals(lastBad7Html));
        }
        return newTrackInfo;
    }
    
    // True if the cached copy of the given uri exists
    boolean isCached(String uri){
        // Short-circuits so getPath never receives a null or empty URI. Returns false while
        // the cache service is not connected.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
    }
    
    static boolean setupUiFromAudioService(){
        return playerActive;
    }
    
    /**
     * Returns OFF regardless of any stored repeat mode.
     */
    static RepeatMode getTimeOut(){
        return RepeatMode.OFF;
    }
    
    // Hand the new playlist to the service, keeping its current track
    void syncServicePlaylist(Playlist newPlaylist){
        // Without a bound service or a new playlist nothing happens. When the service holds some
        // other object that isSameAs the new playlist, the new playlist's index is matched to the
        // service's current item; an unrelated service playlist makes the method return without
        // handing anything over.
        if (audioService != null && newPlaylist != null){
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null){
                Playlist.prepare();
                // When the service already holds the screen's own playlist object, no index
                // matching is done and only the playback state is copied.
                if (!oldPlaylist.isSameInstance(playlist)){
                    if (!oldPlaylist.isSameAs(newPlaylist)){
                        // A service playing an unrelated playlist keeps it; neither setPlaylist
                        // nor updatePlaylist is called.
                        return;
                    }
                    // Try to match the position to the current track playing in the service
                    int position = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item;
                    // otherwise that item is searched in the new playlist by equality, then by
                    // URI. Example: index 3 holding item A while the service plays B leads to
                    // indexOf(B), then indexOfUri of B's URI.
                    if (position == -1
                        || !AudioItem.isSame(oldPlaylist.getItem(position),
                            audioService.getCurrentItem())){
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null){
                            position = newPlaylist.indexOf(oldItem);
                            if (position == -1){
                                position = newPlaylist.indexOfUri(oldItem.getUri());
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An item not found leaves position at -1, which fails isValidIndex, so the
                    // new playlist keeps its own index.
                    if (newPlaylist.isValidIndex(position)){
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's state is copied whether or not index matching ran.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }
    
    /**
     * Makes trackIndex current, pushes the playlist to the service, turns auto-resume off and
     * starts the service's play action with TRACK_INDEX. Without an adapter item or a bound
     * service only the playlist index changes.
     */
    void playTrack(int trackIndex){
        if (playlist != null){
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
        if (audioItem != null && audioService != null){
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
            audioService.setAutoResume(false);
            final String audio_action = audioService.getPlayAction();
            final Class<? extends AudioService> audio_class = audioService
                .getClass();
            Intent serviceIntent = new Intent(audio_action, null, this,
                audio_class);
            serviceIntent.putExtra(
                "com.dorvarel.qiraatalquran.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            
            // Clearing the title view makes the next refreshPlaybackUi read the now-playing text
            // again.
            trackTitleView = null;
            // When the player is not bound yet, binding is requested with the same play intent and
            // the UI is not refreshed here; otherwise it refreshes at once.
            if (!serviceBound){
                bindRequested = true;
                bindService(serviceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    
    private void showStatus(String status){
        if (status != null && status.length() > 0){
            if (statusToast == null){
                statusToast = Toast.makeText(this, "",
                    Toast.LENGTH_SHORT);
            }
            if (statusToast != null){
                statusToast.setText(status);
                statusToast.show();
            }
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType){
        String result = "";
        switch (ringtoneType){
            case RingtoneManager.TYPE_RINGTONE : {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION : {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM : {
                result = getString(R.string.alarm_sound);
                break;
            }
            default : {
                throw new IllegalArgumentException("Invalid type: "
                    + ringtoneType);
            }
        }
        return result;
    }
    
    /**
     * Finds the view on first use and does nothing if the layout lacks it.
     */
    void setTimeText(String timeText){
        if (currentTimeView == null){
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null){
            currentTimeView.setText(timeText);
        }
    }
    
    final void setTrackTitle(String titleText){
        // statusText is updated before the view lookup, so it stays current even without a title
        // view, which the receivers' no_track comparisons need.
        statusText = titleText;
        if (trackTitleView == null){
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null){
            trackTitleView.setText(titleText);
        }
    }
    
    /**
     * Builds a named playlist without calling addTracks, with the current mode and repeat OFF,
     * makes it the manager's current playlist, and asks the manager to fill it from the four track
     * resource arrays and save it to Radio170904_playlist.json while the spinner shows. If the
     * builder returns null, a toast appears and the list is bound to the existing playlist.
     */
    final void expandPlaylist(){
        Intent mgrIntent = new Intent(
            "com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Radio170904_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this)
            .setName("Radio170904/radio_playlist_610289_137436_170904")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(this.getClass().getName()).build();
        if (newPlaylist != null){
            Radio170904_PlaylistManager.setCurrentPlaylist(newPlaylist);
            mgrIntent
                .putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio170904_track_files);
            mgrIntent
                .putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio170904_track_titles);
            mgrIntent
                .putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio170904_track_descriptions);
            mgrIntent
                .putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio170904_track_types);
            mgrIntent.putExtra(
                "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
                    "Radio170904_playlist.json");
            // Save the playlist after it is expanded
            mgrIntent
                .putExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
            this.startService(mgrIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            bindListAdapter(this.getListView());
        }
    }
    
    /**
     * Takes the mode from the screen's playlist, else from the service, else SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode(){
        PlaylistMode result = null;
        if (result == null){
            if (playlist != null){
                result = playlist.getPlaylistMode();
            } else if (audioService != null){
                result = audioService.getPlaylistMode();
            } else {
                result = PlaylistMode.SEQUENTIAL;
            }
        }
        return (result);
    }
    
    /**
     * Stores the first visible row and its top offset, which bindListAdapter reads back, plus the
     * playlist's player state and current index. An empty list stores offset 0. These values go to
     * the screen's own preferences, not to the AudioActivity file that holds the modes.
     */
    private void saveListPosition(){
        // Save list position
        int cur_pos = this.getListView().getFirstVisiblePosition();
        View firstView = this.getListView().getChildAt(0);
        int cur_top;
        if (firstView == null){
            cur_top = 0;
        } else {
            cur_top = firstView.getTop();
        }
        SharedPreferences programPrefs = this.getPreferences(MODE_PRIVATE);
        if (programPrefs != null){
            SharedPreferences.Editor prefsEditor = programPrefs.edit();
            if (prefsEditor != null){
                prefsEditor.putInt("listIndex", cur_pos);
                prefsEditor.putInt("listTop", cur_top);
                if (playlist != null){
                    prefsEditor.putString("playerState", playlist.getPlayerState().name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * True only with a bound service, a playlist, and the service holding a playlist isSameAs it;
     * the receivers and the prev and next buttons use it to tell this playlist's playback from
     * others'.
     */
    final boolean isPlayingPlaylist(){
        boolean isCurrent = (audioService != null);
        if (isCurrent){
            isCurrent = (playlist != null);
            if (isCurrent){
                isCurrent = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return isCurrent;
    }
    
    /**
     * Any phone type other than NONE counts as a phone; when no TelephonyManager is returned the
     * device is treated as one.
     */
    private boolean isGsmPhone(){
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)this
            .getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null){
            int phoneType = manager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }
    
    /**
     * Prefers the service's now-playing text, unless it is no_track, followed by the URI when the
     * item shows it. Without a current service track it uses buildListeningText on the playlist's
     * current item, and when both are empty it falls back to listening_to with the station name.
     * Example: no service track and index -1 give the station fallback.
     */
    private Intent buildShareIntent(){
        String status = "";
        if (audioService != null && audioService.hasCurrentTrack()){
            String nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0){
                if (!nowPlayingText.equals(this.getString(R.string.no_track))){
                    status = getString(R.string.listening_to, nowPlayingText);
                }
            }
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null){
                if (currentAudioItem.showsUri()){
                    if (status.length() > 0){
                        status += " ";
                    }
                    status += currentAudioItem.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1){
            status = buildListeningText(playlist.getCurrentItem());
        }
        
        if (status.length() == 0){
            status = getString(R.string.listening_to,
                UiHelper.getStationName(this, themeIndex));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
        return shareIntent;
    }
    
    /**
     * Shows the spinner on the refresh item at once, or sets progressVisible so
     * onCreateOptionsMenu shows it once the item exists.
     */
    private void showRefreshProgress(){
        if (refreshMenuItem != null){
            refreshMenuItem
                .setActionView(R.layout.actionbar_indeterminate_progress);
            progressVisible = false;
        } else {
            // Show the progress once the menu item is available
            progressVisible = true;
        }
    }
    
    /**
     * Also cancels a spinner still waiting for the menu.
     */
    final void hideRefreshProgress(){
        if (refreshMenuItem != null){
            refreshMenuItem.setActionView(null);
        }
        progressVisible = false;
    }
    
    /**
     * Does nothing unless the service holds this playlist. With a current track it sets the title
     * only when the title view was cleared, shows the position or 0:00 for -1, and while playing
     * posts progressUpdater to run 1000 ms later; the buttons always follow isPlaying.
     */
    final void refreshPlaybackUi(){
        if (audioService != null && this.isPlayingPlaylist()){
            if (audioService.hasCurrentTrack()){
                if (trackTitleView == null){
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1){
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()){
                    if (currentTimeView != null){
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    // Stop the time display blinking and show it
    void resumeTimeDisplay(){
        // Needs both the timer and the view; the view is made visible so the time shows once
        // blinking has stopped.
        if (progressTimer != null && currentTimeView != null){
            progressTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    // Let the time display blink while paused
    void blinkTimeDisplay(){
        if (progressTimer != null){
            progressTimer.start();
        }
    }
    
    /**
     * The seek bar is looked up again when needed, because onStop sets it to null.
     */
    void resetProgress(){
        if (seekBar == null){
            seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (seekBar != null){
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }
    
    /**
     * Sets the manager's current playlist to the screen's playlist, then starts the SAVE action
     * for Radio170904_playlist.json.
     */
    final void savePlaylist(){
        Intent mgrIntent = new Intent(
            "com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.action.SAVE",
                null, this, Radio170904_PlaylistManager.class);
        mgrIntent.putExtra(
            "com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
                "Radio170904_playlist.json");
        Radio170904_PlaylistManager.setCurrentPlaylist(playlist);
        startService(mgrIntent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed(){
        // LifecycleHelper sees the event before the default handling finishes the screen.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }
    
    /**
     * Handle button click event
     */
    @Override
    public void onClick(View target){
        if (target != null){
            int targetId = target.getId();
            // Play pushes the playlist to the service and starts its play action at the current
            // index, or 0 without a playlist, with PLAYER_TYPE 3 as in onStart.
            if (targetId == R.id.play){
                if (audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    final String audio_action = audioService.getPlayAction();
                    final Class<? extends AudioService> audio_class = audioService
                        .getClass();
                    Intent serviceIntent = new Intent(audio_action, null, this,
                        audio_class);
                    serviceIntent.putExtra(
                        "com.dorvarel.qiraatalquran.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(
                        "com.dorvarel.qiraatalquran.extra.PLAYER_TYPE",
                            3);
                    startService(serviceIntent);
                }
            } else if (targetId == R.id.pause){
                if (audioService != null){
                    // Pause and stop only start the service's matching action and need a bound
                    // service.
                    final String audio_action = audioService.getPauseAction();
                    final Class<? extends AudioService> audio_class = audioService
                        .getClass();
                    startService(new Intent(audio_action, null, this,
                        audio_class));
                }
            } else if (targetId == R.id.stop){
                if (audioService != null){
                    final String audio_action = audioService.getStopAction();
                    final Class<? extends AudioService> audio_class = audioService
                        .getClass();
                    startService(new Intent(audio_action, null, this,
                        audio_class));
                }
            } else {
                if (targetId == R.id.prev){
                    // When the service holds this playlist it changes track; otherwise only the
                    // screen's playlist index moves and the list redraws, so nothing starts
                    // playing.
                    if (isPlayingPlaylist()){
                        final String audio_action = audioService.getPreviousAction();
                        final Class<? extends AudioService> audio_class = audioService
                            .getClass();
                        startService(new Intent(audio_action, null, this,
                            audio_class));
                    } else {
                        if (playlist != null){
                            playlist.moveToPrevious();
                            BaseAdapter curAdapter = (BaseAdapter)getListAdapter();
                            if (curAdapter != null){
                                curAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (targetId == R.id.next){
                    if (isPlayingPlaylist()){
                        final String audio_action = audioService.getNextAction();
                        final Class<? extends AudioService> audio_class = audioService
                            .getClass();
                        startService(new Intent(audio_action, null, this,
                            audio_class));
                    } else {
                        if (playlist != null){
                            playlist.moveToNext(TrackAdvanceReason.MANUAL);
                            BaseAdapter curAdapter = (BaseAdapter)getListAdapter();
                            if (curAdapter != null){
                                curAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (targetId == R.id.indicator_shuffle_box){
                    // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle turns it
                    // off.
                    if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL){
                        applyPlaylistMode(PlaylistMode.SHUFFLE,
                            getString(
                                R.string.audio_shuffle_is_on));
                    } else {
                        applyPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(
                                R.string.audio_shuffle_is_off));
                    }
                } else if (targetId == R.id.indicator_repeat_box){
                    // The current repeat mode is read from preferences, not from the playlist,
                    // with OFF when the key is missing, and cycles OFF, ONE_TRACK, ALL_TRACKS,
                    // OFF. A stored name that is not a RepeatMode makes valueOf throw.
                    switch (RepeatMode.valueOf(getSharedPreferences(
                        "com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", RepeatMode.OFF.name()))){
                        case OFF : {
                            applyRepeatMode(RepeatMode.ONE_TRACK,
                                getString(
                                    R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK : {
                            applyRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(
                                    R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS : {
                            applyRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                        }
                        default : {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Handle context menu item selection event
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item){
        // The row comes from the item id, which onCreateContextMenu set to the adapter position,
        // and the group id selects the action; groups not listed go to the superclass.
        boolean itemHandled = true;
        // Get the position of the selected row.
        int position = item.getItemId();
        // An id of -1 is not a row and goes straight to the superclass.
        if (position != -1){
            // Add the list offset to the row position
            position += listOffset;
            // Switch based on the group id, which is what identifies the
            // menu item
            switch (item.getGroupId()){
                // Each ringtone group acts only while its flag is set, the same flag
                // onCreateContextMenu uses to add the entry.
                case RingtoneManager.TYPE_RINGTONE : {
                    if (ringtoneEnabled){
                        setAsRingtone(position,
                            RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION : {
                    if (notificationEnabled){
                        setAsRingtone(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3 : {
                    if (alarmEnabled){
                        setAsRingtone(position,
                            RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4 : {
                    // Share builds text for the chosen row rather than for the playing track, and
                    // falls back to the station name when the row gives no text.
                    if (shareEnabled){
                        Intent shareIntent = null;
                        if (playlist != null){
                            AudioItem currentAudioItem = playlist
                                .getItem(position);
                            if (currentAudioItem != null){
                                String status = buildListeningText(currentAudioItem);
                                if (status.length() == 0){
                                    status = getString(
                                        R.string.listening_to,
                                        UiHelper.getStationName(this, themeIndex));
                                }
                                shareIntent = new Intent(
                                    android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    status);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null){
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6 : {
                    // Stores the row's item and shows the progress dialog; onPrepareDialog then
                    // starts the info task for this item.
                    AudioItem audioItem = null;
                    if (playlist != null){
                        audioItem = playlist.getItem(position);
                    }
                    if (audioItem != null){
                        audioItem.getTrackType().isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    break;
                }
                case 11 : {
                    // Only downloadable, non-live items are fetched, through the bound cache
                    // service when it is available and otherwise through a DOWNLOAD intent with
                    // AUTOPLAY true; downloadFile gets true as its third argument.
                    if (playlist != null){
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null){
                            if (audioItem.isDownloadable()){
                                if (!audioItem.getTrackType()
                                    .isLiveStream()){
                                    if (audioCacheService != null){
                                        audioCacheService
                                            .downloadFile(
                                                audioItem.getUri(),
                                                    false, true);
                                    } else {
                                        Intent download_intent = new Intent(
                                            "com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        download_intent
                                            .putExtra(
                                                "com.dorvarel.qiraatalquran.extra.FROM_URI",
                                                    audioItem.getUri());
                                        download_intent
                                            .putExtra(
                                                "com.dorvarel.qiraatalquran.extra.AUTOPLAY",
                                                    true);
                                        this.startService(download_intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 12 : {
                    // Same as the previous case with false in place of true, both in downloadFile
                    // and in the AUTOPLAY extra.
                    if (playlist != null){
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null){
                            if (audioItem.isDownloadable()){
                                if (!audioItem.getTrackType()
                                    .isLiveStream()){
                                    if (audioCacheService != null){
                                        audioCacheService.downloadFile(
                                            audioItem.getUri(), false,
                                                false);
                                    } else {
                                        Intent download_intent = new Intent(
                                            "com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        download_intent
                                            .putExtra(
                                                "com.dorvarel.qiraatalquran.extra.FROM_URI",
                                                    audioItem.getUri());
                                        download_intent
                                            .putExtra(
                                                "com.dorvarel.qiraatalquran.extra.AUTOPLAY",
                                                    false);
                                        this.startService(download_intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 13 : {
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null){
                        AudioItem cancelAudioItem = null;
                        cancelAudioItem = playlist.getItem(position);
                        if (cancelAudioItem != null){
                            audioCacheService.cancelDownload(cancelAudioItem
                                .getUri());
                        }
                    }
                    break;
                }
                case 19 : {
                    // Deleting uses the bound cache service, or a DELETE intent with the item's
                    // URI when it is not bound.
                    if (playlist != null){
                        AudioItem deleteAudioItem = playlist.getItem(position);
                        if (deleteAudioItem != null){
                            if (audioCacheService != null){
                                audioCacheService.deleteItem(deleteAudioItem
                                    .getUri());
                            } else {
                                Intent delete_intent = new Intent(
                                    "com.dorvarel.qiraatalquran.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                delete_intent
                                    .putExtra(
                                        "com.dorvarel.qiraatalquran.extra.FROM_URI",
                                            deleteAudioItem.getUri());
                                this.startService(delete_intent);
                            }
                        }
                    }
                    break;
                }
                case 14 : {
                    // Both groups play the row through playTrack.
                    playTrack(position);
                    break;
                }
                case 15 : {
                    playTrack(position);
                    break;
                }
                case 16 : {
                    // Pause and stop act only when the row is the current item of the playlist the
                    // service holds; any other row is ignored.
                    if (audioService != null){
                        boolean isCurrent = (playlist != null);
                        if (isCurrent){
                            isCurrent = playlist.isSameAs(
                                audioService
                                    .getPlaylist());
                            if (isCurrent){
                                isCurrent = playlist.isCurrentIndex(position);
                            }
                        }
                        if (isCurrent){
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
                            final String audio_action = audioService
                                .getPauseAction();
                            final Class<? extends AudioService> audio_class = audioService
                                .getClass();
                            startService(new Intent(audio_action, null,
                                this,
                                audio_class));
                        }
                    }
                    break;
                }
                case 17 : {
                    if (audioService != null){
                        boolean isCurrent = (playlist != null);
                        if (isCurrent){
                            isCurrent = playlist.isSameAs(
                                audioService
                                    .getPlaylist());
                            if (isCurrent){
                                isCurrent = playlist.isCurrentIndex(position);
                            }
                        }
                        if (isCurrent){
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
                            final String audio_action = audioService
                                .getStopAction();
                            final Class<? extends AudioService> audio_class = audioService
                                .getClass();
                            startService(new Intent(audio_action, null,
                                this,
                                audio_class));
                        }
                    }
                    break;
                }
                case 18 : {
                    // Resets the row's cache progress to 0, first releasing the player when the
                    // row is the current one of the playing playlist. The list redraws only when
                    // something changed, which needs the cache service except in the current-row
                    // case.
                    boolean listChanged = false;
                    if (audioService != null && playlist != null){
                        boolean isCurrent = playlist.isSameAs(
                            audioService
                                .getPlaylist());
                        if (isCurrent){
                            isCurrent = playlist.isCurrentIndex(position);
                        }
                        if (isCurrent){
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null){
                                audioCacheService.setProgress(
                                    playlist
                                        .getItemUri(position),
                                    0);
                            }
                            listChanged = true;
                        } else {
                            if (audioCacheService != null){
                                audioCacheService.setProgress(
                                    playlist
                                        .getItemUri(position),
                                    0);
                                listChanged = true;
                            }
                        }
                    }
                    if (listChanged){
                        BaseAdapter imageAdapter = (BaseAdapter)getListAdapter();
                        if (imageAdapter != null){
                            imageAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                default : {
                    itemHandled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            itemHandled = super.onContextItemSelected(item);
        }
        return itemHandled;
    }
    
    /**
     * Initialization
     */
    @Override
    public void onCreate(Bundle savedState){
        super.onCreate(savedState);
        setContentView(R.layout.audio_list);

        // Inflate common MediaController with customizable values
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        // NO_ID lets the inflated controls keep the id from their own layout.
        if (stub != null){
            // Set the customizable resource id to match the layout file
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View mediaControls = stub.inflate();
            if (mediaControls == null){
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)mediaControls
                    .findViewById(R.id.track_title);
                if (titleView != null){
                    // A color the parser rejects leaves the title with its default color.
                    try {
                        titleView.setTextColor(ColorParser
                            .parse("#bebebe"));
                    } catch (IllegalArgumentException err){}
                }
            }
        }
        
        // Status row and multipurpose buttons
        if (playButton == null){
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null){
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null){
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (stopButton != null){
            stopButton.setOnClickListener(this);
        }
        
        if (themeIndex == -1){
            themeIndex = UiHelper.getThemeIndex(this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            UiHelper.setupActionBar(actionBar, false,
                actionBarHelper.get(this, "list"));
            UiHelper.applyTheme(this, actionBar,
                themeIndex);
        }
        
        final ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)this
            .findViewById(R.id.background_image);
        if (backgroundImage != null){
            ImageLoader.loadImage(backgroundImage,
                this.getResources(), R.drawable.radio170904_background_image);
        }
        View transparentView = this
            .findViewById(R.id.background_frosting);
        if (transparentView != null){
            transparentView.setBackgroundColor(0x7F333333);
        }
        // Restore a saved state (e.g., after the phone is rotated)
        boolean restoreInfo = false;
        // Restores what onSaveInstanceState wrote; restoreInfo is true when an info fetch was
        // pending or the dialog was showing.
        if (savedState != null){
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedState.getString("LastBad7Html");
            String getMessageText = "got mLastBad7Html: " + lastBad7Html;
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
            restoreInfo = (pendingTrackItem != null || showingTrackInfo);
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState
                .getString("TrackInfoShoutcast");
            trackInfoDescription = savedState
                .getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            // The saved title is put back on screen at once.
            if (this.statusText != null){
                setTrackTitle(this.statusText);
            }
            progressVisible = savedState
                .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState
                .getBoolean("NeedRefreshAction");
            playlistExpandable = savedState
                .getBoolean("PlaylistIsExpandable");
        }
        
        pendingSelectionRestore = false;
        // When the manager is not already loading, an expandable playlist is loaded from its file
        // and a fixed one is built straight from the resource arrays. While a load is running, the
        // result is left to the playlist receiver and only the spinner is restored for an
        // expansion.
        if (!Radio170904_PlaylistManager.isLoading(this)){
            playlistExpandable = Playlist
                .isExpandable(this,
                    R.array.Radio170904_track_types,
                    R.array.Radio170904_track_files);
            
            if (playlistExpandable){
                needRefreshAction = true;
                // A max age of 0 is used when track info state is being restored.
                loadPlaylist((restoreInfo || showingTrackInfo) ? 0
                    : 86400000 // 86,400,000ms per day
                );
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this)
                    .setName("Radio170904/radio_playlist_610289_137436_170904");
                Playlist locaPlaylist = builder
                    .addTracks(this,
                        R.array.Radio170904_track_files,
                        R.array.Radio170904_track_titles,
                        R.array.Radio170904_track_descriptions,
                        R.array.Radio170904_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName())
                    .build();
                playlist = locaPlaylist;
                bindListAdapter(listView);
            }
        } else {
            // With saved state these flags were already restored from the bundle; a fresh instance
            // derives them from the resources.
            if (savedState == null){
                needRefreshAction = playlistExpandable = Playlist
                    .isExpandable(this,
                        R.array.Radio170904_track_types,
                        R.array.Radio170904_track_files);
            }
            if (Radio170904_PlaylistManager.isExpanding(this)){
                showRefreshProgress();
            }
        }
    
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
        
        // Record the rotation at time of creation
        {
            WindowManager wm = (WindowManager)this
                .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Without a display lastRotation stays -1.
            if (display != null){
                lastRotation = display.getRotation();
            }
        }
    }
    
    /**
     * Create context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View target,
        ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, target, menuInfo);
        // Set the header title to the current list item
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The menu is built only for a valid playlist row. Each entry's id is the raw adapter
        // position, and onContextItemSelected adds listOffset back to it.
        int adapterPosition = adapterInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(adapterPosition)){
            AudioItem selectedAudioItem = playlist
                .getItem(adapterPosition);
            if (selectedAudioItem != null){
                menu.setHeaderTitle(selectedAudioItem.getTitle());
                menu.add(6,
                    adapterInfo.position,
                    0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; setAsRingtone checks this again.
            if (ringtoneEnabled && isGsmPhone()){
                menu.add(RingtoneManager.TYPE_RINGTONE,
                    adapterInfo.position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled){
                menu.add(RingtoneManager.TYPE_NOTIFICATION,
                    adapterInfo.position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled){
                menu.add(3,
                    adapterInfo.position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled){
                menu.add(4, adapterInfo.position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Ids passed to showDialog; id 0 is built by DialogFactory.
     */
    static final int DIALOG_TRACK_DIALOG = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Create a dialog for display
     */
    @Override
    protected Dialog onCreateDialog(int id){
        // Each id is created once and then reused by the managed dialog mechanism, while
        // onPrepareDialog runs on every showing.
        Dialog dialog;
        switch (id){
            case 0 : {
                dialog = DialogFactory.create(this);
                break;
            }
            case DIALOG_TRACK_DIALOG : {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = factory.inflate(
                    R.layout.audio_track_info, null);
                AlertDialog trackDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new ResetFlagOnClickListener(
                            this))
                    .setOnCancelListener(
                        new ClearFlagOnCancelListener(this)).create();
                dialog = trackDialog;
                break;
            }
            case DIALOG_GETTING_TRACK_INFO : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this
                    .getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                    .setOnCancelListener(new CancelTaskOnCancelListener170904(
                        this));
                dialog = progressDialog;
                break;
            }
            default : {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Create options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getSupportMenuInflater();
        
        inflater.inflate(R.menu.radio_list_options_menu, menu);
    
        // The share provider gets a share intent built now, so its text reflects the track at the
        // time the menu is created.
        if (shareAvailable){
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null){
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem
                    .getActionProvider();
                if (shareActionProvider != null){
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = buildShareIntent();
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item stays only for expandable playlists; keeping a reference lets a spinner
        // requested earlier through progressVisible show now.
        if (needRefreshAction){
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible){
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Clean up
     */
    @Override
    protected void onDestroy(){
        // Cancels any info task, drops the pending item and the service reference, and clears both
        // image drawables.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService unboundService = audioService;
        if (trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (backgroundImage != null){
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    /**
     * Handle a click on a row in the current track list.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
        // Play the selected track, adding the list offset to the row position
        int trackIndex = position + listOffset;
        // Negative indexes are not played.
        if (trackIndex >= 0){
            playTrack(trackIndex);
        }
        super.onListItemClick(l, v, position, id);
    }
    
    /**
     * Handle click event for an options menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean itemHandled = false;
        // Handle item selection
        switch (item.getItemId()){
            case R.id.stop :
                if (audioService != null){
                    final String audio_action = audioService
                        .getStopAction();
                    final Class<? extends AudioService> audio_class = audioService
                        .getClass();
                    startService(new Intent(audio_action, null, this,
                        audio_class));
                }
                itemHandled = true;
                break;
            case R.id.refresh :
                // The scroll position is saved before expandPlaylist rebuilds the list, so
                // bindListAdapter can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                itemHandled = true;
                break;
            case R.id.share :
                Intent shareIntent = buildShareIntent();
                this.startActivity(shareIntent);
            
                itemHandled = true;
                break;
            // The shuffle items leave itemHandled false, so UiHelper.handleMenuItem and then the
            // superclass see them as well.
            case R.id.shuffle_mode_on :
                applyPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off :
                applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off :
                // The repeat items need a playlist; without one they fall through to UiHelper and
                // the superclass.
                if (playlist != null){
                    applyRepeatMode(RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null){
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null){
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.goto_current_track :
                // The go-to-current item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            default : {
                break;
            }
        }
        // Unhandled items go to UiHelper.handleMenuItem first, then to the superclass.
        if (itemHandled
            || UiHelper.handleMenuItem(this, item)){
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onPause(){
        LifecycleHelper.onPause(this);
        super.onPause();
        // Save list position
        this.saveListPosition();
        retainingInstance = false;
    }
    
    /**
     * Prepare a dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set. Each section shows its
        // heading, line and text when its field is non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_DIALOG){
            if (showingTrackInfo && trackInfoView != null){
                // Title
                TextView titleView = (TextView)trackInfoView
                    .findViewById(R.id.title_text);
                if (titleView != null){
                    String titleText;
                    // An empty or null title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0){
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(titleText);
                }
                // Artist
                View artistHeadingView = trackInfoView
                    .findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView
                    .findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView
                    .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0){
                    if (artistHeadingView != null){
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null){
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null){
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null){
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null){
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null){
                        artistView.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeadingView = trackInfoView
                    .findViewById(R.id.album_heading);
                View albumLineView = trackInfoView
                    .findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView
                    .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                    if (albumHeadingView != null){
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null){
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null){
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null){
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null){
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null){
                        albumView.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeadingView = trackInfoView
                    .findViewById(R.id.year_heading);
                View yearLineView = trackInfoView
                    .findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView
                    .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0){
                    if (yearHeadingView != null){
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null){
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null){
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null){
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null){
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null){
                        yearView.setVisibility(View.GONE);
                    }
                }
                // Network info
                View networkHeadingView = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
                View networkLineView = trackInfoView
                    .findViewById(R.id.shoutcast_line);
                TextView networkView = (TextView)trackInfoView
                    .findViewById(R.id.shoutcast_text);
                // The network section shows the listener summary that applyTrackInfo built.
                if (trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0){
                    if (networkHeadingView != null){
                        networkHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (networkLineView != null){
                        networkLineView.setVisibility(View.VISIBLE);
                    }
                    if (networkView != null){
                        networkView.setText(trackInfoShoutcast);
                        networkView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (networkHeadingView != null){
                        networkHeadingView.setVisibility(View.GONE);
                    }
                    if (networkLineView != null){
                        networkLineView.setVisibility(View.GONE);
                    }
                    if (networkView != null){
                        networkView.setVisibility(View.GONE);
                    }
                }
                // Track description
                View descriptionHeadingView = trackInfoView
                    .findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView
                    .findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView
                    .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0){
                    if (descriptionHeadingView != null){
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null){
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null){
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the scroll position after the description is set
                        ScrollView dialogScroller = (ScrollView)trackInfoView
                            .findViewById(R.id.scrollview);
                        // Posting lets the scroll run after the new text has been laid out.
                        if (dialogScroller != null){
                            dialogScroller
                                .post(new ScrollToLineRunnable170904(
                                    this, dialogScroller));
                        }
                    }
                } else {
                    if (descriptionHeadingView != null){
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null){
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null){
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO){
            // Starts the fetch for pendingTrackItem by type: a live stream fetches the page at its
            // URI unless it equals lastBad7Html, an asset opens a file descriptor from the app's
            // assets, and anything else reads its URI through StreamLoadTask.
            AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null){
                boolean isStream = audioItem.getTrackType().isLiveStream();
                if (isStream){
                    // A URI equal to lastBad7Html skips the fetch and posts empty metadata
                    // straight away.
                    if (isNewTrackInfo(audioItem.getUri())){
                        pendingTrackItem = audioItem;
                        ItemCallback callback = new ItemCallback(
                            this, audioItem);
                        
                        HtmlFetchTask fetchTask = new HtmlFetchTask(
                            callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] {
                            audioItem.getUri()});
                    } else {
                        postTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    InfoCallback170904 callback = new InfoCallback170904(
                        this, audioItem);
                    if (audioItem.isAsset()){
                        AssetLoadTask fileTask = new AssetLoadTask(
                            callback);
                        trackInfoTask = fileTask;
                        try {
                            // The asset path is relative to the playlist folder, if any
                            String filePath = audioItem.getUri();
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3". No
                            // playlist yet means no folder.
                            String folderName = playlist != null ? playlist.getFolder() : null;
                            if (folderName != null && !"".equals(folderName)){
                                filePath = folderName + "/"
                                    + filePath;
                            }
                            AssetFileDescriptor assetFile = this
                                .getAssets().openFd(filePath);
                            fileTask.execute(new AssetFileDescriptor[] {
                                assetFile});
                        } catch (IOException e){
                            // When openFd fails, the task and pending item are dropped and
                            // ShowInfoRunnable is posted for the item instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null){
                                uiHandler
                                    .post(new ShowInfoRunnable(
                                        this, audioItem));
                            }
                        }
                    } else {
                        StreamLoadTask streamTask = new StreamLoadTask(
                            callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {
                            audioItem.getUri()});
                    }
                }
            } else {
                // A null pending item, for example after recreation, posts
                // UnableToGetInfoRunnable170904.
                if (uiHandler != null){
                    uiHandler.post(new UnableToGetInfoRunnable170904(
                        this));
                }
            }
        }
    }
    
    /**
     * Prepare an options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handle activity being restored after previously being stopped
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status runs the expansion again, a
        // SAVED status reloads the file with a one-day max age, and any other status does nothing.
        if (playlistExpandable){
            LifecycleHelper.onRestart();
            PlaylistStatus status = Radio170904_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED){
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                loadPlaylist(86400000);
            }
        }
    }
    
    /**
     * Restore state information from a previously saved state
     */
    @Override
    protected void onRestoreInstanceState(Bundle state){
        super.onRestoreInstanceState(state);
        // The list state is applied in onResume and then cleared.
        listState = state.getParcelable("listState");
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        if (listState != null){
            this.getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance(){
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Save state information with a bundle for future restore, if activity is
     * stopped/restarted
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The state is also kept in the field, so a screen that resumes without being recreated
        // applies it in onResume and then clears it.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // The pending item is stored only when non-null, so onCreate reads null otherwise.
        if (pendingTrackItem != null){
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo){
            if (trackInfoView != null){
                View scroller = trackInfoView
                    .findViewById(R.id.scrollview);
                if (scroller != null){
                    // The scroll offset is stored only while the dialog is showing; otherwise the
                    // bundle lacks TrackInfoScrollY and onCreate uses 0.
                    trackInfoScrollY = scroller.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady",
            progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Bind to the audio service and register the receivers
     */
    @Override
    protected void onStart(){
        super.onStart();
        LifecycleHelper.onStart(this);
        UiHelper.updateActionBar(this.getSupportActionBar(), themeIndex);
        playlistMode = PodcastPreferences.getDefaultPlayMode(this);
        // The player is bound at most once until onStop clears both flags; the intent carries the
        // START action and PLAYER_TYPE 3.
        if (!serviceBound && !bindRequested){
            bindRequested = true;
            Intent serviceIntent = new Intent(
                "com.dorvarel.qiraatalquran.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra(
                "com.dorvarel.qiraatalquran.extra.PLAYER_TYPE",
                    3);
            this.bindService(serviceIntent, playerConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started; its connection asks it for
        // this screen's cache file.
        this.bindService(new Intent(this, AudioCacheService.class),
            trackServiceConnection, Context.BIND_AUTO_CREATE);
        
        // Each receiver is created and registered only when its field is null, so a repeated
        // onStart does not register it twice.
        if (audioServiceReceiver == null){
            // Construct our filter for AudioService action events.
            IntentFilter intentFilter = new IntentFilter(
                "com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
            intentFilter
                .addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                .addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
            intentFilter
                .addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
            intentFilter
                .addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register our receiver.
            audioServiceReceiver = new Radio170904$AudioServiceReceiver(this);
            if (audioServiceReceiver != null){
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null){
            // Construct our filter for SetRingtoneService action events.
            IntentFilter intentFilter = new IntentFilter(
                "com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
            intentFilter
                .addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register our receiver.
            ringtoneReceiver = new Radio170904$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null){
                this.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null){
            // Construct our filter for PlaylistManager action events.
            IntentFilter intentFilter = new IntentFilter(
                "com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                .addAction("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                .addAction("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                .addAction("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                .addAction("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register our receiver.
            playlistReceiver = new Radio170904$PlaylistManagerReceiver(this);
            if (playlistReceiver != null){
                this.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refresh the player interface
        refreshPlaybackUi();
    }
    
    /**
     * Handle stopping the activity
     */
    @Override
    protected void onStop(){
        super.onStop();
        
        // Save the playlist if this activity owns it
        if (playlistExpandable && !Radio170904_PlaylistManager.isSaving(this)){
            // Skipped while a save is already running, so a second save is not started on top of
            // it.
            this.savePlaylist();
        }
        
        // A running load task is cancelled.
        if (loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
        
    
        // Unbinds when bound or pending; clearing bindRequested lets the next onStart bind again.
        if (serviceBound || bindRequested){
            this.unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache connection is unbound on every stop, matching its bind on every start.
        this.unbindService(trackServiceConnection);
        if (audioServiceReceiver != null){
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null){
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null){
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Clean up widgets
        trackTitleView = null;
        // Cached widgets are dropped so their lookups on first use find them again after a
        // restart.
        seekBar = null;
        // Also clears progressVisible, so a restarted screen shows no stale spinner.
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint(){
        AudioService unboundService = audioService;
    }
    
    /**
     * Shared by the bindService calls in onStart and playTrack and by unbindService in onStop.
     */
    private ServiceConnection playerConnection = new RadioServiceConnection170904(
        this);
    /**
     * Bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection trackServiceConnection = new CacheServiceConnection170904(
        this);
    
    /**
     * Makes the time display blink while paused, via start and stop.
     */
    ProgressTimer progressTimer = new ProgressTimer(
        new BlinkRunnable170904(this));
    
    /**
     * Posted on the time view 1000 ms later by refreshPlaybackUi while the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable170904(
        this);
}
