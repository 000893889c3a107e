/*
 * Shows a playlist of audio tracks in a list with play, pause and stop controls, and drives an
 * AudioService that does the playback. The playlist is either built straight from resource arrays
 * or, when Playlist.isExpandable says so, loaded or expanded by the Radio170910_PlaylistManager
 * service, whose broadcasts return through PlaylistManagerReceiver. onStart binds the audio and
 * cache services and registers the three receivers, and onStop unbinds and unregisters them, so
 * the fields those receivers touch are live only between the two calls. Commands go to the service
 * as start intents, its state comes back as broadcasts, and most controls branch on
 * isPlayingPlaylist(). A long press on a row opens a context menu with share and track-info
 * entries.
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
import android.content.res.Resources;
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

public class Radio170910 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Shared by every instance; onCreate asks it for the action bar title under the "list" key.
	 */
	private static ThemeProvider actionBarTitleHelper = new ThemeProvider();

	/**
	 * Keys of the instance-state Bundle written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_IF_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	
	/**
	 * -1 means not yet read; onCreate fills it from UiHelper.getThemeIndex, and the theme, share
	 * and station-name calls use it.
	 */
	int themeMode = -1;
	/**
	 * Replaced in onStart by PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	

	/**
	 * Mirrors the last text given to setTrackTitle. It is saved under KEY_STATUS_TEXT, and the
	 * receivers compare it with the no_track string.
	 */
	String statusText;
	/**
	 * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState while the
	 * dialog shows and saved under KEY_TRACK_INFO_SCROLL_Y.
	 */
	int trackInfoScrollY;

	
	/**
	 * Filled by setTrackInfo and drawn by onPrepareDialog for dialog 2. An empty or null value
	 * hides that section's heading, rule and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Compared by isNewStatus against the live-stream item's getUri() before a fetch. It is kept across
	 * recreation under KEY_LAST_BAD_7_HTML.
	 */
	volatile String lastBad7Html;
	/**
	 * List scroll state taken in onRestoreInstanceState, applied once in onResume and then
	 * cleared.
	 */
	private Parcelable listState;

	/**
	 * The item whose track-info fetch (dialog 3) is under way. It is saved under
	 * KEY_GETTING_TRACK_INFO, so a recreated screen knows a fetch was in progress.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Both are null until their service connections bind. onDestroy clears audioService, and
	 * onCacheDisconnected clears the cache service.
	 */
	AudioCacheService audioCacheService;
	AudioService audioService;
	Playlist playlist;
	TrackInfoTask backgroundJob;

	/**
	 * bindRequested is set before bindService returns so that onStart does not bind twice. onStop
	 * unbinds when either flag is set and then clears both.
	 */
	boolean audioCacheBound;
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the context menu entries and their handling. With the values given here,
	 * only share and track info are offered, and the share action provider is removed from the
	 * options menu.
	 */
	private boolean alarmSoundEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = false;
	boolean autoScrollEnabled = false;

	/**
	 * Decides whether the playlist comes from the manager service. If so, onStop saves it and
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu. It is restored from the Bundle and otherwise set
	 * from Playlist.isExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next refreshListAdapter with a bound service starts track 0, then clears the
	 * flag; onCreate sets it false.
	 */
	boolean pendingAutoPlay;
	boolean showingTrackInfo;
	/**
	 * Set when expansion progress was asked for before refreshItem existed. onCreateOptionsMenu
	 * shows the progress once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChangePending;
	/**
	 * Null before the options menu is built, or when needRefreshAction removed the refresh item.
	 */
	private MenuItem refreshItem;
	private View trackInfoView;
	private Toast statusToast = null;

	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Its default is 0, so list positions and playlist indices are the same until it is changed.
	 */
	private int listOffset; // Offset added to list positions to get playlist indices


	/**
	 * Views looked up lazily. onStop clears seekBar and trackTitleView so they are found again
	 * after the next start.
	 */
	SeekBar seekBar;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Non-null only between onStart and onStop; the null checks there stop double registration.
	 */
	private Radio170910$AudioServiceReceiver audioServiceReceiver;
	private Radio170910$SetRingtoneReceiver setRingtoneReceiver;
	private Radio170910$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The running metadata or page fetch; onPrepareDialog sets it, showTrackInfo clears it and
	 * onDestroy cancels it.
	 */
	TrackInfoTask trackInfoLoaderTask;
	private TrackInfoTask trackInfoTask;

	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;
		
	/**
	 * Each connection gets this activity so it can fill audioService or audioCacheService when the
	 * bind completes.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection170910(this);
	private ServiceConnection audioCacheConnection = new CacheServiceConnection170910(this);
	
	/**
	 * refreshNowPlaying posts progressRunnable on timeCurrentView one second ahead while the
	 * service reports isPlaying(). The receivers drive progressUpdater.
	 */
	ProgressTimer progressUpdater = new ProgressTimer(new BlinkRunnable170910(this));
	/**
	 * The runnable that refreshNowPlaying posts on timeCurrentView with a one-second delay.
	 */
	Runnable progressRunnable = new ProgressUpdater170910(this);
		
	
	/**
	 * Returned by refreshServiceState.
	 */
	private static boolean featureEnabled = true;
	
	/**
	 * Builds the share text for one item. Album, bitrate and genre are joined with ", " in that
	 * order, and empty ones are skipped. For example, title "T" with album "A" and genre "G" gives
	 * "T (A, G)". When showsUri() is true, getUri() is appended after a space. A null item, or an empty
	 * label, gives "".
	 */
	private String buildTrackLabel(final AudioItem audioItem) {
		
		String title = "";
		String detailString;
		
		if (audioItem != null) {
			
			title = audioItem.getTitle();
			
			if (title != null && title.length() > 0) {
				
				final String album = audioItem.getAlbum();
				// getArtist() fills the bitrate slot and getYear() fills the genre slot. For
				// example, with no album, artist "128k" and year "G", the suffix is " (128k, G)".
				final String bitrate = audioItem.getArtist();
				final String genre = audioItem.getYear();
				
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasBitrate = bitrate != null && bitrate.length() > 0;
				final boolean hasGenre = genre != null && genre.length() > 0;
				if (hasAlbum || hasBitrate || hasGenre) {
					detailString = "";
					if (hasAlbum) {
						detailString += album;
						if (hasBitrate) {
							detailString += ", " + bitrate;
						}
						if (hasGenre) {
							detailString += ", " + genre;
						}
					}
					else if (hasBitrate) {
						detailString += bitrate;
						if (hasGenre) {
							detailString += ", " + genre;
						}
					}
					else if (hasGenre) {
						detailString += genre;
					}
					title += " (" + detailString + ")";
				}
				if (audioItem.showsUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.getUri();
				}					
			}
			else {
				// An item with an empty title falls back to getUri(). Details and the showsUri() suffix are
				// skipped in this case.
				final String pageTitle = audioItem.getUri();
				if (pageTitle != null && pageTitle.length() > 0) {
					title =audioItem.getUri(); 
				}
				else {
					title = "";
				}
			}
		}
		else {
			title =  "";
		}
		
		// The label is wrapped in the listening_to format. An empty label stays "", so callers can
		// fall back to the station name.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";	
	
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, playlist.isValidIndex(itemIndex)
	 * true, the track's isLiveStream() false, and, for ringtones only, isPhoneIdle(). Each failure shows a
	 * long toast. On success the work goes to SetRingtoneService, whose result broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(final int itemIndex, final int ringtoneType) {
		
		final String sdCardState = Environment.getExternalStorageState();
		

			if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
				if (playlist != null) {
					
					// An index that playlist.isValidIndex rejects becomes a null item and leads to
					// the error toast below.
					final AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null; 

					if (audioItem != null) {
						final Track track = audioItem.getTrackType();
						if (track.isLiveStream()) {
							final String rtText = getRingtoneTypeLabel(ringtoneType);
							Toast.makeText(this, getString(R.string.unable_to_set_live_stream, rtText), Toast.LENGTH_LONG).show();
						}
						else if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,	getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
						}
						else {
							// Start service to set ringtone.
							final Intent startIntent = new Intent(this, SetRingtoneService.class);
							// The item goes as a Parcelable extra together with playlist.getFolder().
							// onPrepareDialog also uses playlist.getFolder() as the asset folder prefix.
							startIntent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", audioItem);
							startIntent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());

							startIntent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							// No result is awaited here; the service reports back by broadcast.
							startService(startIntent);
						}
					}
					else {
						Toast.makeText(this, 
								getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
					}
				}
		
				else {
					Toast.makeText(this, 
								getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			}
			else {
				String rtText = getRingtoneTypeLabel(ringtoneType);
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, rtText), Toast.LENGTH_LONG).show();
			}				

	}
	
	/**
	 * Asks the manager to load the saved playlist file. maxAgeMillis is passed on as
	 * MAX_AGE_MILLISECS, and callers pass 0 or 86400000 (one day). The answer comes back to
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistManagerLoad(final long maxAgeMillis) {
	    final Intent startIntent = new Intent("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.action.LOAD", 
	    		null, this, Radio170910_PlaylistManager.class);
	    // Must match the file name used by savePlaylist and startPlaylistExpand, or loads would
	    // read a different file.
	    startIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170910_playlist.json");
	    startIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	    startService(startIntent);	    	
	}

	
	/**
	 * Binds the list to the current playlist, restores the scroll position and runs any pending
	 * autoplay. listView only gates the work; the list is otherwise reached through getListView().
	 */
	void refreshListAdapter(final ListView listView) {

		if (listView != null) {
			// The first call creates the adapter; later calls swap the playlist into the same
			// adapter so the list keeps its scroll state.
			if (getListAdapter() == null) {
				final ListAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio170910);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restore scroll position
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// These values come from saveListPosition. With nothing saved, the list selects
				// row 0 at offset 0.
				final int index = prefs.getInt("listIndex", 0);
				final int top = prefs.getInt("listTop", 0);
	
				getListView().setSelectionFromTop(index, top);
			}
			
			// Autoplay waits until a playlist and a bound service both exist. Until then
			// pendingAutoPlay stays set for a later call.
			if (pendingAutoPlay && playlist != null && audioService != null) {

				final boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
				// Track 0 starts if the service is stopped, or if it is paused on a different
				// playlist. A pause on this same playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
					playTrackAt(0);
				}
				// The flag is cleared whether or not playback started, so autoplay is tried at
				// most once.
				pendingAutoPlay = false;
			}

		}
		
	}
	
	/**
	 * Called when a track-info fetch finishes. It clears the in-flight task and item, then posts
	 * TrackPreparedRunnable so the dialog work runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem requestedAudioItem, final TrackMetadata metadata) {
		
		
		trackInfoLoaderTask = null;
		pendingTrackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new TrackPreparedRunnable(this, requestedAudioItem, metadata));	
		}
		

		
	}
	
	/**
	 * audioItem must be non-null because both branches read it. Null metadata and the
	 * TrackMetadata.empty() instance, compared by reference, take the same path: plain title and no
	 * station text.
	 */
	void setTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			// A non-empty getSongTitle() goes under the title after a blank line. For example, title "T" and
			// getSongTitle() "S" give "T", an empty line, then "S".
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.getTitle();
			}
			// Five lines joined with the platform line separator. A getStatus() of 0 picks the offline
			// string; any other value picks the online one.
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
		}
		else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied here, so dialog 2 hides those three sections
		// after this runs.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}

	static boolean refreshServiceState() {
		return featureEnabled;
	}

	/**
	 * Restarts the blinking time label.
	 */
	static void resumePlayback(final Radio170910 radio) {
		radio.progressUpdater.start();
	}

	static RepeatMode getRepeatModeValue() {
		return RepeatMode.OFF;
	}

	/**
	 * Starts the first track through playTrackAt.
	 */
	static void startAutoPlay(final Radio170910 radio) {
		radio.playTrackAt(0);
	}

	static void clearPendingAutoPlay(final Radio170910 radio) {
		radio.pendingAutoPlay = false;
	}

	static void onCacheDisconnected(final Radio170910 radio) {
		radio.audioCacheService = null;
	}

	static void updateTrackUi(final Radio170910 radio) {
		radio.trackInfoScrollY = 0;
	}

	static void hideTrackInfo(final Radio170910 radio) {
		radio.trackInfoLoaderTask = null;
	}

	static void resetTrackInfo(final Radio170910 radio) {
		radio.pendingTrackItem = null;
	}
	
	/**
	 * False while the cache service is unbound or the uri is empty; otherwise it checks that the
	 * file at the cache's getPath(uri) exists.
	 */
	boolean isDownloaded(final String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Sets the order on both this playlist and the service's playlist, which may be the same
	 * object, and stores it as PLAYLIST_MODE. getPlaylistOrder reads that value back only when
	 * neither playlist nor service exists.
	 */
	private void setPlaylistOrder(final PlaylistMode playlistMode, final String toastText) {
		
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(playlistMode);
		}
		
        // commit() writes synchronously, so the new mode is on disk before the toast shows.
        final SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

            	editor.putString("PLAYLIST_MODE", playlistMode.name());
            	editor.commit();        

            }
        }
        
        if (toastText != null && toastText.length() > 0) {
        	showStatusToast(toastText);
        }

	}
	
	/**
	 * Pushes the mode to the service and the playlist, then stores it as REPEAT_MODE. The repeat
	 * indicator in onClick cycles from that stored value.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastText) {
		
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
        final SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

            	editor.putString("REPEAT_MODE", repeatMode.name());
            	editor.commit();        

            }
        }
        
        if (toastText != null && toastText.length() > 0) {
        	showStatusToast(toastText);
        }

	}
	
	/**
	 * Exactly one of play and pause is visible. The views are looked up on first use, and a
	 * missing view is skipped.
	 */
	void updatePlayPauseButtons(final boolean playing) {
		// Pause shows only while playing and the service holds this playlist. For example,
		// playing=true while the service plays another playlist still shows play.
		final boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
	    if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
	    }
			
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
	    if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
	    }
	}
	
	/**
	 * A null html counts as not new, so onPrepareDialog shows empty metadata instead of fetching.
	 */
	private boolean isNewStatus(final String html) {
		if (html == null) {
			return false;
		}
		return !html.equals(lastBad7Html);
	}
	
	/**
	 * Selects trackIndex, hands the playlist to the service and starts playback there. The list
	 * adapter must already exist, and trackIndex must be a position it can return.
	 */
	private void playTrackAt(final int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		final ListAdapter adapter = getListAdapter();
		final AudioItem item = (AudioItem) adapter.getItem(trackIndex);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			
			audioService.updatePlaylist();
			
			// Auto-resume is switched off so the service plays the track chosen here.
			audioService.setAutoResume(false);
			
			Intent startIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			startIntent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", trackIndex);
			
			startService(startIntent);
			
			// Clearing the cached view makes refreshNowPlaying, which only sets the title when
			// this view is null, write the new track's title.
			trackTitleView = null;
			
			// Without a binding, the play intent also binds the service. The now-playing refresh
			// runs here only when the service is already bound.
			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshNowPlaying();
			}

		}

	}
	
	/**
	 * Moves the service onto newPlaylist while keeping its current track selected. If the
	 * service's selected index is -1 or no longer matches getCurrentItem(), the index is searched in
	 * newPlaylist, first by item and then by getUri(); the result is -1 when nothing is found. An index
	 * is applied only when newPlaylist.isValidIndex() accepts it.
	 */
	void updateServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this screen's current playlist object, the index
				// search is skipped and only the playback state is copied.
				if (!audioServicePlaylist.isSameInstance((Object) playlist)) {
					// A service playlist that is neither this object nor isSameAs newPlaylist is
					// left in place: the method returns before setPlaylist.
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int selectedTrackIndex = audioServicePlaylist.getCurrentIndex();
					// Has the selected track changed?
					if (selectedTrackIndex == -1 ||
						!AudioItem.isSame(audioServicePlaylist.getItem(selectedTrackIndex), audioService.getCurrentItem())) {
						final AudioItem serviceAudioItem = audioService.getCurrentItem();
						if (serviceAudioItem != null) {
							selectedTrackIndex = newPlaylist.indexOf(serviceAudioItem);
							if (selectedTrackIndex == -1) {
								// Not found as an item. Try to find by URI.
								selectedTrackIndex = newPlaylist.indexOfUri(serviceAudioItem.getUri());
							}
						}
						else {
							selectedTrackIndex = -1;
						}
					}
					// Keeps the index in range. For example, a track found by neither item nor URI
					// gives -1, which isValidIndex rejects, so newPlaylist keeps its own index.
					if (newPlaylist.isValidIndex(selectedTrackIndex)) {
						newPlaylist.setCurrentIndex(selectedTrackIndex);
					}
				}
				// Copies the service's getState() onto the new playlist before the switch.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service had no playlist, in which case newPlaylist is handed
			// over with no index or state changes.
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}
	
	/**
	 * Reuses one Toast so that a new message replaces the previous text; null or empty text shows
	 * nothing.
	 */
	private void showStatusToast(final String text) {
		if (text != null && text.length() > 0) {
		  	if (statusToast == null) {
		  		statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
		  		statusToast.setText(text);
		  		statusToast.show();
		  	}	
		}
	}
	
	private String getRingtoneTypeLabel(final int ringtoneType) {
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
			// Only the three RingtoneManager types have labels, and any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}
	
	/**
	 * Does nothing when the layout has no time_current view.
	 */
	void setTimeCurrent(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}		
	}
	

	final void setTrackTitle(final String text) {
		// statusText is stored even when the title view is missing, so the text still survives
		// recreation through onSaveInstanceState.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}		
	}
	
	/**
	 * Starts a fresh expansion. It builds a playlist with the current order and repeat OFF, leaves
	 * it in the manager's static slot, and sends the resource array ids for the manager to build
	 * tracks from. The result returns as PLAYLIST_EXPANDED or ERROR.
	 */
	final void startPlaylistExpand() {
	    final Intent startIntent = new Intent("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.action.EXPAND", 
	    		null, getApplicationContext(), Radio170910_PlaylistManager.class);
	    // This local playlist shadows the field, so the screen's playlist stays unchanged until
	    // the receiver replaces it.
	    final PlaylistBuilder builder = new PlaylistBuilder(this);
	    final PlaylistMode playlistMode = getPlaylistOrder();
	    final Playlist playlist = builder
	    	.setName("Radio170910/radio_playlist_610289_137436_170910")
	    	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
	    	.setPlaylistMode(playlistMode)
	    	.setRepeatMode(RepeatMode.OFF)
	    	.setOwner(getClass().getName())
	    	.build();
	    
	    if (playlist != null) {
	    	
	    	// Hand the playlist to the manager service.
	    	Radio170910_PlaylistManager.setCurrentPlaylist(playlist);
	    	
		    startIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
		    	R.array.Radio170910_track_files);
		    startIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
		    	R.array.Radio170910_track_titles);
		    startIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		    	R.array.Radio170910_track_descriptions);
		    startIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				    	R.array.Radio170910_track_types);
		    
		    startIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170910_playlist.json");
		    // The manager is told to save after expanding; PLAYLIST_EXPANDED therefore skips
		    // savePlaylist.
		    startIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		    
		    startService(startIntent);
		    
		    // If the options menu is not built yet, this only sets progressPending, and
		    // onCreateOptionsMenu shows the indicator later.
		    showExpandingProgress();
	    }
	    else {
	    	// When the build fails, the list is redrawn with whatever playlist the screen already
	    	// has.
	    	Toast.makeText(this, getString(R.string.unable_to_expand_playlist), Toast.LENGTH_LONG).show();
	    	
	    	refreshListAdapter(getListView());
	    }

	}
	
	/**
	 * Returns the current playlist order, taken from the first source that exists: this playlist,
	 * then the service, then the PLAYLIST_MODE preference. The preference defaults to SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistOrder() {
		
	    PlaylistMode playlistMode = null;       
	    
	    if (playlistMode == null) {
	    	// Determine from Playlist or AudioService if not given
        	if (playlist != null) {
        		playlistMode = playlist.getPlaylistMode();
        	}
        	else if (audioService != null) {
        		playlistMode = audioService.getPlaylistMode();
        	}
        	else {
        		final SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
        		// valueOf throws if the stored preference names no PlaylistMode constant.
        		playlistMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        	}
	    }

	    return playlistMode;
	}
	
	/**
	 * Saves the first visible row and its pixel offset. refreshListAdapter restores both with
	 * setSelectionFromTop.
	 */
	private void saveListPosition() {
        // Save scroll position
        final int index = getListView().getFirstVisiblePosition();
        final View v = getListView().getChildAt(0);
        // An empty list has no child 0, so the offset is stored as 0.
        final int top = (v == null) ? 0 : v.getTop();
        
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
	        final SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putInt("listIndex", index);
	            editor.putInt("listTop", top);
	            if (playlist != null) {
	            	// The playlist's player state and current index are written to the same
	            	// preferences.
	            	editor.putString("playerState", playlist.getPlayerState().name());
	            	editor.putInt("currentTrack", playlist.getCurrentIndex());
	            }
	            editor.commit();
	        }
        }
	}
	
	/**
	 * True only when both the service and the playlist exist and playlist.isSameAs() accepts the
	 * service's getPlaylist(). Most controls branch on this.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean isPhoneIdle() {
        final TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager is available or the device reports any phone type.
        // It returns false only for PHONE_TYPE_NONE.
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 		
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		
		// LifecycleHelper is told before super.onBackPressed, which may finish the activity.
		LifecycleHelper.onBackPressed(this);
		
		super.onBackPressed();
	}


	@Override
	public void onClick(View view) {

		if (view != null) {
			final int id = view.getId();
			// Play hands this playlist to the service and starts its current index. Without a
			// playlist the index is 0.
			if (id == R.id.play) {
				if (audioService != null) {
					
					audioService.setPlaylist(playlist);
					
					audioService.updatePlaylist();
					
					Intent startIntent = new Intent(audioService.getPlayAction(), null, 
							this, audioService.getClass());
					
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", trackIndex);
					
					// PLAYER_TYPE 3 is the same value onStart sends when binding the service.
					startIntent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
					
					startService(startIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent startIntent = new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent startIntent = new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			else if (id == R.id.prev) {
				// Prev and next go to the service only while it plays this playlist. Otherwise
				// they just move this playlist's selection and redraw the list, with nothing
				// played.
				if (isPlayingPlaylist()) {
					final Intent startIntent = new Intent(audioService.getPreviousAction(), 
							null, this, audioService.getClass());
					startService(startIntent);
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				}
				else {
					Toast.makeText(this, 
							getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent startIntent = new Intent(audioService.getNextAction(), 
							null, this, audioService.getClass());
					startService(startIntent);
				}
				else if (playlist != null) {
					playlist.moveToNext(TrackAdvanceReason.MANUAL);
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, 
							getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between the two orders and toasts the new state.
				if (getPlaylistOrder() == PlaylistMode.SEQUENTIAL) {
					setPlaylistOrder(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistOrder(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				final SharedPreferences repeatPrefs = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// stored preference rather than the service's mode.
				RepeatMode repeatMode = RepeatMode.valueOf(repeatPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
		
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
    	boolean result;
    	if (item.getItemId() != -1) {

    		// Menu item ids hold the raw list position. Adding listOffset gives the playlist
    		// index, and the group id picks the action.
    		final int itemIndex = listOffset + item.getItemId();
    		final int groupId = item.getGroupId();
			AudioItem audioItem;
    		switch (groupId) {

    		// Groups 1 to 3 repeat the enabled checks from onCreateContextMenu before setting a
    		// ringtone, notification sound or alarm sound.
    		case 1:
    			if (ringtoneEnabled) {
    				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
    			}
    			break;
    		case 2:
    			if (notificationSoundEnabled) {
    				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
    			}
    			break;
    		case 3:
    			if (alarmSoundEnabled) {
    				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
    			}
    			break;
    		case 4:
    			if (shareEnabled) {
    				Intent sendIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String text;
							text = buildTrackLabel(audioItem);
							// An empty label, from a title and URI that are both empty, falls back
							// to the station name text.
							if (text.length() == 0) {
								// Something went wrong (no track title, URL etc.)
								final CharSequence iBrand = UiHelper.getStationName(this, themeMode);
								text = getString(R.string.listening_to, iBrand);
							}
							// Create share intent
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain"); 
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, 
									getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, 
								getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
					}
					
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
    			}
    			break;
    		// Both kinds of track store the item and open progress dialog 3. onPrepareDialog then
    		// picks a page fetch or a metadata read.
    		case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						final Track track = audioItem.getTrackType();
						if (track.isLiveStream()) {
							// Live stream
							pendingTrackItem = audioItem;
							showDialog(3);
						} else {
							// File
							pendingTrackItem = audioItem;
							showDialog(3);	
						}
					}
				}
				break;
    		case 11:
				if (playlist != null) {
					
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
   						Track track = audioItem.getTrackType();
   						// Downloads only items whose isDownloadable() is true and whose track's isLiveStream() is false.
   						// Without a bound cache service, the request goes out as a DOWNLOAD
   						// intent; group 11 sets AUTOPLAY true and group 12 sets it false.
   						if (audioItem.isDownloadable() && !track.isLiveStream()) {
        					if (audioCacheService != null) {
        						audioCacheService.downloadFile(audioItem.getUri(), false, true);
        					}
        					else {
            					Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
            							null,
            							getApplicationContext(),
            							AudioCacheService.class);
            					intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
            					intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
            					startService(intent);	        						
        					}	    					
   						}
					}
				}
				break;
			// Same as group 11 except that the download does not autoplay.
			case 12:
				if (playlist != null) {
					
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
   						Track track = audioItem.getTrackType();
   						if (audioItem.isDownloadable() && !track.isLiveStream()) {
        					if (audioCacheService != null) {
        						audioCacheService.downloadFile(audioItem.getUri(), false, false);
        					}
        					else {
            					Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
            							null,
            							getApplicationContext(),
            							AudioCacheService.class);
            					intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
            					intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
            					startService(intent);	        						
        					}
   						}
					}

				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if (playlist != null && audioCacheService != null) {
					// Cancel queued download
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
    					audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Groups 14 and 15 both play the chosen row.
			case 14:
				playTrackAt(itemIndex);
				break;
			case 15:
				playTrackAt(itemIndex);
				break;
			// Pause and stop act only on the row that is the current item of the playlist the
			// service is playing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean update = false;
					// When the service plays this playlist and playlist.isCurrentIndex(itemIndex) is true, the
					// service's updatePlaylist(), setAutoResume(false) and releasePlayer() run first. In both paths a bound cache
					// service gets progress 0 for playlist.getItemUri(itemIndex), and the list redraws.
					// Without a cache service, and with the first test false, nothing changes.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
			    		if (audioCacheService != null) {
			    			audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
			    		}
						update = true;	
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
						update = true;
					}
					
					if (update) {
	            		BaseAdapter adapter = (BaseAdapter) getListAdapter();
	            		if (adapter != null) {
	            			adapter.notifyDataSetChanged();
	            		}
					}
				}
				break;
			// Deletes the cached file, either through the bound cache service or by a DELETE
			// intent that starts the service.
			case 19:
				if (playlist != null) {    					
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
    					if (audioCacheService != null) {
    						audioCacheService.deleteItem(audioItem.getUri());
    					}
    					else {
        					Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DELETE",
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
                // The user's selection was not recognized.
        		return super.onContextItemSelected(item);
    		}
    		// Every recognised group reports the selection as handled, even when its flag or state
    		// stopped the action.
    		result = true;
    	}
    	else {
            result = super.onContextItemSelected(item);    		
    	}
        return result;
    }


	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        // Becomes true when a restored Bundle shows a track-info fetch was under way; the playlist
        // load then skips the one-day age limit.
        boolean gettingNewTrackInfo = false;
        
        
		setContentView(R.layout.audio_list);
		
		// Get control view stub
		ViewStub controlViewStub = (ViewStub) findViewById(R.id.music_controls);
	    if (controlViewStub != null) {
			controlViewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated control bar keeps the id from its own layout.
			controlViewStub.setInflatedId(-1);
			final View rootView = controlViewStub.inflate();
			if (rootView != null) {
				
				// Set the track title color.
				final TextView t = (TextView) rootView.findViewById(R.id.track_title);
				if (t != null) {
					String c = "#bebebe";
					try {
						// If the colour string is rejected, the catch leaves the title in its
						// default colour.
						final int textColor = ColorParser.parse(c);
						t.setTextColor(textColor);
					}
					catch (IllegalArgumentException e) {
						
					}
				}
			}
			else {
				controlViewStub.setVisibility(View.GONE);
			}
			
		}

		// Buttons that the layout lacks are skipped; onClick serves play, pause and stop.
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

		// Retrieve theme mode
		if (themeMode == -1) {
			themeMode = UiHelper.getThemeIndex((Context) this);
		}
		
		// Create and populate action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			
            // Set title and home button state
            UiHelper.setupActionBar(actionBar, false,
            		actionBarTitleHelper.get(this, "list"));
            
    		// Set action bar backgrounds
    		UiHelper.applyTheme(this, actionBar, themeMode);
            
		}

		
        // Register context menus for all list view items
    	ListView listView = getListView();
        // Every row gets a context menu, which onCreateContextMenu fills.
        registerForContextMenu(listView);
       	
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			Resources resources = getResources();
			ImageLoader.loadImage(backgroundImage, resources, R.drawable.radio170910_background_image);
		}
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
        	// ARGB colour: alpha 0x7F is about half opacity over a dark grey, which tints the
        	// background image.
        	frostingView.setBackgroundColor(0x7F333333);
        }
        
        if (savedInstanceState != null) {
        	
        	showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

        	lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
        	
			// A saved item means a fetch was running before recreation; onPrepareDialog restarts
			// it when dialog 3 is shown again.
			pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				gettingNewTrackInfo = true;
			}

        	trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
        	trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
        	trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
        	trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
        	trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
        	trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
        	trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
        	
        	// The saved title is written back to the view at once.
        	statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
            	setTrackTitle(statusText);
            }

        	
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_IF_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        	
        }
                
		// Autoplay stays off at creation; refreshListAdapter therefore never starts a track on its
		// own here.
		pendingAutoPlay = false;

			// While the manager is busy, no new load or expansion starts. The screen waits for its
			// broadcast.
			if (!Radio170910_PlaylistManager.isLoadingOrExpanding(this)) {
				
		    	playlistExpandable = Playlist.isExpandable(this, 
			    	R.array.Radio170910_track_types, R.array.Radio170910_track_files);
		    	
		    	// Expandable playlists come from the manager; other playlists are built here
		    	// straight from the four resource arrays.
		    	if (playlistExpandable) {
		    		needRefreshAction = true;
			    	
					// Only try once per 24 hours (1000 * 60 * 60 * 24 = 86400000 milliseconds)
				    // unless track info is being shown or fetched.
				    startPlaylistManagerLoad((showingTrackInfo || gettingNewTrackInfo) ? 0 : 86400000);
		    	}
		    	else {
		    		playlist = new PlaylistBuilder(this)
		    		.setName("Radio170910/radio_playlist_610289_137436_170910")
		    		.addTracks(this, R.array.Radio170910_track_files, 
		    			R.array.Radio170910_track_titles, 
		    			R.array.Radio170910_track_descriptions,
		    			R.array.Radio170910_track_types)
			    	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			    	.setPlaylistMode(getPlaylistOrder())
			    	.setRepeatMode(RepeatMode.OFF)
			    	.setOwner(getClass().getName())
		    		.build();
		    		
			        // Set the list view to display everything in the adapter
			    	refreshListAdapter(listView);
		    	}
			}
			else {
				// Ensure action bar will show correct progress state
				if (savedInstanceState == null) {
			    	// A fresh start sets both flags from the resource arrays; a recreated screen
			    	// keeps the restored values.
			    	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
					    	R.array.Radio170910_track_types, R.array.Radio170910_track_files);
				}
				// An expansion already in progress shows its indicator, or marks it pending until
				// the menu exists.
				if (Radio170910_PlaylistManager.isExpanding(this)) {
					showExpandingProgress();
				}
			}
			
		
		// Volume controls act on the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.init(this);
		
		// Set initial rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			// getRotation gives one of the Surface rotation constants.
			lastRotation = defaultDisplay.getRotation();
		}
		
    }


	@Override
    public void onCreateContextMenu(final ContextMenu menu, 
    		final View view, final ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);

		// Menu item ids are the raw list position; onContextItemSelected adds listOffset back.
		// Nothing is added when playlist.isValidIndex(position) is false.
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = mi.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			// Display title of track if available
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());	
				// The track-info entry appears only for a non-null item. Group ids here match the
				// switch in onContextItemSelected.
				menu.add(6,
						mi.position, 0, getString(R.string.audio_context_menu_track_info));
			}
			else {
				// Display generic title
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Add menu options for this (clicked) track
			if (ringtoneEnabled && isPhoneIdle()) {
				// The ringtone entry also needs isPhoneIdle(), which setAsRingtone checks again.
				menu.add(1,
					mi.position, 0, getString(R.string.audio_context_menu_ringtone));
			}
			if (notificationSoundEnabled) {
				menu.add(2,
					mi.position, 0, getString(R.string.audio_context_menu_notification_sound));
			}
			if (alarmSoundEnabled) {
				menu.add(3,
					mi.position, 0, getString(R.string.audio_context_menu_alarm_sound));
			}
			if (shareEnabled) {
				menu.add(4,
					mi.position, 0, getString(R.string.audio_context_menu_share));
			}
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogbox = null;
        switch(id) {
        case 0:		
        	dialogbox = DialogFactory.create(this);
        	break;
        // Dialog 2 is built once, and its view is kept in trackInfoView; onPrepareDialog fills it
        // on each show.
        case 2:
        	// Display track info
    		LayoutInflater inflater = LayoutInflater.from(this);
    		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
    			.setTitle(R.string.track_info_dialog_title)
        		.setView(trackInfoView)
        		.setPositiveButton(android.R.string.ok, new DialogClickListener170910(this))
        		.setOnCancelListener(new DialogCancelListener170910(this));

        	
        	dialogbox = builder.create();
    			
        	break;
        // Dialog 3 spins while a track-info fetch runs. Cancelling it goes to
        // DownloadCancelListener170910.
        case 3:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialogbox = progressDialog;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new DownloadCancelListener170910(this));

        	break;
        	
        default:
        	dialogbox = super.onCreateDialog(id);
        	
        }
        return dialogbox;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getSupportMenuInflater();
		
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		// shareActionEnabled is false as initialised, so the share item is removed, and sharing
		// uses the context menu or the R.id.share option.
		if (shareActionEnabled) {
			// Add share action menu item
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) menuItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					// Set share intent
					final Intent iIntent = createShareIntent();
					actionProvider.setShareIntent(iIntent);
				}
			}
		}
		else {
			// Remove share action menu item
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		
		// Store refresh item reference
		if (needRefreshAction) {
			// refreshItem must be set before showExpandingProgress; with a null item that call
			// would only mark the progress pending again.
			refreshItem = menu.findItem(R.id.refresh);
			
			if (progressPending) {
				showExpandingProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
    protected void onDestroy() {
		
		// LifecycleHelper runs before super.onDestroy, while the activity is still whole.
		LifecycleHelper.onDestroy(this);
		
        super.onDestroy();

		// The fetch is cancelled so its callback does not reach a destroyed activity.
		if (trackInfoLoaderTask != null) {
			trackInfoLoaderTask.cancel(true);
			trackInfoLoaderTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		
		// Dropping both drawables lets the background bitmap be freed with the activity.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

    }
    
    
	@Override
    protected void onListItemClick(final ListView listView, 
    		final View view, final int position, final long id) {
		
		// The row position plus listOffset gives the playlist index; a negative result is ignored.
		final int selectedItemIndex = listOffset + position;
		if (selectedItemIndex >= 0) {
			playTrackAt(selectedItemIndex);
		}

	    super.onListItemClick(listView, view, position, id);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		boolean itemSelected = false;
		
		switch (item.getItemId()) {
		
		case R.id.stop:
			if (audioService != null) {
	            final Intent startIntent = new Intent(audioService.getStopAction(), 
	            		null, this, audioService.getClass());
	            startService(startIntent);
			}
			itemSelected = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so that refreshListAdapter can restore it after
			// the expansion.
			saveListPosition();

		    startPlaylistExpand();

			itemSelected = true;
			break;
			
		case R.id.share:
			Intent sendIntent = createShareIntent();
			startActivity(sendIntent);
			
			itemSelected = true;
			break;

		// The shuffle items leave itemSelected false, so they also pass on to
		// UiHelper.handleMenuItem and super.
		case R.id.shuffle_mode_on:
			setPlaylistOrder(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistOrder(PlaylistMode.SEQUENTIAL, null);
			break;

		// Repeat items act only with a playlist; otherwise the item falls through to the other
		// handlers.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				itemSelected = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				itemSelected = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				itemSelected = true;
			}
			break;

		// This option always shows the no_current_track toast.
		case R.id.goto_current_track:
	    	Toast.makeText(this, 
						getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
			itemSelected = true;
			break;
		}
		
		// Items not handled here go to UiHelper.handleMenuItem and then to super.
		return itemSelected || UiHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		
	}
		

	@Override
	protected void onPause() {
		
		LifecycleHelper.onPause(this);
		
		super.onPause();

		// Save scroll position
		saveListPosition();

		// configChangePending is reset on each pause.
		configChangePending = false;
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {      			    
		// Fills dialog 2 from the trackInfo fields while showingTrackInfo holds. Each section
		// shows its heading, rule and text only for a non-empty value. An empty title shows
		// track_has_no_title instead.
		case 2:
			// Show current track info
		
    		if (showingTrackInfo && trackInfoView != null) {
    			// Set track title
    			TextView t;
    			t = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (t != null) {
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
    					t.setText(trackInfoTitle);
    				}
    				else {
    					t.setText(getString(R.string.track_has_no_title));
    				}
    			}
    			// Set artist
    			View heading;
    			View line;
    			heading = trackInfoView.findViewById(R.id.artist_heading);
    			line = trackInfoView.findViewById(R.id.artist_line);
    			t = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				
    				if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
    				}
    				if (line != null) {
        				line.setVisibility(View.VISIBLE);
    				}
    				if (t != null) {
        				t.setText(trackInfoArtist);
        				t.setVisibility(View.VISIBLE);
    				}
    				
    			}
    			else {
    				if (heading != null) {
        				heading.setVisibility(View.GONE);
    				}
    				if (line != null) {
        				line.setVisibility(View.GONE);
    				}
    				if (t != null) {
        				t.setVisibility(View.GONE);
    				}
    				
    			}

    			// Set album
    			heading = trackInfoView.findViewById(R.id.album_heading);
    			line = trackInfoView.findViewById(R.id.album_line);
    			t = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				
    				if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
    				}
    				if (line != null) {
        				line.setVisibility(View.VISIBLE);
    				}
    				if (t != null) {
        				t.setText(trackInfoAlbum);
        				t.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (heading != null) {
        				heading.setVisibility(View.GONE);
    				}
    				if (line != null) {
        				line.setVisibility(View.GONE);
    				}
    				if (t != null) {
        				t.setVisibility(View.GONE);
    				}
    				
    			}

    			// Set year
    			heading = trackInfoView.findViewById(R.id.year_heading);
    			line = trackInfoView.findViewById(R.id.year_line);
    			t = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
    				}
    				if (line != null) {
        				line.setVisibility(View.VISIBLE);
    				}
    				if (t != null) {
        				t.setText(trackInfoYear);
        				t.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (heading != null) {
        				heading.setVisibility(View.GONE);
    				}
    				if (line != null) {
        				line.setVisibility(View.GONE);
    				}
    				if (t != null) {
        				t.setVisibility(View.GONE);
    				}
    				
    			}

    			// Set shoutcast
    			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			line = trackInfoView.findViewById(R.id.shoutcast_line);
    			t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				
    				if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
    				}
    				if (line != null) {
        				line.setVisibility(View.VISIBLE);
    				}
    				if (t != null) {
        				t.setText(trackInfoShoutcast);
        				t.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (heading != null) {
        				heading.setVisibility(View.GONE);
    				}
    				if (line != null) {
        				line.setVisibility(View.GONE);
    				}
    				if (t != null) {
        				t.setVisibility(View.GONE);
    				}
    				
    			}

    			// Set description
    			heading = trackInfoView.findViewById(R.id.description_heading);
    			line = trackInfoView.findViewById(R.id.description_line);
    			t = (TextView) trackInfoView.findViewById(R.id.description_text);

    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
    				}
    				if (line != null) {
        				line.setVisibility(View.VISIBLE);
    				}
    				if (t != null) {
        				t.setText(trackInfoDescription);
        				t.setVisibility(View.VISIBLE);

            			ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            			if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the description's
                            // height is known.
                            scrollView.post(new ScrollToPosition170910(this, scrollView));           				
            			}

    				}
    			}
    			else {
    				if (heading != null) {
        				heading.setVisibility(View.GONE);
    				}
    				if (line != null) {
        				line.setVisibility(View.GONE);
    				}
    				if (t != null) {
        				t.setVisibility(View.GONE);
    				}
    				
    			}

    		}
    		
    		break;
    	// Starts the fetch behind progress dialog 3. A live stream fetches its page, an asset or
    	// stream file reads its metadata, and a missing pendingTrackItem posts an error toast.
    	case 3:
    		final AudioItem audioItem = pendingTrackItem;
    		if (audioItem != null) {

        		final Track track = audioItem.getTrackType();
    			// For a live stream, the page is fetched only when getUri() differs from lastBad7Html.
    			// Otherwise the dialog shows with TrackMetadata.empty().
    			if (track.isLiveStream()) {
    				// Live stream. Get web page.
        			if (isNewStatus(audioItem.getUri())) {
        				
            			pendingTrackItem = audioItem;
    					final AudioEventListener170910 listener = new AudioEventListener170910(this, audioItem);
    					final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
    					trackInfoLoaderTask = htmlFetchTask;
    					final String[] sArgs = {audioItem.getUri()};
    					htmlFetchTask.execute(sArgs);        				
        			}
        			else {
        				showTrackInfo(audioItem, TrackMetadata.empty());
        			}
    			} 
    			else {
    				// File. Get metadata.
        			pendingTrackItem = audioItem;
        			final TrackInfoCallback170910 callback = new TrackInfoCallback170910(this, audioItem);
        			final String uri = audioItem.getUri();
       	    	  // Assets open through the AssetManager; any other URI goes to StreamLoadTask.
       	    	  if (audioItem.isAsset()) {
    					
    					final AssetLoadTask audioLoadTask = new AssetLoadTask(callback);
    					trackInfoLoaderTask = audioLoadTask;
    					try {
    				    	String folder = playlist != null ? playlist.getFolder() : null;
    				    	// The playlist folder is a path prefix. For example, folder "audio"
    				    	// with uri "a.mp3" opens "audio/a.mp3", and a null or "" folder opens
    				    	// "a.mp3".
    				    	String path = folder == null || "".equals(folder) ? uri : (folder + "/" + uri);
							final AssetFileDescriptor desc = getAssets().openFd(path);
							final AssetFileDescriptor[] argArray = {desc};
							audioLoadTask.execute(argArray);
						} catch (IOException e) {
							e.printStackTrace();
							// On a failed open the fetch state is cleared, and
							// TrackLoadRunnable170910 is posted with the item.
							trackInfoLoaderTask = null;
							pendingTrackItem = null;
					    	if (uiHandler != null) {
					    		uiHandler.post(new TrackLoadRunnable170910(this, audioItem));	
					    	}
						}

    					
    				}
    				else {
    		 	    	final StreamLoadTask audioLoadTask = new StreamLoadTask(callback);
    					trackInfoLoaderTask = audioLoadTask;
    					final String[] sArgs = {uri};
    					audioLoadTask.execute(sArgs);
    				}
    			}
    		}
    		else {
    			// With no pending item there is nothing to fetch, so only the error toast is
    			// posted.
    			if (uiHandler != null) {
    				uiHandler.post(new TrackInfoErrorToast170910(this));	
    			}    			
    		}
    		break;
    	}
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
      
	@Override
	protected void onRestart() {

		super.onRestart();
		
		// Only manager-owned playlists are refreshed on restart. An EXPANDED status expands again,
		// and SAVED loads the file with the one-day limit.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio170910_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED) {
				
				// Only try once per 24 hours (1000 * 60 * 60 * 24 = 86400000 milliseconds)
				startPlaylistManagerLoad(86400000);
			}
		}
	}


	@Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume applies it to the list.
        listState = savedInstanceState.getParcelable("listState");
    }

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
		
		// Marks that the activity is being recreated for a configuration change.
		configChangePending = true;
		
		return super.onRetainNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
		// The list state goes both into the field and into the Bundle.
		listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        // The pending item is written only when a fetch is under way; onCreate uses its presence
        // as the signal.
        if (pendingTrackItem != null) {
        	outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBad7Html);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
        	// Save scroll position
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
		        trackInfoScrollY = sv.getScrollY();
		        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_IF_ACTION_READY, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        
        outState.putString(KEY_STATUS_TEXT, statusText);

    }

	@Override
	protected void onStart() {

		super.onStart();

		LifecycleHelper.onStart(this);

		UiHelper.updateActionBar(getSupportActionBar(), themeMode);

		// Re-read on each start so a changed preference takes effect.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is bound once per start. BIND_AUTO_CREATE creates it if needed, and
		// PLAYER_TYPE 3 matches the play button.
		if (!serviceBound && !bindRequested) {

			bindRequested = true;
			Intent startIntent = new Intent("com.dorvarel.qiraatalquran.audio.action.START", null, 
					this, AudioService.class);
			startIntent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, 
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen is in front; its connection asks it for
		// this screen's cache file.
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection,
				Context.BIND_AUTO_CREATE);
		
		// Receivers are created and registered only when absent, which onStop ensures by clearing
		// them.
		if (audioServiceReceiver == null) {

			final IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Radio170910$AudioServiceReceiver(this);
		    if (audioServiceReceiver != null) {
		    	registerReceiver(audioServiceReceiver, filter);
		    }
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new Radio170910$SetRingtoneReceiver(this);
		    if (setRingtoneReceiver != null) {
		    	registerReceiver(setRingtoneReceiver, filter);
		    }
		}
		
		if (playlistManagerReceiver == null) {
			
			final IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Radio170910$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);				
			}
		}

		
		// Brings the title, time and buttons up to date with a service that was already bound.
		refreshNowPlaying();
				
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved only when the manager is neither saving nor expanding, so as not
		// to overlap a write it has in progress.
		if (playlistExpandable && !Radio170910_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist
			savePlaylist();
		}
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// onStart always binds the cache service, so onStop always unbinds it; the audio service
		// is unbound only if it was bound or a bind was asked for.
		if (serviceBound || bindRequested) {
			// This does not stop the service itself, just this client's connection to it
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(audioCacheConnection);
		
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

		// The view caches are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		// The indicator is removed and any pending request is dropped.
		hideExpandingProgress();
		
		LifecycleHelper.onStop(this);
		
	}

	@Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Prefers the service's now-playing title, skipping the no_track placeholder, plus getUri() when
	 * showsUri() is true. Otherwise it uses the selected playlist item. When both give nothing, it falls
	 * back to the iBrand text.
	 */
	private Intent createShareIntent() {
		String text = "";

		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && 
				!title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);	
			}
			final AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.showsUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += audioItem.getUri();
			}

		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// A current index of -1 means no track is selected, so the station-name fallback below
			// is used.
			text = buildTrackLabel(playlist.getCurrentItem());	
		}
		if (text.length() == 0) {
			// Something went wrong (no track title, URL etc.)
			final CharSequence iBrand = UiHelper.getStationName(this, themeMode);
			text = getString(R.string.listening_to, iBrand);
		}
		// Create share intent
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain"); 
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		return sendIntent;
	}
	
    private void showExpandingProgress() {
    	// Before the options menu exists, the request is only remembered in progressPending.
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		progressPending = false;
    	}
    	else {
    		progressPending = true;
    	}
    }
    
    final void hideExpandingProgress() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(null);
    	}
    	// Clears any pending request so onCreateOptionsMenu does not show the indicator again.
    	progressPending = false;
    }
    
    /**
     * Does nothing unless the service plays this playlist. A position of -1 shows "0:00". The
     * progress runnable is posted one second ahead only while isPlaying() is true.
     */
    final void refreshNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {

			if (audioService.hasCurrentTrack()) {
				// The title is written only when the cached view was cleared, as after onStop or
				// playTrackAt, so a title set by a broadcast is not overwritten.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Set current position of any track playing
				final int position = audioService.getPosition();
				// -1 means the service has no position yet.
				if (position != -1) {
					final String formatted = TimeFormatter.format(position);
					setTimeCurrent(formatted);
				}
				else {
					setTimeCurrent("0:00");
				}
				
				// Ensure progress updates are running if needed
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Posting on the view runs the update on the UI thread one second later.
					timeCurrentView.postDelayed(progressRunnable, 1000);				}

			}
			else {
				setTimeCurrent("0:00");
			}
			
			// The buttons follow the service's isPlaying() whether or not a track is loaded.
			updatePlayPauseButtons(audioService.isPlaying());

		}
    }
    
   /**
    * Saves the current playlist to Radio170910_playlist.json through the manager service.
    */
   final void savePlaylist() {
	   // Save modified playlist
	   final Intent startIntent = new Intent("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.action.SAVE", 
			     null, this, Radio170910_PlaylistManager.class);
	   startIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170910_playlist.json");
	   
	   // The manager reads the playlist from its static slot, so the slot must be set before the
	   // SAVE intent is sent.
	   Radio170910_PlaylistManager.setCurrentPlaylist(playlist);
	   
	   startService(startIntent);

   }

   
}
