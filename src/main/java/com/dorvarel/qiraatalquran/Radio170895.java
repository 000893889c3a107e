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
 * Playlist screen for this station. It builds the playlist from resource arrays or loads it
 * through Radio170895_PlaylistManager, binds to AudioService for playback and offers per-track
 * context actions. Fields marked Bundled are written in onSaveInstanceState and read back in
 * onCreate under matching keys.
 */
public class Radio170895 extends SherlockListActivity implements View.OnClickListener {

	// Max number of milliseconds to keep using cached playlist
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	// Text color of the track title in the control bar
	private static final String EMPTY_MESSAGE_COLOR = "#bebebe";

	private static boolean sActive = true;

	// Supplies theme settings for the action bar
	private static ThemeProvider sThemeHelper = new ThemeProvider();

	// Not bundled
	private Radio170895$PlaylistManagerReceiver playlistManagerReceiver;

	// Loading playlist
	// Not bundled
	private TrackInfoTask loadTask;

	// Layout of track info dialog
	// Not bundled
	private View trackInfoView;

	// Scroll position of description in track info dialog
	// Bundled
	int trackInfoScrollY;

	// Description strings to be displayed in track info dialog
	// Bundled
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Track for which information is being retrieved, if any
	// Used to restore state of active task
	// Bundled
	AudioItem trackInfoItem;

	// Track info task to cancel on destroy
	// Not bundled
	TrackInfoTask trackInfoTask;

	// Previous version of page used to find 7-bad record label
	// Bundled
	volatile String lastHtml;

	// Whether playlist is supposed to be expandable
	// Bundled
	private boolean playlistExpandable;

	// Whether the list adapter needs to be refreshed once
	// audio service is connected
	// Not bundled
	boolean needsListRefresh;

	// Whether configuration is changing
	// Not bundled
	private boolean retainingConfig;

	// List position to restore in onResume()
	private Parcelable listState;

	// Main refresh menu item as shown by current menu inflater
	// Not bundled
	private MenuItem refreshMenuItem;

	// Whether we are supposed to start a refresh progress indicator
	// once the action bar is visible
	// Bundled
	private boolean startProgressWhenReady;

	// Whether we are supposed to show the Refresh action
	// Bundled
	private boolean needRefreshAction;

	// Whether track info dialog is showing
	// Bundled
	boolean showingTrackInfo;

	// List offset into adapter
	// Not bundled
	private int listOffset;

	// Currently active playlist for playing
	// Not bundled
	Playlist playlist;

	CacheStore pendingLoader;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Status text to display
	// Bundled
	String statusText;

	// Main control communication object
	// Not bundled
	AudioService audioService;

	private Radio170895$AudioServiceReceiver audioServiceReceiver;
	boolean pendingStart;

	// Cache helper service object
	// Not bundled
	AudioCacheService audioCacheService;

	private Radio170895$SetRingtoneReceiver setRingtoneReceiver;

	// Theme id that is currently showing
	// Not bundled
	int themeId = -1;

	// Whether player is in stream or download mode
	// Not bundled
	private PlayerType playerMode = PlayerType.STREAM;

	// Toast notifications
	// Not bundled
	private Toast statusToast = null;

	// Whether we are connected to the service
	// Not bundled
	boolean serviceBound = false;

	// Whether bind request sent to service
	// Not bundled
	private boolean bindRequested = false;

	// Whether ringtone is enabled in context menu
	// Not bundled
	private boolean ringtoneMenuEnabled = false;

	// Whether notification sound is enabled in context menu
	// Not bundled
	private boolean notificationMenuEnabled = false;

	// Whether alarm sound is enabled in context menu
	// Not bundled
	private boolean alarmMenuEnabled = false;

	// Whether Share is enabled in context menu
	// Not bundled
	private boolean shareMenuEnabled = true;

	// Whether share action is enabled in action bar
	// Not bundled
	private boolean shareActionEnabled = false;

	// Not bundled
	boolean autoRefresh = false;

	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted here
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Display rotation at creation time
	private int displayRotation = -1;

	/**
	 * The same connection instance must be passed to bindService and unbindService; onStart,
	 * playTrack and onStop all use this one.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection170895(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection170895(this);

	/**
	 * Started on Paused broadcasts and stopped on Preparing, Playing and Stopped, so the shown
	 * time blinks only while the service is paused.
	 */
	ProgressTimer positionTimer = new ProgressTimer(new BlinkRunnable170895(this));

	/**
	 * Posted one second ahead from updateNowPlaying, and only while the service is playing this
	 * playlist.
	 */
	Runnable positionUpdater = new ProgressUpdater170895(this);

	/**
	 * Formats a playback position for display
	 */
	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Returns a status text describing the specified item
	 *
	 * @param item Audio item to describe
	 *
	 * @return "listening to" text for the item
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds the item name, then a bracketed list of the non-empty title, album and artist,
		// then the URI when the item shows it. For example, name "Station", title "News" and
		// artist "Host" give "Station (News, Host)". When the name is empty the URI alone is used
		// and no details are added. A null item gives an empty name. A non-empty result is wrapped
		// in the listening_to string; an empty one gives "".
		String nowPlayingText;

		if (item != null) {
			nowPlayingText = item.getTitle();
			if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
				String channel = item.getUri();
				if ((channel != null) && (channel.length() > 0)) {
					nowPlayingText = item.getUri();
				} else {
					nowPlayingText = "";
				}
			} else {

				String title = item.getYear();
				String album = item.getAlbum();
				String artist = item.getArtist();

				boolean isTitleEmpty = ((title == null) || (title.length() == 0));
				boolean isAlbumEmpty = ((album == null) || (album.length() == 0));
				boolean isArtistEmpty = ((artist == null) || (artist.length() == 0));

				if ((!isTitleEmpty) || (!isAlbumEmpty) || (!isArtistEmpty)) {
					nowPlayingText += " (";

					if (!isTitleEmpty) {
						nowPlayingText += title;

						if (!isAlbumEmpty) {
							nowPlayingText += ", " + album;
						}

						if (!isArtistEmpty) {
							nowPlayingText += ", " + artist;
						}
					} else if (!isAlbumEmpty) {
						nowPlayingText += album;

						if (!isArtistEmpty) {
							nowPlayingText += ", " + artist;
						}
					} else if (!isArtistEmpty) {
						nowPlayingText += artist;
					}

					nowPlayingText += ")";
				}

				if (item.showsUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.getUri();
				}
			}
		} else {
			nowPlayingText = "";
		}

		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Asks the ringtone service to use the specified track as a sound
	 *
	 * @param position Position of item to use for ringtone
	 * @param ringtoneType Ringtone type (ringtone, alarm, etc.)
	 */
	private void setRingtone(int position, int ringtoneType) {

		// Checks run in this order: external storage mounted, playlist present, index valid, track
		// not live, and for TYPE_RINGTONE a phone radio present. The first failure shows its own
		// toast and nothing is sent to the service.
		String externalPath = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalPath)) {

			AudioItem item = null;

			// Get the current playlist
			if (playlist != null) {

				// Get the current item from the playlist
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.getTrackType().isLiveStream()) {

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Ringtones are refused when the device reports no phone type;
						// notification and alarm sounds are allowed either way.
						if (!(isNotPhone()) &&
								(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// Start the service
							Intent intent = new Intent(this, SetRingtoneService.class);
							// These key names must match what SetRingtoneService reads.
							intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the playlist
	 *
	 * @param maxAgeMillisecs Maximum age of cached playlist in milliseconds
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// The file name must match the one in savePlaylistFile and expandPlaylist, so a load reads
		// the file those write. The result arrives later as a PlaylistManager broadcast handled by
		// Radio170895$PlaylistManagerReceiver.
		Intent intent = new Intent("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.action.LOAD", null,
				this, Radio170895_PlaylistManager.class);
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170895_playlist.json");
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Updates the list adapter
	 *
	 * @param listView List view to update
	 */
	private void updateListAdapter(ListView listView) {

		// The adapter is created once. Later calls only swap its playlist, so the list keeps the
		// same adapter instance.
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio170895);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist); // Changes return value of getCount()
				}
			}

			// Restore last list position, or start at top
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// listIndex and listTop are written by saveListPosition. With nothing saved, the
				// list starts at row 0 with no offset.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// If still supposed to refresh the list, start the first track when needed
			if (needsListRefresh && (playlist != null) && (audioService != null)) {
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Track 0 starts only when the service is idle or is active on another playlist,
				// so a track already playing from this list is never restarted.
				if ((audioService.isStopped()) ||
						(audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(0);
				}
				// Cleared so the automatic start happens at most once per request.
				needsListRefresh = false;
			}
		}
	}

	/**
	 * Clears the pending track info request and posts the result to the UI
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata metadata) {

		// Clearing the item keeps onSaveInstanceState from saving it, so a recreated activity does
		// not treat the request as still pending.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			// Posted through the handler so the dialog update runs on the UI thread.
			handler.post(new LoadTrackTask170895(this, item, metadata));
		}
	}

	static void refreshList(Radio170895 radio, ListView listView) {
		radio.updateListAdapter(listView);
	}

	/**
	 * Fills the track info fields from the item and its stream metadata
	 */
	static void setTrackInfo(Radio170895 radio, AudioItem item, TrackMetadata metadata) {
		// TrackMetadata.empty() is compared by identity, so only that shared instance counts as no
		// metadata.
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title, the dialog title is the item name, a blank line, then the song,
			// e.g. "Station", two line separators, "News".
			if (metadata.getSongTitle().length() > 0) {
				radio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			// Five lines: online or offline depending on a non-zero status, current and
			// max-current listeners, peak listeners, max listeners, and bitrate.
			radio.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? radio.getString(R.string.metadata_status_online)
							: radio.getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(radio.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
					.append(radio.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(radio.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(radio.getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so onPrepareDialog hides those sections.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
	}

	/**
	 * Changes the playlist playing mode
	 *
	 * @param mode New mode
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		// The mode goes to this screen's playlist and to the service's playlist, which can be
		// different objects. It is then saved under PLAYLIST_MODE in the shared AudioActivity
		// preferences.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}

		Playlist playerPlaylist = null;
		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		}
		if (playerPlaylist != null) {
			playerPlaylist.setPlaylistMode(mode);
		}

		// Save the updated mode
		SharedPreferences prefs =
				getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum constant name, so renaming a PlaylistMode constant changes the
				// saved value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Changes the playlist repeat mode
	 *
	 * @param mode New mode
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		// Applied to the service and the local playlist, then saved under REPEAT_MODE by constant
		// name in the same preferences file as the playlist mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Save the updated mode
		SharedPreferences prefs =
				getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates Play/Pause button visibility after a status change
	 *
	 * @param isPlaying Indicates player is currently playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		// Pause is shown only when the service is playing this very playlist; playback of another
		// playlist leaves Play visible. When both buttons exist, exactly one is visible
		// afterwards.
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	static boolean hasSeekBar() {
		return false;
	}

	/**
	 * Returns true if the cache service has a file for the specified URI
	 */
	static boolean isCached(Radio170895 radio, String uri) {
		// False when the cache service is unbound or the URI is null or empty; otherwise checks
		// that a file exists at the cache path.
		return (radio.audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(radio.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Returns true if the HTML passed in is different from the last HTML
	 */
	private boolean isDifferentHtml(String testHtml) {
		// Null input counts as unchanged. Any non-null value counts as different while lastHtml is
		// still null.
		return (testHtml != null) &&
				(!testHtml.equals(lastHtml));
	}

	/**
	 * Plays the specified track
	 *
	 * @param position Position of track in audio list
	 */
	private void playTrack(int position) {

		// Set the track position in the playlist
		if (playlist != null) {
			// The same position indexes both the playlist and the adapter, so the two must stay
			// aligned.
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Reset and non-continuous mode are applied before the play request is sent.
				audioService.updatePlaylist();
				audioService.setAutoResume(false);

				// Finally, play the selected track
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", position);
				startService(intent);

				// Update track title if bound to a service
				trackTitleView = null;

				// Dropping trackTitleView makes updateNowPlaying re-read the title from the
				// service, because it only sets the title while that reference is null. When not
				// yet bound, the bind reuses the play intent and the update waits for the
				// connection. bindRequested stops onStart from binding a second time.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	static void postTrackInfo(Radio170895 radio, AudioItem item, TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	/**
	 * Hands the new playlist to the service, carrying over the current track
	 * and playback state of the service's playlist
	 */
	static void syncServicePlaylist(Radio170895 radio, Playlist newPlaylist) {
		// Needs both a service and a new playlist; otherwise nothing changes.
		if ((radio.audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = radio.audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();

				// The receivers set radio.playlist to the new playlist before calling this, so
				// this block runs when the service's playlist is not that one. A service playlist
				// unrelated to the new one is left alone, and nothing is handed over.
				if (!oldPlaylist.isSameInstance(radio.playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The old index is kept if it still points at the service's current item.
					// Otherwise the current item is looked up in the new playlist by item, then by
					// URI. With no current item the index becomes -1, and an invalid index leaves
					// the new playlist's own index unchanged.
					int currentIndex = oldPlaylist.getCurrentIndex();
					if ((currentIndex == -1) ||
							(!AudioItem.isSame(oldPlaylist.getItem(currentIndex),
									radio.audioService.getCurrentItem()))) {
						AudioItem oldCurrentItem = radio.audioService.getCurrentItem();
						if (oldCurrentItem != null) {
							currentIndex = newPlaylist.indexOf(oldCurrentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(oldCurrentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Update the playlist playback status to match the old one
				newPlaylist.setPlaybackState(radio.audioService.getState());
			}

			// Update the service to use the new playlist
			radio.audioService.setPlaylist(newPlaylist);
			// Reset after the swap, as playTrack and onClick also do after setPlaylist. Playback
			// state was copied above only if the service had an old playlist.
			radio.audioService.updatePlaylist();
		}
	}

	static void setPlayingButtons(Radio170895 radio, boolean isPlaying) {
		radio.updatePlayPauseButtons(isPlaying);
	}

	/**
	 * Shows a Toast notification if message is not empty
	 *
	 * @param message Message to show
	 */
	private void showToast(String message) {

		// One Toast is reused, so a new message replaces the shown text instead of queueing
		// another toast.
		if ((message != null) && (message.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	static boolean isRadio() {
		return true;
	}

	static boolean hasNewHtml(Radio170895 radio, String html) {
		return radio.isDifferentHtml(html);
	}

	/**
	 * Returns a localized name description of the specified sound type
	 *
	 * @param typeCode Ringtone type
	 * @return Type name
	 */
	private String getSoundTypeName(int typeCode) {
		// Only the three RingtoneManager types have names. Any other code throws
		// IllegalArgumentException; callers in this class pass only these three.
		String typeName = null;

		switch (typeCode) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + typeCode);
		}

		return typeName;
	}

	/**
	 * Sets currently playing time text
	 *
	 * @param time Time text
	 */
	private void setTimeText(String time) {
		// Looked up lazily because the control bar is inflated from a ViewStub. A missing view
		// makes this a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	static boolean showsNowPlayingText() {
		return true;
	}

	static int resetScrollY(Radio170895 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Shows track title in main screen
	 *
	 * @param statusText Status text to show
	 */
	final void setTrackTitle(String statusText) {
		this.statusText = statusText; // Keep a copy in case screen orientation changes
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	static boolean isCacheEnabled() {
		return false;
	}

	static AudioItem clearTrackInfoItem(Radio170895 radio) {
		radio.trackInfoItem = null;
		return null;
	}

	static RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}

	static TrackInfoTask clearTrackInfoTask(Radio170895 radio) {
		radio.trackInfoTask = null;
		return null;
	}

	/**
	 * Expands the playlist
	 */
	final void expandPlaylist() {
		// The playlist is built without tracks. The resource arrays go to the manager in the
		// intent extras below, with SAVE_AFTER_EXPANDING set.
		Intent intent = new Intent("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio170895_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this)
		.setName("Radio170895/radio_playlist_610289_137436_170895")
		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode()) // Re-use current playlist mode
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(getClass().getName());
		Playlist newPlaylist = builder.build();

		if (newPlaylist != null) {
			// Set through the static field before startService, so it is in place before the
			// EXPAND request is sent.
			Radio170895_PlaylistManager.setPlaylist(newPlaylist);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", R.array.Radio170895_track_files);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio170895_track_titles);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio170895_track_descriptions);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio170895_track_types);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170895_playlist.json");
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			// The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
			showRefreshProgress();
		} else {
			// Without a new playlist, the list is redrawn from the current one.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Returns the current playlist mode
	 *
	 * @return Current mode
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

	/**
	 * Saves list position
	 */
	private void saveListPosition() {

		// Save last list position
		int index = getListView().getFirstVisiblePosition();
		// Pixel offset of the first visible row's top, negative when the row is partly scrolled
		// off. For example, row 12 cut off by 40px is restored as setSelectionFromTop(12, -40). An
		// empty list saves 0.
		View top = getListView().getChildAt(0);
		int offset = (top == null) ? 0 : top.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", offset);
				if (playlist != null) {
					// Playback state and current track are saved with the position;
					// getCurrentIndex may be -1.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack",  playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before onPause returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns true if player is currently playing from this playlist
	 *
	 * @return true if current playlist is playing
	 */
	final boolean isPlayingPlaylist() {
		// False until the service is bound and a playlist exists. After that, compares with
		// isSamePlaylist rather than by identity.
		return (audioService != null) && (playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist()));
	}

	static void restartPositionTimer(Radio170895 radio) {
		// Does nothing until the time view has been looked up; the restart also makes the time
		// visible.
		if ((radio.positionTimer != null) && (radio.currentTimeView != null)) {
			radio.positionTimer.stop();
			radio.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Indicates whether the device has a phone radio
	 *
	 * @return true unless the device reports no phone type
	 */
	private boolean isNotPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// If manager is not available then we can be conservative here and assume we
		// have phone capabilities
		return (manager == null) ? true :
			(manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Creates share intent for the current item
	 *
	 * @return share intent
	 */
	private Intent createShareIntent() {

		// Text priority: the service's now-playing text unless it is the no_track placeholder,
		// plus the URI when shown; else the playlist's current item; else the station name.
		String statusText = "";
		if ((audioService != null) && (audioService.hasCurrentTrack())) {
			String textTitle = audioService.getNowPlayingText();
			if ((textTitle != null) && (textTitle.length() > 0) &&
					(!textTitle.equals(getString(R.string.no_track)))) {
				statusText = getString(R.string.listening_to, textTitle);
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if ((audioItem != null) && (audioItem.showsUri())) {
				if (statusText.length() > 0) {
					statusText += " ";
				}
				statusText += audioItem.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			statusText = buildNowPlayingText(playlist.getCurrentItem());
		}

		// If nothing saved, use the station title
		if (statusText.length() == 0) {
			statusText = getString(R.string.listening_to,
					UiHelper.getStationName(this, themeId));
		}

		// Return a share intent to the caller
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
		return shareIntent;
	}

	static void showTime(Radio170895 radio, String time) {
		radio.setTimeText(time);
	}

	/**
	 * Turns on the refresh progress spinner
	 */
	private void showRefreshProgress() {
		// Before the options menu exists there is no item to animate, so the request is kept in
		// startProgressWhenReady and onCreateOptionsMenu starts it.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Resets the seek bar and the time display
	 */
	static void resetPosition(Radio170895 radio) {
		if (radio.seekBar == null) {
			radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
		}
		// Without a seek bar in the layout, only the time text is reset.
		if (radio.seekBar != null) {
			radio.seekBar.setProgress(0);
		}
		radio.setTimeText("0:00");
	}

	/**
	 * Turns off the refresh progress spinner
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Cleared even without a menu item, so a later menu creation does not restart the spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Updates title, time and buttons from the service when it plays this playlist
	 */
	final void updateNowPlaying() {
		// Does nothing unless the service is playing this playlist. A position of -1 shows 0:00.
		if ((audioService != null) && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is taken from the service only while no title view is cached;
				// playTrack clears the reference to force this.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPos = audioService.getPosition();
				if (currentPos != -1) {
					setTimeText(TimeFormatter.format(currentPos));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && (currentTimeView != null)) {
					// Reschedules positionUpdater one second later, and only while playing.
					currentTimeView.postDelayed(positionUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves the current playlist to a file
	 */
	final void savePlaylistFile() {

		// Save the playlist in the playlist manager service
		Intent intent = new Intent("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.action.SAVE", null,
				this, Radio170895_PlaylistManager.class);
		// Same file name as in loadPlaylist and expandPlaylist.
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170895_playlist.json");
		// Set through the static field before startService, so the SAVE request finds this
		// playlist.
		Radio170895_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	static void pausePositionTimer(Radio170895 radio) {
		if (radio.positionTimer != null) {
			radio.positionTimer.start();
		}
	}

	static void playFirstTrack(Radio170895 radio) {
		radio.playTrack(0);
	}

	static boolean clearListRefresh(Radio170895 radio) {
		radio.needsListRefresh = false;
		return false;
	}

	static CacheStore clearPendingLoader(Radio170895 radio) {
		radio.pendingLoader = null;
		return null;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {
			switch (view.getId()) {

			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					// Proceed from previous track
					int currentTrack = 0;
					if (playlist != null) {
						currentTrack = playlist.getCurrentIndex();
					}
					intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
				break;
			}

			case R.id.pause: {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			}

			case R.id.prev: {
				// When the service is playing this playlist, the service moves the track.
				// Otherwise only the local cursor moves and rows are redrawn to move the
				// highlight.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();

					// We can afford to refresh all views here
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged(); // Changes shading of row
					}
				} else {
					Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.next: {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(TrackAdvanceReason.MANUAL);

					// We can afford to refresh all views here
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged(); // Changes shading of row
					}
				} else {
					Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.indicator_shuffle_box: {
				PlaylistMode newMode = getPlaylistMode();
				String toastMessage;

				// SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
				if (newMode == PlaylistMode.SEQUENTIAL) {
					newMode = PlaylistMode.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = PlaylistMode.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}

				// Set playlist mode
				setPlaylistMode(newMode, toastMessage);
				break;
			}

			case R.id.indicator_repeat_box: {
				RepeatMode newRepeatMode = RepeatMode.OFF;
				SharedPreferences repeatPrefs =
						getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
				if (repeatPrefs != null) {
					newRepeatMode = RepeatMode.valueOf(
							repeatPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				}
				String modeMessage = null;
				switch (newRepeatMode) {
				case OFF:
					newRepeatMode = RepeatMode.ONE_TRACK;
					modeMessage = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					newRepeatMode = RepeatMode.ALL_TRACKS;
					modeMessage = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					newRepeatMode = RepeatMode.OFF;
					modeMessage = getString(R.string.repeat_is_off);
					break;
				}
				setRepeatMode(newRepeatMode, modeMessage);
				break;
			}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		Intent intent;

		// Item id -1 is not one of this menu's items. Item ids hold the list row set in
		// onCreateContextMenu; adding listOffset gives the playlist index.
		if (item.getItemId() != -1) {
			handled = true;

			// Get position in playlist from item index field
			int playlistPos = listOffset + item.getItemId();

			// Group ids match those in onCreateContextMenu, and each action rechecks its enabled
			// flag.
			switch (item.getGroupId()) {
			case 1: // Ringtone
				if (ringtoneMenuEnabled) {
					setRingtone(playlistPos, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification sound
				if (notificationMenuEnabled) {
					setRingtone(playlistPos, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm sound
				if (alarmMenuEnabled) {
					setRingtone(playlistPos, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // Share
				if (shareMenuEnabled) {
					intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistPos);
						if (audioItem != null) {
							String statusText = buildNowPlayingText(audioItem);

							// If nothing saved, use the station title
							if (statusText.length() == 0) {
								statusText = getString(R.string.listening_to,
										UiHelper.getStationName(this, themeId));
							}

							// Return a share intent to the caller
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, statusText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6: // Track info
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(playlistPos);

					if (clickedItem != null) {
						clickedItem.getTrackType().isLiveStream();
						trackInfoItem = clickedItem;
						// Dialog 3 is the progress dialog; onPrepareDialog(3) starts the fetch for
						// trackInfoItem.
						showDialog(3);
					}
				}
				break;

				// Download audio and play it afterwards
			case 11:
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(playlistPos);

					// Live streams and non-downloadable items are ignored. Without a bound cache
					// service the request goes as an intent, with AUTOPLAY carrying the
					// play-after-download choice.
					if ((clickedItem != null) && clickedItem.isDownloadable()) {
						boolean isLive = clickedItem.getTrackType().isLiveStream();
						if (!isLive) {

							// Launch download service
							if (audioCacheService != null) {
								audioCacheService.downloadFile(clickedItem.getUri(),
										false, true); // Play after download
							} else {
								Intent cacheIntent =
										new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", clickedItem.getUri());
								cacheIntent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true); // Play after download
								startService(cacheIntent);
							}
						}
					}
				}
				break;

				// Save audio to device without playing
			case 12:
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(playlistPos);

					if ((clickedItem != null) && clickedItem.isDownloadable()) {
						boolean isLive = clickedItem.getTrackType().isLiveStream();
						if (!isLive) {

							// Launch download service
							if (audioCacheService != null) {
								audioCacheService.downloadFile(clickedItem.getUri(),
										false, false); // Do not play after download
							} else {
								Intent cacheIntent =
										new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", clickedItem.getUri());
								cacheIntent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false); // Do not play after download
								startService(cacheIntent);
							}
						}
					}
				}
				break;

			case 13: // Pause download
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem clickedItem = playlist.getItem(playlistPos);

					if (clickedItem != null) {
						audioCacheService.cancelDownload(clickedItem.getUri());
					}
				}
				break;

			case 14: // Play now
				playTrack(playlistPos);
				break;

			case 15: // Play
				playTrack(playlistPos);
				break;

			case 16: // Pause
				// Pause, stop and reset act only when the clicked row is the current track of the
				// playlist the service is playing.
				if ((audioService != null) && (playlist != null)) {
					boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(playlistPos);
					if (isPlayingPlaylist) {
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
				}
				break;

			case 17: // Stop
				if ((audioService != null) && (playlist != null)) {
					boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(playlistPos);
					if (isPlayingPlaylist) {
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
				}
				break;

			case 18: // Reset download progress
				if ((audioService != null) && (playlist != null)) {
					boolean anyDeleted = false;
					boolean isSelected = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(playlistPos);
					// For the playing track, the player is released before its progress is set to
					// 0. Any other track only has its progress set to 0.
					if (isSelected) {
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(playlistPos), 0);
						}
						anyDeleted = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(playlistPos),
								0);
						anyDeleted = true;
					}

					if (anyDeleted) {
						// We can afford to refresh all views here
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged(); // Changes shading of row
						}
					}
				}
				break;

			case 19: // Delete download
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(playlistPos);

					if (clickedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(clickedItem.getUri());
						} else {
							Intent deleteIntent =
									new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", clickedItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				// Unknown groups fall back to the superclass.
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Set the player control bar visibility
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub gets the radio control layout before inflating; NO_ID keeps the inflated
			// bar's own id.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControlBar = stub.inflate();
			if (musicControlBar == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) musicControlBar.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						// A colour that fails to parse leaves the layout's default colour.
						textView.setTextColor(ColorParser.parse(EMPTY_MESSAGE_COLOR));
					} catch (IllegalArgumentException iae) {
					}
				}
			}
		}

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

		// -1 means no theme has been chosen yet.
		if (themeId == -1) {
			themeId = UiHelper.getThemeIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {

			UiHelper.setupActionBar(actionBar, false, sThemeHelper.get(this, "list"));

			UiHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.radio170895_background_image);
		}

		// Semi-transparent dark frosting over the background image
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// Alpha 0x7F is 127 of 255, about half opacity, over a 0x333333 grey.
			frostingView.setBackgroundColor(0x7F333333);
		}

		// Keys must match those written in onSaveInstanceState. Absent booleans read as false and
		// strings as null.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// The restored title is shown at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		needsListRefresh = false;

		// Check if we are already loading the playlist
		if (!Radio170895_PlaylistManager.isLoading(this)) {
			// Runs only when no load is in progress, so a load started before recreation is not
			// repeated; its broadcast reaches the receiver registered in onStart.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio170895_track_types, R.array.Radio170895_track_files);

			// Load the playlist, ignoring the cache age while track info is pending
			if (playlistExpandable) {
				needRefreshAction = true;

				loadPlaylist(showingTrackInfo || (trackInfoItem != null) ? 0 :
					MAX_PLAYLIST_AGE_MILLISECS );
			} else {

				// A fixed playlist is built synchronously from the resource arrays, so no
				// broadcast is awaited.
				PlaylistBuilder builder = new PlaylistBuilder(this)
				.setName("Radio170895/radio_playlist_610289_137436_170895")
				.addTracks(this, R.array.Radio170895_track_files,
						R.array.Radio170895_track_titles,
						R.array.Radio170895_track_descriptions,
						R.array.Radio170895_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode()) // Re-use current playlist mode
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(this.getClass().getName());
				playlist = builder.build();

				updateListAdapter(listView);
			}
		} else {
			// On a fresh start the flags are computed; after recreation the bundled values are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio170895_track_types, R.array.Radio170895_track_files);

				needRefreshAction = playlistExpandable;
			}

			// Resumes the spinner for an expansion already under way.
			if (Radio170895_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		// Rotation is captured once, at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the per-track context menu
	 *
	 * @param menu Current context menu
	 * @param view Current view
	 * @param menuInfo1 Current menu info
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo1) {
		super.onCreateContextMenu(menu, view, menuInfo1);
		AdapterView.AdapterContextMenuInfo menuInfo =
				(AdapterView.AdapterContextMenuInfo) menuInfo1;

		// Menu items carry menuInfo.position, the list row; onContextItemSelected adds listOffset
		// again to get the playlist index.
		int selectedItemIndex = menuInfo.position +
				listOffset;

		if ((playlist != null) && (playlist.isValidIndex(selectedItemIndex))) {
			AudioItem item = playlist.getItem(selectedItemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Track info appears only for an existing item. The other entries appear for any
				// valid index when their flag is set.
				menu.add(6, menuInfo.position,
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones can only be set on phones
			if (ringtoneMenuEnabled && isNotPhone()) {
				menu.add(1, menuInfo.position,
						0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, menuInfo.position,
						0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, menuInfo.position,
						0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, menuInfo.position,
						0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;

		case 2: // Track info
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
			// scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new PositiveClickListener(this))
			.setOnCancelListener(new DialogCancelListener170895(this))
			.create();
			break;

		case 3: { // Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share stays only when enabled, and its provider gets the current share text when the
		// menu is created.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(null != shareItem) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if(null != shareActionProvider) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			// Kept for the spinner; a spinner requested before the menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		AudioService service = audioService;

		if (trackInfoTask != null) {
			// Cancels the pending track info request with interruption and forgets it.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		if (backgroundImage != null) {
			// Drops the drawables so the image can be released along with the activity.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows are offset by listOffset; a negative playlist index starts nothing.
		int playlistIndex = position + listOffset;
		if (playlistIndex >= 0) {
			playTrack(playlistIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// Position is saved first so updateListAdapter restores it after the expansion.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share: {
			startActivity(createShareIntent());
			handled = true;
			break;
		}

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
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
				AudioService service = audioService;
			}
			Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		return handled || UiHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();

		saveListPosition(); // May have scrolled list before switching apps

		retainingConfig = false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section is shown only when its text is non-empty; otherwise its header, divider and
		// text are hidden.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {

				// Update/clear title, album, artist, year, shoutcast info and
				// description on the track info dialog view
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out.
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {

			// Set before showDialog(3), or restored from the bundle after recreation.
			final AudioItem clickedItem = trackInfoItem;

			if (clickedItem != null) {
				if (clickedItem.getTrackType().isLiveStream()) {

					// Only fetch the page again if it differs from the last one
					if (isDifferentHtml(clickedItem.getUri())) {
						trackInfoItem = clickedItem;

						PlaybackListener170895 callback =
								new PlaybackListener170895(this, clickedItem);
						// Stored so onDestroy can cancel it.
						HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] { clickedItem.getUri() });
					} else {
						showTrackInfo(clickedItem, TrackMetadata.empty());
					}
				} else { // Track is in a local asset or over regular HTTP

					// Save the track item in case rotation occurs
					trackInfoItem = clickedItem;

					// Set the callback method
					InfoCallback170895 infoCallback = new InfoCallback170895(this, clickedItem);

					// Launch the track load task, passing the callback
					if (clickedItem.isAsset()) {

						// Local asset case
						AssetLoadTask assetTask = new AssetLoadTask(infoCallback);
						trackInfoTask = assetTask;
						try {
							String assetPath = clickedItem.getUri();
							String folderPath = (playlist != null) ? playlist.getFolder() : null;
							// Asset paths are relative to the playlist folder when the folder is
							// non-empty.
							if ((folderPath != null) && (!"".equals(folderPath))) {
								assetPath = folderPath + "/" + assetPath;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException ioe) {
							// On failure the pending state is cleared and a reset is posted to the
							// UI thread.
							ioe.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ResetTrackInfoTask170895(this, clickedItem));
							}
						}
					} else {
						// Regular HTTP case
						StreamLoadTask streamTask =
								new StreamLoadTask(infoCallback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { clickedItem.getUri() });
					}
				}

			} else if (handler != null) {
				// With no item to fetch, an error is posted instead.
				handler.post(new ShowTrackInfoErrorTask170895(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Re-check playlist on return from background to foreground if expandable
		if (playlistExpandable) {
			// EXPANDED repeats the expansion, SAVED reloads the saved file, and other statuses do
			// nothing.
			LifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Radio170895_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// MAX_PLAYLIST_AGE_MILLISECS is 1000*60*60*24 = 86,400,000 ms, one day; the
				// product fits in int before widening to long.
				loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Held until onResume, when the list adapter is in place.
		listState = savedInstanceState.getParcelable("listState");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Restore list position
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			// Cleared so the state is applied only once.
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change; onPause clears it.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the reads in onRestoreInstanceState and onCreate.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			// Save the item in case the app is rotated and the metadata task
			// is restarted on return
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Scroll position is captured only while the dialog is showing; otherwise the restore uses
		// the default of 0.
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		// Re-apply the theme resources in case the theme is changed in another Activity
		UiHelper.updateActionBar(getSupportActionBar(), themeId);

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service unless already bound or binding
		if ((!serviceBound) && !bindRequested) {
			// Set before bindService so playTrack does not bind again; onStop clears it together
			// with serviceBound.
			bindRequested = true;
			Intent intent = new Intent("com.dorvarel.qiraatalquran.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound while the activity is started; its connection asks it for
		// this activity's cache file.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);

		// Each receiver is registered here and unregistered in onStop, so the activity reacts only
		// while started.
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio170895$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio170895$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio170895$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update status display with now playing text
		updateNowPlaying();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if we are supposed to expand it
		if (playlistExpandable && !Radio170895_PlaylistManager.isSaving(this)) {
			// Skipped while a save is already running.
			savePlaylistFile();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceBound || bindRequested) {
			// Both flags are reset so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Clean up unneeded view references
		trackTitleView = null;
		// Views are looked up again when needed.
		seekBar = null;

		// Spinner state is not carried past stop.
		hideRefreshProgress();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
