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
 * Activity for playing audio tracks from local files or internet audio streams
 * defined in a resource asset and shown in a simple list view.
 */
public class Radio170886 extends SherlockListActivity
	implements View.OnClickListener {
	
	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_VIEW_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_TRUNCATE_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_DOWNLOAD = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
	
	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO_FROM_URL_PROGRESS = 3;
	
	private static boolean defaultsEnabled = true;
	
	// UI
	private static ThemeProvider styler = new ThemeProvider();
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshMenuItem;
	/**
	 * -1 until onCreate resolves the theme.
	 */
	int themeId = -1;
	boolean canInteract;
	
	// Tasks and Threads
	private final Handler handler = new Handler();
	ProgressTimer progressTicker = new ProgressTimer(new BlinkTask(this));
	Runnable timeUpdateTask = new ProgressUpdater(this);
	
	// Services
	AudioService audioService;
	AudioCacheService audioCacheService;

	// Internal data
	Playlist playlist;
	boolean pendingListSync;
	/**
	 * Added to list rows to get playlist indexes. This class never assigns it, so it stays 0.
	 */
	private int listOffset;
	private Parcelable listState;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;
	
	// Activity state
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private PlayerType playerType = PlayerType.STREAM;
	String statusText;
	private Toast toast = null;
	private boolean progressPending;
	private boolean needRefreshAction;
	
	// Service state
	boolean serviceBound = false;
	/**
	 * Set when a bind is started and cleared only in onStop. Together with serviceBound it keeps
	 * onStart from binding twice.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	boolean headerFlag = false;
	
	// Track Info
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	volatile String lastHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	
	// Cache Status
	private CacheRefreshTask loadTask;
	CacheStore playlistTask;
	private boolean showShareAction = false;
	
	// Services
	private ServiceConnection audioConnection = new PlaybackConnection( 
			this );
	private ServiceConnection audioCacheConnection = new CacheConnection( 
			this );

	/**
	 * Updates the PlaylistItem display information based on the current
	 * playback state.
	 */
	final void updateNowPlaying() {
		// Only does stuff if it is now playing a playlist
		if ( audioService != null && isPlayingPlaylist() ) {
			// If the service has a track, we may need to update several
			// things
			if ( audioService.hasCurrentTrack() ) {
				// Set the title if the view hasn't been looked up yet
				if ( trackTitleView == null ) {
					// trackTitleView is null only before the first lookup, or after playTrack or
					// onStop cleared it. The title is therefore rewritten only then, not on every
					// time update.
					setTrackTitle( audioService.getNowPlayingText() );
				}

				// Check the position and set the time indicator
				int position = audioService.getPosition();
				// A position of -1 means there is none yet, and it is shown as "0:00".
				if ( position != -1 ) {
					setCurrentTime( TimeFormatter.format( position ) );
				} else {
					setCurrentTime("0:00"); //$NON-NLS-1$
				}
				
				// Once per second, update time
				if ( audioService.isPlaying() && currentTimeView != null ) {
					// While playing, timeUpdateTask is posted again every 1000 ms on the time
					// view. Nothing is posted when that view has not been looked up.
					currentTimeView.postDelayed( timeUpdateTask, 1000 );
				}
			} else {
				setCurrentTime("0:00"); //$NON-NLS-1$
			}
			
			// Update the Play and Pause buttons to synchronize with this state
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the PlaylistManager to save the playlist to the designated file.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
			"com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.action.SAVE", //$NON-NLS-1$
			null, this, Radio170886_PlaylistManager.class);
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", //$NON-NLS-1$
			"Radio170886_playlist.json"); //$NON-NLS-1$
		// The intent carries only the file name, so the playlist reaches the manager through its
		// static setter. That call must come before startService.
		Radio170886_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the PlaylistManager to expand the playlist from the track resources.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
			"com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.action.EXPAND", //$NON-NLS-1$
			null, getApplicationContext(), Radio170886_PlaylistManager.class);
		Playlist expandable = new PlaylistBuilder(this)
			.setName("Radio170886/radio_playlist_610289_137436_170886") //$NON-NLS-1$
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		// A null build leaves the old playlist in place: a toast is shown and the list is redrawn
		// from the existing playlist.
		if ( expandable != null ) {
			// As in savePlaylist, the list goes through the static setter. The intent names the
			// resource arrays it is filled from and asks for a save once expanding is done.
			Radio170886_PlaylistManager.setCurrentPlaylist(expandable);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", //$NON-NLS-1$
				R.array.Radio170886_track_files);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", //$NON-NLS-1$
				R.array.Radio170886_track_titles);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", //$NON-NLS-1$
				R.array.Radio170886_track_descriptions);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", //$NON-NLS-1$
				R.array.Radio170886_track_types);
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", //$NON-NLS-1$
				"Radio170886_playlist.json"); //$NON-NLS-1$
			intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", //$NON-NLS-1$
				true);
			startService(intent);
			// The indicator is cleared by hideProgress when PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status arrives.
			showProgress();
		} else {
			Toast.makeText(this,
				R.string.unable_to_expand_playlist,
				Toast.LENGTH_LONG).show();
			refreshListView(getListView());
		}
	}

	/**
	 * Sets the shuffle mode on the audio player.
	 * 
	 * @param mode PlaylistMode to set
	 * @param toast Optional message to show
	 */
	private void setPlaylistMode(PlaylistMode mode,  String toast) {
		// Set the mode on the playlist instance(s)
		if ( playlist != null ) {
			// The activity's playlist and the service's playlist may be different objects, so each
			// one gets the mode.
			playlist.setPlaylistMode(mode);
		}
		Playlist p = null;
		if ( audioService != null )
			p = audioService.getPlaylist();
		if ( p != null ) {
			p.setPlaylistMode(mode);
		}
		// The mode is stored under PLAYLIST_MODE. commit() writes synchronously before returning.
		SharedPreferences settings = Radio170886.this
			.getSharedPreferences(
				"com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$
		if ( settings != null ) {
			SharedPreferences.Editor prefs = settings.edit();
			if ( prefs != null ) {
				prefs.putString("PLAYLIST_MODE", mode.name()); //$NON-NLS-1$
				prefs.commit();
			}
		}
		
		// Menu callers pass null, so no toast appears for them.
		if ( toast != null && toast.length() > 0 ) {
			showToast( toast );
		}
	}
	
	/**
	 * Returns the current playlist mode.
	 * 
	 * @return {@code PlaylistMode} indicating the current mode
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		String savedMode = getSharedPreferences(
			"com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE) //$NON-NLS-1$
			.getString("PLAYLIST_MODE", null); //$NON-NLS-1$
		if ( savedMode != null ) {
			mode = PlaylistMode.valueOf(savedMode);
		}
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.getPlaylistMode();
			} else if ( audioService != null ) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Sets the repeat mode on the audio player.
	 * 
	 * @param mode Repeat Mode to set
	 * @param toast Optional message to show
	 */
	private void setRepeatMode(RepeatMode mode,  String toast) {
		if ( audioService != null ) {
			audioService.setRepeatMode(mode);
		}
		if ( playlist != null ) {
			playlist.setRepeatMode(mode);
		}
		// The repeat mode is stored under REPEAT_MODE in the same preferences file as the playlist
		// mode.
		SharedPreferences settings = Radio170886.this
			.getSharedPreferences(
				"com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$
		if ( settings != null ) {
			SharedPreferences.Editor prefs = settings.edit();
			if ( prefs != null ) {
				prefs.putString("REPEAT_MODE", mode.name()); //$NON-NLS-1$
				prefs.commit();
			}
		}
		
		if ( toast != null && toast.length() > 0 ) {
			showToast( toast );
		}
	}
	
	/**
	 * Plays the track at the specified index.
	 * 
	 * @param which Index of the track in the playlist to play
	 */
	void playTrack( int which ) {
		// Select this track in the playlist
		if ( playlist != null )
			playlist.setCurrentIndex( which );

		// which indexes both the playlist and the list adapter, so the two must hold the same
		// items in the same order.
		AudioItem trackItem = (AudioItem) getListAdapter().getItem(which);
		if ( trackItem != null && audioService != null ) {
			
			// Make it so
			audioService.setPlaylist( playlist );
			audioService.updatePlaylist();
			audioService.setAutoResume(false);

			// Restart the player
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass() );
			intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", which); //$NON-NLS-1$
			startService(intent);

			// Update info while we wait
			trackTitleView = null;
			// Clearing trackTitleView makes the next updateNowPlaying rewrite the title for the
			// new track. If no service is bound yet, the play intent doubles as the bind intent,
			// and bindRequested keeps onStart from binding again.
			if ( !serviceBound ) {
				bindRequested = true;
				bindService( intent, audioConnection, BIND_AUTO_CREATE );
			} else {
				updateNowPlaying();
			}
		}
	}
	
	/**
	 * Displays the specified message in a quick toast.
	 *
	 * @param msg String to display
	 */
	private void showToast( String msg ) {
		if ( msg != null && msg.length() > 0 ) {
			// One Toast is reused, so a new message replaces the text on screen instead of
			// queueing behind the last one.
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
			}
			if ( toast != null ) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * Displays the formatted elapsed time in the appropriate {@link TextView}
	 * @param t String containing formatted elapsed time
	 */
	void setCurrentTime( String t ) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(t);
		}
		
	}
	
	/**
	 * Shows either the Play or the Pause button.
	 * 
	 * @param playing true if the current playlist is playing
	 */
	private void updatePlayButtons( boolean playing ) {
		// Pause shows only while this activity's own playlist is the one playing. If another
		// playlist is playing, Play stays visible.
		boolean showPause = playing && isPlayingPlaylist();
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null ) {
			if ( showPause ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null ) {
			if ( showPause ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Ends the paused blinking of the elapsed time and shows it.
	 */
	private void startProgressTicker() {
		// This does nothing until currentTimeView has been looked up.
		if ( progressTicker != null && currentTimeView != null ) {
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Blinks the elapsed time while playback is paused.
	 */
	private void stopProgressTicker() {
		if ( progressTicker != null ) {
			progressTicker.start();
		}
	}
	
	/**
	 * Resets the seek bar and the elapsed time.
	 */
	private void resetProgress() {
		if ( seekBar == null )
			seekBar = (SeekBar)findViewById( R.id.seekbar );
		if ( seekBar != null )
			seekBar.setProgress(0);
		setCurrentTime("0:00"); //$NON-NLS-1$
	}
	
	/**
	 * Gets a user-friendly text representation of the specified sound type.
	 * 
	 * @param type Sound type to return a name, e.g., "ringtone"
	 * @return String containing the sound type in a user-friendly format
	 */
	private String getSoundTypeName( int type ) {
		String name;
		
    	switch ( type ) {
    	case RingtoneManager.TYPE_ALARM:
    		name = getString(R.string.alarm_sound);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		name = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_RINGTONE:
    		name = getString(R.string.ringtone);
    		break;
    	// Only the three RingtoneManager types have names. Any other value throws
    	// IllegalArgumentException.
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type); //$NON-NLS-1$
    	}
		
		return name;
	}
	
	/**
	 * Updates the Now Playing UI with the specified track info.
	 * 
	 * @param title track info formatted for a single TextView
	 */
	final void setTrackTitle( String title ) {
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}
	
	/**
	 * Returns true if the player is currently playing the {@link Playlist} 
	 * associated with this activity instance.
	 * 
	 * @return Boolean indicating the player is playing the current
	 *  playlist
	 */
	final boolean isPlayingPlaylist() {
		return
			audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Returns true if the current device has telephony functionality
	 * and false if it is a WiFi-only device.
	 * 
	 * @return true if the current device has telephony functionality
	 *  and false if it is a WiFi-only device
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);
		// With no TelephonyManager the device counts as having telephony, so the ringtone options
		// stay offered.
		return ( manager == null ||
			manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}
	
	private Intent createShareIntent() {
		String msg = "";
		// The message is chosen in this order. First comes the service's now-playing text, unless
		// it equals no_track, plus the URI when the item shows it. Next is the label of this
		// playlist's selected track. Last is the app title.
		if ( audioService != null && audioService.hasCurrentTrack() ) {
			String songTitle = audioService.getNowPlayingText();
			if ( songTitle != null && songTitle.length() > 0 &&
				 !songTitle.equals(getString(R.string.no_track)) ) {
				msg = getString(R.string.listening_to,
					songTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if ( item != null && item.showsUri() ) {
				if ( msg.length() > 0 )
					msg += " "; //$NON-NLS-1$
				msg += item.getUri();
			}
		} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
			msg = buildTrackLabel(playlist.getCurrentItem());
		}

		// Fall back on show title
		if ( msg.length() == 0 ) {
			String podcastTitle = UiHelper.getStationName(
				this, themeId);
			msg = getString(R.string.listening_to,
				podcastTitle);
		}

		// Push it out
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain"); //$NON-NLS-1$
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		return sendIntent;
	}

	private String buildTrackLabel(AudioItem item) {
		// Cluster the description line
		String descriptionLabel = "";
		if (item != null) {
			descriptionLabel = item.getTitle();
			// An item without a title falls back to its URI, with no artist, album or year
			// appended.
			if (descriptionLabel == null || descriptionLabel.length() <= 0) {
				String itemTitle = item.getUri();
				if (itemTitle != null && itemTitle.length() > 0) {
					descriptionLabel = item.getUri();
				} else {
					descriptionLabel = ""; //$NON-NLS-1$
				}
			} else {
				// Add supporting information
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);
				// The details go into one pair of parentheses, comma-separated, and empty ones are
				// skipped. Artist "A" and year "1999" give "Title (A, 1999)".
				if ( gotArtist || gotAlbum || gotYear ) {
					descriptionLabel += " ("; //$NON-NLS-1$
					if ( gotArtist ) {
						descriptionLabel += artist;
						if ( gotAlbum )
							descriptionLabel += ", " + album; //$NON-NLS-1$
						if ( gotYear )
							descriptionLabel += ", " + year; //$NON-NLS-1$
					} else if ( gotAlbum ) {
						descriptionLabel += album;
						if ( gotYear )
							descriptionLabel += ", " + year; //$NON-NLS-1$
					} else if ( gotYear ) {
						descriptionLabel += year;
					}
					descriptionLabel += ")"; //$NON-NLS-1$
				}
				
				// Append the URI when the item asks for it
				boolean uriShown = item.showsUri();
				if ( uriShown ) {
					if ( descriptionLabel.length() > 0 )
						descriptionLabel += " "; //$NON-NLS-1$
					descriptionLabel += item.getUri();
				}
			}
		}

		// A non-empty label is wrapped in listening_to; an empty label gives an empty string.
		String label = descriptionLabel.length() > 0 ? getString(
			R.string.listening_to,
			descriptionLabel
		) : "";

		return label;
	}

	
	private void refreshListView(ListView view) {
		if ( view != null ) {
			// The adapter is created once, and later calls only swap its playlist. The existing
			// adapter is cast to PlaylistAdapter, so the list must not be given any other adapter.
			if ( getListAdapter() == null ) {
				setListAdapter(new PlaylistAdapter(this, playlist,
					R.layout.audio_list_row_radio170886 ));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if ( adapter != null ) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the last position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				// listIndex and listTop come from saveListState. When nothing was ever saved, both
				// are 0, the top of the list.
				int index = prefs.getInt( "listIndex", 0 ); //$NON-NLS-1$
				int top = prefs.getInt( "listTop", 0 ); //$NON-NLS-1$
				
				ListView listView = getListView();
				listView.setSelectionFromTop(index, top);
			}
			
			// If a request to refresh the list is pending, do it now
			if ( pendingListSync && playlist != null  &&
				 audioService != null ) {
				// A pending sync starts track 0 only when the service is stopped, or is paused on a
				// different playlist. A paused service on this same list is left alone. The flag
				// stays set until a service and a playlist are both present.
				Playlist p = audioService.getPlaylist();
				boolean isSame = playlist.isSameAs(p);
				if ( audioService.isStopped() ||
				    (audioService.isPaused() && !isSame) )
					playTrack(0);
				pendingListSync = false;
			}
		}
	}
	
	/**
	 * Hands the specified playlist to the audio service, keeping the
	 * service's current track selected.
	 */
	private void replaceServicePlaylist( Playlist newPlaylist ) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist current = audioService.getPlaylist();
			if ( current != null ) {
				Playlist.prepare();
				// If the service is playing a list that neither matches this activity's playlist
				// nor is the same list as newPlaylist, the service keeps its own list untouched.
				// Otherwise the service's current track is carried over to newPlaylist, so a
				// reload does not change what is selected.
				if ( !current.isSameInstance(playlist) ) {
					if ( !current.isSameAs(newPlaylist) ) {
						return;
					}
					// The old index is kept only while it still points at the item the service is
					// playing. Otherwise the item is looked up in newPlaylist, first as an item
					// and then by URI. A result of -1 means the item is no longer in the list.
					int index = current.getCurrentIndex();
					if ( index == -1 || !AudioItem.isSame(current.getItem(index),
							audioService.getCurrentItem()) ) {
						AudioItem item = audioService.getCurrentItem();
						if ( item != null ) {
							index = newPlaylist.indexOf(item);
							if ( index == -1 ) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					// Make sure new playlist has selected the same track
					if ( newPlaylist.isValidIndex(index) ) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// This runs for any service that already had a playlist, so the new list reports
				// the same playback state before it is handed over.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}
	
	private void loadPlaylist(long maxAge) {
		// Load the playlist
		Intent intent = new Intent(
			"com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.action.LOAD", //$NON-NLS-1$
			null, this, Radio170886_PlaylistManager.class);
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", //$NON-NLS-1$
			"Radio170886_playlist.json"); //$NON-NLS-1$
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", //$NON-NLS-1$
			maxAge);
		startService(intent);
	}
	
	/**
	 * Shows the progress indicator in place of the refresh action, or
	 * remembers to do so once the action exists.
	 */
	private void showProgress() {
		if ( refreshMenuItem != null ) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Removes the progress indicator from the refresh action.
	 */
	final void hideProgress() {
		if ( refreshMenuItem != null ) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * Returns true if the cached copy of the specified item exists.
	 */
	boolean isCached( String uri ) {
		// The result is false without a bound cache service, or for a null or empty URI. Otherwise
		// it is true only if the cache file exists at the time of the call.
		return audioCacheService != null && uri != null && uri.length() > 0 &&
			new File(audioCacheService.getPath(uri)).exists();
	}
	
	public void onClick(View v) {
		if ( v != null ) {
			switch ( v.getId() ) {
			case R.id.play:
				if ( audioService != null ) {
					// Make it so
					audioService.setPlaylist( playlist );
					audioService.updatePlaylist();
					
					// Prepare the intent
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					
					int track = 0;
					
					if ( playlist != null ) {
						track = playlist.getCurrentIndex();
					}
					
					intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", //$NON-NLS-1$
						track);
					intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", //$NON-NLS-1$
						3);
					
					// Send it
					startService(intent);
				}
				break;
			case R.id.pause:
				if ( audioService != null ) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if ( audioService != null ) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// If this playlist is playing, the service moves to the previous track. Otherwise
				// only the selection moves and the list redraws to show it; nothing starts
				// playing.
				if ( isPlayingPlaylist() ) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(intent);
				} else if ( playlist != null ) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				// Same rule as prev: the service moves only while this playlist is playing.
				if ( isPlayingPlaylist() ) {
					Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else if ( playlist != null ) {
					playlist.moveToNext(
						TrackAdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle_box:
				if ( getPlaylistMode() == 
					PlaylistMode.SEQUENTIAL ) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat_box:
				RepeatMode mode = RepeatMode.OFF;
				String savedRepeat = getSharedPreferences(
					"com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE) //$NON-NLS-1$
					.getString("REPEAT_MODE", null); //$NON-NLS-1$
				if ( savedRepeat != null ) {
					mode = RepeatMode.valueOf(savedRepeat);
				}
				switch ( mode ) {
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
				break;
			}
		}
	}
	
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu, v, menuInfo );
		AdapterView.AdapterContextMenuInfo info = (
			AdapterView.AdapterContextMenuInfo ) menuInfo;

		// The menu items below carry info.position, the row in the list, as their id rather than
		// which. onContextItemSelected adds listOffset back, so both sides must use the same
		// offset.
		int which = info.position + listOffset;
		// Rows outside the playlist get no menu items at all.
		if ( playlist != null && playlist.isValidIndex(which) ) {
			// Get the item and its description
			AudioItem item = playlist.getItem(which);
			if ( item != null ) {
				menu.setHeaderTitle( item.getTitle() );
				
				// Offer to show the track info
				menu.add(MENU_GROUP_VIEW_TRACK_INFO, info.position, 0,
					R.string.audio_context_menu_track_info );
			} else {
				// Unable to get item
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			// Offer to set it as a ringtone?
			if ( ringtoneEnabled && hasTelephony() ) {
				// A ringtone also needs telephony; the other sound types need only their flags.
				menu.add(MENU_GROUP_RINGTONE, info.position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if ( notificationEnabled ) {
				menu.add(MENU_GROUP_NOTIFICATION, info.position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if ( alarmEnabled ) {
				menu.add(MENU_GROUP_ALARM, info.position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if ( shareEnabled ) {
				menu.add(MENU_GROUP_SHARE, info.position, 0,
					R.string.audio_context_menu_share);
			}
		} 
	}
	
	private void setAsSound( int which, int type ) {
		// Check if we can write to SD card
		String state = Environment.getExternalStorageState();
		// Setting any sound requires mounted external storage.
		if ( !Environment.MEDIA_MOUNTED.equals(state) ) {
			// Notify the user we cannot set it now
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(type)),
				Toast.LENGTH_LONG ).show();
		} else {
			if ( playlist != null ) {
				AudioItem item = null;
				if ( playlist.isValidIndex(which) ) {
					item = playlist.getItem(which);
				}
				if ( item != null ) {
					// Live streams cannot become sounds, and a ringtone is refused on devices
					// without telephony.
					if ( item.getTrackType().isLiveStream() ) {
						Toast.makeText(this, 
							getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else if ( !hasTelephony() && 
							type == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						// Set up the intent and call the service
						Intent intent = new Intent(this,
							SetRingtoneService.class);
						intent.putExtra(
							"com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", //$NON-NLS-1$
							item);
						intent.putExtra(
								"com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER", //$NON-NLS-1$
								playlist.getFolder());
						intent.putExtra(
							"com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", //$NON-NLS-1$
							type);
						// The outcome comes back as SetRingtoneService broadcasts.
						startService(intent);
					}
				} else {
					Toast.makeText(this, 
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText(this, 
					R.string.error_no_playlist,
					Toast.LENGTH_LONG ).show();
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected( android.view.MenuItem item ) {
		// The item id is the list row. An id of -1 is never one of this menu's rows and is passed
		// to the superclass.
		int position = item.getItemId();
		boolean handled = true;

		// The item id holds the list position of the selected row
		if ( position != -1 ) {
			
			// Now we can get the context menu item
			int which = listOffset + position;
			
			// The group id picks the action. Every group but VIEW_TRACK_INFO and the play, pause
			// and stop groups rechecks its enable flag before acting.
			switch ( item.getGroupId() ) {
			case MENU_GROUP_RINGTONE:
				if ( ringtoneEnabled ) {
					setAsSound(which, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case MENU_GROUP_NOTIFICATION:
				if ( notificationEnabled ) {
					setAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case MENU_GROUP_ALARM:
				if ( alarmEnabled ) {
					setAsSound(which, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case MENU_GROUP_SHARE:
				if ( shareEnabled ) {
					Intent intent = null;
					if ( playlist != null ) {
						AudioItem trackItem = playlist.getItem(which);
						if ( trackItem != null ) {
				
							// Cluster the description line
							String descriptionLabel = buildTrackLabel(trackItem);
							
							// Fall back on show title
							if ( descriptionLabel.length() == 0 ) {
								String podcastTitle = UiHelper.getStationName(
									this, themeId);
								descriptionLabel = getString(
									R.string.listening_to,
									podcastTitle);
							}
				
							// Push it out
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain"); //$NON-NLS-1$
							intent.putExtra(android.content.Intent.EXTRA_TEXT, descriptionLabel);
						} else {
							Toast.makeText(this, 
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG ).show();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					
					if ( intent != null ) {
						startActivity( intent );
					}
				}
				break;
				
			case MENU_GROUP_VIEW_TRACK_INFO:
				if ( playlist != null ) {
					// Get the item
					AudioItem infoItem = playlist.getItem(which);
					if ( infoItem != null ) {
						if ( infoItem.getTrackType().isLiveStream() ) {
							trackInfoItem = infoItem;
							showDialog( DIALOG_GET_TRACK_INFO_FROM_URL_PROGRESS );
						} else {
							trackInfoItem = infoItem;
							showDialog( DIALOG_GET_TRACK_INFO_FROM_URL_PROGRESS );
						}
					}
				}
				break;
				
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if ( playlist != null ) {
					AudioItem keyItem = playlist.getItem(which);
					// Only cacheable items that are not live streams are downloaded. With a bound
					// cache service the call is direct; otherwise the cache service is started
					// with the same request, here with AUTOPLAY true.
					if ( keyItem != null &&
						 keyItem.isDownloadable() &&
						 !keyItem.getTrackType().isLiveStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.downloadFile(
									keyItem.getUri(), false, true);
						} else {
							Intent intent = new Intent(
								"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
								keyItem.getUri());
							intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
				
			case MENU_GROUP_DOWNLOAD:
				if ( playlist != null ) {
					AudioItem keyItem = playlist.getItem(which);
					// Same rule as download-and-play, except AUTOPLAY is false.
					if ( keyItem != null &&
						 keyItem.isDownloadable() &&
						 !keyItem.getTrackType().isLiveStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.downloadFile(
									keyItem.getUri(), false, false);
						} else {
							Intent intent = new Intent(
								"com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
								keyItem.getUri());
							intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
				
			case MENU_GROUP_TRUNCATE_DOWNLOAD:
				// Truncation has no intent fallback and needs the bound cache service.
				if ( playlist != null && audioCacheService != null ) {
					AudioItem keyItem = playlist.getItem(which);
					if ( keyItem != null ) {
						audioCacheService.cancelDownload(keyItem.getUri());
					}
				}
				break;
				
			case MENU_GROUP_PLAY_DOWNLOAD:
				playTrack(which);
				break;
				
			case MENU_GROUP_PLAY:
				playTrack(which);
				break;
				
			case MENU_GROUP_PAUSE:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if ( audioService != null && 
					 playlist != null &&
					 playlist.isSameAs(audioService.getPlaylist()) &&
					 playlist.isCurrentIndex(which) ) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
				
			case MENU_GROUP_STOP:
				if ( audioService != null && 
					playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(which) ) {
					// Stop it
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
				
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if ( audioService != null &&
					 playlist != null ) {
					boolean changed;
					// When the row is the track being played, the player is released before its
					// download is cancelled. Cancelling uses the item key, where the other cache
					// actions use the URI.
					if ( ( playlist.isSameAs(audioService.getPlaylist()) &&
						   playlist.isCurrentIndex(which) ) ) {
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if ( audioCacheService != null ) {
							audioCacheService.setProgress(
									playlist.getItemUri(which), 0 );
						}
						changed = true;
					} else if ( audioCacheService != null ) {
						audioCacheService.setProgress(
								playlist.getItemUri(which), 0 );
						changed = true;
					} else {
						changed = false;
					}
					// The list is redrawn only when a cancel was actually sent.
					if ( changed ) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case MENU_GROUP_DELETE_DOWNLOAD:
				if ( playlist != null ) {
					AudioItem keyItem = playlist.getItem(which);
					if ( keyItem != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteItem(
								keyItem.getUri());
						} else {
							Intent intent = new Intent(
								"com.dorvarel.qiraatalquran.AudioCache.action.DELETE", //$NON-NLS-1$
								null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
								keyItem.getUri());
							startService(intent);
						}
					}
				}
				break;
				
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// Initialize the basic stuff
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		// Initialize Controls
		ViewStub controlStub = (ViewStub)findViewById( R.id.music_controls );
		if ( controlStub != null ) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id from its own layout.
			controlStub.setInflatedId( View.NO_ID );
			View controls = controlStub.inflate();
			if ( controls == null ) {
				controlStub.setVisibility(View.GONE);
			} else {
				TextView tv = (TextView)controls.findViewById(R.id.track_title);
				if ( tv != null ) {
					// If the color cannot be parsed, the title keeps its layout color.
					try {
						tv.setTextColor(ColorParser.parse("#bebebe")); //$NON-NLS-1$
					} catch ( IllegalArgumentException ex ) {
						// Ignore
					}
				}
			}
		}
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener(this);
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);
		if ( stopButton == null )
			stopButton = (ImageButton)findViewById( R.id.stop );
		if ( stopButton != null )
			stopButton.setOnClickListener(this);
		
		// Initialize the ActionBar
		if ( themeId == -1 ) {
			// -1 means the theme has not been resolved yet.
			themeId = UiHelper.getThemeIndex(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			UiHelper.setupActionBar( actionBar, false, styler.get( this, "list" ) );  //$NON-NLS-1$
			UiHelper.applyTheme(this, actionBar, themeId );
		}
		
		// Register the list for context menus
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		// Set background image
		backgroundImage = (ImageView)findViewById( R.id.background_image );
		if ( backgroundImage != null ) {
			ImageLoader.loadImage(backgroundImage, 
				this.getResources(), 
				R.drawable.radio170886_background_image  );
		}
		
		// Apply subtle frosting
		View bgFrosting = findViewById(R.id.background_frosting);
		if ( bgFrosting != null ) {
			// ARGB value: alpha 0x7F (127 of 255, about half opacity) over grey 0x333333.
			bgFrosting.setBackgroundColor(0x7F333333);
		}

		boolean doTrackInfo = false;

		// Check for data set before rotation
		if ( savedInstanceState != null ) {
			// Check for task in progress
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			String restoredMessage = "got mLastBad7Html: " + lastHtml;
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a lookup was still running, so track info must be
			// fetched again. Otherwise only an open dialog needs it.
			if ( trackInfoItem != null ) {
				doTrackInfo = true;
			} else {
				doTrackInfo = showingTrackInfo;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			
			progressPending = 
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = 
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = 
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingListSync = false;
		
		// Check for load in progress
		if ( !Radio170886_PlaylistManager.isLoading(this) ) {
			// Check if the data can be expanded
			playlistExpandable = Playlist.isExpandable( this, 
				R.array.Radio170886_track_types,
				R.array.Radio170886_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// 86400000 ms is one day (24 × 60 × 60 × 1000), the same limit onRestart uses.
				long maxAge = 86400000;
				// While track info is being restored, a maxAge of 0 is sent instead.
				if ( doTrackInfo || showingTrackInfo ) {
					maxAge = 0;
				}
				loadPlaylist( maxAge );
			} else {
				// Create the initial playlist
				playlist = new PlaylistBuilder(this)
				.setName("Radio170886/radio_playlist_610289_137436_170886") //$NON-NLS-1$
				.addTracks(this, R.array.Radio170886_track_files,
					R.array.Radio170886_track_titles,
					R.array.Radio170886_track_descriptions,
					R.array.Radio170886_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
				
				// Show the playlist
				refreshListView(listView);
			}
		} else {
			// When a load is already running, for example after rotation, no second load is
			// started. The expandable flag is recomputed only on a fresh start, because otherwise
			// it came back from the saved state.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio170886_track_types,
					R.array.Radio170886_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Progress is shown again only when the running job is an expansion.
			if ( Radio170886_PlaylistManager.isExpanding(this) ) {
				showProgress();
			}
		}
		
		// Volume keys control the music stream
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		LifecycleHelper.onCreate(this,
			(LinearLayout)findViewById(R.id.contentLayout));
		
		ActivityHelper.init(this);
		
		// Track orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			lastRotation = display.getRotation();
		}
	}
	
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		switch ( id ) {
		// Id 0 belongs to DialogFactory, so the dialog constants must not use 0.
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView; onPrepareDialog fills it and onSaveInstanceState
			// reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogClickListener(this))
				.setOnCancelListener(new DialogCancelListener(this))
				.create();
			break;
		// This case only builds the dialog once. The lookup itself starts in onPrepareDialog,
		// which runs on every showDialog, so each request for track info starts a new task.
		case DIALOG_GET_TRACK_INFO_FROM_URL_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is removed unless showShareAction is set.
		if ( showShareAction ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				ShareActionProvider provider =
					(ShareActionProvider)shareItem.getActionProvider();
				if ( provider != null ) {
					provider.setShareHistoryFileName("share_history.xml"); //$NON-NLS-1$
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh action exists only for expandable playlists. A progress request made before
		// the menu existed is applied now.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( progressPending ) {
				showProgress();
			}
		} else {
			// Set to null so that showProgress defers until a menu with refresh exists.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		
		// Clean up all members
		super.onDestroy();
		
		AudioService audioServiceDl = audioService;
		
		if ( trackInfoTask != null ) {
			// cancel(true) allows a lookup that is already running to be interrupted.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;

		if ( backgroundImage != null ) {
			// Both drawables are dropped so the background image is not held past the activity.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int track = listOffset + position;
		// Negative indexes are ignored.
		if ( track >= 0 )
			playTrack(track);
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean done = false;
		boolean handled = true;

		switch ( item.getItemId() ) {
		
		case R.id.stop:
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			break;
			
		// The list position is saved before expanding because refreshListView restores it from the
		// same preferences once the expanded playlist arrives.
		case R.id.refresh:
			// Quick save the list position
			saveListState();
			
			// Re-load the playlist to get the latest data
			expandPlaylist();

			break;

		case R.id.share:
			// Push it out
			startActivity(createShareIntent());
			break;
			
		// The shuffle items leave handled false. After the mode is set, the item still goes to
		// UiHelper.handleMenuItem and then to the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
			

		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
			

		case R.id.goto_current_track:
			Toast.makeText(this,
				R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			break;
			
		default:
			handled = false;
		}

		if ( handled ) {
			done = true;
		} else if ( UiHelper.handleMenuItem( this, item ) ) {
			done = true;
		} else {
			// Pass through to parent menu handler
			done = super.onOptionsItemSelected(item);
		}

		return done;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();

		saveListState();

		retainingInstance = false;
	}
	
	/**
	 * Saves the current list position
	 */
	private void saveListState() {
		// Save the current list position
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// This is the pixel offset of the first visible row, or 0 when there are no rows. Together
		// with the index it lets setSelectionFromTop restore the exact scroll: index 5 with top
		// -20 puts row 5 twenty pixels above the top edge.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putInt("listIndex", index ); //$NON-NLS-1$
				editor.putInt("listTop", top ); //$NON-NLS-1$
				
				// Player state and current track are written only when there is a playlist;
				// otherwise the earlier values stay stored.
				if ( playlist != null ) {
					editor.putString("playerState", playlist.getPlayerState().name()); //$NON-NLS-1$
					editor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
				}

				editor.commit();
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Every section below follows one rule: the heading, divider line and text are shown
			// together when the value is non-empty and hidden together otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if ( titleTextView != null ) {
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
					
				// Artist
				int sectionId = R.id.artist_heading;
				View h = trackInfoView.findViewById( sectionId );
				sectionId = R.id.artist_line;
				View l = trackInfoView.findViewById( sectionId );
				sectionId = R.id.artist_text;
				TextView t = (TextView)trackInfoView.findViewById(sectionId);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( h != null )
						h.setVisibility(View.VISIBLE);
					if ( l != null )
						l.setVisibility(View.VISIBLE);
					if ( t != null ) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if ( h != null )
						h.setVisibility(View.GONE);
					if ( l != null )
						l.setVisibility(View.GONE);
					if ( t != null )
						t.setVisibility(View.GONE);
				}
					
				// Album
				sectionId = R.id.album_heading;
				h = trackInfoView.findViewById( sectionId );
				sectionId = R.id.album_line;
				l = trackInfoView.findViewById( sectionId );
				sectionId = R.id.album_text;
				t = (TextView)trackInfoView.findViewById(sectionId);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( h != null )
						h.setVisibility(View.VISIBLE);
					if ( l != null )
						l.setVisibility(View.VISIBLE);
					if ( t != null ) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if ( h != null )
						h.setVisibility(View.GONE);
					if ( l != null )
						l.setVisibility(View.GONE);
					if ( t != null )
						t.setVisibility(View.GONE);
				}
					
				// Year
				sectionId = R.id.year_heading;
				h = trackInfoView.findViewById( sectionId );
				sectionId = R.id.year_line;
				l = trackInfoView.findViewById( sectionId );
				sectionId = R.id.year_text;
				t = (TextView)trackInfoView.findViewById(sectionId);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( h != null )
						h.setVisibility(View.VISIBLE);
					if ( l != null )
						l.setVisibility(View.VISIBLE);
					if ( t != null ) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if ( h != null )
						h.setVisibility(View.GONE);
					if ( l != null )
						l.setVisibility(View.GONE);
					if ( t != null )
						t.setVisibility(View.GONE);
				}
					
				// Shoutcast
				sectionId = R.id.shoutcast_heading;
				h = trackInfoView.findViewById( sectionId );
				sectionId = R.id.shoutcast_line;
				l = trackInfoView.findViewById( sectionId );
				sectionId = R.id.shoutcast_text;
				t = (TextView)trackInfoView.findViewById(sectionId);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( h != null )
						h.setVisibility(View.VISIBLE);
					if ( l != null )
						l.setVisibility(View.VISIBLE);
					if ( t != null ) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if ( h != null )
						h.setVisibility(View.GONE);
					if ( l != null )
						l.setVisibility(View.GONE);
					if ( t != null )
						t.setVisibility(View.GONE);
				}
					
				// Description
				sectionId = R.id.description_heading;
				h = trackInfoView.findViewById( sectionId );
				sectionId = R.id.description_line;
				l = trackInfoView.findViewById( sectionId );
				sectionId = R.id.description_text;
				t = (TextView)trackInfoView.findViewById(sectionId);
				if ( trackInfoDescription != null && 
					trackInfoDescription.length() > 0 ) {
					if ( h != null )
						h.setVisibility(View.VISIBLE);
					if ( l != null )
						l.setVisibility(View.VISIBLE);
					if ( t != null ) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
						
						// Set scrolling position when fully loaded
						sectionId = R.id.scrollview;
						ScrollView scrollView = (ScrollView)trackInfoView
							.findViewById( sectionId );
						// The scroll is posted so the restored offset is applied after the dialog
						// has laid out its text. Set any earlier, there would be nothing yet to
						// scroll.
						if ( scrollView != null )
							scrollView.post(
								new ScrollToPositionTask(this, scrollView));
						}
				} else {
					if ( h != null )
						h.setVisibility(View.GONE);
					if ( l != null )
						l.setVisibility(View.GONE);
					if ( t != null )
						t.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO_FROM_URL_PROGRESS:
			AudioItem passInItem = trackInfoItem;
			if ( passInItem != null ) {
				// hasNewHtml compares the item's URI with lastHtml. A null URI, or one equal to
				// lastHtml, shows the item without stream metadata and no fetch is started.
				if ( passInItem.getTrackType().isLiveStream() ) {
					// Fetch the stream's status page unless it matches the last one
					if (hasNewHtml(passInItem.getUri())) {

						trackInfoItem = passInItem;
						
						// Download the status page from the URL
						PlaybackErrorListener listener = new PlaybackErrorListener(
							this, passInItem);
						HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] { passInItem.getUri() });
					} else {
						// Show the track info without stream metadata
						showTrackInfo(passInItem, TrackMetadata.empty());
					}
				} else {
					// Get track info from local file or web server
					trackInfoItem = passInItem;
					MetadataResultHandler resultHandler = new MetadataResultHandler(this,
						passInItem);
					if ( passInItem.isAsset() ) {
						// Get the asset
						AssetLoadTask assetTask = new AssetLoadTask( resultHandler );
						trackInfoTask = assetTask;
						try {
							String fileName = passInItem.getUri();
							
							// Check for folders in file path
							String rootFolder = playlist != null ? playlist.getFolder() : null;
							// A playlist folder, when set and non-empty, prefixes the asset name:
							// folder "audio" and file "a.mp3" open "audio/a.mp3".
							String path = rootFolder != null && !"".equals(rootFolder) //$NON-NLS-1$
								? rootFolder + "/" + fileName //$NON-NLS-1$
								: fileName;
							assetTask.execute(new AssetFileDescriptor[] {
								getAssets().openFd(path) });
						} catch (IOException ex) {
							// An asset that cannot be opened clears the pending task and item,
							// then shows the info from the item alone.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if ( handler != null ) {
								handler.post(new ShowTrackInfoTask(this, passInItem));
							}
						}
					} else {
						// Get from web server
						StreamLoadTask streamTask = new StreamLoadTask( resultHandler );
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { passInItem.getUri() });
					}
				}
			} else if (handler != null ) {
				// With no item to look up, the failure task is posted instead of a lookup.
				handler.post(new TrackInfoFailedTask(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		boolean prepared = super.onPrepareOptionsMenu( menu );
		
		return prepared;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		if ( playlistExpandable ) {
			LifecycleHelper.onRestart();
			PlaylistStatus status =
				Radio170886_PlaylistManager.readStatus(this);
			// EXPANDED expands again from the track resources, and SAVED reloads the file with a
			// one-day age limit. Any other status does nothing.
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age of the saved
				// file.
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The list state restored in onRestoreInstanceState is applied once and then cleared.
		if ( this.listState != null ) {
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		
		// Activity is now in the forefront
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		
		outState.putParcelable("listState", listState);
		
		if ( trackInfoItem != null ) {
			outState.putParcelable(
					"GettingTrackInfo", trackInfoItem);
		}
		
		// Save state info
		outState.putString("LastBad7Html", lastHtml); //$NON-NLS-1$
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
		// The scroll offset is read from the dialog only while it is showing. Otherwise none is
		// written, and restoring falls back to 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview);
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
		outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
		outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
		outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
		outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$
		outState.putBoolean("StartProgressWhenActionReady", progressPending); //$NON-NLS-1$
		outState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
		outState.putString("StatusText", statusText); //$NON-NLS-1$
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		
		// Make sure ActionBar is current
		UiHelper.updateActionBar(getSupportActionBar(), themeId);

		// Retrieve default mode from preferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind the audio service
		if ( !serviceBound && !bindRequested ) {
			// bindRequested stops a second bind while one from here or from playTrack is still
			// waiting for its connection.
			bindRequested = true;
			Intent intent = new Intent("com.dorvarel.qiraatalquran.audio.action.START", //$NON-NLS-1$
				null, this, AudioService.class);
			intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", //$NON-NLS-1$
				3);
			bindService( intent, audioConnection, BIND_AUTO_CREATE );
		}
		// The cache service is bound for the screen's stay in front; its connection asks it for
		// this screen's cache file.
		bindService( new Intent(this, AudioCacheService.class), audioCacheConnection,
			BIND_AUTO_CREATE );
		
		// Register for broadcasts
		if ( audioServiceReceiver == null ) {
			// Receivers are registered only when their field is null, pairing with onStop, which
			// unregisters them and nulls the fields.
			IntentFilter iFilter = new IntentFilter(
				"com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED"); //$NON-NLS-1$
			iFilter.addAction(
				"com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
			iFilter.addAction(
					"com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
			iFilter.addAction(
					"com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
			iFilter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR"); //$NON-NLS-1$
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if ( audioServiceReceiver != null ) {
				registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		if ( setRingtoneReceiver == null ) {
			IntentFilter iFilter = new IntentFilter(
				"com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
			iFilter.addAction(
				"com.dorvarel.qiraatalquran.SetRingtoneService.ERROR"); //$NON-NLS-1$
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if ( setRingtoneReceiver != null ) {
				registerReceiver(setRingtoneReceiver, iFilter);
			}
		}
		if ( playlistManagerReceiver == null ) {
			IntentFilter iFilter = new IntentFilter(
				"com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
			iFilter.addAction(
				"com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
			iFilter.addAction(
				"com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
			iFilter.addAction(
				"com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
			iFilter.addAction(
				"com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if ( playlistManagerReceiver != null ) {
				registerReceiver(playlistManagerReceiver, iFilter);
			}
		}
		
		// Make sure the UI is current with the service
		updateNowPlaying();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Only an expandable playlist has a JSON file to keep, and a save already in progress is
		// not started twice.
		if (playlistExpandable) {
			if (!Radio170886_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Both flags are cleared so that onStart binds again. A bindRequested left set would block
		// the next bind.
		if ( serviceBound || bindRequested ) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(audioCacheConnection);
		
		// Forget the broadcast receivers
		if ( audioServiceReceiver != null ) {
			// Each receiver registered in onStart is unregistered here and its field nulled. This
			// is what lets onStart register a fresh one next time.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cut our ties to the UI
		trackTitleView = null;
		seekBar = null;
		
		// The refresh action's progress view is dropped and progressPending is cleared, so the
		// indicator does not come back on its own.
		hideProgress();
		
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode,
			Intent data ) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posts a task to show the track info for the specified item.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if ( handler != null ) {
			handler.post(new TrackInfoRunnable170886(this, item, metadata));
		}
	}
	
	/**
	 * Fills the track info fields from the specified item and its stream
	 * metadata.
	 */
	void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Metadata that is the TrackMetadata.empty() instance counts as none, the same as null.
		if ( metadata != null && metadata != TrackMetadata.empty() ) {
			String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
			// The stream's current song goes two line breaks below the item title, for example
			// "Station", a blank line, then "Song".
			if ( metadata.getSongTitle().length() > 0 ) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator
					+ metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// A status of 0 reads offline and anything else reads online. The current and unique
			// listeners, peak, maximum and bitrate follow, each on its own line.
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
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = ""; //$NON-NLS-1$
		}
		// Artist, album and year are cleared every time, so values from a previously shown item
		// never appear in this dialog.
		trackInfoArtist = ""; //$NON-NLS-1$
		trackInfoAlbum = ""; //$NON-NLS-1$
		trackInfoYear = ""; //$NON-NLS-1$
		trackInfoDescription = item.getDescription();
	}

	static boolean logState() {
		return defaultsEnabled;
	}
	
	static void resumePlayback(Radio170886 radio) {
		radio.stopProgressTicker();
	}
	
	static RepeatMode getPlayMode() {
		return RepeatMode.OFF;
	}
	
	static void restorePlaylist(Radio170886 radio) {
		radio.playTrack(0);
	}
	
	static void restoreListState(Radio170886 radio) {
		radio.pendingListSync = false;
	}
	
	static void clearCacheState(Radio170886 radio) {
		radio.audioCacheService = null;
	}
	
	static void releaseTrackInfoTask(Radio170886 radio) {
		radio.trackInfoTask = null;
	}
	
	static void clearTrackInfo(Radio170886 radio) {
		radio.trackInfoItem = null;
	}
	
	static void refreshTrackInfo(Radio170886 radio) {
		radio.trackInfoScrollY = 0;
	}
	
	boolean hasNewHtml(String html) {
		return (html != null && !html.equals(lastHtml));
	}
	
	/**
	 * BroadcastReceiver for {@link AudioCacheService} broadcasts.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Radio170886 radio;
		
		@Override
		public void onReceive( Context context, Intent intent ) {
			// No cache broadcasts are handled
		}
		
	}
	
	/**
	 * BroadcastReceiver used to receive and handle {@link AudioService} broadcasts.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		
		/** Radio170886 activity that created the receiver. */
		final Radio170886 radio;
		
		/**
		 * Creates a new BroadcastReceiver to handle {@link AudioService} broadcasts
		 * for the specified {@link Radio170886} instance.
		 * 
		 * @param audioPlayer Radio170886 that needs notifications
		 */
		public AudioServiceReceiver( Radio170886 audioPlayer ) {
			super();
			radio = audioPlayer;
		}
		
		/**
		 * Method invoked when a broadcast from {@link AudioService} is received.
		 * 
		 * @param context Application context
		 * @param intent Data passed in the intent
		 */
		@Override
		public void onReceive( Context context, Intent intent ) {
			// Get the action specified
			String action = intent.getAction();
			
			// If the Radio170886 is playing a playlist, handle the change
			if ( radio.isPlayingPlaylist() ) {
				// See when the state changes
				if ( "com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action) ) { //$NON-NLS-1$
					
					// Get the new stream state
					String playbackState = intent.getStringExtra(
						"com.dorvarel.qiraatalquran.extra.STATE"); //$NON-NLS-1$
					intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
					
					// The STATE extra must hold the name of a PlaybackState constant. Enum.valueOf
					// throws on null or on any other string. Every action here is ignored unless
					// this activity's playlist is the one playing.
					switch (PlaybackState.valueOf(playbackState)) {
					case Preparing:

						// Update the track info and seek bar
						if (radio.audioService != null) {
							radio.setTrackTitle( radio.audioService.getNowPlayingText() );
						}
						// Make sure the play button is now a pause button
						radio.updatePlayButtons( true );
						
						radio.startProgressTicker();
						
						if ( radio.seekBar != null )
							radio.seekBar.setProgress(0);
						radio.setCurrentTime("0:00"); //$NON-NLS-1$
						break;
						
					case Stopped:
						// Reset the seek bar
						radio.resetProgress();
						
						// Make sure the pause button is now a play button
						radio.updatePlayButtons( false );
						
						radio.startProgressTicker();
						
						// Now-playing message should be blank
						if ( radio.statusText != null &&
							 !radio.statusText.equals(radio.getString(R.string.no_track)) ) {
							radio.setTrackTitle(""); //$NON-NLS-1$
						}
						
						break;
						
					case Playing:
						
						radio.updateNowPlaying();
						
						// Change button to "pause"
						radio.updatePlayButtons( true );
						
						radio.startProgressTicker();
						
						break;
						
					case Paused:
						// Make sure the pause button is now a play button
						radio.updatePlayButtons( false );
						
						radio.stopProgressTicker();
						break;
						
					default:
						break;
					}
					
					// Mark the item
					BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
					
				} else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) { //$NON-NLS-1$
					
					// seekBar is null after onStop until it is looked up again. In that case only
					// the time text is updated.
					if (radio.seekBar != null) {
						int position = intent.getIntExtra(
							"com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0); //$NON-NLS-1$
						radio.seekBar.setProgress(position);
						radio.setCurrentTime(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra(
							"com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0); //$NON-NLS-1$
						radio.setCurrentTime(TimeFormatter.format(position));
					}
					
				} else if ( "com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) { //$NON-NLS-1$
					String nowPlaying = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
					// A missing or empty text shows the no_track string. A non-empty text that
					// arrives after playback stopped blanks the title instead, unless the title
					// already reads no_track.
					if ( nowPlaying == null || nowPlaying.length() == 0 ) {
						nowPlaying = radio.getString( R.string.no_track );
					} else if ( radio.audioService != null &&
						 radio.audioService.getState() == PlaybackState.Stopped &&
						 radio.statusText != null &&
						 !radio.statusText.equals(radio.getString(R.string.no_track)) ) {
						// Playback has ended but the title is not currently set to "no track"
						nowPlaying = ""; //$NON-NLS-1$
					}
					radio.setTrackTitle(nowPlaying);
				} else if ( "com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action) ) { //$NON-NLS-1$
					
				} else if ( "com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action) ) { //$NON-NLS-1$
					String msg = intent.getStringExtra(
						"com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE"); //$NON-NLS-1$
					if ( msg != null ) {
						radio.setTrackTitle(msg);
					}
				}
			}

		}

	}
	
	/**
	 * BroadcastReceiver used to receive and handle
	 * {@link Radio170886_PlaylistManager} broadcasts.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/** Radio170886 activity that created the receiver. */
		final Radio170886 radio;
		
		/**
		 * Creates a new BroadcastReceiver to handle
		 * {@link Radio170886_PlaylistManager} broadcasts for the specified
		 * {@link Radio170886} instance.
		 * 
		 * @param audioPlayer Radio170886 that needs notifications
		 */
		public PlaylistManagerReceiver( Radio170886 audioPlayer ) {
			super();
			radio = audioPlayer;
		}
		
		/**
		 * Method invoked when a broadcast from
		 * {@link Radio170886_PlaylistManager} is received.
		 * 
		 * @param context Application context
		 * @param intent Data passed in the intent
		 */
		@Override
		public void onReceive( Context context, Intent intent ) {
			// Get the action specified
			String action = intent.getAction();
			
			// See when the state changes
			if ( "com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( //$NON-NLS-1$
					action) ) {
				
				// Check if the audioService wanted to be using this playlist
				boolean replacePlaylist = false;
				// replacePlaylist is decided before radio.playlist is reassigned below, because it
				// compares the service's list with the old playlist object. Moving this check
				// after the reassignment would compare the service against the new object instead.
				// A bound service that has no playlist at all always adopts the loaded one.
				if ( radio.audioService != null && radio.audioService.getPlaylist() != null ) {
					replacePlaylist = radio.audioService.getPlaylist().isSameAs(radio.playlist);
				} else if ( radio.audioService != null ) {
					replacePlaylist = true;
				}
				
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode mode = radio.getPlaylistMode();
				
				// Get the new track list
				Playlist p = Radio170886_PlaylistManager.getCurrentPlaylist();
				if ( p != null ) {
					radio.playlist = p;
					
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(mode);
					
					// Replace playlist in the service if necessary
					radio.replaceServicePlaylist(radio.playlist);
					
					// Update the existing ListView
					radio.refreshListView(radio.getListView());
					
					// Save the loaded playlist
					radio.savePlaylist();
					
					// If the audioService was using the old playlist, hand it
					//  the new playlist object
					if ( replacePlaylist ) {
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.updatePlaylist();
					}
					
					radio.updateNowPlaying();
					// A paused track stays paused after the reload, so the ticker is stopped and
					// the elapsed time does not advance.
					if ( radio.audioService != null && radio.isPlayingPlaylist() &&
						 radio.audioService.getState() == PlaybackState.Paused ) {
						radio.stopProgressTicker();
					}
				}

			} else if ( "com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( //$NON-NLS-1$
					action) ) {
				// The saved file could not be loaded, so the playlist is rebuilt from the track
				// resources.
				radio.expandPlaylist();
			} else if ( 
					"com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( //$NON-NLS-1$
					action) ) {
				// Check if the audioService wanted to be using this playlist
				boolean replacePlaylist = false;
				// Same rule as for PLAYLIST_LOADED: decide against the old playlist object before
				// it is replaced, and let a bound service without a playlist adopt the new one.
				if ( radio.audioService != null && radio.audioService.getPlaylist() != null ) {
					replacePlaylist = radio.audioService.getPlaylist().isSameAs(radio.playlist);
				} else if ( radio.audioService != null ) {
					replacePlaylist = true;
				}
					
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode mode = radio.getPlaylistMode();
				
				// Get the new track list
				Playlist p = Radio170886_PlaylistManager.getCurrentPlaylist();
				if ( p != null ) {
					radio.playlist = p;
					
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(mode);
					
					// Replace playlist in the service if necessary
					radio.replaceServicePlaylist(radio.playlist);
					
					// Update the existing ListView rather than start from scratch
					radio.refreshListView(radio.getListView());

					// If the audioService was using the old playlist, hand it
					//  the new playlist object
					if ( replacePlaylist ) {
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.updatePlaylist();
					}
				}
				
				radio.hideProgress();
			} else if ( "com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( //$NON-NLS-1$
					action) ) {
				// Nothing to do here
			} else if ( "com.dorvarel.qiraatalquran.Radio170886.PlaylistManager.broadcast.ERROR".equals(action) ) { //$NON-NLS-1$
				String statusName = intent.getStringExtra(
						"com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
				if ( statusName != null ) {
					// STATUS must name a PlaylistStatus constant, or valueOf throws. Only
					// ERROR_EXPANDING clears the progress indicator; other errors leave it
					// showing.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch ( status ) {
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
	 * BroadcastReceiver used to receive {@link SetRingtoneService} broadcasts.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		
		/** Radio170886 activity that created the receiver. */
		final Radio170886 radio;
		
		/**
		 * Creates a new BroadcastReceiver to handle {@link SetRingtoneService} broadcasts
		 * for the specified {@link Radio170886} instance.
		 * 
		 * @param audioPlayer Radio170886 that needs notifications
		 */
		public SetRingtoneReceiver( Radio170886 audioPlayer ) {
			super();
			radio = audioPlayer;
		}
		
		/**
		 * Method invoked when a broadcast from {@link SetRingtoneService} is received.
		 * 
		 * @param context Application context
		 * @param intent Data passed in the intent
		 */
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action) ) { //$NON-NLS-1$
				
			} else if ( "com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action) ) { //$NON-NLS-1$
				
			}
		}
		
	}
}
