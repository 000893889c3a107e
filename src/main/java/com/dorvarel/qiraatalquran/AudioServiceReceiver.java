/*
 * Turns playback broadcasts from the audio service into updates on the Radio170897 screen it was
 * built with. State changes reset or restart the seek bar, the time text, the play and pause
 * buttons and the progress timer, and then redraw the list. Position broadcasts move the seek bar
 * and the time, and now-playing and error broadcasts set the title line. Every broadcast is
 * ignored unless isPlayingThisPlaylist is true, and that is checked afresh on each call. The
 * screen registers this receiver in onStart and unregisters it in onStop.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class AudioServiceReceiver extends BroadcastReceiver {
	
	final Radio170897 activity;
	
	public AudioServiceReceiver(Radio170897 audioListActivity) {
		super();
		activity = audioListActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// This is false while the service is not connected or holds another playlist, so no branch
		// below touches the screen in those cases.
		boolean localPlaylist = activity.isPlayingThisPlaylist();
		if (localPlaylist) {
			if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
				int playerType = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant, and NullPointerException when the STATE extra is absent.
				PlaybackState state = PlaybackState.valueOf(name);
				switch (state) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayButtons(true);
					if (activity.progressController != null && activity.timeCurrentView != null) {
						// This stops the timer that the Paused case starts and makes the time view
						// visible again.
						activity.progressController.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					// A track being prepared starts from zero, so the bar and the time are reset
					// before any position broadcast arrives.
					activity.setTimeText("0:00");
					break;
					
				case Playing:
					activity.updateNowPlaying();
					activity.updatePlayButtons(true);
					if (activity.progressController != null && activity.timeCurrentView != null) {
						activity.progressController.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
					
				case Paused:
					activity.updatePlayButtons(false);
					if (activity.progressController != null) {
						activity.progressController.start();
					}
					break;

				case Stopped:
					// onStop clears seekBar, so it is looked up again from the layout before it is
					// reset.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					activity.updatePlayButtons(false);
					if (activity.progressController != null && activity.timeCurrentView != null) {
						activity.progressController.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked only when it shows something other than the no-track
					// text, so a screen that already says no track keeps saying so.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;

				default:
					break;
				}
				// The adapter is told its data changed after every state broadcast, whichever case
				// ran, so the rows are redrawn.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar and the elapsed time:
				if (activity.seekBar != null) {
					// Both branches format the same position; only the seek bar update depends on
					// the bar being present.
					int value = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(value);
					activity.setTimeText(TimeFormatter.format(value));
				} else {
					int value = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(value));
				}
			} else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
				// A missing or empty title falls back to the no-track string.
				if ((trackTitle == null || trackTitle.length() == 0)) {
					trackTitle = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null) {
						// While the service is stopped, any title other than no-track is replaced
						// with an empty string, matching the Stopped case above.
						if (activity.audioService.getState() == PlaybackState.Stopped) { 
							if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
				}

				activity.setTrackTitle(trackTitle);

			} else if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
				// An error broadcast without a message leaves the title as it is.
				String messageFromService = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
				if (messageFromService != null) {
					activity.setTrackTitle(messageFromService);
				}
			}
		}
	}
}
