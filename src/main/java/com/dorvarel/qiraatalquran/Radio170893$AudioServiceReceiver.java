/*
 * Updates the Radio170893 screen from the audio service's broadcasts, but only while the screen's
 * playlist is the one the service is playing. State changes swap the play and pause buttons, reset
 * or keep the seek bar and elapsed time, start or stop the progress timer, and redraw the list.
 * Position broadcasts move the seek bar and time text, and now-playing text and error broadcasts
 * replace the track title. The receiver reads and writes the activity's package-visible fields
 * directly, so each view field is null-checked or looked up again before use.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio170893$AudioServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Screen whose fields and helpers every branch below reads and changes.
	 */
	final Radio170893 activity;
	public Radio170893$AudioServiceReceiver(Radio170893 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Broadcasts for any other playlist are dropped here, so playback of an unrelated list
		// never changes this screen.
		if (activity.isPlayingFromPlaylist()) {
			BaseAdapter adapter;
			PlaybackState state;

			if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold a PlaybackState constant name, because Enum.valueOf
				// throws for null or any other string.
				state = PlaybackState.valueOf(intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE"));
				int type = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);

				switch (state) {
				case Preparing:
				    if (activity.audioService != null) {
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
				    }
					// Preparing already counts as loaded, so the pause button is shown before
					// audio starts.
					activity.updatePlayPauseButtons(true);
					if (activity.progressBarHelper != null && activity.timeCurrentView != null) {
						// Only Paused starts the progress timer; Preparing, Playing and Stopped
						// stop it and make the time view visible again.
						activity.progressBarHelper.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					break;
				case Playing:
					activity.updateNowPlaying();
					activity.updatePlayPauseButtons(true);
					if (activity.progressBarHelper != null && activity.timeCurrentView != null) {
						activity.progressBarHelper.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);	
					}
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.progressBarHelper != null) {
					    activity.progressBarHelper.start();
					}
					break;
				case Stopped:
					// seekBar is set to null in onStop, so it is looked up again before being
					// reset.
					if (activity.seekBar == null) activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					if (activity.seekBar != null) activity.seekBar.setProgress(0);
					activity.setTimeText("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.progressBarHelper != null && activity.timeCurrentView != null) {						
						activity.progressBarHelper.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked on stop unless it already shows the no_track text.
					if (activity.statusText != null &&
						!activity.statusText.equals(activity.getString(R.string.no_track))) {
					    activity.setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Redrawing after every state broadcast lets rows show the new playback state of
				// the current track.
				adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

			} else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches update the time text; only the seek bar step depends on the bar
				// being found.
				if (activity.seekBar != null) {
					int seekPos = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPos);
					activity.setTimeText(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no_track string instead of a blank title.
				if ((text == null) || (text.length() == 0)) {
				    text = activity.getString(R.string.no_track);
				} else {
				    // Non-empty text that arrives while the service is stopped is blanked, unless
				    // the title already shows no_track.
				    if (activity.audioService != null &&
								activity.audioService.getState() == PlaybackState.Stopped &&
								activity.statusText != null &&
								!activity.statusText.equals(activity.getString(R.string.no_track))) {
					text = "";
				    }
				}
				activity.setTrackTitle(text);

			} else if (!"com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
				// A null error message leaves the current title in place.
				String message = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
				if ((message != null)) {

				    activity.setTrackTitle(message);
				}
			}
		}
	}
}
