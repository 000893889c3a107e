/*
 * A list screen that shows a playlist of audio tracks and lets the user play, pause, stop and step
 * through them through a bound AudioService, with per-track actions in a context menu. The
 * playlist is either built straight from resource arrays or, when expandable, loaded, expanded and
 * saved by Radio170908_PlaylistManager, whose results come back as broadcasts to a
 * PlaylistManagerReceiver that replaces the playlist field. onStart binds the audio and cache
 * services and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * bindings and broadcasts only reach the screen between those calls. Playback changes come back by
 * broadcast to AudioServiceReceiver, which calls the package-visible helpers here to redraw
 * buttons, time and title. Track details are loaded by background tasks started when dialog 3 is
 * prepared and shown in dialog 2, and the dialog text and refresh state survive recreation through
 * the instance Bundle.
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

public class Radio170908 extends SherlockListActivity implements View.OnClickListener {

	private static boolean firstRun = true;
	/**
	 * Shared by all instances; onCreate passes its result for "list" to UiHelper.setupActionBar.
	 */
	private static ThemeProvider actionBarHelper = new ThemeProvider();
	private Radio170908$PlaylistManagerReceiver playlistManagerReceiver;
	private TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is written to the Bundle only while the dialog
	 * shows, and onCreate reads it back with a default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * Track info dialog fields. onPrepareDialog hides each section whose string is null or empty,
	 * and setTrackInfo always blanks artist, album and year.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Context group 6 sets it before showDialog(3), and
	 * onPrepareDialog reads it to start the loader. It is cleared when metadata is applied, when
	 * the asset fails to open and in onDestroy. It is saved as GettingTrackInfo, so a recreated
	 * screen sees that a load was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Loader started in onPrepareDialog; onDestroy cancels it, and applyTrackMetadata and the
	 * asset error path clear it.
	 */
	TrackInfoTask infoLoadTask;
	/**
	 * Compared with a stream URI by hasNewStatus; kept across recreation under the LastBad7Html
	 * key.
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * True when Radio170908_PlaylistManager loads, expands and saves the playlist instead of
	 * onCreate building it; onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Request consumed by updatePlaylistView, which clears it after acting; onCreate resets it to
	 * false.
	 */
	boolean needsListRefresh;
	private boolean configRetained;
	/**
	 * ListView state carried from onRestoreInstanceState to onResume, then cleared.
	 */
	private Parcelable listState;
	/**
	 * Refresh item kept by onCreateOptionsMenu only when needRefreshAction is set.
	 * refreshInProgress means a spinner was asked for before this item existed, and
	 * onCreateOptionsMenu shows it once the item exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	/**
	 * Decides whether the options menu keeps the refresh item; saved as NeedRefreshAction.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to get playlist indexes.
	 */
	private int listOffset;
	/**
	 * Playlist shown in the list; PlaylistManagerReceiver replaces it when the manager loads or
	 * expands one.
	 */
	Playlist playlist;
	CacheStore pendingPlaylistTask;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate fills it from UiHelper.getThemeIndex.
	 */
	int themeIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Single Toast that showToast creates on first use and then reuses.
	 */
	private Toast statusToast = null;
	boolean serviceAvailable;
	/**
	 * Last title given to setTrackTitle, even when no view was found; saved as StatusText and
	 * compared with the no_track string by AudioServiceReceiver.
	 */
	String statusText;
	/**
	 * Most uses check it for null first; onDestroy clears it.
	 */
	AudioService audioService;
	private Radio170908$AudioServiceReceiver audioServiceReceiver;
	AudioCacheService audioCacheService;
	private Radio170908$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * bindRequested marks a bindService call made by onStart or playTrack so that neither binds
	 * twice. onStop unbinds when either flag is set, then clears both.
	 */
	boolean serviceBound = false;
	boolean trackInfoAvailable = false;
	private boolean bindRequested = false;
	/**
	 * Gates for the context menu entries and their handlers; the three sound options start off and
	 * sharing starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean hasShareAction = false;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Connection used by both bindService calls and by unbindService in onStop.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection170908(
			this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection170908(
			this);
	/**
	 * AudioServiceReceiver starts it to blink the time text while playback is paused and stops it
	 * in the other states.
	 */
	ProgressTimer timeUpdater = new ProgressTimer(
			new PlaybackTimerCallback(this));

	/**
	 * Posted one second ahead by refreshPlaybackUi while the service plays.
	 */
	Runnable timeTicker = new TimeTickRunnable(this);

	/**
	 * Builds the "listening to" text for an item. With title "T", no track title, album "A" and
	 * artist "B", the inner text is "T (A, B)", and a remote item then gets a space plus its URI.
	 * An item without a title gives only its URI, and a null item gives an empty inner text. A
	 * non-empty inner text is wrapped in the listening_to format.
	 */
	private String getNowPlayingText(final AudioItem item) {
		// A null item keeps this empty string, so the method returns "".
		String nowPlayingText = "";

		if (item != null) {
			nowPlayingText = item.getTitle();
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				// See whether the track title, album or artist contains
				// anything useful.
				final String title = item.getYear();
				final String album = item.getAlbum();
				final String artist = item.getArtist();
				final boolean badTitle = (title == null || title.length() == 0);
				final boolean badAlbum = (album == null || album.length() == 0);
				final boolean badArtist = (artist == null || artist.length() == 0);

				// If there was anything useful, append it in parentheses
				if (!badTitle || !badAlbum || !badArtist) {
					// The parentheses appear only when at least one of the three parts is
					// non-empty; otherwise the title stands alone.
					nowPlayingText += " (";

					if (!badTitle) {
						nowPlayingText += title;
						if (!badAlbum) {
							nowPlayingText += ", " + album;
						}
						if (!badArtist) {
							nowPlayingText += ", " + artist;
						}
					} else {
						// No title. List the album and the artist
						if (!badAlbum) {
							nowPlayingText += album;
							if (!badArtist) {
								nowPlayingText += ", " + artist;
							}
						} else if (!badArtist) {
							// Artist is the only thing available
							nowPlayingText += artist;
						}
					}

					nowPlayingText += ")";
				}

				// Append the URL of a remote item
				if (item.isDownloadable()) {
					String url = item.getUri();

					// Add the URL to the info string
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += url;
				}
			} else {
				// The item does not have a title. Use its URL, if any.
				String url = item.getUri();

				if (url != null && url.length() > 0) {
					nowPlayingText = item.getUri();
				} else {
					nowPlayingText = "";
				}
			}
		}

		// Only non-empty text gets the listening_to wrapper. An empty result stays empty, so
		// callers can test its length and fall back to the station name.
		nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
		return nowPlayingText;
	}

	/**
	 * Starts SetRingtoneService to download playlist item itemIndex and set it as the
	 * RingtoneManager sound type given. Each failure ends in a long toast instead: no mounted
	 * external storage, no playlist, an invalid index, a live stream, or a ringtone on a device
	 * without a phone.
	 */
	private void setItemAsSound(int itemIndex, int type) {
		// Make sure there's an SD card
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				//Get the selected item
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						// Can't download or save a live stream
						final String typeName = getSoundTypeName(type);
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										typeName), Toast.LENGTH_LONG).show();
					} else {
						//Set it as the specified type of sound
						if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
							// Start a service to download the file and set it as a ringtone.
							final Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							// Reached only for TYPE_RINGTONE when isPhoneAvailable is false;
							// notification and alarm sounds go ahead on such devices.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// getSoundTypeName throws for any type other than the three it knows, so the type must
			// be valid even on this error path.
			final String typeName = getSoundTypeName(type);
			String msg = getString(R.string.unable_to_set_no_external_storage,
					typeName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load Radio170908_playlist.json, passing
	 * maxFileAgeMillis as the MAX_AGE_MILLISECS extra. The result comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver expands the playlist from resources on the
	 * latter.
	 */
	private void loadPlaylist(final long maxFileAgeMillis) {
		// Try to load the saved playlist
		Intent intent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.action.LOAD",
				null, this, Radio170908_PlaylistManager.class);
		intent.putExtra(
				"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
				"Radio170908_playlist.json");
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
		startService(intent);
	}

	/**
	 * Binds the playlist to the list: it creates a PlaylistAdapter on the first call and otherwise
	 * swaps the adapter's playlist, then restores the scroll position saved by
	 * savePlaylistPosition. It does nothing when list is null.
	 */
	void updatePlaylistView(final ListView list) {
		if (list != null) {
			// Update the ListView of the playlist
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio170908));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// The defaults of 0 and 0 put the first row at the top when no position was saved.
				final int index = prefs.getInt("listIndex", 0);
				final int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Reflect any changes that occurred after the last time we showed
			// the playlist to the user
			if ((needsListRefresh) && (playlist != null)
					&& (audioService != null)) {
				// Acts once per needsListRefresh request, and only when both playlist and service
				// exist. Track 0 is started when the service is stopped or paused on another
				// playlist; a playing service is left alone.
				boolean playingPlaylist = playlist.isSameAs(audioService
						.getPlaylist());

				// Switch playlists, if necessary
				if ((audioService.isStopped()) || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}

	/**
	 * Completion hook for the info loaders. It clears the task and the pending item, then hands
	 * item and metadata to MetadataRunnable through mainHandler, so that work runs on the
	 * activity's thread.
	 */
	void applyTrackMetadata(final AudioItem item,
			final TrackMetadata metadata) {
		// Mark the info gathering task finished
		infoLoadTask = null;
		pendingTrackItem = null;

		// Don't fuss if the activity is gone
		if (mainHandler != null) {
			mainHandler.post(new MetadataRunnable(this, item, metadata));
		}
	}

	/**
	 * Fills the dialog fields from an item and its stream metadata. TrackMetadata.empty() is
	 * compared by reference, so only that instance counts as no metadata. With metadata, a song
	 * title "S" on item "I" gives the title "I", a blank line, then "S". The Shoutcast block lists
	 * status, listeners, peak, maximum and bitrate on five lines, and the status reads online when
	 * getStatus is non-zero. Artist, album and year are always blanked, so onPrepareDialog hides
	 * those sections.
	 */
	void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			// Add the stream's metadata to the track info
			final String lineSeparator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator
						+ metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}

			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.getBitrate())).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Applies mode to this screen's playlist and to the service's playlist, then stores its name
	 * under PLAYLIST_MODE, which getPlaylistMode reads first. A non-empty msg is shown as a toast.
	 */
	private void setPlaylistMode(final PlaylistMode mode, String msg) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				servicePlaylist.setPlaylistMode(mode);
			}
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.dorvarel.qiraatalquran.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Applies repeat mode to the service and the local playlist, then stores its name under
	 * REPEAT_MODE, which onClick reads to pick the next mode. A playlist loaded or expanded later
	 * is reset to OFF by PlaylistManagerReceiver, while the stored preference keeps its value.
	 */
	private void setRepeatMode(final RepeatMode mode, String msg) {
		// Make the switch
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.dorvarel.qiraatalquran.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			// Let the user know about it
			showToast(msg);
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. A request to show "playing" is dropped
	 * unless the service is on this playlist, so playback of another playlist always leaves the
	 * play button here. The buttons are looked up when no reference is cached.
	 */
	void updatePlayPauseButtons(boolean showIsPlaying) {
		showIsPlaying = (showIsPlaying && isPlayingPlaylist());

		// Show the play or Pause button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is set, uri is non-empty and a file exists at the path the
	 * service gives for that uri.
	 */
	boolean isCached(final String uri) {
		// See whether the cache service has a local copy of the file
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * True when infoUri is non-null and differs from lastTrackInfoHtml; a null uri gives false.
	 * onPrepareDialog uses it to choose between fetching stream status and applying empty
	 * metadata.
	 */
	boolean hasNewStatus(final String infoUri) {
		boolean newStatus = (infoUri != null && !infoUri
				.equals(lastTrackInfoHtml));
		return newStatus;
	}

	/**
	 * Ignores null or empty messages; otherwise it replaces the text of the one reused Toast and
	 * shows it.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}

	/**
	 * Sets the playlist's current index, then, when the service exists, hands it the playlist,
	 * turns off auto-resume and sends the play action with TRACK_INDEX. Without a service only the
	 * index moves. The item is read from the list adapter, which must already be set. Clearing
	 * trackTitleView after the send makes the next refreshPlaybackUi rewrite the title from the
	 * service.
	 */
	void playTrack(final int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		// A null item at that position sends nothing to the service.
		AudioItem item = (AudioItem) getListAdapter().getItem(itemIndex);

		if (item != null) {
			if (audioService != null) {
				// Set the service's playlist
				audioService.setPlaylist(playlist);

				audioService.updatePlaylist();
				audioService.setAutoResume(false);

				Intent serviceIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				serviceIntent.putExtra(
						"com.dorvarel.qiraatalquran.extra.TRACK_INDEX", itemIndex);

				// Start the service playing the new track
				startService(serviceIntent);

				// Make sure the UI is updated with the new track's
				// info
				trackTitleView = null;

				// Make sure the service is bound so we'll be notified when
				// it changes state
				if (!serviceBound) {
					// Binding reuses the play intent; bindRequested keeps onStart from binding
					// again before the connection reports back.
					bindRequested = true;
					bindService(
							serviceIntent,
							audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					// Update the UI
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Looks the time view up when none is cached; does nothing when the layout has none.
	 */
	void setTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps the ringtone, notification and alarm types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * statusText is updated even when no title view exists, so the title is still saved and
	 * compared.
	 */
	final void setTrackTitle(final String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist through the manager. A playlist with name, load mode, the saved
	 * shuffle mode and repeat OFF becomes the manager's current playlist, and the EXPAND intent
	 * carries the four resource array IDs and a request to save afterwards. Unlike onCreate's
	 * builder, no tracks are added here. PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
	 * the spinner shown below. A null build gives a toast and a redraw of the current playlist.
	 */
	final void expandPlaylist() {
		// Re-create the playlist
		Intent intent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio170908_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		String parentFolder = "Radio170908/radio_playlist_610289_137436_170908";

		Playlist p = builder
				.setName(parentFolder)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();

		if (p != null) {
			// Stored in the manager's static slot; PlaylistManagerReceiver reads it back with
			// getCurrentPlaylist.
			Radio170908_PlaylistManager.setCurrentPlaylist(p);
			intent.putExtra(
					"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio170908_track_files);
			intent.putExtra(
					"com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio170908_track_titles);
			intent.putExtra(
					"com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio170908_track_descriptions);
			intent.putExtra(
					"com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio170908_track_types);
			intent.putExtra(
					"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
					"Radio170908_playlist.json");
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			// Show an indeterminate progress indicator
			showProgressIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updatePlaylistView(getListView());
		}
	}

	/**
	 * Resolves the shuffle mode in this order: the saved PLAYLIST_MODE preference, then this
	 * playlist, then the service, then SEQUENTIAL. A stored name that is not a PlaylistMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.dorvarel.qiraatalquran.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final String savedMode = prefs.getString("PLAYLIST_MODE", null);
			if (savedMode != null) {
				mode = PlaylistMode.valueOf(savedMode);
			}
		}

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
	 * Stores the first visible row and its top offset in pixels. For example, row 12 scrolled 30
	 * px under the top saves 12 and -30, which updatePlaylistView passes to setSelectionFromTop.
	 * With no child views the offset is 0. The playlist's player state name and current index are
	 * stored too.
	 */
	private void savePlaylistPosition() {
		final int listIndex = getListView().getFirstVisiblePosition();

		View view = getListView().getChildAt(0);
		int listTop = (view == null) ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when service and playlist both exist and isSameAs matches the service's playlist;
	 * UI paths use it to ignore playback of other playlists.
	 */
	final boolean isPlayingPlaylist() {
		boolean playing = false;

		if (audioService != null && playlist != null) {
			playing = playlist.isSameAs(audioService.getPlaylist());
		}
		return playing;
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's position. When the service
	 * holds a different instance than playlist, content that differs from newPlaylist returns
	 * early, so the service keeps its own playlist. Content that matches keeps the service's index
	 * if it still points at the current item; otherwise the current item is searched in
	 * newPlaylist, first as an item and then by URI. Whenever the service has a playlist, its
	 * playback state is copied before the hand-over.
	 */
	void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// Set the playlist position
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Get the current track index
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service's index is 3, but its current item sits at 5 in
					// newPlaylist. The check fails, indexOf returns 5, and newPlaylist moves to 5.
					// An index of -1 leaves newPlaylist's position as it was.
					if ((trackIndex == -1)
							|| !AudioItem.isSame(
									servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						// Find the index of the service's current item
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Set the state based on the audio service's state
				newPlaylist.setPlaybackState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	/**
	 * False only when the telephony service reports PHONE_TYPE_NONE; a missing TelephonyManager
	 * counts as available.
	 */
	private boolean isPhoneAvailable() {
		boolean available = true;

		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (phoneManager != null && phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			available = false;
		}
		return available;
	}

	/**
	 * Builds a text/plain ACTION_SEND intent. The text comes from the service's current track: its
	 * listening_to text unless that is the no_track string, plus the URI of a downloadable item.
	 * Failing that, the playlist's selected item goes through getNowPlayingText. Failing both, a
	 * generic listening_to line uses the station name for themeIndex.
	 */
	private Intent createShareIntent() {
		// Include the name of the current track and its URL
		String nowPlayingText = "";

		if (audioService != null && audioService.hasCurrentTrack()) {
			// Audio Service is active, so get its track name, if any, and the
			// URL, if any
			String title = audioService.getNowPlayingText();

			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, title);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isDownloadable()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
			}
		}

		if (nowPlayingText.length() == 0) {
			// The audio service isn't playing and there's nothing selected in
			// the playlist. Use a generic text.
			nowPlayingText = getString(R.string.listening_to,
					UiHelper.getStationName(this, themeIndex));
		}

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return shareIntent;
	}

	/**
	 * Puts the spinner on the refresh item if it exists. Otherwise it sets refreshInProgress,
	 * which is saved as StartProgressWhenActionReady, and onCreateOptionsMenu shows the spinner
	 * once the item is created.
	 */
	private void showProgressIndicator() {
		// Put up a spinner in the action bar
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears both the spinner and any deferred request; onStop calls it, so a restarted screen
	 * shows no leftover spinner.
	 */
	final void hideProgressIndicator() {
		// Hide the spinner in the action bar
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Redraws title, time text and buttons from the service, but only while it plays this
	 * playlist. The title is set only when trackTitleView is null, as after onStop or playTrack. A
	 * position of -1 shows 0:00.
	 */
	final void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			// Update the current track text

			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					setTimeText(TimeFormatter.format(seekPos));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null) {
					// Start the ticker that updates the time text next
					// second
					currentTimeView.postDelayed(timeTicker, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			// Set the state of the Play and Pause buttons to reflect the
			// playing state
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Puts playlist in the manager's static slot and sends SAVE for Radio170908_playlist.json;
	 * PlaylistManagerReceiver ignores the PLAYLIST_SAVED reply.
	 */
	final void savePlaylist() {
		// Store the playlist using the playlist manager
		Intent intent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.action.SAVE",
				null, this, Radio170908_PlaylistManager.class);
		intent.putExtra(
				"com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
				"Radio170908_playlist.json");
		Radio170908_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the control panel. Play, pause and stop go to the service as intents. Previous and
	 * next go to the service only while it plays this playlist; otherwise they just move this
	 * playlist's selection and redraw the list. The shuffle and repeat boxes cycle the modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Set the service's playlist
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();

					// Get the track index
					final int trackIndex = playlist != null ? playlist
							.getCurrentIndex() : 0;

					// Make the Intent to tell the service to play the clip
					final Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Without a playlist the service is sent track index 0.
					serviceIntent.putExtra(
							"com.dorvarel.qiraatalquran.extra.TRACK_INDEX", trackIndex);
					// Player type 3 is the same value onStart puts on its bind intent.
					serviceIntent
							.putExtra(
									"com.dorvarel.qiraatalquran.extra.PLAYER_TYPE",
									3);

					// Start the service playing the new clip
					startService(serviceIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// isPlayingPlaylist also proves that audioService is non-null, which building the
				// intent needs.
				if (isPlayingPlaylist()) {
					// Tell the audio service to play the previous track
					final Intent prevIntent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else {
					// Show the previous track in the playlist UI
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					// Tell the audio service to play the next track
					final Intent nextIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					// Show the next track in the playlist UI
					if (playlist != null) {
						playlist.moveToNext(TrackAdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// SEQUENTIAL becomes SHUFFLE; any other mode becomes SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(
							PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(
							PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Get the current repeat mode
				RepeatMode repeat = RepeatMode.OFF;
				// Cycles the stored REPEAT_MODE, which defaults to OFF: OFF goes to ONE_TRACK,
				// ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF, each with a toast.
				SharedPreferences prefs = getSharedPreferences(
						"com.dorvarel.qiraatalquran.AudioActivity",
						Context.MODE_PRIVATE);
				if (prefs != null) {
					repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
							RepeatMode.OFF.name()));
				}
				switch (repeat) {
				case ALL_TRACKS:
					setRepeatMode(
							RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(
							RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(
							RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
			}
		}
	}

	/**
	 * Menu items carry the list position as item ID and the action as group ID, as
	 * onCreateContextMenu builds them, and position plus listOffset gives the playlist index.
	 * Unknown groups go to the superclass, while each known group reports handled even when a flag
	 * or null check skipped the work.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuitem) {
		boolean handled = false;
		final int pos = menuitem.getItemId();

		// Items whose ID is -1 carry no position and go straight to the superclass.
		if (pos != -1) {
			// get the position
			int offset = listOffset + pos;

			// Groups 1, 2 and 3 set the ringtone, notification and alarm sound, each only while
			// its flag is on.
			switch (menuitem.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Set as ringtone
					setItemAsSound(offset, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					// Set as notification sound
					setItemAsSound(
							offset,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					// Set as alarm sound
					setItemAsSound(offset,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				// Shares one item as its getNowPlayingText, or as the station line when that is
				// empty; a missing playlist or item gives a toast and starts no activity.
				if (shareEnabled) {
					Intent intent = null;

					// get the selected item and share it
					if (playlist != null) {
						AudioItem pItem = playlist.getItem(offset);

						if (pItem != null) {
							String nowPlayingText = getNowPlayingText(pItem);
							if (nowPlayingText.length() == 0) {
								// Nothing to say about the item. Use a
								// generic text.
								nowPlayingText = getString(
										R.string.listening_to,
										UiHelper
												.getStationName(this, themeIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									nowPlayingText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem pItem = playlist.getItem(offset);
					if (pItem != null) {
						pItem.getTrackType().isLiveStream();

						// Show a progress dialog
						pendingTrackItem = pItem;
						// Group 6 only records the item and opens dialog 3; the load itself starts
						// when onPrepareDialog runs for that dialog.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem pItem = playlist.getItem(offset);

					if (pItem != null) {
						// Download the clip and play it.
						if (pItem.isDownloadable() && !pItem.getTrackType().isLiveStream()) {
							// Groups 11 and 12 download downloadable, non-live items through the
							// cache service, or by a DOWNLOAD intent when it is absent. The last
							// downloadFile argument and the AUTOPLAY extra are true for 11 and
							// false for 12.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(pItem.getUri(), false, true);
							} else {
								final Intent intent = new Intent(
										"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.dorvarel.qiraatalquran.extra.FROM_URI",
										pItem.getUri());
								intent.putExtra(
										"com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem pItem = playlist.getItem(offset);

					if (pItem != null) {
						// Download the clip, don't play it when finished.
						if (pItem.isDownloadable() && !pItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(pItem.getUri(), false, false);
							} else {
								final Intent intent = new Intent(
										"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.dorvarel.qiraatalquran.extra.FROM_URI",
										pItem.getUri());
								intent.putExtra(
										"com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem pItem = playlist.getItem(offset);

					if (pItem != null) {
						// Cancel the download
						audioCacheService.cancelDownload(pItem.getUri());
					}
				}
				break;
			// Groups 14 and 15 both play the item.
			case 14:
				// Play track
				playTrack(offset);
				break;

			case 15:
				// Play track
				playTrack(offset);
				break;
			case 16:
				// Groups 16 and 17 act only when the item is the current one of the playlist the
				// service is playing.
				if (audioService != null && playlist != null) {
					if ((playlist.isSameAs(audioService.getPlaylist()))
							&& playlist.isCurrentIndex(offset)) {
						// Pause playback
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						final Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					if ((playlist.isSameAs(audioService.getPlaylist()))
							&& playlist.isCurrentIndex(offset)) {
						// Stop playback
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						final Intent stopIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// Group 18 resets the item's cache progress to 0. When it is the current item
					// of the playing playlist, the service first releases its player. Any reset
					// redraws the list.
					boolean resetThumb = false;

					if ((playlist.isSameAs(audioService.getPlaylist()))
							&& playlist.isCurrentIndex(offset)) {
						// Stop playback then switch to streaming mode
						audioService.updatePlaylist();
						audioService.setAutoResume(false);

						// Put the audio service in stream mode
						audioService.releasePlayer();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(offset), 0);
						}
						resetThumb = true;
					} else if (audioCacheService != null) {
						// Stop the download
						audioCacheService.setProgress(playlist.getItemUri(offset), 0);
						resetThumb = true;
					}

					if (resetThumb) {
						// Let the adapter know the data changed
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached copy, through the cache service or by a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem pItem = playlist.getItem(offset);
					if (pItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(pItem.getUri());
						} else {
							final Intent intent = new Intent(
									"com.dorvarel.qiraatalquran.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
									pItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuitem);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(menuitem);
		}
		return (handled);
	}

	/**
	 * Sets up views, theme and action bar, restores the fields saved in the Bundle, then obtains
	 * the playlist. When the manager is idle, an expandable playlist is loaded asynchronously and
	 * a plain one is built from the resource arrays at once. When the manager is busy, its
	 * broadcasts deliver the playlist, and the spinner is shown if it is expanding.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Inflate Layout and get a reference to it
		setContentView(R.layout.audio_list);

		final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the ID from its own layout.
			controls.setInflatedId(View.NO_ID);
			View controlView = controls.inflate();
			if (controlView == null) {
				controls.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) controlView
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						int col = ColorParser.parse("#bebebe");
						trackTitle.setTextColor(col);
					} catch (IllegalArgumentException e) {
						// Keep the default color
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

		if (themeIndex == -1) {
			themeIndex = UiHelper.getThemeIndex((Context) this);
		}

		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			UiHelper.setupActionBar(ab, false,
					actionBarHelper.get(this, "list"));
			UiHelper.applyTheme(this, ab, themeIndex);
		}

		final ListView list = getListView();
		registerForContextMenu(list);

		// Set the background
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.radio170908_background_image);
		}

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			final int frost = 2134061875;
			frostingView.setBackgroundColor(frost);
		}

		boolean loadingInfo = false;

		// See whether we're recreating a previous session
		if (icicle != null) {
			// Recreating
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			// Keys mirror those written in onSaveInstanceState.
			lastTrackInfoHtml = icicle.getString("LastBad7Html");

			String msg = "got mLastBad7Html: " + lastTrackInfoHtml;
			pendingTrackItem = (AudioItem) icicle
					.getParcelable("GettingTrackInfo");
			// A saved pending item means a load was interrupted; that counts as loading, and so
			// does a showing dialog.
			if (pendingTrackItem != null) {
				loadingInfo = true;
			} else {
				loadingInfo = showingTrackInfo;
			}

			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");

			// Puts the saved title back on the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = icicle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		needsListRefresh = false;

		// See whether we're already running the playlist manager
		if (!Radio170908_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio170908_track_types,
					R.array.Radio170908_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist, accepting one up to a day old
				// unless track info is being shown
				final long maxAge = (showingTrackInfo || loadingInfo) ? 0L
						: 86400000L;
				loadPlaylist(maxAge);
			} else {
				// Create the playlist from the static resources
				PlaylistBuilder builder = new PlaylistBuilder(this);
				String parentFolder = "Radio170908/radio_playlist_610289_137436_170908";

				// Built synchronously with all four resource arrays, so the list is filled
				// straight away.
				playlist = builder
						.setName(parentFolder)
						.addTracks(this,
								R.array.Radio170908_track_files,
								R.array.Radio170908_track_titles,
								R.array.Radio170908_track_descriptions,
								R.array.Radio170908_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();

				updatePlaylistView(list);
			}
		} else {
			// On recreation the flags came from the Bundle; on a fresh start while the manager is
			// busy they are worked out here.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio170908_track_types,
						R.array.Radio170908_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Add a progress item if we're still waiting for the playlist
			// manager to finish expanding it
			if (Radio170908_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// Let the volume buttons control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		// Get the Display
		WindowManager window = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();

		// Get the current rotation
		if (display != null) {
			int r;

			r = display.getRotation();
			// Stored in displayRotation.
			displayRotation = r;
		}
	}

	/**
	 * The item ID is the raw list position, and onContextItemSelected adds listOffset to it.
	 * Nothing is added for an invalid index. The ringtone entry also needs a phone, as
	 * setItemAsSound does.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int realPos = info.position + listOffset;

		if ((playlist != null) && playlist.isValidIndex(realPos)) {
			AudioItem pItem = playlist.getItem(realPos);

			if (pItem != null) {
				// Use the track title as the menu title
				menu.setHeaderTitle(pItem.getTitle());

				// Add track info option
				menu.add(6,
						info.position,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, info.position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, info.position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, info.position,
						Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 comes from DialogFactory. Dialog 2 is the track info dialog, and its inflated view
	 * is kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is the
	 * indeterminate progress dialog shown while info loads. Other IDs go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;

		case 2: {
			final LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new InfoOkListener170908(this))
					.setOnCancelListener(new InfoCancelListener170908(this));
			dialog = builder.create();
			break;
		}

		case 3: {
			ProgressDialog dialog2 = new ProgressDialog(this);
			dialog = dialog2;

			// Set up the indeterminate progress dialog box
			dialog2.setMessage(getString(R.string.getting_track_info));
			dialog2.setIndeterminate(true);

			// Set a cancel listener
			dialog2.setOnCancelListener(new ProgressCancelListener170908(this));
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return (dialog);
	}

	/**
	 * Inflates the screen's menu, then the default one. The share item keeps an action provider
	 * with a fresh share intent only when hasShareAction is set. The refresh item stays only when
	 * needRefreshAction is set, and a spinner deferred by showProgressIndicator appears now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (hasShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					final Intent shareIntent = createShareIntent();
					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the info load and drops the service reference and the background image's drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;

		// Stop the track info task
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}

		// Clean up
		pendingTrackItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * A tap plays the track at listOffset plus position; a negative index is skipped.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Get the real position of the selected track
		int offset = listOffset + position;

		if (offset >= 0) {
			// Play the selected track
			playTrack(offset);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The shuffle items leave handled false, so they also reach UiHelper.handleMenuItem and then
	 * the superclass. The repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		// Saving the position first lets updatePlaylistView restore it when PLAYLIST_EXPANDED
		// brings the new playlist.
		case R.id.refresh:
			// Refresh now
			savePlaylistPosition();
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

		// Always ends with the no_current_track toast.
		case R.id.goto_current_track:
			if (playlist != null) {
				final AudioService service = audioService;
			}

			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		if (!handled) {
			if (UiHelper.handleMenuItem(this, item)) {
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	/**
	 * Saves the scroll position for updatePlaylistView. configRetained goes back to false here,
	 * and onRetainNonConfigurationInstance sets it to true.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();

		// Save the scroll position
		savePlaylistPosition();

		configRetained = false;
	}

	/**
	 * For dialog 2, while showingTrackInfo is set, fills the five sections from the trackInfo
	 * fields and hides the heading, rule and text of any section whose value is null or empty. For
	 * dialog 3, starts the loader that suits pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Fill in the track info, if it is showing
			if ((showingTrackInfo) && (trackInfoView != null)) {
				// Set the title text
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					if ((trackInfoTitle == null)
							|| (trackInfoTitle.length() == 0)) {
						tv.setText(getString(R.string.track_has_no_title));
					} else {
						tv.setText(trackInfoTitle);
					}
				}

				// Set the artist text, if any
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistInfo = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null)
						|| (trackInfoArtist.length() == 0)) {
					// No artist. Hide the heading and text.
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistInfo != null) {
						artistInfo.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistInfo != null) {
						artistInfo.setText(trackInfoArtist);
						artistInfo.setVisibility(View.VISIBLE);
					}
				}

				// Set the album text, if any
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumInfo = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null)
						|| (trackInfoAlbum.length() == 0)) {
					// No album. Hide the heading and text.
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumInfo != null) {
						albumInfo.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumInfo != null) {
						albumInfo.setText(trackInfoAlbum);
						albumInfo.setVisibility(View.VISIBLE);
					}
				}

				// Set the year text, if any
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearInfo = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear == null)
						|| (trackInfoYear.length() == 0)) {
					// No year. Hide the heading and text.
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearInfo != null) {
						yearInfo.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearInfo != null) {
						yearInfo.setText(trackInfoYear);
						yearInfo.setVisibility(View.VISIBLE);
					}
				}

				// Set the shoutcast text, if any
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastInfo = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null)
						|| (trackInfoShoutcast.length() == 0)) {
					// No shoutcast info. Hide the heading and text.
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastInfo != null) {
						shoutcastInfo.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastInfo != null) {
						shoutcastInfo.setText(trackInfoShoutcast);
						shoutcastInfo.setVisibility(View.VISIBLE);
					}
				}

				// Set the description text, if any
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionInfo = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription == null)
						|| (trackInfoDescription.length() == 0)) {
					// No description. Hide the heading and text.
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionInfo != null) {
						descriptionInfo.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionInfo != null) {
						descriptionInfo.setText(trackInfoDescription);
						descriptionInfo.setVisibility(View.VISIBLE);


						// Adjust the scroll position once laid out
						final ScrollView scroll = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new InfoScrollRunnable(this,
									scroll));
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {

				// For live streams, a URI different from lastTrackInfoHtml starts an HtmlFetchTask
				// for the status. The same URI skips the fetch and applies empty metadata at once.
				if (item.getTrackType().isLiveStream()) {
					// This is a streamed track
					if (hasNewStatus(item.getUri())) {
						pendingTrackItem = item;

						// Make a status callback
						MetadataCallback170908 callback = new MetadataCallback170908(
								this, item);
						HtmlFetchTask t = new HtmlFetchTask(
								callback);
						infoLoadTask = t;
						t.execute(new String[] { item.getUri() });
					} else {
						// Can't get a status, use empty metadata
						applyTrackMetadata(item,
								TrackMetadata.empty());
					}
				} else {
					// This is a track.
					pendingTrackItem = item;
					TrackInfoCallback170908 callback = new TrackInfoCallback170908(
							this, item);

					// Assets open under the playlist folder: folder "F" and URI "a.mp3" open
					// "F/a.mp3". A null or empty folder opens the URI as it is.
					if (item.isAsset()) {
						// This is a track in the assets
						AssetLoadTask t = new AssetLoadTask(callback);
						infoLoadTask = t;

						try {
							String file = item.getUri();
							final String parentFolder = playlist != null ? playlist.getFolder() : null;
							if (parentFolder != null
									&& !"".equals(parentFolder)) {
								file = parentFolder + "/" + file;
							}
							AssetFileDescriptor afd = getAssets()
									.openFd(file);
							t.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// After an open failure the loader never runs, so the task and pending
							// item are cleared here and the error runnable is posted to the main
							// thread.
							e.printStackTrace();
							infoLoadTask = null;
							pendingTrackItem = null;

							if (mainHandler != null) {
								mainHandler
										.post(new IoErrorRunnable170908(
												this,
												item));
							}
						}
					} else {
						// Get the track info from the remote server
						StreamLoadTask t = new StreamLoadTask(
								callback);
						infoLoadTask = t;
						t.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// Dismiss the progress dialog on
				// the UI thread
				if (mainHandler != null) {
					mainHandler.post(new NoItemRunnable170908(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For a managed playlist, acts on the manager's stored status: EXPANDED starts a new
	 * expansion, SAVED reloads the file, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio170908_PlaylistManager
					.getStoredStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				// Update the expandable items, and refresh
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Re-load the playlist, accepting one up to a day old
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * The list state is kept until onResume applies it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once, then cleared, so later resumes keep the current scroll.
		if (listState != null) {
			// Restore the list state saved in onSaveInstance
			ListView list = getListView();
			list.onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Remember that the configuration is changing
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back when the screen is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the list state
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Save track info in case the user hit the Home button while the info
		// was being downloaded
		if (pendingTrackItem != null) {
			// Written only when set; onCreate treats a present GettingTrackInfo as an interrupted
			// load.
			outState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}

		// Save the last fetched HREF
		outState.putString("LastBad7Html", lastTrackInfoHtml);

		// If the dialog was showing, save its contents in case there's
		// a screen rotation that results in a configuration change restart
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog shows; otherwise no TrackInfoScrollY
		// is written and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scroll = trackInfoView
					.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}

		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the refresh state
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, guarded by serviceBound and bindRequested, and binds the cache
	 * service on every start. It registers the three receivers that onStop removes, then redraws
	 * the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeIndex);

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// Bind to the audio service
			Intent serviceIntent = new Intent(
					"com.dorvarel.qiraatalquran.audio.action.START", null, this,
					AudioService.class);
			// Same player type value the play button sends.
			serviceIntent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE",
					3);
			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which loads this screen's own cache file
		bindService(new Intent(this, AudioCacheService.class),
				cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// These null checks pair with onStop, which unregisters each receiver and clears its field
		// so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
			iFilter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio170908$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, iFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio170908$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, iFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio170908$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, iFilter);
			}
		}

		// Refresh the button panel
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. A managed playlist is saved unless the manager is saving or expanding, then
	 * trackInfoTask is cancelled, both services are unbound and the receivers unregistered.
	 * Finally the cached views and the spinner are dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable) {
			// Save the playlist unless the manager is still running
			if (!Radio170908_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Stop the track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Unbind from the service
		if (serviceBound || bindRequested) {
			// Unbinds even when a bind was only requested, then clears both flags so the next
			// onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheServiceConnection);

		// Unregister for broadcast notifications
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

		// Clear non-persistent references
		trackTitleView = null;
		// Cleared views are looked up again on next use, and the null trackTitleView also makes
		// refreshPlaybackUi reset the title.
		seekBar = null;

		// Clear the progress indicator
		hideProgressIndicator();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		final AudioService service = audioService;
	}

}
