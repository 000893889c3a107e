/*
 * Drives a radio-station list screen. It shows a playlist built from resource arrays and lets the
 * user play, pause, step, shuffle and repeat tracks through a bound AudioService. Long-pressing a
 * row offers track actions such as downloading through AudioCacheService, setting ringtones,
 * sharing and showing track info. Expandable playlists are loaded from a saved file, or expanded
 * into one, by Radio170905_PlaylistManager, whose broadcasts come back through receivers that
 * onStart registers and onStop unregisters. The playlist, audioService, statusText and view fields
 * are package-visible because those receivers and helper listeners read and update them directly.
 */
package com.dorvarel.qiraatalquran;

import android.app.Activity;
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

public class Radio170905 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * True when the resource arrays describe a playlist that the manager must expand instead of
	 * this class building it directly. It decides whether onStop saves the list and whether
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; it is set together with playlistExpandable
	 * and survives rotation.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when the spinner was asked for before onCreateOptionsMenu had created the refresh item;
	 * onCreateOptionsMenu then shows the spinner.
	 */
	private boolean refreshPending;
	/**
	 * When true, refreshList starts track 0 if the service is idle or paused on another list, then
	 * clears the flag; onCreate resets it to false.
	 */
	boolean needsListRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * Offset between adapter positions and playlist indexes. Being private and never assigned, it
	 * stays 0, so the two numberings are the same.
	 */
	private int listOffset;

	private ImageView backgroundImage;

	TextView timeCurrentView;

	private TextView trackTitleView;

	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
	 * and then cleared.
	 */
	private Parcelable savedListState;
	private boolean retainingConfig;

	/**
	 * Vertical scroll of the track-info dialog's scroll view, captured in onSaveInstanceState and
	 * read back in onCreate with a default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * A stream URI that isNewHtml treats as already seen. volatile makes a write from any thread
	 * visible to the UI thread.
	 */
	volatile String lastBadHtml;
	private Radio170905CacheSyncTask positionTask;

	/**
	 * Passed as MAX_AGE_MILLISECS when a saved playlist is loaded; onCreate passes 0 instead while
	 * track info is on screen.
	 */
	private static final long DATA_EXPIRATION_MS = 86400000L; // 24 hours

	/**
	 * A value of -1 means not looked up yet; onCreate fills it from UiHelper, and it selects the
	 * theme and the station name.
	 */
	int themeId = -1;
	private Toast statusToast = null;

	SeekBar seekBar;

	/**
	 * Read again from the default play-mode preference on every onStart.
	 */
	private PlayerType sourceMode = PlayerType.STREAM;

	/**
	 * The item whose track info dialog 3 is fetching. It is saved across rotation and cleared by
	 * showTrackInfo or by a failed asset open.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running background fetch for track info, kept so that onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	private Radio170905$AudioServiceReceiver audioServiceReceiver;
	private Radio170905$SetRingtoneReceiver ringtoneReceiver;
	private Radio170905$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * serviceIsBound and serviceBindRequested together stop onStart and playTrack from binding
	 * twice while a connection is pending; onStop unbinds if either is set and then clears both.
	 */
	boolean serviceIsBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches for the context menu and its handlers: ringtone, notification and alarm
	 * start false and sharing starts true. None of them is changed in this class.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu.
	 */
	private boolean shareActionEnabled = false;
	/**
	 * True while the track-info dialog is to be shown; onPrepareDialog fills the fields only when
	 * it is set, and it survives rotation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated once when dialog 2 is created, then reused by onPrepareDialog to fill it and by
	 * onSaveInstanceState to read its scroll.
	 */
	private View trackInfoView;
	boolean isExpandedState = false;
	boolean cacheServiceBound;

	AudioService audioService;
	Playlist playlist;
	/**
	 * Last text passed to setTrackTitle. It is saved across rotation, and the receivers compare it
	 * with the no-track string before they blank the title.
	 */
	String statusText;
	CacheStore trackInfoFetcher;

	AudioCacheService audioCacheService;

	private static ThemeProvider themeHelper = new ThemeProvider();
	private static boolean firstLaunch = true;

	// used to post runnables to the UI thread
	private final Handler uiHandler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate; it stays -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Takes the mode from the activity's playlist first, then from the service's playlist mode,
	 * and falls back to SEQUENTIAL when neither exists.
	 */
	final PlaylistMode getShuffleMode()
	{
		PlaylistMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else
			if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist so the list and
	 * playback agree. It then stores the mode name under PLAYLIST_MODE in the AudioActivity
	 * preferences. A null or empty message shows no toast, which keeps the menu callers quiet.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode,
								String toastMessage)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(shuffleMode);
		}
		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.setPlaylistMode(shuffleMode);
		}
		// Mode 0 is Context.MODE_PRIVATE; commit writes the file synchronously on the calling
		// thread.
		SharedPreferences settings = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",
								 shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Works like setShuffleMode, except the service gets the mode through its own setRepeatMode.
	 * The stored REPEAT_MODE is what the repeat toggle in onClick reads back.
	 */
	private void setRepeatMode(RepeatMode repeatMode,
			                   String toastMessage)
	{
		// set the repeat mode in the AudioService, if we are using it
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		// also set it in the playlist object so it is immediately reflected in the UI
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences settings = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
								 repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * These connection objects are reused across every bind and unbind cycle. The second one is
	 * bound to AudioCacheService in onStart.
	 */
	private ServiceConnection audioServiceConnection = new Radio170905ServiceConnection(this);
	private ServiceConnection playlistServiceConnection = new Radio170905CacheConnection(this);
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Pause is shown and play hidden only when the caller asks for it and the service is playing
	 * this screen's playlist; otherwise play is shown. For example, a Preparing broadcast passes
	 * true, but while the service holds another playlist the play button stays visible. Both
	 * buttons are looked up on first use and then kept.
	 */
	void updatePlayPauseButtons(boolean turnOnPlaybackButtons)
	{
		if (turnOnPlaybackButtons && isServicePlayingPlaylist())
		{
			turnOnPlaybackButtons = true;
		}
		else
		{
			turnOnPlaybackButtons = false;
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (turnOnPlaybackButtons)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (turnOnPlaybackButtons)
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
	 * Returns false for null and for the URI stored in lastBadHtml, and true for anything else.
	 * onPrepareDialog uses it to choose between fetching stream HTML and showing empty metadata.
	 */
	boolean isNewHtml(String html)
	{
		if (html != null)
		{
			if (!html.equals(lastBadHtml))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * LifecycleHelper is told before the default back handling finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Timer behind the blinking readout; blinkTimeReadout starts it and showTimeReadout stops it.
	 */
	ProgressTimer seekTimer = new ProgressTimer(new Radio170905BlinkTask(this));

	/**
	 * Posted one second ahead by updateNowPlaying while the service is playing.
	 */
	Runnable timeUpdater = new Radio170905ProgressUpdater(this);

	/**
	 * Does nothing unless the service is playing this screen's playlist. With a current track it
	 * writes the position, or 0:00 when the service reports -1, and while playing it schedules
	 * timeUpdater after 1000 ms. The buttons always end up following isPlaying.
	 */
	final void updateNowPlaying()
	{
		if (audioService != null &&
			isServicePlayingPlaylist())
		{
			// see if there is a current item
			if (audioService.hasCurrentTrack())
			{
				// trackTitleView is null after playTrack or onStop cleared it, and that is when
				// the title has to be taken from the service again.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
				{
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						// The updater is posted on the time view itself, so nothing is scheduled
						// before that view has been found.
						final Runnable timeUpdaterRunnable  = timeUpdater;
						timeCurrentView.postDelayed(timeUpdaterRunnable, 1000L);
					}
				}
			}
			else
			{
				// not playing; reset to zeros
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// stops the blinking of the time readout and makes it visible
	void showTimeReadout()
	{
		// When the time view has not been looked up yet, the timer is not stopped either.
		if (seekTimer != null && timeCurrentView != null)
		{
			seekTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void blinkTimeReadout()
	{
		if (seekTimer != null)
		{
			seekTimer.start();
		}
	}

	/**
	 * Looks up the seek bar if needed and puts it and the readout back to the start; the Stopped
	 * state uses it.
	 */
	void resetPosition()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// reuse one Toast so the new text appears immediately
			if (statusToast == null)
			{
				// Created with empty text because setText supplies the message on every call;
				// reusing it replaces a toast that is still on screen.
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names for messages. Any other value
	 * throws IllegalArgumentException, so callers must pass one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName = null;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * index gives an item, that the item is not a live stream, and that a phone exists when a
	 * ringtone is asked for. Each failed check shows a long toast. Only when every check passes is
	 * SetRingtoneService started with the item, the playlist folder and the type; its outcome is
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int adapterListPosition,
							   int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				// isValidIndex guards getItem, so a stale menu position gets the
				// could-not-get-item toast instead of a lookup outside the list.
				if (playlist.isValidIndex(adapterListPosition))
				{
					audioItem = playlist.getItem(adapterListPosition);
				}
				if (audioItem != null)
				{
					// a live stream cannot be used as a ringtone
					if (audioItem.getTrackType().isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream,
												   getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						// check if the phone is available
						if ((!isPhoneAvailable()) &&
								(ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							// Only the ringtone type needs telephony; notification and alarm
							// requests go ahead without a phone.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent serviceIntent = new Intent(this,
															  SetRingtoneService.class);
							// package the track into the Intent
							serviceIntent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM",
												   audioItem);
							serviceIntent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER",
												   playlist.getFolder());
							serviceIntent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE",
												   ringtoneType);
							startService(serviceIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// there is no playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			final String message = getString(R.string.unable_to_set_no_external_storage,
											 getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Dispatches the control views by id. Play, pause and stop are sent to the service whenever it
	 * is bound. Previous and next go to the service only when it plays this screen's playlist;
	 * otherwise they just move the local playlist's cursor and redraw the list. The shuffle and
	 * repeat boxes cycle their modes and announce the change in a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// The service gets this screen's playlist first, so the play command starts it
					// at the playlist's current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent startIntent = new Intent(audioService.getPlayAction(),
												    null,
												    this,
												    audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					startIntent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX",
										 trackIndex);
					// The same PLAYER_TYPE value 3 is sent with the bind intent in onStart.
					startIntent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE",
										 3);
					startService(startIntent);
				}
			}
			else
			if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					// tell the service to pause
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
												    null,
												    this,
												    audioService.getClass());
					startService(pauseIntent);
				}
			}
			else
			if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					// tell the service to stop
					Intent stopIntent = new Intent(audioService.getStopAction(),
												   null,
												   this,
												   audioService.getClass());
					startService(stopIntent);
				}
			}
			else
			if (viewId == R.id.prev)
			{
				if (isServicePlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
												   null,
												   this,
												   audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveToPrevious();
						// if the adapter exists, call its notifyDataSetChanged() method
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						// there is no playlist!
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			if (viewId == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
												   null,
												   this,
												   audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						// this .onClick() was triggered manually
						playlist.moveToNext(TrackAdvanceReason.MANUAL);
						// if the adapter exists, call its notifyDataSetChanged() method
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						// there is no playlist!
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			if (viewId == R.id.indicator_shuffle_box)
			{
				// check the shuffle mode of the playlist
				final PlaylistMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL is switched to SEQUENTIAL.
				if (mode == PlaylistMode.SEQUENTIAL)
				{
					// toggle to shuffle
					setShuffleMode(PlaylistMode.SHUFFLE,
								   getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// toggle to sequential
					setShuffleMode(PlaylistMode.SEQUENTIAL,
								   getString(R.string.audio_shuffle_is_off));
				}
			}
			else
			if (viewId == R.id.indicator_repeat_box)
			{
				// The current mode is read from preferences, not from the playlist, so the cycle
				// OFF, ONE_TRACK, ALL_TRACKS, OFF continues from what was last stored. A stored
				// name that is not a RepeatMode makes valueOf throw.
				final RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", 0)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (mode)
				{
				case OFF:
					// toggle to ONE_TRACK
					setRepeatMode(RepeatMode.ONE_TRACK,
								  getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					// toggle to ALL_TRACKS
					setRepeatMode(RepeatMode.ALL_TRACKS,
								  getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					// toggle to OFF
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
	 * The item id carries the adapter position and the group id carries the action. Items with id
	 * -1 and groups not handled here go to the base class. Groups 1 to 4 and 6 match the entries
	 * added in onCreateContextMenu; the other group numbers are dispatched here as well.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			handled = true;
			// With listOffset 0, an item created for adapter position 5 acts on playlist index 5.
			int selectedListPosition = listOffset + itemId;

			switch (item.getGroupId())
			{
			// Resets the item's stored progress to 0. If it is the service's current track, the
			// player is first released with auto-resume turned off.
			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean displayListRefreshNeeded;
					// A track counts as current only if the service holds a playlist isSameAs this
					// one and the selected index is that playlist's current index.
					boolean isCurrentSong = (playlist.isSameAs(audioService.getPlaylist()) &&
											 playlist.isCurrentIndex(selectedListPosition));
					if (isCurrentSong)
					{
						// this is the current song; stop it first
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(selectedListPosition),
														  0);
						}
						displayListRefreshNeeded = true;
					}
					else
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(selectedListPosition),
													  0);
						displayListRefreshNeeded = true;
					}
					else
					{
						displayListRefreshNeeded = false;
					}
					if (displayListRefreshNeeded)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file, either directly through the bound cache service or, when it
			// is not bound, by sending it a DELETE intent.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedListPosition);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.getUri());
						}
						else
						{
							Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DELETE",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);
							// add the Uri to the Intent
							intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
											audioItem.getUri());

							startService(intent);
						}
					}
				}
				break;
			}
			// Groups 17 and 16 stop or pause the service only when the selected row is its current
			// track, and turn off auto-resume first.
			case 17:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
											  playlist.isCurrentIndex(selectedListPosition));
					if (isCurrentTrack)
					{
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						// tell the service to stop
						Intent stopIntent = new Intent(audioService.getStopAction(),
													   null,
													   this,
													   audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			case 16:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
											  playlist.isCurrentIndex(selectedListPosition));
					if (isCurrentTrack)
					{
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						// tell the service to pause
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
													    null,
													    this,
													    audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			// Groups 15 and 14 both play the selected track through playTrack.
			case 15:
			{
				playTrack(selectedListPosition);
				break;
			}

			case 12: // download the file
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedListPosition);
					if (audioItem != null)
					{
						// Live streams and items that are not downloadable are skipped without any
						// message.
						if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
						{
							// The third downloadFile argument matches the AUTOPLAY extra of the
							// intent path: false here and true in group 11.
							if (audioCacheService != null)
							{
								// do not play automatically
								audioCacheService.downloadFile(audioItem.getUri(),
														   false,
														   false);
							}
							else
							{
								Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
														   null, // Uri portion
														   getApplicationContext(), // Context
														   AudioCacheService.class); // Class to receive the Intent

								intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
												audioItem.getUri());

								// indicate that the track should not be autoplayed
								intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY",
												false);

								// ask the service to begin a download
								startService(intent);
							}
						}
					}
				}
				break;
			}

			case 14:
			{
				playTrack(selectedListPosition);
				break;
			}

			// Cancelling needs the bound cache service; unlike download and delete, it has no
			// intent fallback.
			case 13:
			{
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(selectedListPosition);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			}

			case 11: // download the file and then play the track
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedListPosition);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								// enqueue the file for download
								audioCacheService.downloadFile(audioItem.getUri(),
														   false,
														   true);
							}
							else
							{
								// create an Intent to enqueue the file for download
								Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
														   null, // Uri portion
														   getApplicationContext(), // Context
														   AudioCacheService.class); // Class to receive the Intent

								intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI",
												audioItem.getUri());

								// indicate that the track should be autoplayed
								intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY",
												true);

								// ask the service to begin a download
								startService(intent);
							}
						}
					}
				}
				break;
			}
			
			// Stream and file items both set pendingTrackInfoItem and open dialog 3;
			// onPrepareDialog then starts the fetch that fits the item's type.
			case 6:
			{
				// show the track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedListPosition);
					if (audioItem != null)
					{
						if (audioItem.getTrackType().isLiveStream())
						{
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
						else
						{
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;
			}

			case 4:
			{
				if (shareAllowed)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedListPosition);
						if (audioItem != null)
						{
							// Uses formatTrackLabel's text for the item, or the station-name line
							// when that is empty, and shares it as plain text through ACTION_SEND.
							String currentStatusText = formatTrackLabel(audioItem);
							if (currentStatusText.length() == 0)
							{
								currentStatusText = getString(R.string.listening_to,
															  UiHelper.getStationName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, currentStatusText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// there is no playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			// Groups 3, 2 and 1 act only while their feature flags allow them, the same flags
			// onCreateContextMenu checked when it built the menu.
			case 3:
				if (alarmAllowed)
				{
					setAsRingtone(selectedListPosition,
								  RingtoneManager.TYPE_ALARM);
				}
				break;

			case 2:
				if (notificationAllowed)
				{
					setAsRingtone(selectedListPosition,
								  RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 1:
				if (ringtoneAllowed)
				{
					setAsRingtone(selectedListPosition,
								  RingtoneManager.TYPE_RINGTONE);
				}
				break;

			default:
				handled = false;
				break;
			}
		}
		if (!handled)
		{
			// this MenuItem wasn't handled; let the base class do its thing
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Hands the activity's playlist to the manager and asks it to save the list to
	 * Radio170905_playlist.json.
	 */
	final void savePlaylist()
	{
		// save the playlist so it won't be expanded again too soon
		Intent intent = new Intent("com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.action.SAVE",
								   null, // URI
								   this,
								   Radio170905_PlaylistManager.class);
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
						"Radio170905_playlist.json");

		// The playlist travels through the static current-playlist slot, not through the intent,
		// so it is set before the service is started.
		Radio170905_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Inflates the layout and the control stub, wires the buttons, applies the theme and
	 * background, and restores saved track-info and refresh state. It then gets a playlist in one
	 * of three ways: it loads the saved expandable playlist, builds one directly from resource
	 * arrays, or, when the manager is already loading or expanding, waits for its broadcast.
	 * Receivers and service binding are set up later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// the "music_controls" element is a ViewStub; fill it with the radio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);

			// A value of -1 is View.NO_ID, so the inflated layout keeps its own root id.
			stub.setInflatedId(-1);
			View trackInfoContainer = stub.inflate();
			if (trackInfoContainer == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView trackTitle1 = (TextView) trackInfoContainer.findViewById(R.id.track_title);
				if (trackTitle1 != null)
				{
					try
					{
						trackTitle1.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
						// ignore an invalid color
					}
				}
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		if (themeId == -1)
		{
			themeId = UiHelper.getThemeIndex(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			UiHelper.setupActionBar(actionBar,
									false,
									themeHelper.get(this, "list"));
			UiHelper.applyTheme(this,
								actionBar,
								themeId);
		}

		// ensure that the list view can have context menus
		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage,
									   getResources(),
									   R.drawable.radio170905_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
		{
			final int frostingColor = 0x7f333333; // 50%
			backgroundFrosting.setBackgroundColor(frostingColor);
		}
		boolean restoredTrackInfo;
		// check if we have to restore any state
		if (savedInstanceState != null)
		{
			// Track-info state is restored first because it decides, further down, which age limit
			// the saved playlist gets.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key LastBad7Html must match the one written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String htmlInfo = "got mLastBad7Html: " + lastBadHtml;
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running when the state was saved counts as showing track
			// info.
			if (pendingTrackInfoItem != null)
			{
				restoredTrackInfo = true;
			}
			else
			{
				restoredTrackInfo = showingTrackInfo;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
														 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// setTrackTitle writes the same value back into statusText.
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoredTrackInfo = false;
		}
		needsListRefresh = false;
		// No load is started while the manager is already busy; its pending broadcast will deliver
		// the playlist to PlaylistManagerReceiver.
		if (!Radio170905_PlaylistManager.isLoadingOrExpanding(this))
		{
	        playlistExpandable = Playlist.isExpandable(this,
	        										   R.array.Radio170905_track_types,
	        										   R.array.Radio170905_track_files);
	        if (playlistExpandable)
	        {
	        	refreshNeeded = true;
	        	long expirationMilliseconds = DATA_EXPIRATION_MS;
		        if (showingTrackInfo || restoredTrackInfo)
		        {
		        	// do not disturb; make sure the user
		        	// finishes reading the data
		        	expirationMilliseconds = 0;
		        }
	        	loadPlaylist(expirationMilliseconds);
	        }
	        else
	        {
				// create a Playlist from the resource arrays
		        final int fileNamesId = R.array.Radio170905_track_files;
		        // A playlist that is not expandable is built at once from the four resource arrays
		        // with the current shuffle mode, so no manager round trip is needed and the list
		        // shows immediately.
		        playlist = new PlaylistBuilder(this).setName("Radio170905/radio_playlist_610289_137436_170905")
                											.addTracks(this,
                												fileNamesId,
                												R.array.Radio170905_track_titles,
                												R.array.Radio170905_track_descriptions,
                												R.array.Radio170905_track_types)
                											.setLoadMode(PlaylistLoadMode.AUTOMATIC)
                											.setPlaylistMode(getShuffleMode())
                											.setRepeatMode(RepeatMode.OFF)
                											.setOwner(getClass().getName())
                											.build();
                refreshList(listView);
	        }
		}
		else
		{
			// After rotation the saved flags stay as they are; only a fresh start works out
			// expandability while the manager is busy.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
																		   R.array.Radio170905_track_types,
																		   R.array.Radio170905_track_files);
			}
			// Only an expansion shows the spinner; a load in progress does not.
			if (Radio170905_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		// set the audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleHelper.onCreate(this,
								 (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		// save the initial rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the menu for a long-pressed row. Each entry uses the row's adapter position as its id
	 * and the action as its group, which onContextItemSelected reads back. Nothing is added when
	 * the row maps to no valid playlist index. The track-info entry appears only when the item
	 * exists, and the ringtone entry also needs a phone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu,
									View view,
									ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu,
								  view,
								  menuInfo);
		// The cast relies on registerForContextMenu being applied to the ListView in onCreate,
		// which supplies AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int adapterListPosition = adapterInfo.position;
		int fileListPosition = adapterListPosition + listOffset;

        if (playlist != null &&
        	playlist.isValidIndex(fileListPosition))
		{
			AudioItem audioItem = playlist.getItem(fileListPosition);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6,
						 adapterListPosition,
						 0,
						 R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneAvailable())
			{
				menu.add(1,
						 adapterListPosition,
						 0,
						 R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2,
						 adapterListPosition,
						 0,
						 R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3,
						 adapterListPosition,
						 0,
						 R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4,
						 adapterListPosition,
						 0,
						 R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView listView,
								   View view,
								   int position,
								   long id)
	{
		// get the corresponding file list position
		final int fileListPosition = position + listOffset;
		// Negative indexes are not played, but the base class is still called for every click.
		if (fileListPosition >= 0)
		{
            playTrack(fileListPosition);
		}
		super.onListItemClick(listView,
							  view,
							  position,
							  id);
	}

	/**
	 * Moves the playlist cursor. Then, if the adapter has an item at that index and the service is
	 * bound, it gives the service this playlist and starts playback at that index with auto-resume
	 * off. If the binding flag is not set yet, it binds with the same intent; otherwise it
	 * refreshes the screen at once.
	 */
	void playTrack(int fileListPosition)
	{
        // set the current track in the Playlist
        if (playlist != null)
        {
        	playlist.setCurrentIndex(fileListPosition);
        }
        // Precondition: refreshList has already installed the adapter.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(fileListPosition);
        if (audioItem != null && audioService != null)
        {
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setAutoResume(false);
			Intent startIntent = new Intent(audioService.getPlayAction(),
											null,
											this,
											audioService.getClass());
			startIntent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX",
								 fileListPosition);
			startService(startIntent);
			// Clearing the view reference makes the next updateNowPlaying take the title from the
			// service again.
			trackTitleView = null;
			if (!serviceIsBound)
			{
				serviceBindRequested = true;
				bindService(startIntent,
							audioServiceConnection,
							Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
        }
	}

	/**
	 * Dialog ids: 0 comes from DialogFactory, 3 is a cancellable progress dialog shown while track
	 * info loads, and 2 is the track-info dialog built around trackInfoView. Other ids go to the
	 * base class. Each id is created only once, while onPrepareDialog runs before every show, so
	 * the changing content is filled in there.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		switch (id)
		{
		case 0:
			result = DialogFactory.create(this);
			break;

		case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new Radio170905TaskCancelListener(this));
            break;

		case 2:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info,
												   null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok,
									  new Radio170905ClickListener(this));
			builder.setOnCancelListener(new Radio170905CancelListener(this));
			result = builder.create();
			break;

		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	/**
	 * For dialog 2 it copies the cached track-info strings into the view and hides each heading,
	 * line and text group whose value is null or empty. For dialog 3 it starts the fetch that fits
	 * the pending item: HTML for a live stream not equal to lastBadHtml, an asset file descriptor
	 * for an asset, or a stream otherwise. Each fetch gets a listener or callback bound to this
	 * activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id,
								   Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2:
			// Nothing is filled in unless showingTrackInfo is set and the dialog view has been
			// inflated.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// For example, an empty artist hides the artist heading, line and text, while a
				// non-empty one shows all three with that text; the album, year, shoutcast and
				// description fields below work the same way.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// hide the artist field if it's not available
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// hide the album field if it's not available
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// hide the year field if it's not available
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// hide the shoutcast field if it's not available
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (trackInfoScrollView != null)
						{
							// post the scroll request via a Runnable;
							// otherwise it will not "take"
							trackInfoScrollView.post(new Radio170905ScrollTask(this,
																			   trackInfoScrollView));
						}
					}
				}
				else
				{
					// hide the description field if it's not available
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null)
			{
				if (audioItem.getTrackType().isLiveStream())
				{
					// A URI equal to lastBadHtml skips the network fetch and shows the dialog with
					// empty metadata.
					if (isNewHtml(audioItem.getUri()))
					{
						pendingTrackInfoItem = audioItem;
						Radio170905MediaListener listener = new Radio170905MediaListener(this,
																						 audioItem);
						HtmlFetchTask task = new HtmlFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.getUri() });
					}
					else
					{
						showTrackInfo(audioItem,
									  TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = audioItem;
					Radio170905InfoCallback callback = new Radio170905InfoCallback(this,
																				   audioItem);
					if (audioItem.isAsset())
					{
						AssetLoadTask task = new AssetLoadTask(callback);
						trackInfoTask = task;
						try
						{
							String trackInfoFilename = audioItem.getUri();
							String trackFolder = playlist != null ? playlist.getFolder() : null;
							// Asset URIs are relative to the playlist folder. For example, a
							// folder of tracks and a URI of a.mp3 open tracks/a.mp3, while an
							// empty or missing folder uses the URI alone.
							if (trackFolder != null &&
								!"".equals(trackFolder))
							{
								trackInfoFilename = trackFolder + "/" + trackInfoFilename;
							}
		    				// AssetManager.openFd throws IOException for a missing asset, and also
		    				// for one stored compressed in the package.
		    				task.execute(new AssetFileDescriptor[] { getAssets().openFd(trackInfoFilename) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// Both fields are cleared so that nothing is left pending. The failure
							// is reported by a runnable that runs after onPrepareDialog returns.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// post a Runnable that reports the failure
							if (uiHandler != null)
							{
								uiHandler.post(new Radio170905ShowDialogTask(this,
																			 audioItem));
							}
						}
					}
					else
					{
						StreamLoadTask task = new StreamLoadTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.getUri() });
					}
				}
			}
			else
			{
				// post a Runnable that displays an error
				if (uiHandler != null)
				{
					// There is no pending item to fetch, so an error runnable is posted instead.
					uiHandler.post(new Radio170905ErrorToast(this));
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Looks up the time view on first use and does nothing if the layout lacks one.
	 */
	void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Removing the action view brings back the plain refresh icon. refreshPending is cleared even
	 * when the item does not exist yet, so a later onCreateOptionsMenu will not show the spinner.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			// This toggles the display of the progress widget
			// on the ActionBar
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}

	/**
	 * Called by onCreate while an expansion runs and by expandPlaylist after it sends its request.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			// This toggles the display of the progress widget
			// on the ActionBar
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
		{
			// onCreateOptionsMenu was not called yet
			refreshPending = true;
		}
	}

	/**
	 * Inflates the radio menu and then the default menu into the same Menu. The share item stays
	 * only while shareActionEnabled is set, and the refresh item only while refreshNeeded is set.
	 * A spinner asked for earlier is shown now that refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu,
							 menu);

		// The provider's share intent is built here, from the state at menu creation.
		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null)
				{
				    // Set the file name where share history will be stored
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		menuInflater.inflate(R.menu.default_options_menu,
							 menu);

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handles the radio-specific items, then passes unhandled ones to UiHelper and finally to the
	 * base class. The shuffle items leave menuItemHandled false, so after changing the mode they
	 * are passed on as well. The repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean menuItemHandled = false;

		int itemId = item.getItemId();
		switch (itemId)
		{
		case R.id.stop:
			if (audioService != null)
			{
				// tell the service to stop
				Intent stopIntent = new Intent(audioService.getStopAction(),
											   null,
											   this,
											   audioService.getClass());
				startService(stopIntent);
			}
			menuItemHandled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first, so refreshList can restore it when the expanded
			// list arrives.
			saveListPosition();
			expandPlaylist();
			menuItemHandled = true;
			break;

		case R.id.share:
			startActivity(buildShareIntent());
			menuItemHandled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE,
						   null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL,
						   null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF,
							  null);
				menuItemHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK,
							  null);
				menuItemHandled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS,
							  null);
				menuItemHandled = true;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null)
			{
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			menuItemHandled = true;
			break;

		default:
			break;
		}
		if (!menuItemHandled)
		{
			menuItemHandled = UiHelper.handleMenuItem(this, item);
		}
		if (!menuItemHandled)
		{
			// Let the base class do its thing
			menuItemHandled = super.onOptionsItemSelected(item);
		}
		return menuItemHandled;
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * This runs after onStart and before onResume, which applies the saved list state and clears
	 * it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// get the list state
		savedListState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Keys written here must match those read in onCreate and onRestoreInstanceState. The pending
	 * item is written only when a fetch is still in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the dialog only while it is shown; otherwise the key is left out
		// and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			// ensure the scroll position is captured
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// save the current status text
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per start, guarded by the two binding flags, and binds the
	 * cache service every time. It registers each of the three receivers only if it is not
	 * registered yet, and onStop undoes all of this. updateNowPlaying runs last and changes the
	 * screen only if the audio service is already connected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);
		UiHelper.updateActionBar(getSupportActionBar(),
								 themeId);
		// The default play mode is read again on each start, so a changed preference takes effect
		// when the user comes back.
		sourceMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceIsBound &&
			!serviceBindRequested
		   )
		{
			serviceBindRequested = true;
			// The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
			// the service if needed; binding alone does not deliver the intent to onStartCommand.
			Intent startIntent = new Intent("com.dorvarel.qiraatalquran.audio.action.START",
											null,
											this,
											AudioService.class);
        	startIntent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE",
        						 3);
			bindService(startIntent,
						audioServiceConnection,
						Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop; its connection
		// loads this screen's cache file.
		bindService(new Intent(this,
							   AudioCacheService.class),
					playlistServiceConnection,
					Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null)
		{
			IntentFilter triggerFilter = new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
			triggerFilter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			triggerFilter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
			triggerFilter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
			triggerFilter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
			// With CATEGORY_DEFAULT in the filter, broadcasts match when they carry no category or
			// only the default one.
			triggerFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new Radio170905$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver,
								 triggerFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter triggerFilter2 = new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
			triggerFilter2.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
			triggerFilter2.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio170905$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver,
								 triggerFilter2);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter triggerFilter3 = new IntentFilter("com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.PLAYLIST_LOADED");
			triggerFilter3.addAction("com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			// PLAYLIST_SAVED is registered, but PlaylistManagerReceiver has no branch for it, so
			// it changes nothing.
			triggerFilter3.addAction("com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.PLAYLIST_SAVED");
			triggerFilter3.addAction("com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			triggerFilter3.addAction("com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.ERROR");
			triggerFilter3.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio170905$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver,
								 triggerFilter3);
			}
		}
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * undoes what onStart set up: it cancels the position task, unbinds both services, unregisters
	 * the receivers and drops cached view references.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Only expandable playlists are saved; a list built directly from resources is rebuilt in
		// onCreate.
		if (playlistExpandable)
		{
			if (!Radio170905_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (positionTask != null)
		{
			boolean mayInterruptIfRunning = true;
			positionTask.cancel(mayInterruptIfRunning);
			positionTask = null;
		}
		if (serviceIsBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceIsBound = false;
			serviceBindRequested = false;
		}
		// This matches the bind in onStart, which also runs on every start.
		unbindService(playlistServiceConnection);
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
		// Nulling these makes setTrackTitle and resetPosition look the views up again; meanwhile
		// the position branch of the audio receiver updates only the text.
		trackTitleView = null;
		seekBar = null;
		// This also clears refreshPending, so a spinner asked for while stopped is not shown on
		// return.
		hideRefreshProgress();

		LifecycleHelper.onStop(this);
	}

	/**
	 * The list position, player state and current track go to this activity's preferences on every
	 * pause, so refreshList can scroll back later.
	 */
	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (savedListState != null)
		{
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		LifecycleHelper.onResume(this);
	}

	/**
	 * Android calls this only for configuration changes, so retainingConfig tells a rotation apart
	 * from leaving the screen; onPause clears it first.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		Object retainedObject = super.onRetainNonConfigurationInstance();
		return retainedObject;
	}

	/**
	 * When returning from stopped with an expandable playlist, an EXPANDED status from the manager
	 * starts a new expansion and a SAVED status reloads the file with the 24-hour limit. Any other
	 * status leaves the current list in place.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			LifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Radio170905_PlaylistManager.readStatus(this); 
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DATA_EXPIRATION_MS);
			}
		}
	}

	/**
	 * Cancels any track-info fetch with interruption, forgets the pending item and the service
	 * reference, and removes the background drawables so the view no longer refers to them.
	 */
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		if (trackInfoTask != null)
		{
			// cancel the task
			boolean mayInterruptIfRunning = true;
			trackInfoTask.cancel(mayInterruptIfRunning);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// release the background image drawables
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Asks the manager to read Radio170905_playlist.json, passing the age limit as
	 * MAX_AGE_MILLISECS. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long expirationMilliseconds)
	{
		Intent intent = new Intent("com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.action.LOAD",
								   null, // URI
								   this,
								   Radio170905_PlaylistManager.class);
		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
						"Radio170905_playlist.json");

		intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
						expirationMilliseconds);
		startService(intent);
	}

	/**
	 * Installs a PlaylistAdapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the position saved by saveListPosition, or to index 0 with offset 0 when none was
	 * saved. If needsListRefresh is set and the service is stopped, or paused on a different
	 * playlist, it plays track 0 and clears the flag.
	 */
	void refreshList(final ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				PlaylistAdapter adapter2 = new PlaylistAdapter(Radio170905.this,
																	playlist,
																	R.layout.audio_list_row_radio170905);
				setListAdapter(adapter2);
			}
			else
			{
				// The cast assumes the only adapter ever installed is the PlaylistAdapter created
				// above.
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences opens this activity's own private file, which is separate from the
			// AudioActivity preferences that hold shuffle and repeat.
			final SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex",
												   0);
				int listTop = preferences.getInt("listTop",
												 0);
				getListView().setSelectionFromTop(listIndex,
												  listTop);
			}
			// The && binds tighter than ||, so a stopped service restarts track 0 even when it
			// holds this playlist, while a paused one does so only for another playlist.
			if (needsListRefresh && playlist != null && audioService != null)
			{
				// are we playing the Playlist currently used by the AudioService?
				boolean ourPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !ourPlaylistIsPlaying)
				{
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}
	
	/**
	 * Places a new empty playlist with the current shuffle mode in the manager's static slot and
	 * asks the manager to fill it from the four resource arrays and save it afterwards. The local
	 * variable hides the field, so the screen keeps its old list until PLAYLIST_EXPANDED installs
	 * the new one and hides the spinner shown here.
	 */
	final void expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.action.EXPAND",
										   null,
										   getApplicationContext(),
										   Radio170905_PlaylistManager.class);

		// create an empty Playlist for the manager to expand
		Playlist playlist = new PlaylistBuilder(this).setName("Radio170905/radio_playlist_610289_137436_170905")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		
		// If build returns null, the user is told and the existing list is redrawn without
		// contacting the manager.
		if (playlist != null)
		{
			Radio170905_PlaylistManager.setCurrentPlaylist(playlist);

			playlistIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
									R.array.Radio170905_track_files);

			playlistIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
									R.array.Radio170905_track_titles);

			playlistIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									R.array.Radio170905_track_descriptions);

			playlistIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									R.array.Radio170905_track_types);

			playlistIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
									"Radio170905_playlist.json");
			playlistIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									true);
			startService(playlistIntent);
			showRefreshProgress();
		}
		else
		{
			// unable to create a Playlist object
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Records the first visible row and its top pixel offset so setSelectionFromTop can return to
	 * the same spot. For example, row 12 scrolled up by 30 px stores listIndex 12 and listTop -30.
	 * An empty list stores offset 0.
	 */
	private void saveListPosition()
	{
		int firstVisibleListItem = getListView().getFirstVisiblePosition();
		View firstListItem = getListView().getChildAt(0);
		int offset = firstListItem == null ? 0 : firstListItem.getTop();
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex",
							  firstVisibleListItem);
				editor.putInt("listTop",
							  offset);
				if (playlist != null)
				{
					editor.putString("playerState",
									 playlist.getPlayerState().name());
					editor.putInt("currentTrack",
								  playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Prefers the service's now-playing text, followed by the item URI when the item shows it.
	 * Otherwise it uses the activity's current item through formatTrackLabel, and in the last
	 * resort the station name. For example, a now-playing text of Morning with a shown URI gives
	 * the listening_to string for Morning, a space and the URI.
	 */
	private Intent buildShareIntent()
	{
    	String trackStatus = "";

	    if (audioService != null &&
	    	audioService.hasCurrentTrack())
	    {
			// get the track title if available
			String details = audioService.getNowPlayingText();
			// The no-track placeholder is not shared; it is treated like empty text.
			if ((details != null) && (details.length() > 0) &&
				!(details.equals(getString(R.string.no_track))))
			{
				trackStatus = getString(R.string.listening_to, details);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.showsUri())
			{
				if (trackStatus.length() > 0)
				{
					// append a space after the preceding text
					trackStatus += " ";
				}
				trackStatus += audioItem.getUri();
			}
	    }
		else
		if (playlist != null && playlist.getCurrentIndex() != -1)
		{
        	trackStatus = formatTrackLabel(playlist.getCurrentItem());
		}
    	if (trackStatus.length() == 0)
    	{
    		trackStatus = getString(R.string.listening_to,
    								UiHelper.getStationName(this, themeId));
    	}
        Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, trackStatus);
        return intent;
	}

	/**
	 * Assumes a phone exists when TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as
	 * having no phone.
	 */
	private boolean isPhoneAvailable()
	{
		boolean phoneAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
	    {
			int phoneType = telephonyManager.getPhoneType();
		    if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
	    	{
	    		// no phone
	    		phoneAvailable = false;
	    	}
	    }
		return phoneAvailable;
	}

	/**
	 * The guard used by the receivers, the controls and the button logic: the service must exist
	 * and hold a playlist isSameAs this one.
	 */
	final boolean isServicePlayingPlaylist()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * statusText is updated even when no title view is found, so the text still survives rotation.
	 */
	final void setTrackTitle(String title)
	{
		// cache the title text so it can be restored after screen rotation
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	// builds the "listening to" text for an item: title (album, artist, composer)
	private String formatTrackLabel(AudioItem audioItem)
	{
		// The third value in the parentheses comes from getYear. For example, title T, no album,
		// artist A and year Y give "T (A, Y)", and with showsUri the URI follows after a space. An
		// item without a title falls back to its URI, and an empty result returns an empty string
		// instead of the listening_to text.
		String trackTitle;
		if (audioItem != null)
		{
			trackTitle = audioItem.getTitle();
			if ((trackTitle != null) &&
				(trackTitle.length() > 0))
			{
	        	String trackAlbum = audioItem.getAlbum();
	        	String trackArtist = audioItem.getArtist();
	        	String trackComposer = audioItem.getYear();
        		boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
        		boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
        		boolean hasComposer = (trackComposer != null) && (trackComposer.length() > 0);
	        	if (hasAlbum || hasArtist || hasComposer)
	        	{
	        		trackTitle += " (";
	        		if (hasAlbum)
	        		{
		    			trackTitle += trackAlbum;
		    			if (hasArtist)
		    			{
		    				trackTitle += ", " + trackArtist;
		    			}
		    			if (hasComposer)
		    			{
		    				trackTitle += ", " + trackComposer;
		    			}
	        		}
	        		else
	        		if (hasArtist)
	        		{
		    			trackTitle += trackArtist;
		    			if (hasComposer)
		    			{
		    				trackTitle += ", " + trackComposer;
		    			}
	        		}
	        		else
	        		if (hasComposer)
	        		{
		    			trackTitle += trackComposer;
	        		}
	    			trackTitle += ")";
	        	}
	        	if (audioItem.showsUri())
	        	{
	        		if (trackTitle.length() > 0)
	        		{
	        			trackTitle += " ";
	        		}
	        		trackTitle += audioItem.getUri();
	        	}
			}
			else
			{
        		String url = audioItem.getUri();
        		if ((url != null) &&
        			(url.length() > 0))
        		{
					trackTitle = audioItem.getUri();
        		}
        		else
        		{
        			trackTitle = "";
        		}
			}
		}
		else
		{
			trackTitle = "";
		}
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Called when a fetch finishes. It clears the task and pending item so onSaveInstanceState no
	 * longer records a fetch in progress, then posts the dialog runnable to the UI thread.
	 */
	void showTrackInfo(final AudioItem audioItem, 
					   final TrackMetadata trackMetadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new ShowTrackDialogRunnable170905(this,
																   audioItem,
																   trackMetadata));
		}
	}

	// fills the track info fields from the item and, for streams, the server metadata
	void applyTrackInfo(AudioItem audioItem,
						TrackMetadata trackMetadata)
	{
		// Metadata is compared by reference with TrackMetadata.empty(). With real metadata, the
		// server's song title is appended to the item title after a blank line. With null or the
		// empty object, only the item title is used. Artist, album and year are always cleared, so
		// onPrepareDialog hides those rows.
		if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (trackMetadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.getTitle();
			}
			// Builds one line each for online status (status 0 is offline, anything else online),
			// current and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(trackMetadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
														   : getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
									  trackMetadata.getCurrentListeners(),
									  trackMetadata.getUniqueListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
									  trackMetadata.getPeakListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
									  trackMetadata.getMaxListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
									  trackMetadata.getBitrate()))
					.toString();
		}
		else
		{
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the service gives for it.
	 */
	boolean isCached(String uri)
	{
		return audioCacheService != null &&
			   uri != null &&
			   uri.length() > 0 &&
			   new File(audioCacheService.getPath(uri)).exists();
	}

	// hands a newly loaded playlist to the AudioService, keeping its current track if possible
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service holds no playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				// If the service already holds this activity's playlist instance, only the
				// playback state is copied. A playlist that is not isSameAs the new one means the
				// service is playing something else, and it is left untouched.
				if (!oldPlaylist.isSameInstance(playlist))
				{
					if (!oldPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int newTrackIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only if its item still matches the service's
					// current item. Otherwise the current item is searched for in the new list,
					// first as an item and then by URI. For example, a track at 4 in the old list
					// and at 2 in the new one ends up at 2.
					if (newTrackIndex == -1 ||
						!AudioItem.isSame(oldPlaylist.getItem(newTrackIndex),
										  audioService.getCurrentItem()))
					{
						// try to find the track in the new list
						AudioItem oldTrack = audioService.getCurrentItem();
						if (oldTrack != null)
						{
							newTrackIndex = newPlaylist.indexOf(oldTrack);
							if (newTrackIndex == -1)
							{
								newTrackIndex = newPlaylist.indexOfUri(oldTrack.getUri());
							}
						}
						else
						{
							newTrackIndex = -1;
						}
					}
					// An index of -1 from a failed search leaves the new list's cursor where it
					// was.
					if (newPlaylist.isValidIndex(newTrackIndex))
					{
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// The new list takes the service's playback state before the service receives it.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}
}
