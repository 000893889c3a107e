/*
 * Drives a single radio station screen: a list of tracks with play, pause and stop buttons, a
 * per-track context menu, a share action and a track info dialog. The screen keeps its own
 * Playlist, built at once from resource arrays or loaded or expanded later through
 * Radio170897_PlaylistManager. It works with an AudioService reference and an AudioCacheService
 * reference, and it checks both for null before using them. onStart binds both services and
 * registers three broadcast receivers that call back into this class's package-visible fields and
 * methods, and onStop unbinds and unregisters them. Track info is fetched by a background task
 * started in onPrepareDialog. Its results are posted through the main-thread handler into the
 * trackInfo fields, which the dialog reads when it is next prepared.
 */
package com.dorvarel.qiraatalquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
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

public class Radio170897 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * This is the refresh menu item while one exists. It is null before the menu is built or when
	 * the refresh action was removed, and in that case a spinner request is kept in
	 * refreshSpinning instead.
	 */
	private  MenuItem refreshItem;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * This is true when the track resources call for expansion through the playlist manager. It
	 * decides whether onRestart and onStop talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * The flag is set when the spinner was asked for before refreshItem existed.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * This is the list scroll state taken in onRestoreInstanceState; onResume applies it once and
	 * then clears it.
	 */
	private Parcelable listState;
	private boolean retainingConfig;
	private ImageView backgroundView;
	/**
	 * This decides whether the options menu keeps the refresh action. It is set true only for an
	 * expandable playlist.
	 */
	private boolean showRefresh;
	private View trackInfoView;
	
	/**
	 * Returned by logStatus.
	 */
	private static boolean sEnabled = true;
	private static ThemeProvider sThemeHelper;
	
	static {
		// It is shared by all instances; onCreate passes its get(this, "list") result to
		// UiHelper.setupActionBar.
		sThemeHelper = new ThemeProvider();
	}

	/**
	 * -1 means not yet resolved. onCreate fills it from UiHelper, and both the action bar theme
	 * and the station-name fallback in share texts use it.
	 */
	int themeIndex = -1;
	/**
	 * Constructs the "listening to" text for a given audio item.
	 * 
	 * @param item The audio item for which to construct the title.
	 */
	private String buildTitle(AudioItem item) {
		// Builds "title (format, category, surah) uri" inside the listening_to string, leaving out
		// empty parts. Example: title "A", format "MP3", empty category, surah "B" gives "A (MP3,
		// B)". A null item, or one with no title and no URI, gives "".
		String title = "";
		
		String format = "";
		String category = "";
		String surah = "";
		
		if (item != null) {
			title = item.getTitle();
			
			// Without a title, only the URI is used, and the parenthesised parts and the showsUri
			// suffix are skipped.
			if (title == null || title.length() <= 0) {
				title = item.getUri();
				if (title == null || title.length() <= 0) {
					title = "";
				} else {
					title = item.getUri();
				}
			} else {
				boolean hasFormat = false;
				boolean hasCategory = false;
				boolean hasSurah = false;
	
				// getArtist, getAlbum and getYear supply the format, category and surah parts.
				format = item.getArtist();
				category = item.getAlbum();
				surah = item.getYear();
	
				if (format != null && format.length() > 0) {
					hasFormat = true;
				}
				if (category != null && category.length() > 0) {
					hasCategory = true;
				}
				if (surah != null && surah.length() > 0) {
					hasSurah = true;
				}
	
				if (hasFormat || hasCategory || hasSurah) {
					title = title + " (";
					if (hasFormat) {
						title = title + format;
						if (hasCategory) {
							title = title + ", " + category;
						}
						if (hasSurah) {
							title = title + ", " + surah;
						}				
					} else if (hasCategory) {
						title = title + category;
						if (hasSurah) {
							title = title + ", " + surah;
						}
					} else if (hasSurah) {
						title = title + surah;
					}
					title = title + ")";
				}
					
				// When showsUri is true, the URI is appended after a single space.
				if (item.showsUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.getUri();
				}
			}
		}
	    
		// An empty title stays empty rather than becoming a bare listening_to string, so callers
		// can fall back to the station name.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}
    
    /**
     * This chooses in onCreateOptionsMenu between wiring the share action provider and removing
     * the share item. It starts false and is not changed anywhere in this class.
     */
    private boolean showShareAction = false;
    
	/**
	 * This is the cached title view. playTrack and onStop clear it so that the next setTrackTitle
	 * looks it up again.
	 */
	private TextView trackTitleView;
	
	/**
	 * Sets the selected audio item to be the ringtone, notification sound, or alarm sound.
	 * 
	 * @param position The position (within the playlist) of the item to be set.
	 * @param type The type of sound: ringtone, notification sound, or alarm sound.
	 */
	private void setAsSound(int position, int type) {
		// No request is sent unless external storage reports MEDIA_MOUNTED.
		boolean externalStorageAvailable = false;
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			externalStorageAvailable = true;
		}

		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = null;
				// An out-of-range position leaves item null and leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						// Can't set live streams as ringtones.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// A device with no phone radio may still set notification and alarm
						// sounds, but not a ringtone.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							// The item, the playlist folder and the sound type travel to
							// SetRingtoneService as extras. SetRingtoneReceiver, registered in
							// onStart, listens for its RINGTONE_SET and ERROR broadcasts.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();				
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other value throws
	 * IllegalArgumentException, and the three callers in this class pass only TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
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
	
	/**
	 * onPrepareDialog fills the track info dialog only while this is set, and the flag is saved
	 * and restored across recreation.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Loads the saved playlist through the playlist manager.
	 * 
	 * @param staleTime The maximum age, in milliseconds, of a saved playlist that may be used.
	 */
	private void loadPlaylist(long staleTime) {
		// savePlaylist and expandPlaylist pass the same file name, so load, save and expand all
		// act on one stored playlist.
		Intent loadListIntent = new Intent("com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.action.LOAD", null, this, Radio170897_PlaylistManager.class);
		loadListIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170897_playlist.json");
		// onCreate passes 86,400,000 ms (24 hours), or 0 when track info was showing or pending;
		// onRestart always passes 86,400,000.
		loadListIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTime);
		startService(loadListIntent);
	}
	
	/**
	 * This connection is used for the AudioService binding. The same object is passed to
	 * bindService in onStart and playTrack and to unbindService in onStop.
	 */
	private ServiceConnection serviceConnection = new AudioServiceConnection170897(this);
	
	/**
	 *	Rebuilds the track list in the UI.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			// The adapter is created once and afterwards only given the new playlist, so the
			// ListView keeps one adapter across reloads.
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio170897);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// This restores the first visible row and its pixel offset that savePosition
				// stored; both default to 0, the top of the list.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Playback starts at track 0 only if the service is stopped, or paused on some other
			// playlist. The flag is cleared only once the service is present, so with no service
			// it waits for a later call.
			if (restorePending && playlist != null) {
				if (audioService != null) {				
					boolean playlistOnService = false;
					playlistOnService = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playlistOnService))  {
						playTrack(0);
					}
					restorePending = false;
				}
			}
		}
	}
	
	/**
	 * This task is cancelled and cleared in onStop.
	 */
	private CacheSyncTask170897 infoTask;
	
	boolean restorePending;
	
	/**
	 * Each use in this class sits behind a null check, or behind isPlayingThisPlaylist, which
	 * includes one. onDestroy sets it back to null.
	 */
	AudioService audioService;
	/**
	 * Together, serviceBound and bindRequested keep onStart from binding twice and let onStop
	 * unbind a bind that is still pending.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * This is the AudioCacheService connection. onStart binds it and onStop unbinds it without
	 * checking any flag.
	 */
	private ServiceConnection playerConnection = new CacheServiceConnection170897(this);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
		return;
	}
	
	/**
	 * The view is found once and cached. If the layout has no time_current view, the call does
	 * nothing.
	 */
	void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}
	

	/**
	 * The last title is kept even when no view exists. It is saved in onSaveInstanceState, and the
	 * receivers compare it with the no_track string.
	 */
	String statusText;
	final void setTrackTitle(String statusText) {
		
		this.statusText = statusText;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * This is the screen's own playlist, replaced when the manager delivers a loaded or expanded
	 * one. It may be null until then.
	 */
	Playlist playlist;
	CacheStore playlistTask;
	
	/**
	 * Builds a named playlist with no tracks added here, the current playlist mode and repeat OFF.
	 * It passes that playlist to the manager and asks the manager to fill it from the four track
	 * resource arrays and save it. The spinner then stays on until PlaylistManagerReceiver handles
	 * EXPANDED or ERROR_EXPANDING.
	 */
	final void expandPlaylist() {
		PlaylistBuilder builder = new PlaylistBuilder(this);
	    Intent expandListIntent = new Intent("com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio170897_PlaylistManager.class);
	    // This local variable shadows the field. The field changes only when
	    // PlaylistManagerReceiver takes the manager's result.
	    Playlist playlist = builder
	    	.setName("Radio170897/radio_playlist_610289_137436_170897")
	    	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
	    	.setPlaylistMode(getPlaybackMode())
	    	.setRepeatMode(RepeatMode.OFF)
	    	.setOwner(getClass().getName())
	    	.build();

	    // If build returns null, a toast is shown and the list is redrawn with the existing
	    // playlist.
	    if (playlist != null) {
			// The playlist reaches the manager through its static setter rather than as an intent
			// extra.
			Radio170897_PlaylistManager.setPlaylist(playlist);
			expandListIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", R.array.Radio170897_track_files);
			expandListIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio170897_track_titles);
			expandListIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio170897_track_descriptions);
			expandListIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio170897_track_types);
			expandListIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170897_playlist.json");
			expandListIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandListIntent);		
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Prefers the screen's playlist, then the service's mode, and returns SEQUENTIAL when neither
	 * exists.
	 */
	final PlaylistMode getPlaybackMode() {
		PlaylistMode result;

		result = null;
		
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
	 * Stores the first visible row and the pixel top of the first child view (0 when the list has
	 * none) in this activity's private preferences, where refreshList reads them back. When a
	 * playlist exists, it also stores the player state name and the current index.
	 */
	private void savePosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * This is true only when both the service and the playlist exist and isSameAs matches. It does
	 * not look at whether audio is playing; updatePlayButtons combines it with isPlaying.
	 */
	final boolean isPlayingThisPlaylist() {
	    boolean result = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				result = true;
			}
		}
	    return result;
	}

	/**
	 * Telephony is assumed when no TelephonyManager is returned; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean result = true;
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Builds the share text from the service's current track when it has one, otherwise from the
	 * screen's current playlist item. When both give nothing, it falls back to listening to the
	 * station name.
	 */
	private Intent buildShareIntent() {
        String nowListening = "";

        if (audioService != null && audioService.hasCurrentTrack() == true) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0) {
				// The no-track placeholder is never shared as a title.
				if (!trackTitle.equals(getString(R.string.no_track))) {
					nowListening = getString(R.string.listening_to, trackTitle);
				}
			}
			AudioItem currentItem = audioService.getCurrentItem();
			// When showsUri is true, the URI is added after a space, as buildTitle does.
			if (currentItem != null && currentItem.showsUri()) {
				if (nowListening.length() > 0) {
					nowListening += " ";
				}
				nowListening += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowListening = buildTitle(playlist.getCurrentItem());
        }


        if (nowListening.length() == 0) {
        	nowListening = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
        }

        String shareText = nowListening; 

        Intent result = new Intent(Intent.ACTION_SEND);
		result.setType("text/plain");
		result.putExtra(Intent.EXTRA_TEXT, shareText);
		return result;
    }

	/**
	 * Removes the spinner and clears any pending request, so a later menu rebuild does not restart
	 * it.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshSpinning = false;
		return;
	}

	/**
	 * With the menu item present, the spinner is shown at once and nothing is left pending.
	 * Without it, the request is remembered in refreshSpinning for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
		return;
	}
	
	/**
	 * Does nothing unless the service holds this playlist. The title is taken from the service
	 * only when trackTitleView is null, which is the case after playTrack or onStop clear it.
	 */
	final void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				// A position of -1 shows 0:00.
				if (seekPos != -1) {
					setTimeText(TimeFormatter.format(seekPos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					// While audio is playing, positionUpdater is posted once, to run 1000 ms
					// later.
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	/**
	 *	Called when audio starts or stops.
	 */
	void updatePlayButtons(boolean isPlaying) {
		boolean isPlayingThisStream;
		// The pause button shows only when audio is playing and the service holds this playlist;
		// in every other case the play button shows instead.
		isPlayingThisStream = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisStream) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);				
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisStream) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * This is package-visible for AudioServiceReceiver. onStop clears it, and the Stopped handler
	 * looks it up again.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	
	/**
	 * AudioServiceReceiver starts it on Paused and stops it on Preparing, Playing and Stopped. Its
	 * task is built on this activity.
	 */
	ProgressTimer progressController = new ProgressTimer(new BlinkTask170897(Radio170897.this));
	
	/**
	 * updateNowPlaying posts this one second after it sees audio playing.
	 */
	Runnable positionUpdater = new ProgressUpdater170897(Radio170897.this);

	/**
	 * Clears the running task and the pending item, then posts a ShowMetadataRunnable so that the
	 * display work runs on the handler's thread.
	 */
	void showMetadata(AudioItem item, TrackMetadata metadata) {
		ShowMetadataRunnable runnable = null;
		infoLoader = null;
		pendingItem = null;
		if (handler != null) {
			runnable = new ShowMetadataRunnable(Radio170897.this, item, metadata);
			handler.post(runnable);
		}		
	}
	
	/**
	 * Fills in the track info fields from the item and its stream metadata, if any.
	 */
	void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// TrackMetadata.empty() is compared by identity. Both branches call item methods, so item
		// must not be null.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			// A nonzero getStatus reads as online. Example: status 1 with 5 current, 4 unique, 9
			// peak and 20 max listeners and bitrate 128 gives five lines: online, then the
			// current/unique, peak, max and bitrate strings.
			String lineSeparator = System.getProperty("line.separator");
			// The stream's song title goes two line separators below the item title.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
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
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied here, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * Returns true if the given item has already been downloaded to the cache.
	 */
	boolean isCached(String uri) {
		// Returns false when the cache service is not connected or the URI is null or empty.
		// Otherwise it checks whether a file exists at cacheService.getPath(uri).
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}
	
	/**
	 * The handler is created with the activity on the main thread, and track info results are
	 * posted through it.
	 */
	final private Handler handler = new Handler();

	private int lastRotation = -1;
	
	/**
	 * Hands a newly loaded playlist to the service. When the service already holds
	 * the same playlist, the track that is on deck or playing stays on deck.
	 * @param playlist The new playlist to load.
	 */
	void applyPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// When the service holds some other object than the screen's previous playlist,
				// the new one is handed over only if isSameAs matches. A different playlist
				// returns early, and the service keeps its own.
				if (!oldPlaylist.isSameInstance((Object)this.playlist)) {
					// This is a different playlist from the one we started with.
					if (oldPlaylist.isSameAs(playlist)) {
						int oldOnDeck = oldPlaylist.getCurrentIndex();
						// The service's index is kept only if the item at that index is the item
						// the service reports as current. Otherwise the playing item is looked up
						// in the new list, first by item and then by URI.
						if (oldOnDeck == -1 || !AudioItem.isSame(oldPlaylist.getItem(oldOnDeck), audioService.getCurrentItem())) {
							// Look up the track that's currently playing, if any.
							AudioItem playingTrack = audioService.getCurrentItem();
							if (playingTrack != null) {
								oldOnDeck = playlist.indexOf(playingTrack);
								if (oldOnDeck == -1) {
									oldOnDeck = playlist.indexOfUri(playingTrack.getUri());
								}
							} else {
								oldOnDeck = -1;
							}
						}
						// Load the new list with the track that's currently playing, if any, on deck.
						if (playlist.isValidIndex(oldOnDeck)) {
							// An index of -1, or one outside the list, leaves the new playlist's
							// own current index in place.
							playlist.setCurrentIndex(oldOnDeck);
						}
					} else {
						return;
					}
				}
				// The new playlist takes the service's playback state before the service is given
				// it.
				playlist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
		}
	}
	
	/**
	 * Puts the current playlist in the manager's static slot and asks the manager to write it
	 * under the shared JSON file name. onStop calls this unless the manager is already saving.
	 */
	final void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.action.SAVE", null, this, Radio170897_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170897_playlist.json");
		Radio170897_PlaylistManager.setPlaylist(playlist);
		startService(savePlaylistIntent);
	}
	
	/**
	 * Applies the mode to both the screen's playlist and the service's playlist and stores its
	 * name under PLAYLIST_MODE. It shows msg only when msg is non-empty.
	 */
	private void setPlaylistMode(PlaylistMode mode, String msg) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		if (audioService != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				oldPlaylist.setPlaylistMode(mode);
			}
		}
		// This preferences file is opened by name, unlike the getPreferences file that holds the
		// list position.
		SharedPreferences settings = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The REPEAT_MODE value stored here is what the repeat indicator in onClick reads to pick the
	 * next mode.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences settings = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private Toast toast = null;

	/**
	 * One Toast object is reused, so quick mode changes replace the message instead of queuing new
	 * toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Sets the playlist's current index. With a service present, it then gives the service the
	 * playlist and starts the service's play action for that index with auto-resume off. With no
	 * service, it only moves the index.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		// The adapter's item is fetched only to check that it is non-null; the service is sent the
		// index, not the item.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				audioService.setAutoResume(false);
				Intent intent = new Intent(this, audioService.getClass());
				intent.setAction(audioService.getPlayAction());
				intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the title view makes updateNowPlaying take the title from the service.
				trackTitleView = null;
				// When the service is not yet bound, the play intent doubles as the bind intent,
				// and bindRequested keeps onStart from binding again. When it is bound, the
				// display is refreshed at once.
				if (serviceBound == false) {
					bindRequested = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}
    
	/**
	 * The menu item id carries the row position and the group id carries the action, and
	 * listOffset turns the row into a playlist index. Groups not listed go straight to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int groupId = -1;
		boolean result = false;
		
		int offset = item.getItemId();
		// An item id of -1 is treated as no row and passed to the superclass.
		if (offset != -1) {
			int selectedIndex = listOffset + offset;
			groupId = item.getGroupId();
    		AudioItem selectedItem = null;
			switch (groupId) {
			case CM_RINGTONE:
				// Each sound action is gated by the same flag that onCreateContextMenu checks
				// before offering the entry.
				if (ringtoneAllowed) {
					setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case CM_NOTIFICATION:
				if (notificationAllowed) {
					setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case CM_ALARM:
				if (alarmAllowed) {
					setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			// Shares one item's title, falling back to the station name when buildTitle gives
			// nothing.
			case CM_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						selectedItem = playlist.getItem(selectedIndex);
						if (selectedItem != null) {
					        String nowListening = buildTitle(selectedItem); 
					        String shareText = nowListening; 
					        if (shareText.length() == 0) {
					        	shareText = getString(R.string.listening_to, 
			        				UiHelper.getStationName(this, themeIndex));
					        }
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();				
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
					}
					
			        if (shareIntent != null) {
					    startActivity(shareIntent);
			        }
				}
				break;

			// Downloads go to the bound cache service, or through an AudioCacheService DOWNLOAD
			// intent when it is not bound. Live streams and items that are not downloadable are
			// skipped.
			case CM_DOWNLOAD_AND_PLAY_ITEM:
				if (playlist != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						if (selectedItem.isDownloadable() && !(selectedItem.getTrackType().isLiveStream())) {
							if (cacheService != null) {
								// The third argument matches the AUTOPLAY extra of the intent
								// path: true here, false for the plain download below.
								cacheService.downloadFile(selectedItem.getUri(), false, true);
							} else {
								Intent cacheIntent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", selectedItem.getUri());
								cacheIntent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
				}
				break;

			case CM_DOWNLOAD_AUDIO_ITEM:
				if (playlist != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						if (selectedItem.isDownloadable() && !(selectedItem.getTrackType().isLiveStream())) {
							if (cacheService != null) {
								cacheService.downloadFile(selectedItem.getUri(), false, false);
							} else {
								Intent cacheIntent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", selectedItem.getUri());
								cacheIntent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
				
			case CM_TRACK_INFO:
				if (playlist != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						boolean isStream = selectedItem.getTrackType().isLiveStream();
						// onPrepareDialog reads pendingItem to start the fetch for
						// DIALOG_GET_TRACK_INFO.
						pendingItem = selectedItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
				
			case CM_REMOVE_CACHED_FILE:
				// Unlike CM_DELETE_FROM_CACHE, this action does nothing when the cache service is
				// not bound.
				if (playlist != null && cacheService != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						cacheService.deleteItem(selectedItem.getUri());
					}
				}
				break;
				
			case CM_DELETE_FROM_CACHE:
				if (playlist != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.getUri());
						} else {
							Intent deleteIntent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", selectedItem.getUri());
							startService(deleteIntent);				
						}
					}
				}
				break;
				
			case CM_PLAY_ITEM:
				playTrack(selectedIndex);
				break; 
				
			case CM_PLAY_ITEM_NOTIFY_ONLY:
				playTrack(selectedIndex);
				break; 
				
			case CM_PAUSE_ITEM:
				if (audioService != null && playlist != null) {				
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist)) {
						// Pause and stop act only when the service holds this playlist and the
						// chosen row is its current track.
						if (playlist.isCurrentIndex(selectedIndex)) {
							// Selected the current track.
							audioService.updatePlaylist();
							audioService.setAutoResume(false);
							Intent intent = new Intent(this, audioService.getClass());
							intent.setAction(audioService.getPauseAction());
							startService(intent);
						}
					}
				}
				break;
				
			case CM_STOP_ITEM:
				if (audioService != null && playlist != null) {				
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist)) {
						if (playlist.isCurrentIndex(selectedIndex)) {
							// Selected the current track.
							audioService.updatePlaylist();
							audioService.setAutoResume(false);
							Intent intent = new Intent(this, audioService.getClass());
							intent.setAction(audioService.getStopAction());
							startService(intent);
						}
					}
				}
				break;
				
			case CM_BOOKMARK_ITEM:
				// Resets the chosen item's saved progress to 0 in the cache service, releasing the
				// player first when the item is the service's current track. The list is redrawn
				// only when that branch ran or the cache service was present.
				if (audioService != null && playlist != null) {				
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean reload = false;
					if (playlist.isSameAs(servicePlaylist)) {
						if (playlist.isCurrentIndex(selectedIndex)) {
							// Selected the current track.
							reload = true;
							audioService.updatePlaylist();
							audioService.setAutoResume(false);
							audioService.releasePlayer();
						}
					}
					if (reload) {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(selectedIndex), 0);
						}
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(selectedIndex), 0);
						reload = true;
					}
					if (reload) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}				
				}
				break; 
				
			default:
				return super.onContextItemSelected(item);
			}

			result = true;

		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Android calls this once per id and calls onPrepareDialog on every show, so the dialog
	 * contents are filled there, not here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.create(this);
			break;
			
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach
			// its fields and its scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
		        .setTitle(R.string.track_info_dialog_title)
		        .setView(trackInfoView)
		        .setPositiveButton(android.R.string.ok, new DialogOkListener(this))
		        .setOnCancelListener(new DialogCancelListener170897(this))
		        .create();
			break;

		case DIALOG_GET_TRACK_INFO:
			dialog = new ProgressDialog(this);
			ProgressDialog progress = (ProgressDialog) dialog;
		
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog is handled by CancelTaskListener170897, which is
			// built on this activity.
			progress.setOnCancelListener(new CancelTaskListener170897(this));
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * These strings hold the track info dialog text. setTrackInfo fills them and they are saved
	 * across recreation; a null or empty field hides its section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	
	/**
	 * This is the track info scroll offset. onSaveInstanceState saves it, onCreate restores it,
	 * and updateTrackInfoDisplay resets it to 0.
	 */
	int scrollY;
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section's heading, line and text change together: all three are shown when its
			// string is non-empty and set to GONE otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty title shows the track_has_no_title text instead of hiding the
					// section.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}        		
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutCastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutCastHeading != null) {
						shoutCastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutCastLine != null) {
						shoutCastLine.setVisibility(View.VISIBLE);
					}
					if (shoutCastTextView != null) {
						shoutCastTextView.setText(trackInfoShoutcast);
						shoutCastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutCastHeading != null) {
						shoutCastHeading.setVisibility(View.GONE);
					}
					if (shoutCastLine != null) {
						shoutCastLine.setVisibility(View.GONE);
					}
					if (shoutCastTextView != null) {
						shoutCastTextView.setVisibility(View.GONE);
					}
				}
				
				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descTextView != null) {
						descTextView.setText(trackInfoDescription);
						descTextView.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll runs from a posted ScrollRunnable170897 rather than
							// inline, so it happens after the new description text is set.
							scrollView.post(new ScrollRunnable170897(this, scrollView));
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descTextView != null) {
						descTextView.setVisibility(View.GONE);
					}
				}
				
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// This starts the fetch for pendingItem: live streams through an HTML fetch, assets
			// through their file descriptor, and other tracks by URI.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					// A stream whose URI equals lastBadHtml is not fetched again. It goes straight
					// to showMetadata with TrackMetadata.empty(), which setTrackInfo treats as no
					// metadata.
					if (isNewHtml(item.getUri())) {
						pendingItem = item;
						RadioTrackListener callback = new RadioTrackListener(this, item);
						HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
						infoLoader = htmlTask;
						htmlTask.execute(new String[] {item.getUri()});
					} else {
						showMetadata(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback170897 callback = new TrackInfoCallback170897(this, item);
					if (item.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(callback);
						infoLoader = assetTask;
						try {
							String trackFileName = item.getUri();
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
							String audioFolder = playlist != null ? playlist.getFolder() : null; 
							if (audioFolder != null && !"".equals(audioFolder)) {
								trackFileName = audioFolder + "/" + trackFileName;
							}
							AssetFileDescriptor in = getAssets().openFd(trackFileName);
							assetTask.execute(new AssetFileDescriptor[] {in});
						} catch (IOException e) {
							// If the asset cannot be opened, the task and the pending item are
							// dropped, and a TrackInfoRunnable with the item alone is posted.
							e.printStackTrace();
							infoLoader = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnable(Radio170897.this, item));
							}		
						}
					} else {
						StreamLoadTask streamTask = new StreamLoadTask(callback);
						infoLoader = streamTask;
						streamTask.execute(new String[] {item.getUri()});
					}
				}
			} else {
				// With no pending item, a TrackInfoFailureRunnable is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoFailureRunnable(this));
				}		
			}
		}
	}
	
	
	/**
	 * This is the running track info task. showMetadata and clearTrackInfo drop it, and onDestroy
	 * cancels it.
	 */
	TrackInfoTask infoLoader;
	
	/**
	 * Returns false for null or for the URI last recorded in lastBadHtml.
	 */
	boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	static boolean logStatus() {
		return sEnabled;
	}
	
	static RepeatMode getSavedRepeatMode() {
		return RepeatMode.OFF;
	}
	
	/**
	 * Drops the task reference without cancelling the task.
	 */
	static void clearTrackInfo(Radio170897 radio) {
		radio.infoLoader = null;
	}
	
	/**
	 * Clears only pendingItem; infoLoader is left as it is.
	 */
	static void stopInfoTask(Radio170897 radio) {
		radio.pendingItem = null;
	}
	
	/**
	 * Only resets scrollY to 0.
	 */
	static void updateTrackInfoDisplay(Radio170897 radio) {
		radio.scrollY = 0;
	}

	/**
	 * It is declared volatile, so a write made on another thread is visible to isNewHtml. It is
	 * saved across recreation under LastBad7Html.
	 */
	volatile String lastBadHtml;
	
	/**
	 * This is the item whose info is being fetched. It is saved as a Parcelable, so a recreated
	 * screen comes back with it still pending.
	 */
	AudioItem pendingItem;

	/**
	 * This value is added to list positions to give playlist indexes; it stays 0 in this class.
	 */
	private int listOffset;
	
	/**
	 * Share and refresh are removed unless their flags keep them. refreshItem is recorded here so
	 * that a spinner requested earlier can be shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
            	ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
            	if (shareActionProvider != null) {
            		shareActionProvider.setShareHistoryFileName("share_history.xml");
        	        shareActionProvider.setShareIntent(buildShareIntent());
            	}
    		}
        } else {
        	menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        
		if (showRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		// The music controls stub is inflated with the radio controls layout; if inflate returns
		// null, the stub is hidden.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(-1);
			View inflater = musicControls.inflate();

			if (inflater != null) {
				TextView trackTitle = (TextView)inflater.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// A ColorParser failure is ignored, and the title keeps its default colour.
					try {
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			} else {
				musicControls.setVisibility(View.GONE);
			}
				
		}
		
			// Play, pause and stop clicks all go to onClick.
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
			themeIndex = UiHelper.getThemeIndex(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
				UiHelper.setupActionBar(actionBar, false, sThemeHelper.get(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundView = (ImageView) findViewById(R.id.background_image);
		if (backgroundView != null) {
			ImageLoader.loadImage(backgroundView, getResources(), R.drawable.radio170897_background_image);
		}
		View contentFrosting = findViewById(R.id.background_frosting);
		if (contentFrosting != null) {
			contentFrosting.setBackgroundColor(0x7f333333);
		}
		boolean trackInfoPending;
		// After recreation, the track info, the title, the spinner and the menu flags come back
		// from the bundle. trackInfoPending is true when an item was mid-fetch or the dialog was
		// showing.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String logMessage = "got mLastBad7Html: " + lastBadHtml;
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			showRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		restorePending = false;
		
		// Unless the playlist manager is already busy, load or build the playlist now.
		if (Radio170897_PlaylistManager.isLoading(this) == false) {
			// When the manager is idle, an expandable playlist is loaded from its saved file;
			// anything else is built at once from the four resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio170897_track_types, R.array.Radio170897_track_files);
			if (playlistExpandable) {
				showRefresh = true;
				// 24 * 60 * 60 * 1000L = 86,400,000 ms, one day. With track info showing or
				// pending, the maximum age is 0 instead.
				long staleTime = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(staleTime);
			} else {
				playlist = new PlaylistBuilder(this)
					.setName("Radio170897/radio_playlist_610289_137436_170897")
					.addTracks(this, R.array.Radio170897_track_files, R.array.Radio170897_track_titles, R.array.Radio170897_track_descriptions, R.array.Radio170897_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlaylistMode(getPlaybackMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				refreshList(listView);
			}
		} else {
			// The manager is busy here, so only the menu flags are set for a fresh start, and the
			// spinner resumes if an expansion is running. The playlist itself is left to the
			// broadcast receivers.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio170897_track_types, R.array.Radio170897_track_files);
				showRefresh = playlistExpandable;
			}
			if (Radio170897_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout parent = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, parent);			
	
    	ActivityHelper.init(this);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	lastRotation = display.getRotation();
        }
		
	}

	/**
	 * Entries carry info.position as their item id and their action as their group id, which
	 * onContextItemSelected reads back. Nothing is added for an invalid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int selectedIndex = listOffset + info.position;
		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			AudioItem item = playlist.getItem(selectedIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Track info is offered only when the item is non-null.
				menu.add(CM_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);				
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(CM_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CM_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CM_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CM_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Called when the user taps a button.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			// Play sends the playlist's current index (0 without a playlist) and PLAYER_TYPE 3 to
			// the service.
			case R.id.play:
				if (audioService != null) {				
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent intent = new Intent(this, audioService.getClass());
					intent.setAction(audioService.getPlayAction());
					int selectedTrack = 0;
					if (playlist != null) {
						selectedTrack = playlist.getCurrentIndex();
					}
					intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", selectedTrack);
					intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
					startService(intent);	        			
				}
				break;


			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(this, audioService.getClass());
					intent.setAction(audioService.getPauseAction());
					startService(intent);	            	
				}
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(this, audioService.getClass());
					intent.setAction(audioService.getStopAction());
					startService(intent);
				}
				break;
				
			// Previous and next go to the service when it holds this playlist. Otherwise they only
			// move the screen's own current index and redraw the list.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(this, audioService.getClass());
					intent.setAction(audioService.getPreviousAction());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
					}
				}
				break;
				
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(this, audioService.getClass());
					intent.setAction(audioService.getNextAction());
					startService(intent);
				} else {
					// Load the next track.
					if (playlist != null) {
						playlist.moveToNext(TrackAdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
					}
				}
				
				break;
				
			case R.id.indicator_shuffle_box:
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
				// SEQUENTIAL.
				if (getPlaybackMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat_box:
				// The current repeat mode is read from preferences, not from the playlist, and
				// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. valueOf throws on a stored
				// name that is not a RepeatMode constant.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE)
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
				break;
			}
		}
	}

	/**
	 * Cancels any track info task, drops the service reference and releases the background image's
	 * drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		unbindResources();
	}
	private void unbindResources() {
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		// A negative index is ignored.
		int actualIndex = position + listOffset;
		if (actualIndex >= 0) {
			playTrack(actualIndex);
		}
		super.onListItemClick(listView, v, position, id);
	}

	/**
	 * Items not handled here go to UiHelper.handleMenuItem and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(this, audioService.getClass());
				intent.setAction(audioService.getStopAction());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList can restore it once
			// the new list arrives.
			savePosition();
			expandPlaylist();
			handled = true;
			break;
			
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			// The shuffle items set the mode but leave handled false, so UiHelper and the
			// superclass still receive them.
			handled = false;
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		case R.id.repeat_mode_off:
			// Repeat items count as handled only when a playlist exists; without one they fall
			// through to UiHelper.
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
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if (!handled) {
			if (!UiHelper.handleMenuItem(this, item)) {
				handled = super.onOptionsItemSelected(item);
			} else {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// This writes the list position that refreshList restores later.
		savePosition();
		retainingConfig = false;
	}

	private boolean ringtoneAllowed = false;
	
	private boolean notificationAllowed = false;
	
	private boolean alarmAllowed = false;
	
	boolean cacheLoadNeeded;
	
	private boolean shareAllowed = true;
	
	/**
	 * These are the context menu group ids that onContextItemSelected switches on.
	 */
	private static final int CM_RINGTONE = 1;
	private static final int CM_NOTIFICATION = 2;
	private static final int CM_ALARM = 3;
	private static final int CM_SHARE = 4;
	private static final int CM_TRACK_INFO = 6;
	private static final int CM_DOWNLOAD_AND_PLAY_ITEM = 11;
	private static final int CM_DOWNLOAD_AUDIO_ITEM = 12;
	private static final int CM_REMOVE_CACHED_FILE = 13;
	private static final int CM_DELETE_FROM_CACHE = 19;
	private static final int CM_PLAY_ITEM = 14;
	private static final int CM_PLAY_ITEM_NOTIFY_ONLY = 15;
	private static final int CM_PAUSE_ITEM = 16;
	private static final int CM_STOP_ITEM = 17;
	private static final int CM_BOOKMARK_ITEM = 18;
	
	/**
	 * These are the dialog ids passed to showDialog; CM_TRACK_INFO opens DIALOG_GET_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	private static final int DIALOG_ABOUT = 0;
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is reloaded. A manager status of EXPANDED rebuilds it, SAVED
		// reloads the file, and any other status does nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus startTask = Radio170897_PlaylistManager.readStatus(this);
			if (startTask == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (startTask == PlaylistStatus.SAVED) {
				// The product is computed as an int, 86,400,000, which is well inside the int
				// range, and then widened to long.
				long staleTime = 24 * 60 * 60 * 1000;
				loadPlaylist(staleTime);
			}
		}		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The state is kept for onResume, which runs after this method and applies it to the list.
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
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The dialog scroll offset is read from the live view and saved only while the dialog is
		// shown.
		if (showingTrackInfo && trackInfoView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", showRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		UiHelper.updateActionBar(actionBar, themeIndex);

		// Get this from the settings:
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the AudioService:
		if (serviceBound == false && bindRequested == false) {
			// The START intent with PLAYER_TYPE 3 is used here only to bind.
			bindRequested = true;
			Intent intent = new Intent("com.dorvarel.qiraatalquran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen is started; its connection asks it for
		// this screen's cache file.
		bindService(new Intent(this, AudioCacheService.class), playerConnection, BIND_AUTO_CREATE);

		// Receivers are created and registered only when their field is null. onStop unregisters
		// them and sets the fields back to null, so each start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Listen for notifications from the ringtone service:
			IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
	
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		
		// Brings the time and the buttons up to date in case the service is already connected and
		// on this playlist.
		updateNowPlaying();
	}
	
	AudioCacheService cacheService;

	private PlayerType playerType = PlayerType.STREAM;
	
	boolean keepAlive = false;
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written back unless the manager is already saving.
		if (playlistExpandable && !Radio170897_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		// unbindService is called when bound or while a bind is pending.
		if (serviceBound == true || bindRequested == true) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// playerConnection is unbound without any flag, matching the unconditional bind in
		// onStart.
		unbindService(playerConnection);

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes setTrackTitle and the Stopped handler look them up again
		// after a restart.
		trackTitleView = null;
		
		seekBar = null;
		
		// Clears any spinner, including one that was still pending.
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
}
