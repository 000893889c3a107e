/*
 * Turns audio service broadcasts into updates of the Radio170898 screen's seek bar, time text,
 * title and play/pause buttons, but only while the service plays that screen's playlist. A state
 * change sets those controls and the progress controller for Stopped, Preparing, Playing or
 * Paused, then redraws the list. Position broadcasts move the seek bar and time text, now-playing
 * broadcasts set the title, and error broadcasts show their message as the title. The receiver
 * reads and writes the screen's package-visible fields directly and finds views on demand where
 * the screen has not cached them yet.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio170898$AudioServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Screen whose fields and helpers every branch uses; set once by the constructor.
	 */
	final Radio170898 radio;
	
	public Radio170898$AudioServiceReceiver(Radio170898 radio) {
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent broadcastIntent) {

		// The action picks one branch; an action that none of the branches names changes nothing.
		String action = broadcastIntent.getAction();
		
		// Check to see if the service is playing the same playlist as this activity
		if(!radio.isServicePlayingThisPlaylist()) return;
		
		if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = broadcastIntent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
			int playerType = broadcastIntent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);
			// valueOf throws if the STATE extra is missing or is not a PlaybackState constant name.
			PlaybackState state = PlaybackState.valueOf(stateName);
			// Stopped, Preparing and Playing stop progressController when the time view exists,
			// while Paused is the only state that starts it.
			switch (state) {
			case Stopped:
				// The seek bar is looked up only in this branch; every other branch skips it while
				// it is null.
				if(radio.seekBar == null) {
					radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
				}
				if(radio.seekBar != null) {
					radio.seekBar.setProgress(0);
				}
				radio.setTimeText("0:00");
				radio.updatePlayPauseButtons(false);
				if(radio.progressController != null && radio.timeCurrentView != null) {
					radio.progressController.stop();
					radio.timeCurrentView.setVisibility(View.VISIBLE);
				}
				// The title is cleared only when a status is set and differs from the no_track
				// string, so the no_track placeholder stays visible after a stop.
				if(radio.statusText != null 
						&& !radio.statusText.equals(radio.getString(R.string.no_track))) {
					radio.setTrackTitle("");
				}
				break;
			// Preparing shows the service's now-playing text and the pause button at once, before
			// any position arrives, and resets the bar and time to 0:00.
			case Preparing:
				if(radio.audioService != null) {
					radio.setTrackTitle(radio.audioService.getNowPlayingText());
				}
				radio.updatePlayPauseButtons(true);
				if(radio.progressController != null && radio.timeCurrentView != null) {
					radio.progressController.stop();
					radio.timeCurrentView.setVisibility(View.VISIBLE);
				}
				if(radio.seekBar != null) {
					radio.seekBar.setProgress(0);
				}
				radio.setTimeText("0:00");
				break;
			case Playing:
				// updatePlaybackUi redraws time and buttons from the service and schedules
				// positionUpdater while it is playing.
				radio.updatePlaybackUi();
				radio.updatePlayPauseButtons(true);
				if(radio.progressController != null && radio.timeCurrentView != null) {
					radio.progressController.stop();
					radio.timeCurrentView.setVisibility(View.VISIBLE);
				}
				break;
			case Paused:
				radio.updatePlayPauseButtons(false);
				if(radio.progressController != null) {
					radio.progressController.start();
				}
				break;
			default:
				break;
			}
			// The list is redrawn after every state change, including states the switch ignores;
			// the cast expects the list adapter to be a BaseAdapter.
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {
			// A missing SEEK_POSITION extra reads as 0. With a seek bar, both the bar and the time
			// text move; without one, only the time text changes.
			if(radio.seekBar != null) {
				int seekPosition = broadcastIntent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
				radio.seekBar.setProgress(seekPosition);
				radio.setTimeText(TimeFormatter.format(seekPosition));
			} else {
				final int seekPosition = broadcastIntent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
				radio.setTimeText(TimeFormatter.format(seekPosition));
			}
		} else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String nowPlaying = broadcastIntent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
			// Empty or missing text becomes no_track. Non-empty text is replaced by "" when the
			// service is stopped and a status other than no_track is shown, so a stopped service
			// blanks the title as the Stopped branch does.
			if(nowPlaying == null || nowPlaying.length() == 0) {
				nowPlaying = radio.getString(R.string.no_track);
			} else {
				boolean stopped = (radio.audioService != null 
						&& radio.audioService.getState() == PlaybackState.Stopped);
				if(stopped
						&& radio.statusText != null
						&& !radio.statusText.equals(radio.getString(R.string.no_track))) {
					nowPlaying = "";
				}
			}
			radio.setTrackTitle(nowPlaying);
		} else if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)) {
		} else if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
			
			String errorMsg = broadcastIntent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
			// A missing message leaves the current title in place.
			if (errorMsg != null) {
				radio.setTrackTitle(errorMsg);
			}
		}
	}
};
