/*
 * Runs a track list screen with play, pause, stop, previous, next, shuffle and repeat controls
 * that drive AudioService through intents. onStart binds the audio and cache services and
 * registers three receivers, and onStop undoes all of that. The playlist is either built straight
 * from resource arrays or loaded and expanded by Radio170893_PlaylistManager, whose broadcasts
 * return through the playlist receiver and the package-visible methods updateListAdapter,
 * syncServicePlaylist and savePlaylist. The track-info path runs from the context menu through
 * dialog 3 and a background task to showTrackInfo and displayTrackInfo, and the result is shown in
 * dialog 2. Shuffle and repeat choices are kept in the AudioActivity shared preferences.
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

@SuppressWarnings("unused")
public class Radio170893 extends SherlockListActivity implements View.OnClickListener {

	// Options
	private static boolean autoStart = true;

	// UI
	private static ThemeProvider themeProvider = new ThemeProvider();
	/**
	 * -1 means the theme index has not been resolved yet; onCreate then reads it from UiHelper.
	 */
	int themeId = -1;
	private View trackInfoView;
	private TextView trackTitleView;
	/**
	 * Package-visible because the receivers update it; setTimeText looks it up again when it is
	 * null.
	 */
	TextView timeCurrentView;
	/**
	 * Set to null in onStop, so each user must look it up again or check for null.
	 */
	SeekBar seekBar;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
	 * instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can show it later.
	 */
	private boolean progressPending;
	/**
	 * onPrepareDialog fills the track-info dialog only while this is true; it survives recreation
	 * through the saved state.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info dialog; onSaveInstanceState stores it and onCreate restores
	 * it, with 0 as the default.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line block of listener statistics built by displayTrackInfo.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	private Toast toast = null;
	boolean dirty;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, so it can be
	 * saved and compared against the no_track string.
	 */
	String statusText;
	private final Handler handler = new Handler();
	/**
	 * Added to list and menu positions to form playlist indexes.
	 */
	private int listOffset;
	boolean busy = false;

	// Service vars
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * The screen's own playlist, which can differ from the one the service plays;
	 * isPlayingFromPlaylist compares the two.
	 */
	Playlist playlist;
	/**
	 * Set to null in onDestroy; callers check for null before using the service.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	private Radio170893$AudioServiceReceiver audioServiceReceiver;
	private Radio170893$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio170893$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Together with bindRequested, this stops onStart from binding twice while a bind is pending;
	 * onStop unbinds when either one is set.
	 */
	boolean serviceConnected = false;
	private boolean bindRequested = false;

	// Menu options
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, the share item is removed from the options menu.
	 */
	private boolean shareProviderEnabled = false;
	/**
	 * True when the playlist comes through the playlist manager; it drives the reload in onRestart
	 * and the save in onStop.
	 */
	private boolean playlistExpandable;

	// Track info
	TrackInfoTask infoTask;
	CacheStore trackInfoLoader;
	/**
	 * Item whose details are being fetched; it is saved as a parcelable, so a recreated screen
	 * loads the playlist with age 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * URL last used for live-stream info; when a stream's URI equals it, no new fetch starts.
	 */
	volatile String lastHtml;
	
	// Save/restore state
	private boolean retainingInstance;
	/**
	 * When true, the next updateListAdapter call that has both a playlist and a service may start
	 * track 0.
	 */
	boolean pendingPlaylistSync;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, which applies it once and
	 * then clears it.
	 */
	private Parcelable listState;
	
	
	// AsyncTask
	private PlaylistCacheSyncTask170893 loadTask;

	// Service connection events
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection170893(this);

	private int rotation = -1;
	/**
	 * Started while playback is paused and stopped in every other state, by the audio receiver.
	 */
	ProgressTimer progressBarHelper = new ProgressTimer(new BlinkRunnable(this));

	/**
	 * Posted one second after updateNowPlaying while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable(this);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	/**
	 * Builds share text for a track. Title "Station", artist "A", no album, year "2000" gives
	 * "Station (A, 2000)". A shareable URI is appended after a space. With an empty title only the
	 * URI is used, and a null track gives an empty label. A non-empty label is passed through the
	 * listening_to format; an empty label gives an empty string.
	 */
	private String buildTrackLabel(AudioItem track) {
		String result = "";
		String station = "";

		if (track != null) {
			station = track.getTitle();

			if ((station != null) && (station.length() > 0)) {
				String a = track.getArtist();
				String l = track.getAlbum();
				String t = track.getYear();

				boolean avail1 = ((a != null) && (a.length() > 0));
				boolean avail2 = ((l != null) && (l.length() > 0));
				boolean avail3 = ((t != null) && (t.length() > 0));

				result = station;

				// Parentheses are added only when at least one part exists, and the parts are
				// joined by ", " in the order artist, album, year; album "B" alone gives "Station
				// (B)".
				if (avail1 || avail2 || avail3) {
					result += " (";
					if (avail1) {
						result += a;
						if (avail2)
							result += ", " + l;
						if (avail3)
							result += ", " + t;
					} else if (avail2) {
						result += l;
						if (avail3)
							result += ", " + t;
					} else if (avail3) {
						result += t;
					}
					result += ")";
				}

				if (track.showsUri()) {
					if (result.length() > 0)
						result += " ";
					result += track.getUri();
				}

			} else {
				// Without a title the URI becomes the whole label, and showsUri is not consulted.
				station = track.getUri();
				if ((station != null) && (station.length() > 0))
					result = track.getUri();
			}

		}
		return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Each check, in order, either passes or shows a toast and returns: mounted storage, a
	 * playlist, a valid index, not a live stream, and telephony for the ringtone type only.
	 * SetRingtoneService then does the work, and its result comes back as a broadcast.
	 */
	private void setItemAsRingtone(int position, int type) {
		String message;

		String cardStatus = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(cardStatus)) {
			message = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		Playlist list = playlist;
		if (list == null) {
			message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = list.isValidIndex(position) ? list.getItem(position) : null;
		if (item == null) {
			message = getString(R.string.error_could_not_get_selected_item);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.getTrackType().isLiveStream()) {
			message = getString(R.string.unable_to_set_live_stream,
					ringtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
			message = getString(R.string.unable_to_set_ringtone_on_wifi);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		Intent i = new Intent(this, SetRingtoneService.class);
		i.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", item);
		i.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER", list.getFolder());
		i.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", type);
		startService(i);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				AudioService service = audioService;
				if (service != null) {
					// The service is given this screen's playlist first, so it plays this list;
					// TRACK_INDEX falls back to 0 when there is no playlist.
					service.setPlaylist(playlist);
					service.updatePlaylist();
					Intent i = new Intent(service.getPlayAction(), null, this,
							service.getClass());
					i.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
					startService(i);
				}
			} else if (id == R.id.pause) {
				AudioService service = audioService;
				if (service != null) {
					startService(new Intent(service.getPauseAction(), null, this,
							service.getClass()));
				}
			} else if (id == R.id.stop) {
				AudioService service = audioService;
				if (service != null) {
					startService(new Intent(service.getStopAction(), null, this,
							service.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, the service moves the track. Otherwise only
				// the local current index moves and the list is redrawn, and without a playlist a
				// toast is shown.
				if (isPlayingFromPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingFromPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(TrackAdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as shuffle on, so a press turns it off.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The current repeat mode is the one last saved under REPEAT_MODE.
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// Each press moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, and the
				// next step is saved for the following press.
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

	/**
	 * Menu item ids carry the raw list position set in onCreateContextMenu, and listOffset is
	 * added to form the playlist index. The group id picks the action: 1 to 3 ringtone types, 4
	 * share, 6 track info, 11 and 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17
	 * stop, 18 reset progress, 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int position = listOffset + itemId;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled)
					setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (notificationEnabled)
					setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (alarmEnabled)
					setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							// An empty label falls back to the station name, so the shared text is
							// never blank.
							String text = buildTrackLabel(track);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										UiHelper.getStationName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						track.getTrackType().isLiveStream();
						// Dialog 3 is the progress dialog, and its onPrepareDialog starts the
						// fetch for this item.
						pendingTrackItem = track;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					// Live streams and items that cannot be downloaded are skipped. A bound cache
					// service downloads directly; otherwise an intent starts the cache service.
					// Group 11 asks for autoplay and group 12 does not.
					if ((track != null) && track.isDownloadable()
							&& !track.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
									track.getUri());
							intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if ((track != null) && track.isDownloadable()
							&& !track.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
									track.getUri());
							intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem track = playlist.getItem(position);
					if (track != null)
						audioCacheService.cancelDownload(track.getUri());
				}
				break;
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16:
				// Pause and stop act only when the service plays this same playlist and the chosen
				// row is its current track.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					// Resets the item's saved progress to 0. For the service's current track it
					// also releases the player first, and the list is redrawn only when something
					// changed.
					boolean changed;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (audioCacheService != null)
							audioCacheService.setProgress(
									playlist.getItemUri(position), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getItemUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(track.getUri());
						} else {
							Intent intent = new Intent(
									"com.dorvarel.qiraatalquran.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
									track.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups are passed to the superclass, and its result is returned.
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String message;
		// A true result keeps UiHelper and the superclass from handling the item. The shuffle
		// items leave it false, and the repeat items set it only when a playlist exists.
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop: {
			AudioService service = audioService;
			if (service != null) {
				startService(new Intent(service.getStopAction(), null, this, service
						.getClass()));
			}
			result = true;
			break;
		}
		case R.id.refresh:
			// The scroll position is stored before expanding, so updateListAdapter can restore it
			// afterwards.
			savePlayerState();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			// The goto item always shows the no_current_track toast.
			message = getString(R.string.no_current_track);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}

		return (result || UiHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item));
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The radio control bar is inflated into the stub; if inflation yields nothing, the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(android.view.View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView tv = (TextView) inflated
						.findViewById(R.id.track_title);
				if (tv != null) {

					// An IllegalArgumentException from ColorParser leaves the title in its default
					// color.
					try {
						tv.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException iae) {
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		if (themeId == -1)
			themeId = UiHelper.getThemeIndex(this);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			UiHelper.setupActionBar(ab, false,
					themeProvider.get(this, "list"));
			UiHelper.applyTheme(this, ab, themeId);
		}

		ListView lv = getListView();

		registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.radio170893_background_image);
		}
		View back = findViewById(R.id.background_frosting);
		if (back != null) {
			int bgColor = 2134061875;
			back.setBackgroundColor(bgColor);
		}

		final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
		final String LAST_BAD7_HTML_KEY = "LastBad7Html";
		final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
		final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
		final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
		final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
		final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
		final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
		final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
		final String TRACK_INFO_SCROLL_POSITION_KEY = "TrackInfoScrollY";
		final String STATUS_TEXT_KEY = "StatusText";
		final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
		final String START_PROGRESS_AFTER_CREATE_OPTMENU_KEY = "StartProgressWhenActionReady";
		final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
		boolean isShowingTrackInfo = false;
		boolean hadTrackBeingLoaded = false;

		// These keys must match the keys written in onSaveInstanceState.
		if (savedInstanceState != null) {

			isShowingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = isShowingTrackInfo;

			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);

			String msg = "got mLastBad7Html: " + lastHtml;

			pendingTrackItem = savedInstanceState
					.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackItem != null) {
				hadTrackBeingLoaded = true;
			}

			trackInfoTitle = savedInstanceState
				    .getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM_KEY);

			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState
					.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POSITION_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean(START_PROGRESS_AFTER_CREATE_OPTMENU_KEY);

			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
		}

		pendingPlaylistSync = false;

		// While the manager is already loading or expanding, no second request is sent; the
		// spinner shows now or, through progressPending, once the menu exists.
		if (Radio170893_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio170893_track_types,
						R.array.Radio170893_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio170893_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio170893_track_types,
					R.array.Radio170893_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Age 0 is passed when track info was showing or being fetched; otherwise the
				// saved playlist may be up to 86400000 ms (24 hours) old.
				loadPlaylist((isShowingTrackInfo || hadTrackBeingLoaded) ? 0
						: 86400000);

			} else {
				// A list that cannot be expanded is built directly from the resource arrays. At
				// this point both playlist and audioService are null, so getPlaylistMode gives
				// SEQUENTIAL.
				playlist = new PlaylistBuilder(this)
				.setName("Radio170893/radio_playlist_610289_137436_170893")
				.addTracks(this,
						R.array.Radio170893_track_files,
						R.array.Radio170893_track_titles,
						R.array.Radio170893_track_descriptions,
						R.array.Radio170893_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName()).build();

				updateListAdapter(lv);

			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));
		
		ActivityHelper.init(this);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Items are added with info.position as their id, without listOffset;
		// onContextItemSelected adds the offset back. The ringtone entry also needs telephony.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = info.position + listOffset;
		Playlist list = playlist;
		if (list == null)
			return;
		if (list.isValidIndex(pos)) {
			final int ORDER_ITEM = 0;

			AudioItem item = list.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, ORDER_ITEM,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, info.position, ORDER_ITEM,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position,
						ORDER_ITEM, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, ORDER_ITEM, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, info.position, ORDER_ITEM, R.string.audio_context_menu_share);
			}
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 0 comes from DialogFactory. Dialog 3 is the cancellable wait shown during a
		// fetch. Dialog 2 inflates trackInfoView, which onPrepareDialog fills and
		// onSaveInstanceState reads.
		switch (id) {
		case 0: {
			return DialogFactory.create(Radio170893.this);
		}
		case 3: {

			ProgressDialog dialog = new ProgressDialog(Radio170893.this);

			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new CancelTaskListener170893(this));
			return dialog;
		}
		case 2: {

			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(Radio170893.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DismissFlagClickListener(this))
							.setOnCancelListener(new DismissFlagCancelListener(this))
							.create();
		}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share provider's intent is built once, from the state at menu creation.
		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item exists only when needed; a spinner requested earlier is shown now that
		// refreshMenuItem is set.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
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

		AudioService service = audioService;
		// A running info task is cancelled, and its item dropped, when the screen is destroyed.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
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
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int pos = position + listOffset;
		// Negative positions are ignored; valid ones start playback through playTrack.
		if (pos >= 0) {
			playTrack(pos);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();

		// Scroll and player state are written on every pause, so a later updateListAdapter can
		// restore them.
		savePlayerState();
		retainingInstance = false;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, statistics, description) shows its heading, line
			// and text only when its value is non-empty; otherwise all three are hidden. A missing
			// title shows track_has_no_title.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					if ((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0))
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						ScrollView sv = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll is posted so that it runs after the dialog has laid out
							// its text.
							sv.post(new ScrollRunnable170893(this,
									sv));
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {

			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				if (item.getTrackType().isLiveStream()) {

					// A live stream is fetched only when its URI differs from lastHtml; otherwise
					// empty metadata is shown.
					if (hasNewHtml(item.getUri())) {
						pendingTrackItem = item;
						TrackListener callback = new TrackListener(this, item);
						HtmlFetchTask task = new HtmlFetchTask(callback);
						infoTask = task;
						task.execute(new String[] { item.getUri() });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {

						final AssetLoadTask task = new AssetLoadTask(callback);
						infoTask = task;
						try {
							String trackFile = item.getUri();
							// With folder "audio" and URI "a.mp3", the asset opened is
							// "audio/a.mp3"; an empty or null folder leaves the URI as it is.
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if ((folder != null) && (!"".equals(folder)))
								trackFile = folder + "/" + trackFile;

							AssetFileDescriptor afd = getAssets().openFd(
									trackFile);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ioe) {
							// If the asset cannot be opened, the task state is cleared and the
							// info display is posted to run after this method returns.
							ioe.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;

							final Handler handler = this.handler;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this,
										item));
							}
						}
					} else {

						StreamLoadTask task = new StreamLoadTask(callback);
						infoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item, the failure message is posted to the handler instead of
				// being run inline.
				final Handler handler = this.handler;
				if (handler != null) {
					handler.post(new UnableToGetInfoRunnable(this));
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
		// Only managed playlists reload: EXPANDED expands again, SAVED loads with the one-day age,
		// and any other status does nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio170893_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		final String LIST_STATE_KEY = "listState";

		// Kept until onResume, which applies it to the list.
		listState = savedInstanceState.getParcelable(LIST_STATE_KEY);

	}

	@Override
	protected void onResume() {
		super.onResume();

		ListView lv = getListView();
		if (listState != null) {
			lv.onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.onResume(this);
		

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
		final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
		final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
		final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
		final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
		final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
		final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
		final String TRACK_INFO_SCROLL_POSITION_KEY = "TrackInfoScrollY";

		final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
		final String LAST_BAD7_HTML_KEY = "LastBad7Html";
		final String LIST_STATE_KEY = "listState";
		final String STATUS_TEXT_KEY = "StatusText";
		final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
		final String START_PROGRESS_AFTER_CREATE_OPTMENU_KEY = "StartProgressWhenActionReady";
		final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

		ListView lv = (ListView) getListView();
		listState = lv.onSaveInstanceState();
		outState.putParcelable(LIST_STATE_KEY, listState);

		if (pendingTrackItem != null) {
			AudioItem item = pendingTrackItem;

			outState.putParcelable(GETTING_TRACK_INFO_KEY, item);
		}

		outState.putString(LAST_BAD7_HTML_KEY, lastHtml);

		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is written only while the dialog is showing; otherwise the key is
		// absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_POSITION_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_AFTER_CREATE_OPTMENU_KEY, progressPending);

		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
	
		ActionBar ab = this.getSupportActionBar();
		UiHelper.updateActionBar(ab, themeId);

		// The default play mode is read from preferences again on every start.
		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// Only one bind of the audio service is requested until onStop clears both flags.
		if ((!serviceConnected) && (!bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent("com.dorvarel.qiraatalquran.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start and unbound on every stop; its connection loads
		// this screen's cache file.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);

		// Receivers are created only when null; onStop unregisters them and sets them to null, so
		// each start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio170893$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter isf = new IntentFilter(
					"com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");

			isf.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");

			isf.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio170893$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, isf);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Radio170893$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the time, title and buttons up to date with whatever the service is already
		// doing.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A managed playlist is saved on stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable
			&& (!Radio170893_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if ((loadTask != null)) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceConnected || bindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
		}

		unbindService(cacheConnection);
		dirty = false;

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

		// These views are set to null, so later calls look them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);

	}

	@Override
	protected void onUserLeaveHint() {

		AudioService service = audioService;
	}

	/**
	 * The mode is applied to both the screen's playlist and the service's playlist, then saved
	 * under PLAYLIST_MODE. A toast appears only for a non-empty message, and menu actions pass
	 * null.
	 */
	private void setPlaylistMode(PlaylistMode mode, String msg) {
		Playlist list = playlist;
		if (list != null) {
			list.setPlaylistMode(mode);
		}
		AudioService s = audioService;
		list = (s != null) ? s.getPlaylist() : null;
		if (list != null)
			list.setPlaylistMode(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.dorvarel.qiraatalquran.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}


	/**
	 * REPEAT_MODE saved here is the value the repeat button reads to pick the next step.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		AudioService s = audioService;
		if (s != null)
			s.setRepeatMode(mode);
		Playlist list = playlist;
		if (list != null) {
			list.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.dorvarel.qiraatalquran.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}

	/**
	 * Exactly one of play and pause is visible; pause is shown only when a track is loaded and the
	 * service plays this playlist.
	 */
	void updatePlayPauseButtons(boolean trackLoaded) {
		boolean enable = trackLoaded && isPlayingFromPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enable)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enable)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The first visible row and its top offset are saved; a row 5 scrolled 20 px up is saved as 5
	 * and -20, which setSelectionFromTop(5, -20) restores.
	 */
	private void savePlayerState() {

		int index = this.getListView().getFirstVisiblePosition();
		View v = this.getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", index);
				ed.putInt("listTop", top);

				Playlist list = playlist;
				if (list != null) {
					ed.putString("playerState", list.getPlayerState().name());
					ed.putInt("currentTrack",
							list.getCurrentIndex());
				}
				ed.commit();
			}
		}

	}

	/**
	 * A null URL gives false, so no fetch starts.
	 */
	boolean hasNewHtml(String url) {
		return ((url != null) && (!url.equals(lastHtml)));
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the service maps it to.
	 */
	boolean isCached(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	final void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the saved instance state holds
		// the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony being present.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private Intent createShareIntent() {
		final String MIMETYPE_PLAIN_TEXT = "text/plain";

		String title = "";

		// The service's current track is preferred. Its now-playing text is used unless it is the
		// no_track string, and the URI is appended when the item shows it. Otherwise the
		// playlist's current item is labelled, and if all else is empty the station name is used.
		AudioService s = audioService;
		if ((s != null) && (s.hasCurrentTrack())) {
			String nowPlaying = s.getNowPlayingText();
			if ((nowPlaying != null) && (nowPlaying.length() > 0)
					&& (!nowPlaying.equals(getString(R.string.no_track)))) {
				title = getString(R.string.listening_to, nowPlaying);
			}

			AudioItem item = s.getCurrentItem();
			if ((item != null) && (item.showsUri())) {
				if (title.length() > 0)
					title += " ";
				title += item.getUri();
			}
		} else {
			Playlist playlist = this.playlist;
			if ((playlist != null)
				&& (playlist.getCurrentIndex() != -1)) {
				title = buildTrackLabel(playlist.getCurrentItem());
			}
		}

		if (title.length() == 0) {

			title = getString(R.string.listening_to,
					UiHelper.getStationName(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(MIMETYPE_PLAIN_TEXT);
		intent.putExtra(Intent.EXTRA_TEXT, title);
		return intent;
	}

	/**
	 * The manager answers with a loaded or not-loaded broadcast, which the playlist receiver
	 * handles.
	 */
	private void loadPlaylist(long maxPlaylistAge) {

		Intent i = new Intent(
				"com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.action.LOAD", null,
				this, Radio170893_PlaylistManager.class);
		i.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170893_playlist.json");
		i.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(i);
	}

	private void showRefreshProgress() {

		// Before the menu exists, the request is remembered in progressPending instead of being
		// dropped.
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressPending = false;
	}

	void updateListAdapter(ListView lv) {
		if (lv != null) {

			// The adapter is created once and later only given the new playlist; then the scroll
			// position saved by savePlayerState is restored.
			if (this.getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio170893));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this
						.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(index, top);
			}

			// Track 0 is started when the service is stopped, or when it is paused on a different
			// playlist. The flag is cleared only when both the playlist and the service exist.
			if (pendingPlaylistSync && (playlist != null) && (audioService != null)) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped())
						|| ((audioService.isPaused()) && (!same))) {
					playTrack(0);
				}
				pendingPlaylistSync = false;
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's
	 * current track and playback state where the playlists match.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		AudioService service = audioService;
		if ((service != null) && (newPlaylist != null)) {
			Playlist svcPlaylist = service.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// When the service already holds the screen's current object, no track mapping is
				// needed. A service playlist with different content makes the method return
				// without handing anything over.
				if (!svcPlaylist.isSameInstance(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist))
						return;
					int trackPos = svcPlaylist.getCurrentIndex();
					// When the service's index no longer matches its current item, the item is
					// searched in the new list, first as an item and then by URI; a track at
					// service index 2 that is now 4th in the new list gives 4.
					if ((trackPos == -1) || (!AudioItem.isSame(
							svcPlaylist.getItem(trackPos), service.getCurrentItem()))) {
						AudioItem trackItem = service.getCurrentItem();
						if (trackItem != null) {
							trackPos = newPlaylist.indexOf(trackItem);
							if (trackPos == -1)
								trackPos = newPlaylist.indexOfUri(trackItem.getUri());
						} else {
							trackPos = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackPos))
						newPlaylist.setCurrentIndex(trackPos);
				}
				// The service's playback state is copied, so the new list shows playing or paused
				// correctly; without a service playlist the list is handed over without it.
				newPlaylist.setPlaybackState(service.getState());
			}
			service.setPlaylist(newPlaylist);
			service.updatePlaylist();
		}
	}

	final void savePlaylist() {
		Intent i = new Intent(
				"com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.action.SAVE", null,
				this, Radio170893_PlaylistManager.class);
		i.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170893_playlist.json");
		// The playlist is passed through the manager's static setter before the service starts,
		// because the intent carries only the file name.
		Radio170893_PlaylistManager.setPlaylist(playlist);
		startService(i);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources.
	 */
	final void expandPlaylist() {
		Intent i = new Intent(
				"com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio170893_PlaylistManager.class);
		// Only the name and modes are set here; the tracks come from the resource ids placed in
		// the extras.
		Playlist list = new PlaylistBuilder(this)
		.setName("Radio170893/radio_playlist_610289_137436_170893")
		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
		.setOwner(this.getClass().getName()).build();
		if (list != null) {
			Radio170893_PlaylistManager.setPlaylist(list);
			i.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio170893_track_files);
			i.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio170893_track_titles);
			i.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio170893_track_descriptions);
			i.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio170893_track_types);
			i.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170893_playlist.json");
			i.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(i);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		// The screen's playlist is preferred, then the service's mode, and SEQUENTIAL is used when
		// neither exists.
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

	void playTrack(int position) {
		Playlist list = playlist;
		if (list != null)
			list.setCurrentIndex(position);
		// The list adapter must already be set, since getItem is called on it with no null check.
		AudioItem t = (AudioItem) getListAdapter().getItem(position);
		if (t != null) {
			AudioService service = audioService;
			if (service != null) {

				service.setPlaylist(playlist);
				service.updatePlaylist();

				service.setAutoResume(false);

				Intent i = new Intent(service.getPlayAction(), null, this,
						service.getClass());
				i.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", position);
				startService(i);
				// The title view is dropped, so updateNowPlaying sets the new title. When the
				// service is not connected, the same play intent is also used to bind.
				trackTitleView = null;
				if (!serviceConnected) {
					bindRequested = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// A single Toast is reused, so a new message replaces the old one instead of queuing
			// behind it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The task state is cleared before display, and the display runs later on the main handler.
	 */
	void showTrackInfo(AudioItem pendingItem, TrackMetadata metadata) {
		infoTask = null;
		pendingTrackItem = null;

		if (handler != null)
			handler.post(new LoadTrackRunnable(this,
					pendingItem, metadata));
	}

	void displayTrackInfo(AudioItem pendingItem, TrackMetadata metadata) {
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String separator = System.getProperty("line.separator");
			// A song title "X" on item "Station" gives "Station", two line separators, then "X".
			// The statistics block holds five lines, starting with online when the status is
			// non-zero.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = pendingItem.getTitle() + separator + separator
						+ metadata.getSongTitle();
			} else {
				trackInfoTitle = pendingItem.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = pendingItem.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = pendingItem.getDescription();
	}

	final boolean isPlayingFromPlaylist() {
		boolean result = false;

		AudioService service = audioService;
		Playlist list = playlist;
		if ((service != null) && (list != null)) {
			// Compares with isSameAs, so a different object with matching content still counts.
			result = list.isSameAs(service.getPlaylist());
		}
		return result;
	}

	final void updateNowPlaying() {
		AudioService service = audioService;
		if ((service != null) && isPlayingFromPlaylist()) {

			if (service.hasCurrentTrack()) {
				// The title is set only while the title view is null, as it is after onStop or
				// playTrack.
				if (trackTitleView == null) {
					setTrackTitle(service.getNowPlayingText());
				}

				int pos = service.getPosition();
				// A position of -1 shows "0:00"; while playing, progressUpdater is queued one
				// second later.
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}

				if (service.isPlaying()) {

					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}

			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(service.isPlaying());

		}

	}

	static RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}
}
