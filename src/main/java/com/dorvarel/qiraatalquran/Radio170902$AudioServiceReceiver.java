package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives information from the audio service about the state of the audio
 * player. This information is used to update the UI of the {@link #activity}
 * while it plays its own playlist.
 */
public class Radio170902$AudioServiceReceiver extends BroadcastReceiver {
	final Radio170902 activity;
	
	public Radio170902$AudioServiceReceiver(
			Radio170902 activity) {
		this.activity = activity;
	}

	/**
	 * Returns null for missing or unknown names, so the broadcast is dropped instead of throwing.
	 */
	private static PlaybackState parseState(String name) {
		if(name == null) {
			return null;
		}
		try {
			return PlaybackState.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Everything is ignored unless the service plays this activity's playlist, so another
		// list's events leave these controls alone.
		if(activity.isPlayingPlaylist()) {
			if("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra(
						"com.dorvarel.qiraatalquran.extra.STATE");
				intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE",
						0);
				final PlaybackState state = parseState(playbackState);
				if(state == null) {
					return;
				}
				switch(state) {
				case Playing:
					// Update icons and timers.
					activity.updateNowPlaying();
					activity.updatePlayPauseButtons(true);
					activity.startProgressTimer();
					break;
				case Paused:
					// Update icons and timers.
					activity.updatePlayPauseButtons(false);
					activity.stopProgressTimer();
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.startProgressTimer();
					// Clear the status text unless it is the "no track" text.
					if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Preparing:
					// Set the "Now Playing" text and start the seek bar from the beginning.
					if(activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.startProgressTimer();
					if(activity.seekBar != null) {
						// Update the seek bar.
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					break;
				default:
					break;
				}
				// Redrawn after any recognized state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {
				// Time text is updated in both branches; the seek bar is only updated once
				// resetSeekBar has found it.
				if(activity.seekBar != null) {
					int seekPosition = intent.getIntExtra(
						"com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
					// Update the seek bar and time.
					activity.seekBar.setProgress(seekPosition);
					activity.setTimeText(TimeFormatter.format(
							seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(
							seekPosition));
				}
			} else if("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows no_track. While stopped, new text is blanked unless
				// the current status is no_track.
				if(nowPlayingText != null && nowPlayingText.length() != 0) {
					if(activity.audioService != null
							&& activity.audioService.getState() == PlaybackState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = activity.getString(R.string.no_track);
				}				
				activity.setTrackTitle(nowPlayingText);
			} else if("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no update here.
			} else if("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if(message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
