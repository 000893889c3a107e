/*
 * Turns audio service broadcasts into updates of the Radio170895 screen. State changes drive the
 * play/pause buttons, the position timer, the seek bar and the title. Position broadcasts refresh
 * the time text, and now-playing text and error broadcasts set the title. The activity registers
 * this receiver in onStart and unregisters it in onStop. Every broadcast is ignored unless the
 * activity's playlist is the one the service is playing.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio170895$AudioServiceReceiver extends BroadcastReceiver {

	final Radio170895 activity;

	public Radio170895$AudioServiceReceiver(@SuppressWarnings("hiding") final Radio170895 activity) {
		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// isPlayingPlaylist needs both audioService and playlist set and playlist.isSameAs the
		// service playlist, so broadcasts about another playlist leave this screen untouched.
		if (activity.isPlayingPlaylist()) {

			if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
				intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);

				// The STATE extra must be an exact PlaybackState name, because Enum.valueOf throws
				// on any other string or on null.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState) {
				case Preparing: {
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					Radio170895.setPlayingButtons(activity, true);
					// Stops the blink timer and makes the time view visible again, but only once
					// currentTimeView has been looked up.
					Radio170895.restartPositionTimer(activity);
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					Radio170895.showTime(activity, "0:00");
					break;
				}

				case Stopped: {
					// Looks up the seek bar if it is not cached yet, sets it to 0 and shows
					// "0:00".
					Radio170895.resetPosition(activity);
					Radio170895.setPlayingButtons(activity, false);

					// Ensure the timer does not try to adjust the time after being reset
					Radio170895.restartPositionTimer(activity);

					// The title is cleared only when it is not already the no_track text, so that
					// message survives a stop.
					if ((activity.statusText != null) && !activity.statusText.equals(
							activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}

					break;
				}

				case Playing: {
					Radio170895.hasSeekBar();
					Radio170895.isRadio();
					// Sets the time from the service position and, while playing, posts
					// positionUpdater to run after 1000 ms.
					activity.updateNowPlaying();
					Radio170895.setPlayingButtons(activity, true);

					// Ensure the timer does not try to adjust the time after being reset
					Radio170895.restartPositionTimer(activity);
					break;
				}

				case Paused: {
					Radio170895.setPlayingButtons(activity, false);

					// Keep playback timer from updating station time
					Radio170895.pausePositionTimer(activity);
					break;
				}

				default:
					break;
				}

				// Status has changed in case there is a currently shaded list item
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); 
				}
			}

			else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position extra defaults to 0 when it is absent, and both branches show
				// it as formatted time.
				if (activity.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					Radio170895.showTime(activity, Radio170895.formatTime(seekPosition));
				} else {
					Radio170895.isRadio();
					int seekPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
					Radio170895.showTime(activity, Radio170895.formatTime(seekPosition));
				}
			}

			else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Radio170895.showsNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no_track string.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else {
					// When the service is stopped, a non-empty text becomes a blank title,
					// matching the Stopped case, unless the title already reads no_track.
					if ((activity.audioService != null) && (activity.audioService.getState() == PlaybackState.Stopped) &&
							(activity.statusText != null) && !activity.statusText.equals(
							activity.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				activity.setTrackTitle(nowPlayingText);
			}

			else if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update when the track changes
			}

			else if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
				String errorDescription = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title unchanged.
				if (errorDescription != null) {
					activity.setTrackTitle(errorDescription);
				}
			}
		}
	}
}
