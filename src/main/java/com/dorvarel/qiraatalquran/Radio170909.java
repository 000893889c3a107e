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
 * Presents the radio playlist as a list and plays the track that the user
 * selects.
 */
public class Radio170909 extends SherlockListActivity implements View.OnClickListener {

	/** The playlist. */
	Playlist playlist;

	/**
	 * Created on the thread that constructs the activity, so posted runnables run on the main
	 * thread.
	 */
	private final Handler mainHandler = new Handler();

	/** Whether the service has been bound. */
	boolean serviceBound = false;

	/** Whether a request for binding has already been made. */
	private boolean bindRequested = false;

	/** The audio service. */
	AudioService audioService;

	/** Used to receive updates from the background audio service. */
	private AudioServiceReceiver audioServiceReceiver;

	/** Used to receive notification when a ringtone has been set. */
	private SetRingtoneReceiver ringtoneReceiver;

	/** Used to receive updates from the PlaylistManager service. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Whether ringtone setting is enabled */
	private boolean ringtoneEnabled = false;

	/** Whether setting notification sounds is enabled */
	private boolean notificationEnabled = false;

	/** Whether setting alarms is enabled */
	private boolean alarmEnabled = false;

	/** Whether sharing is enabled */
	private boolean shareEnabled = true;

	/** Whether share history is enabled */
	private boolean shareProviderEnabled = false;

	private static boolean enabled = true;

	boolean ready = false;

	/** Blinks the time text while playback is paused. */
	ProgressTimer progressTimer = new ProgressTimer(new BlinkRunnable170909(this));

	/** Used to update the time text. */
	Runnable progressUpdater = new ProgressUpdater170909(this);

	/** The view containing the seek bar. */
	SeekBar seekBar;

	/** The view containing the currently playing track time. */
	TextView timeCurrentView;

	/** Stores the theme provider. */
	private static ThemeProvider themeHelper = new ThemeProvider();

	/** The selected index (used for the theme; -1 if not set). */
	int selectedIndex = -1;

	/** Whether the playlist is sourced from a text file. */
	private boolean playlistExpandable;

	/** Display rotation when the activity was created. */
	private int lastRotation = -1;

	/** Whether the activity is restarting because of a configuration change. */
	private boolean configChanging;

	/**
	 * Saved and restored as "StatusText". The receivers compare it with the no_track text.
	 */
	String statusText;

	/** The saved state of the list view. */
	private Parcelable listState;

	/** Menu item for refreshing the screen. */
	private MenuItem refreshMenuItem;

	/** True after a call to show progress (before playlist loaded). */
	private boolean refreshPending;

	/**
	 * True only for expandable playlists. It decides whether the refresh menu item is kept.
	 */
	private boolean needRefreshAction;

	/** The playback mode. */
	private PlayerType playbackMode = PlayerType.STREAM;

	private ImageView backgroundImage;

	/** Holds the expand task. */
	private CacheStateTask expandTask;

	TrackInfoTask pendingTask;

	/** The current list offset. */
	private int listOffset;

	/** Play button. */
	private ImageButton playButton;

	/** Pause button. */
	private ImageButton pauseButton;

	/** Stop button. */
	private ImageButton stopButton;

	/** Controller for current audio track text. */
	private TextView trackTitleView;

	/**
	 * Created lazily and reused by showToast.
	 */
	private Toast statusToast = null;

	/** Whether the audio cache service has been bound. */
	boolean cacheServiceBound;

	/** The audio cache service. */
	AudioCacheService audioCacheService;

	private ServiceConnection audioConnection = new AudioServiceConnection170909(
			this);

	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	/** The task fetching track info. */
	TrackInfoTask trackInfoTask;
	/**
	 * Null until the track info dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Saved as "GettingTrackInfo", so a recreated activity starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	boolean needsReload;
	boolean showingTrackInfo;
	/**
	 * volatile so a write from another thread is seen by isNewHtml on the main thread.
	 */
	volatile String lastHtml;

	// track info values
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info description. It is saved only while the dialog is showing.
	 */
	int scrollY;

	/**
	 * Formats a track title.
	 * 
	 * @param item
	 *            The desired track.
	 * @return The formatted string.
	 */
	private String formatTrackTitle(AudioItem item) {

		// Worked example: title "T", album "A", no artist, size "3 MB" gives "T (A, 3 MB)". With
		// appendsUri the URI follows after one space. A null item yields an empty string.
		String title = "";

		if (item != null) {

			title = item.getTitle();

			if ((title != null) && (title.length() > 0)) {

				// Add any album, artist, or size information if available. Not
				// all of this info will be available in all cases.

				String album = item.getAlbum();
				String artist = item.getArtist();
				String size = item.getYear();

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasSize = ((size != null) && (size.length() > 0));

				if (hasAlbum || hasArtist || hasSize) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasSize) {
							title += ", " + size;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasSize) {
							title += ", " + size;
						}
					} else if (hasSize) {
						title += size;
					}
					title += ")";
				}

				if (item.showsUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					String uri = item.getUri();
					title += uri;
				}
			} else {
				// Without a title the URI alone is used, and album, artist and size are ignored.
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					title = item.getUri();
				} else {
					title = "";
				}
			}
		}

		// A non-empty result is wrapped in the listening_to text; an empty one is returned as is.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Sets the current track as the ringtone
	 * 
	 * @param position
	 *            The position within the list adapter.
	 * @param type
	 *            The type of ringtone to set (RingtoneManager.TYPE_RINGTONE,
	 *            TYPE_NOTIFICATION or TYPE_ALARM).
	 */
	private void setAsRingtone(int position, int type) {

		// The checks run in a fixed order: storage mounted, playlist present, valid index, not a
		// stream, and phone available (ringtone type only). type must be one of the three
		// RingtoneManager types, because getRingtoneTypeLabel throws for any other value.
		final String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Only TYPE_RINGTONE needs telephony. Notification and alarm sounds go
						// ahead on devices without a phone.
						if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// Set the current track as the ringtone.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							// The AudioItem travels as an Intent extra, so it must stay parcelable
							// or serializable.
							intent.putExtra(
									"com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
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
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Loads the playlist.
	 * 
	 * @param maxAgeMillis
	 *            The maximum age of an allowable saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		// The manager loads the playlist in the background and answers with a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast. The file name must match the one used by savePlaylist and
		// expandPlaylist.
		Intent intent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.action.LOAD",
				null, this, Radio170909_PlaylistManager.class);

		// Set the filename to use for loading and saving the playlist.

		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
				"Radio170909_playlist.json");

		// Set the maximum age in milliseconds for an allowable saved playlist.

		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		// Let the PlaylistManager service load the playlist in the background.

		startService(intent);
	}

	/**
	 * Updates the list adapter with the current data.
	 * 
	 * @param listView
	 *            The ListView.
	 */
	private void updateListAdapter(final ListView listView) {

		// A null list view does nothing at all, and needsReload stays set.
		if (listView != null) {

			// The first call creates the adapter. Later calls give new data to the same adapter
			// instance.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio170909));
			} else {

				// Give the existing adapter the new data.

				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Return to the saved index and top position of the list.

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			// These keys are written by savePositionState. With no saved values the list goes to
			// row 0 at offset 0.
			if (settings != null) {
				final int listIndex = settings.getInt("listIndex", 0);
				final int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Start the first track if a reload was requested and the service
			// is stopped.

			if (needsReload && (playlist != null) && (audioService != null)) {

				boolean playListActive = playlist.isSameAs(audioService
						.getPlaylist());

				// Track 0 starts if the service is stopped, or is paused on a
				// different playlist.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playListActive)) {
					playTrack(0);
				}

				// needsReload is consumed only once a playlist and service are both present.
				needsReload = false;

			}
		}
	}

	/**
	 * Shows the result of a TrackInfoTask.
	 * 
	 * @param item
	 *            The AudioItem used to create the task.
	 * @param trackInfo
	 *            The metadata that was obtained.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {

		// Mark the task and pending item as done.

		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Results are posted so the view work runs on the handler's thread, whichever thread calls
		// this.
		if (mainHandler != null) {

			// Post the results to the main thread.

			mainHandler.post(new TrackInfoRunnable170909(this, item, trackInfo));
		}
	}

	/**
	 * Stores the track info values shown by the track info dialog.
	 * 
	 * @param item
	 *            The track.
	 * @param metadata
	 *            The stream metadata, if any.
	 */
	void setTrackInfo(AudioItem item, TrackMetadata metadata) {

		// Metadata is compared by reference, so only the very instance returned by empty() counts
		// as no metadata. An equal but distinct object takes the first branch.
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// With a title "Station" and song "X" this gives "Station", a blank line, then "X",
			// using the platform line separator.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator
						+ metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// A nonzero status reads as online. The text has five lines: status, current and
			// unique listeners, peak, max, and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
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
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those rows for
		// every track shown this way.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Returns whether the cached file of the given track exists.
	 * 
	 * @param uri
	 *            The track URI.
	 * @return True if the cached file exists.
	 */
	boolean isCachedLocally(String uri) {
		// This stays false until the cache service is bound, so items report as uncached before
		// then.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Sets the shuffle mode.
	 * 
	 * @param mode
	 *            The new mode.
	 * @param toast
	 *            Toast to display.
	 */
	private void setShuffleMode(PlaylistMode mode, String toast) {

		// Let the playlist and service know.

		if (playlist != null) {
			// The activity's playlist and the service's playlist may be separate objects, so both
			// are updated.
			playlist.setPlaylistMode(mode);
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(mode);
		}

		// Save for future use.

		SharedPreferences settings = getSharedPreferences(
				"com.dorvarel.qiraatalquran.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The mode is stored by enum name, so renaming a PlaylistMode constant breaks
				// reading saved values.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// A null or empty toast shows nothing; the menu handlers pass null.
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * Sets the repeat mode.
	 * 
	 * @param mode
	 *            The new mode.
	 * @param toast
	 *            Toast to display.
	 */
	private void setRepeatMode(RepeatMode mode, String toast) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences settings = getSharedPreferences(
				"com.dorvarel.qiraatalquran.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The mode is stored by RepeatMode name in the same preferences file as the
				// playlist mode.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * Updates the states of the play and pause buttons.
	 * 
	 * @param playing
	 *            Whether playback is active.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		// Pause is shown only while playing this activity's playlist; otherwise play is shown.
		// Exactly one of the two is visible whenever both views exist.
		boolean playListActive = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playListActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playListActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the HTML differs from the last bad HTML.
	 * 
	 * @param html
	 *            The new HTML to check.
	 * @return true if the HTML is non-null and new
	 */
	boolean isNewHtml(String html) {
		// A null HTML value never counts as new.
		return (html != null) && !html.equals(lastHtml);
	}

	static RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}

	static void clearCacheState(Radio170909 radio) {
		radio.audioCacheService = null;
	}

	static void hideTrackInfo(Radio170909 radio) {
		radio.trackInfoTask = null;
	}

	static void resetTrackInfo(Radio170909 radio) {
		radio.pendingTrackInfoItem = null;
	}

	static void updateTrackUi(Radio170909 radio) {
		radio.scrollY = 0;
	}

	/**
	 * Starts playing the track at the given index.
	 * 
	 * @param index
	 *            The track index.
	 */
	void playTrack(int index) {

		// The index is set before the playlist is handed to the service, so the service sees it as
		// current.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// This requires a list adapter to be set, since getItem is called on it directly.
		if (((AudioItem) getListAdapter().getItem(index) != null)
				&& (audioService != null)) {

			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view matters because refreshPlaybackState only writes the
			// now-playing title while trackTitleView is null. Without this the title would keep
			// the previous track's text.
			trackTitleView = null;

			// When not yet bound, the play intent doubles as the bind intent. Otherwise the UI
			// refreshes now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track.
	 * 
	 * @param newPlaylist
	 *            The new playlist.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {

		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service already holds this very instance, no position matching is
				// needed. When it holds a different playlist that does not match, the method
				// returns without handing over newPlaylist, so the service keeps its own list.
				if (!serviceList.isSameInstance(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}

					// Try the current track position first.
					int serviceListPosition = serviceList.getCurrentIndex();

					// The service's index is trusted only if the item at that index is the item
					// actually playing. Otherwise the playing item is searched for in the new
					// list, first as an object and then by URI. If it is not found, the index
					// stays -1.
					if ((serviceListPosition == -1)
							|| !AudioItem.isSame(
									serviceList.getItem(serviceListPosition),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceListPosition = newPlaylist.indexOf(item);
							if (serviceListPosition == -1) {
								serviceListPosition = newPlaylist
										.indexOfUri(item.getUri());
							}
						} else {
							serviceListPosition = -1;
						}
					}

					// An index of -1 or one out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(serviceListPosition)) {
						newPlaylist.setCurrentIndex(serviceListPosition);
					}
				}
				// The service's playback state is copied even when no position was matched.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// implements View.OnClickListener
	// ///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {

		if (v != null) {

			final int id = v.getId();

			if (id == R.id.play) {

				if (audioService != null) {

					// Tell the service about the playlist and have it start
					// playing from the current track.

					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();

					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, this,
							audioService.getClass());

					// The current index is used, or 0 without a playlist.
					int trackIndex = 0;

					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", trackIndex);

					intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);

					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {

				// While the service plays this playlist, the service skips. Otherwise only the
				// local selection moves and the list redraws; nothing starts playing.
				// isPlaylistActive already guarantees audioService is non-null.
				if (isPlaylistActive()) {
					// Have the service skip to the previous track.
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();

						// Update the list view.

						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {

				if (isPlaylistActive()) {
					// Have the service skip to the next track.
					Intent intent = new Intent(
							audioService.getNextAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(TrackAdvanceReason.MANUAL);

						// Update the list view.

						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {

				// Switch from order to shuffle to order, etc.

				if (getPlaybackMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {

				// Switch from one repeat mode to the next.

				RepeatMode mode = RepeatMode.OFF;
				String savedRepeat = getSharedPreferences(
						"com.dorvarel.qiraatalquran.AudioActivity", 0).getString("REPEAT_MODE", null);
				if (savedRepeat != null) {
					mode = RepeatMode.valueOf(savedRepeat);
				}

				switch (mode) {

				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// end implements View.OnClickListener
	// ///////////////////////////////////////////////////////////////////////////////

	// ///////////////////////////////////////////////////////////////////////////////
	// extends ListActivity
	// ///////////////////////////////////////////////////////////////////////////////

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
	 * Handles a context menu selection.
	 * 
	 * @param item
	 *            The selected menu item.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean handled = false;

		// Get the context menu index.

		final int index = item.getItemId();

		if (index != -1) {

			// The menu item ID holds the row's adapter position, and listOffset turns it into a
			// playlist index. For example, with listOffset 20, row 3 acts on track 23.
			// onCreateContextMenu must keep adding the raw info.position for this to match.
			final int position = listOffset + index;
			final int groupId = item.getGroupId();

			switch (groupId) {
			// Each recognized group is marked handled even when its feature is disabled, so super
			// never sees these items.
			case AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID:
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_SHARE_GROUP_ID:

				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {

							// Get the track title and add it to an intent for
							// performing the share operation.

							String postTitle = formatTrackTitle(audioItem);

							// An empty formatted title falls back to the station name for the
							// selected theme index.
							if (postTitle.length() == 0) {
								postTitle = getString(R.string.listening_to,
										UiHelper.getStationName(this,
												this.selectedIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, postTitle);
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
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();

						// The item is stored before showDialog because onPrepareDialog for the
						// loading dialog reads pendingTrackInfoItem to start the fetch.
						pendingTrackInfoItem = audioItem;

						showDialog(TRACK_INFO_LOADING_DIALOG_ID);
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_PLAY_GROUP_ID:
				playTrack(position);
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_PLAY_NOW_GROUP_ID:
				playTrack(position);
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_PAUSE_GROUP_ID:
				// Pause and stop act only when this row is the service's current track in this
				// playlist.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_STOP_GROUP_ID:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// The current track has its service position reset and its cached progress set to 0.
			// Any other row resets only cached progress, and only when the cache service is bound.
			case AUDIO_CONTEXT_MENU_RESET_POSITION_GROUP_ID:
				if ((audioService != null) && (playlist != null)) {
					boolean reset;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(position), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getItemUri(position), 0);
						reset = true;
					} else {
						reset = false;
					}
					if (reset) {
						// Refresh the list view so it shows visual hints.
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Streams and non-cacheable items are ignored. A bound cache service is
						// called directly; otherwise the request goes out as a service intent.
						// AUTOPLAY is the only difference from download-only.
						boolean isCacheable = audioItem.isDownloadable();
						if (isCacheable
								&& !audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(
										audioItem.getUri(), false, true);
							} else {
								Intent intent = new Intent(
										"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.dorvarel.qiraatalquran.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra(
										"com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_DOWNLOAD_ONLY_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						boolean isCacheable = audioItem.isDownloadable();
						if (isCacheable
								&& !audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(
										audioItem.getUri(), false, false);
							} else {
								Intent intent = new Intent(
										"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.dorvarel.qiraatalquran.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra(
										"com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
				// Cancelling needs a bound cache service and has no intent fallback.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_DELETE_FROM_CACHE_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService
									.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.dorvarel.qiraatalquran.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dorvarel.qiraatalquran.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				handled = true;
				break;

			default:
				break;
			}
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Build the controller view from the stub.

		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.radio_controls);
			// -1 equals View.NO_ID, so the inflated controls keep the ID from their own layout.
			controlsViewStub.setInflatedId(-1);
			View configView = controlsViewStub.inflate();
			if (configView != null) {

				// Change the text color for the title view to gray.

				TextView title = (TextView) configView
						.findViewById(R.id.track_title);
				if (title != null) {
					try {
						// An IllegalArgumentException from parsing leaves the title in its default
						// color.
						title.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			} else {
				controlsViewStub.setVisibility(View.GONE);
			}
		}

		// Get important UI views now (otherwise they will be retrieved later).

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}

		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// Set the theme.

		if (selectedIndex == -1) {
			selectedIndex = UiHelper.getThemeIndex((Context) this);
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			UiHelper.setupActionBar(bar, false, themeHelper.get(this, "list"));
			UiHelper.applyTheme(this, bar, selectedIndex);
		}

		// Add context menu.

		ListView listView = this.getListView();
		this.registerForContextMenu(listView);

		this.backgroundImage = ((ImageView) findViewById(R.id.background_image));
		if (this.backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage,
					getResources(),
					R.drawable.radio170909_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// ARGB: alpha 0x7F (127 of 255) gives a roughly half-transparent dark gray over the
			// background image.
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		// If we have saved state, restore information that may have been saved
		// from the last time we were here.

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			String s = "got mLastBad7Html: " + lastHtml;
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// Track info is restoring if a fetch was pending or the dialog was showing.
			restoringTrackInfo = (pendingTrackInfoItem != null) ? true
					: showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also reassigns statusText to the same value.
			if (statusText != null) {
				this.setTrackTitle(statusText);
			}

			// Keep track of whether a request was made to start the progress
			// spinner before the playlist was loaded.

			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// A request to start loading the playlist has not yet been made.

		needsReload = false;

		// If the manager is already loading or expanding for this activity, no second request is
		// made. The result still arrives through PlaylistManagerReceiver, which onStart registers.
		if (!Radio170909_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio170909_track_types,
					R.array.Radio170909_track_files);

			if (playlistExpandable) {

				// Load the playlist in the background and update the view
				// upon completion. A maximum age of one day is used unless
				// track info was being shown or fetched.

				needRefreshAction = true;
				// The saved playlist may be up to one day old (24 × 60 × 60 × 1000 = 86,400,000
				// ms). A max age of 0 is passed when the track info dialog was showing or being
				// fetched before recreation.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MILLISECONDS_PER_DAY
						: 0L);
			} else {

				// Load the playlist from the XML resources.

				playlist = new PlaylistBuilder(
						this).setName(
						"Radio170909/radio_playlist_610289_137436_170909")
						.addTracks(this, R.array.Radio170909_track_files,
								R.array.Radio170909_track_titles,
								R.array.Radio170909_track_descriptions,
								R.array.Radio170909_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaybackMode())
						.setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();

				updateListAdapter(listView);
			}
		} else {
			// Only a fresh start recomputes these flags. After recreation the values restored from
			// the bundle above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio170909_track_types,
						R.array.Radio170909_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the options menu does not exist yet, showRefreshSpinner only records
			// refreshPending, and onCreateOptionsMenu applies it later.
			if (Radio170909_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Let the volume keys control the music stream.

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast relies on this menu being registered only for the list view.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Set the header title based on the AudioItem.

		int position = info.position + listOffset;
		// An invalid index adds no items and no header.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					String title = audioItem.getTitle();
					menu.setHeaderTitle(title);
					menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID,
							info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Add ringtone, notification and alarm settings functionality,
				// if enabled.

				if (ringtoneEnabled && isPhoneAvailable()) {
					menu.add(AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID,
							info.position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID,
							info.position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID,
							info.position, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				// Add the share functionality, if enabled.

				if (shareEnabled) {
					menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP_ID, info.position,
							0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID:
			dialog = DialogFactory.create(this);
			break;

		case TRACK_INFO_DIALOG_ID:

			LayoutInflater layoutInflater = LayoutInflater.from(this);
			// trackInfoView is created once per dialog and reused by onPrepareDialog and
			// onSaveInstanceState. It is null until then.
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info,
					null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogClickListener170909(this))
					.setOnCancelListener(new DialogCancelListener170909(this))
					.create();
			break;

		case TRACK_INFO_LOADING_DIALOG_ID:

			// Create a ProgressDialog to provide the user with
			// some visual feedback while information for the pending
			// AudioItem is being obtained.

			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;

			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DownloadCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Hook up the ShareActionProvider.

		if (shareProviderEnabled) {

			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {

				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {

					// Set the history file to use. Then configure the intent.

					provider.setShareHistoryFileName(
							"share_history.xml");

					Intent shareIntent = createShareIntent();
					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only for expandable playlists. A spinner request made before
		// the menu existed is applied here.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshPending) {
				showRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {

		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		final AudioService service = this.audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		this.audioService = null;

		// Clearing the drawables drops the view's references to the background image.
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Calculate the track index with the offset.

		int index = listOffset + position;

		// Negative indexes are ignored.
		if (index >= 0) {
			this.playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.stop:

			// Stop playback.

			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:

			// Refresh the playlist.

			savePositionState();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:

			startActivity(createShareIntent());
			handled = true;
			break;

		// handled stays false for the shuffle items, so they still go on to
		// UiHelper.handleMenuItem and super.
		case R.id.shuffle_mode_on:

			// Shuffle the playlist.

			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:

			// Play the playlist in order.

			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:

			// Repeat mode off.

			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:

			// Repeat current song.

			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:

			// Repeat all songs.

			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:

			if (playlist != null) {
				final AudioService service = audioService;
			}

			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		if (!handled) {
			handled = UiHelper.handleMenuItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	@Override
	protected void onPause() {

		LifecycleHelper.onPause(this);

		super.onPause();

		// Save the position of the list so we can return to it later.

		savePositionState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {

			// The rows are filled only while showingTrackInfo is set. Every row is hidden when its
			// value is null or empty.
			if (showingTrackInfo && (trackInfoView != null)) {

				// Update the title. If no title set, then just say so.

				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Update the artist line if we have a non-blank artist.

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Update the album text if we have a non-blank album name.

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Update the year if we have a non-blank year.

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Update the Shoutcast text if it is non-blank.

				View scHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View scLine = trackInfoView.findViewById(R.id.shoutcast_line);

				TextView scText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (scHeading != null) {
						scHeading.setVisibility(View.VISIBLE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.VISIBLE);
					}
					if (scText != null) {
						scText.setText(trackInfoShoutcast);
						scText.setVisibility(View.VISIBLE);
					}
				} else {
					if (scHeading != null) {
						scHeading.setVisibility(View.GONE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.GONE);
					}
					if (scText != null) {
						scText.setVisibility(View.GONE);
					}
				}

				// Update the description text. Hide the heading and line if
				// we have no description.

				View descHeading = trackInfoView
						.findViewById(R.id.description_heading);

				View descLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);

						// Scroll to the position saved in the instance state.

						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {

							// Post so the scroll happens after layout.

							scrollView.post(new ScrollToPosition(this,
									scrollView));
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_LOADING_DIALOG_ID) {

			// Start a task that obtains the info of the pending track.

			AudioItem pendingItem = pendingTrackInfoItem;
			if (pendingItem != null) {
				if (pendingItem.getTrackType().isLiveStream()) {
					// A stream is fetched only when its URI differs from lastHtml. A null or
					// repeated URI shows empty metadata at once instead.
					if (isNewHtml(pendingItem.getUri())) {
						pendingTrackInfoItem = pendingItem;
						AudioEventListener listener = new AudioEventListener(this,
								pendingItem);
						HtmlFetchTask task = new HtmlFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { pendingItem
								.getUri() });
					} else {
						showTrackInfo(pendingItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = pendingItem;
					TrackInfoCallback170909 callback = new TrackInfoCallback170909(this,
							pendingItem);

					if (pendingItem.isAsset()) {

						AssetLoadTask task = new AssetLoadTask(callback);
						trackInfoTask = task;

						// The asset path is prefixed with the playlist folder when one is set. For
						// example, folder "a" and URI "b.mp3" open "a/b.mp3". A playlist not
						// loaded yet gives no folder.
						try {
							String fileDescriptorUri = pendingItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;

							if ((folder != null) && !("".equals(folder))) {
								fileDescriptorUri = folder + "/" + fileDescriptorUri;
							}

							AssetFileDescriptor afd = getAssets().openFd(
									fileDescriptorUri);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();

							// On an IOException the task and pending item are cleared before the
							// fallback is posted, so no later result is attributed to this item.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (mainHandler != null) {
								mainHandler.post(new TrackLoadRunnable170909(this,
										pendingItem));
							}
						}
					} else {
						StreamLoadTask task = new StreamLoadTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { pendingItem.getUri() });
					}
				}
			} else {
				// Tell the user that the pending AudioItem could not be
				// obtained.

				if (mainHandler != null) {
					// With no pending item, only the error toast is posted to the main thread.
					mainHandler.post(new TrackInfoErrorToast170909(this));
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

		// Only an expandable playlist needs to be reloaded or expanded.

		if (playlistExpandable) {

			LifecycleHelper.onRestart();
			// Get playlist status.

			PlaylistStatus status = Radio170909_PlaylistManager
					.getStoredStatus(this);
			// EXPANDED expands again and SAVED reloads with the one-day limit. Any other status
			// leaves the list as it is.
			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {

				// Load the playlist using the default caching period.

				loadPlaylist(MILLISECONDS_PER_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the state of the list.

		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// See if we had position values that were previously stored.

		if (this.listState != null) {
			this.getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		// Remember that the activity is being recreated for a configuration
		// change.

		configChanging = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The keys written here must match those read in onCreate and onRestoreInstanceState.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll is saved only while the dialog view exists; otherwise onCreate reads the default
		// 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		// Apply the theme to the ActionBar.
		UiHelper.updateActionBar(this.getSupportActionBar(), selectedIndex);

		this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// If we haven't already bound to the audio service, do so now. Be sure
		// to specify BIND_AUTO_CREATE so we create the service if not already
		// created.

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.dorvarel.qiraatalquran.audio.action.START",
					null, this,
					AudioService.class);

			intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound for the screen's stay in front; its connection asks it for
		// this screen's cache file.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);

		// Create a broadcast receiver so we can get information from the
		// service. Register a filter to catch any actions broadcast by the
		// service.

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Create a broadcast receiver so we can get information about any
		// ringtone settings.

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create a broadcast receiver so we can get information about when the
		// playlist has been loaded or saved.

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackState();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Save the playlist.

		if (playlistExpandable
				&& !Radio170909_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (expandTask != null) {
			expandTask.cancel(true);
			expandTask = null;
		}

		// Unbind from the audio service

		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);

		// Unregister the broadcast receivers.

		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are dropped so they are looked up again after restart.
		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshSpinner();

		LifecycleHelper.onStop(this);

	}

	@Override
	protected void onUserLeaveHint() {

		final AudioService service = audioService;

	}

	// ///////////////////////////////////////////////////////////////////////////////
	// end extends ListActivity
	// ///////////////////////////////////////////////////////////////////////////////

	// ///////////////////////////////////////////////////////////////////////////////
	// private methods
	// ///////////////////////////////////////////////////////////////////////////////

	/**
	 * Displays a toast with the specified message.
	 * 
	 * @param message
	 *            The message to display.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// A single Toast is reused, so a new message replaces the shown one instead of
			// queueing behind it.
			if (this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (this.statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Updates the time text to display the specified text.
	 * 
	 * @param time
	 *            The time text to display.
	 */
	void setTimeText(String time) {

		if (this.timeCurrentView == null) {
			this.timeCurrentView
			= (TextView) this.findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Gets a label based on the type of ringtone.
	 * 
	 * @param ringtoneType
	 *            The ringtone type (ringtone, notification, or alarm).
	 * @return The text to be used for the label (used, for example, with
	 *         Toast).
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String label = null;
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
			// Any type other than the three RingtoneManager types throws.
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}

		return label;
	}

	/**
	 * Sets the track title.
	 * 
	 * @param title
	 *            The new title.
	 */
	final void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text is still saved in
		// instance state.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView
			= (TextView) this.findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Expands the playlist.
	 */
	final void expandPlaylist() {

		Intent intent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio170909_PlaylistManager.class);

		// A new playlist built from the path is handed to the manager, together with the resource
		// array IDs and the file name, for expanding and saving.
		Playlist playlist
		= new PlaylistBuilder(this)
		.setName(
				"Radio170909/radio_playlist_610289_137436_170909")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(this.getPlaybackMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName()).build();

		if (playlist != null) {

			Radio170909_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio170909_track_files);

			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio170909_track_titles);

			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio170909_track_descriptions);

			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio170909_track_types);

			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
					"Radio170909_playlist.json");
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			showRefreshSpinner();
		} else {
			// When the build returns null, the adapter is refreshed with the data it already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(this.getListView());
		}
	}

	/**
	 * Gets the current playlist mode.
	 * 
	 * @return The mode (sequential or shuffle).
	 */
	final PlaylistMode getPlaybackMode() {

		PlaylistMode playlistMode = null;
		String savedMode = getSharedPreferences(
				"com.dorvarel.qiraatalquran.AudioActivity", 0).getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			playlistMode = PlaylistMode.valueOf(savedMode);
		}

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
	 * Saves the current state of the list view.
	 */
	private void savePositionState() {

		int listIndex = getListView().getFirstVisiblePosition();
		View listTopView = getListView().getChildAt(0);
		// listTop is the first visible row's offset, negative when that row is partly scrolled
		// off. For example, row 5 scrolled up 30 px saves 5 and -30, which setSelectionFromTop
		// restores.
		int listTop = (listTopView == null) ? 0 : listTopView.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {

				// Save the list position and top.

				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				// Save the player state and current track.

				if (playlist != null) {
					// The player state is stored by enum name, next to the current track index (-1
					// when none).
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Returns whether the audio service is using this activity's playlist.
	 * 
	 * @return True if the service's playlist matches the playlist.
	 */
	final boolean isPlaylistActive() {
		// This compares with matches rather than identity, so an equal playlist object also counts
		// as active.
		boolean playlistActive
		= ((this.audioService != null) && (playlist != null) && playlist
				.isSameAs(this.audioService.getPlaylist()));
		return playlistActive;
	}

	/**
	 * Returns whether a phone is available.
	 * 
	 * @return True if a phone is available.
	 */
	private boolean isPhoneAvailable() {
		boolean available = false;

		TelephonyManager telephonyService
			= (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone being available.
		if (telephonyService == null) {
			available = true;
		} else if (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			available = true;
		}

		return available;
	}

	/**
	 * Creates the share intent.
	 * 
	 * @return The intent.
	 */
	private Intent createShareIntent() {

		String postTitle = "";

		// The service's now-playing text is used first, unless it is the no_track text, followed
		// by the URI when appendsUri is set. Without a current track the local current item is
		// used, and the station name is the last fallback.
		if ((audioService != null) && audioService.hasCurrentTrack()) {
			String currentItemDescription
			= audioService.getNowPlayingText();
			if ((currentItemDescription != null) && (currentItemDescription.length() > 0)
					&& !currentItemDescription
							.equals(getString(R.string.no_track))) {
				postTitle = getString(R.string.listening_to,
						currentItemDescription);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null) {
				if (currentItem.showsUri()) {
					if (postTitle.length() > 0) {
						postTitle += " ";
					}
					String uri = currentItem.getUri();
					postTitle += uri;
				}
			}
		} else {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem item = playlist.getCurrentItem();
				postTitle = formatTrackTitle(item);
			}
		}

		if (postTitle.length() == 0) {
			postTitle = getString(R.string.listening_to,
					UiHelper.getStationName(this, selectedIndex));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, postTitle);

		return intent;
	}

	/**
	 * Displays an indeterminate progress item in the ActionBar.
	 */
	private void showRefreshSpinner() {

		// Without the menu item the request is remembered in refreshPending, which is saved across
		// recreation.
		if (this.refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}

	}

	/**
	 * Hides the progress spinner.
	 */
	final void hideRefreshSpinner() {

		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.refreshPending = false;
	}

	/**
	 * Refreshes the playback state upon return from other activities.
	 */
	final void refreshPlaybackState() {

		final AudioService localService = this.audioService;
		// Nothing is updated unless the service is bound and playing this activity's playlist.
		if ((localService != null) && this.isPlaylistActive()) {

			if (localService.hasCurrentTrack()) {

				if (this.trackTitleView == null) {
					this.setTrackTitle(localService.getNowPlayingText());
				}

				int currentTrackPosition = this.audioService.getPosition();

				// A position of -1 shows "0:00".
				if (currentTrackPosition != -1) {
					this.setTimeText(TimeFormatter
							.format(currentTrackPosition));
				} else {
					String fallbackTimeText = "0:00";
					this.setTimeText(fallbackTimeText);
				}

				boolean isPlaying = localService.isPlaying();

				if (isPlaying && (timeCurrentView != null)) {
					// Set this up to update the current time.
					timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				String fallbackTimeText = "0:00";
				this.setTimeText(fallbackTimeText);
			}

			boolean isPlaying = localService.isPlaying();
			this.updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Saves the playlist to an internal file, overwriting the old data.
	 */
	final void savePlaylist() {

		Intent saveIntent = new Intent(
				"com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.action.SAVE",
				null, this,
				Radio170909_PlaylistManager.class);

		// Set the filename to use for saving the playlist.

		saveIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
				"Radio170909_playlist.json");

		// The playlist is handed over through the static setter before the service starts, because
		// the intent carries only the file name.
		Radio170909_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// end private methods
	// ///////////////////////////////////////////////////////////////////////////////

	// ///////////////////////////////////////////////////////////////////////////////
	// private constants
	// ///////////////////////////////////////////////////////////////////////////////

	/** The ID of the default dialog. */
	private static final int DIALOG_ID = 0;

	/** The ID of the track info dialog. */
	private static final int TRACK_INFO_DIALOG_ID = 2;

	/** The ID of the track info loading dialog. */
	private static final int TRACK_INFO_LOADING_DIALOG_ID = 3;

	/** Maximum age of a saved playlist. */
	private static final long MILLISECONDS_PER_DAY = 86400000L;

	// Context menu group IDs.
	private static final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
	private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID = 3;
	private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP_ID = 4;
	private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_ONLY_GROUP_ID = 12;
	private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int AUDIO_CONTEXT_MENU_PLAY_GROUP_ID = 14;
	private static final int AUDIO_CONTEXT_MENU_PLAY_NOW_GROUP_ID = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE_GROUP_ID = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP_GROUP_ID = 17;
	private static final int AUDIO_CONTEXT_MENU_RESET_POSITION_GROUP_ID = 18;
	private static final int AUDIO_CONTEXT_MENU_DELETE_FROM_CACHE_GROUP_ID = 19;

	// ///////////////////////////////////////////////////////////////////////////////
	// end private constants
	// ///////////////////////////////////////////////////////////////////////////////

	// Receiver for data from the AudioCacheService
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		Radio170909 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts from the cache service need no handling here.
		}
	}

	// Receiver for data from the AudioService
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Radio170909 activity;

		/**
		 * The receiver holds the activity and reads its fields directly.
		 */
		public AudioServiceReceiver(final Radio170909 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// If playlist isn't in effect, then ignore.

			if (activity.isPlaylistActive()) {

				if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {

					String stateString
					= intent
							.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
					intent.getIntExtra(
							"com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);

					// Enum.valueOf needs the exact constant name. A null or unknown STATE extra
					// throws here instead of being ignored.
					PlaybackState state
					= PlaybackState
							.valueOf(stateString);

					switch (state) {
					case Preparing:

						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService
									.getNowPlayingText());
						}

						activity.updatePlayPauseButtons(true);
						String preparingCurrentTime = "0:00";

						if ((activity.progressTimer != null)
								&& (activity.timeCurrentView != null)) {
							activity.progressTimer.stop();
							activity.timeCurrentView
									.setVisibility(View.VISIBLE);
						}

						// Reset the seek bar.

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity
								.setTimeText(preparingCurrentTime);
						break;

					case Stopped:

						// Put the seek bar back to the left most position and
						// stop blinking the time.

						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity
									.findViewById(R.id.seekbar);
						}

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity.setTimeText("0:00");

						activity.updatePlayPauseButtons(false);

						if ((activity.progressTimer != null)
								&& (activity.timeCurrentView != null)) {
							activity.progressTimer.stop();
							activity.timeCurrentView
									.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared, unless it already shows the no_track text.
						if ((activity.statusText != null)
								&& !activity.statusText
										.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;

					case Playing:

						activity.refreshPlaybackState();

						activity.updatePlayPauseButtons(true);
						if ((activity.progressTimer != null)
								&& (activity.timeCurrentView != null)) {
							activity.progressTimer.stop();
							activity.timeCurrentView
									.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:

						// Blink the time while paused.

						activity.updatePlayPauseButtons(false);
						if (activity.progressTimer != null) {
							activity.progressTimer.start();
						}
						break;

					default:
						break;
					}

					// The adapter is redrawn after every state change, including states the switch
					// does not handle.
					BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED"
						.equals(action)) {

					// The local audio position has changed. Update the seek bar
					// and time controller.

					if (activity.seekBar != null) {
						// The seek bar moves only if it has already been looked up, which happens
						// in the Stopped case. The time text is updated either way.
						int position = intent.getIntExtra(
								"com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);

						activity.seekBar.setProgress(position);
						activity.setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra(
								"com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);

						activity.setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {

					String currentItemDescription
					= intent
							.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");

					// An empty now-playing text becomes no_track. While the service is stopped,
					// any other text is blanked unless the title already reads no_track.
					if ((currentItemDescription == null)
							|| (currentItemDescription.length() == 0)) {
						currentItemDescription = activity.getString(R.string.no_track);
					} else if ((activity.audioService != null)
							&& (activity.audioService.getState() == PlaybackState.Stopped)
							&& (activity.statusText != null)
							&& !activity.statusText
									.equals(activity.getString(R.string.no_track))) {
						currentItemDescription = "";
					}

					activity.setTrackTitle(currentItemDescription);

				} else if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)) {
					// Track changes need no handling here.
				} else if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {

					String errorMessage = intent
							.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// Receiver for data from the SetRingtoneService
	public static class SetRingtoneReceiver extends BroadcastReceiver {

		final Radio170909 activity;

		public SetRingtoneReceiver(final Radio170909 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {

				// The ringtone has been set; nothing else to do.

			} else if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR"
					.equals(action)) {

				// Errors are ignored.
			}
		}
	}

	// Receiver for data from the PlaylistManager
	public static class PlaylistManagerReceiver extends BroadcastReceiver {

		final Radio170909 activity;

		public PlaylistManagerReceiver(final Radio170909 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// playListActive is computed before activity.playlist is replaced, so it compares
				// the service's playlist with the old list. A service with no playlist at all also
				// counts as active.
				boolean playListActive = activity.audioService != null
						&& (activity.audioService.getPlaylist() == null || activity.audioService
								.getPlaylist().isSameAs(activity.playlist));

				// Each loaded list is reset to repeat OFF and takes the mode from getPlaybackMode,
				// whatever was stored with it.
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playbackMode = activity.getPlaybackMode();
				Playlist playlist
				= Radio170909_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist
							.setPlaylistMode(playbackMode);

					// Copy any current track information to the new playlist.

					activity.updateServicePlaylist(activity.playlist);

					activity.updateListAdapter(activity.getListView());

					// The freshly loaded playlist is saved straight back through the manager.
					activity.savePlaylist();

					if (playListActive) {
						activity.audioService
								.setPlaylist(activity.playlist);
						activity.audioService.updatePlaylist();
					}

					activity.refreshPlaybackState();

					// Blinking restarts when the service is paused on this playlist, because the
					// new list was built while the UI was not blinking.
					if ((activity.audioService != null)
							&& activity.isPlaylistActive()
							&& (activity.audioService.getState() == PlaybackState.Paused)) {
						if (activity.progressTimer != null) {
							activity.progressTimer.start();
						}
					}
				}

			} else if ("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// A playlist that could not be loaded is rebuilt from the resource arrays instead.
				activity.expandPlaylist();

			} else if ("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playListActive = activity.audioService != null
						&& (activity.audioService.getPlaylist() == null || activity.audioService
								.getPlaylist().isSameAs(activity.playlist));

				RepeatMode repeatMode = RepeatMode.OFF;

				PlaylistMode playbackMode = activity.getPlaybackMode();

				Playlist playlist
				= Radio170909_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist
							.setPlaylistMode(playbackMode);

					// Copy any current track information to the new playlist.

					activity.updateServicePlaylist(activity.playlist);

					activity.updateListAdapter(activity.getListView());

					if (playListActive) {
						activity.audioService
								.setPlaylist(activity.playlist);
						activity.audioService.updatePlaylist();
					}
				}

				// Get rid of the spinner on completion.

				activity.hideRefreshSpinner();

			} else if ("com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusString = intent
						.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The same Enum.valueOf rule applies to STATUS. Only ERROR_EXPANDING removes
					// the spinner; other error statuses leave it as it is.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:

						// Get rid of the spinner in the case of an error.

						activity.hideRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}
}
