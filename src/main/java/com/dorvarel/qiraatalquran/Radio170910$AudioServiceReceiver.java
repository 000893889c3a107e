/*
 * Turns the audio service's broadcasts into updates on the Radio170910 screen passed to the
 * constructor. A broadcast is acted on only while radio.isPlayingPlaylist() holds; otherwise it is
 * dropped. The action string then picks a branch. State changes set the play/pause buttons, the
 * seek bar, the time label and the blinking progressUpdater. Position changes move the seek bar
 * and the time label. Now-playing text and error messages go to the track title. The receiver
 * reads and writes the activity's package-visible fields directly, so it only works while onStart
 * has registered it and onStop has not yet removed it.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio170910$AudioServiceReceiver extends BroadcastReceiver {

	final Radio170910 radio;
	
	public Radio170910$AudioServiceReceiver(final Radio170910 radio) {
		super();
		this.radio = radio;
	}

	@Override	
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// The service may be playing a different playlist; in that case its events must not touch
		// this screen's controls.
		if (radio.isPlayingPlaylist()) {
			if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
				intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or names no PlaybackState
				// constant.
				PlaybackState playbackState = PlaybackState.valueOf(sState);
				switch (playbackState) {
				case Preparing:
					
					// audioService is null until the service connection binds, so the title is
					// refreshed only once the service is reachable.
					if (radio.audioService != null) {
						radio.setTrackTitle(radio.audioService.getNowPlayingText());
					}
					
					radio.updatePlayPauseButtons(true);
					
					// The time stops blinking and stays shown; POSITION_CHANGED moves it on
					if (radio.progressUpdater != null) {
						if (radio.timeCurrentView != null) {
							radio.progressUpdater.stop();
							radio.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					
					if (radio.seekBar != null) {
						radio.seekBar.setProgress(0);
					}

					radio.setTimeCurrent("0:00");
					break;
				case Stopped:
					// onStop clears seekBar, so the Stopped branch looks the view up again before
					// resetting it to 0.
					if (radio.seekBar == null) {
						radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
					}
					if (radio.seekBar != null) {
						radio.seekBar.setProgress(0);
					}
					radio.setTimeCurrent("0:00");
					
					radio.updatePlayPauseButtons(false);
					
					if (radio.progressUpdater != null) {
						if (radio.timeCurrentView != null) {
							radio.progressUpdater.stop();
							radio.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					
					// A stopped player blanks the title unless it already shows the no_track
					// placeholder.
					if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
						radio.setTrackTitle("");
					}
					
									
					break;
				case Playing:
					
					// refreshNowPlaying also posts the one-second progress runnable while the
					// service reports isPlaying().
					radio.refreshNowPlaying();
					
					radio.updatePlayPauseButtons(true);
					
					// The time stops blinking and stays shown; POSITION_CHANGED moves it on
					if (radio.progressUpdater != null) {
						if (radio.timeCurrentView != null) {
							radio.progressUpdater.stop();
							radio.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					

					break;
				case Paused:
					
					radio.updatePlayPauseButtons(false);
					// The time blinks while paused
					if (radio.progressUpdater != null) {
						radio.progressUpdater.start();
					}
					
					break;
				default:
					break;
				}

				// Each handled state change redraws the list so that rows showing per-track state
				// pick up the new state.
				BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			}
			else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {

				if (radio.seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0, which moves the seek bar back to
					// the start.
					final int seekPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(seekPosition);
					final String formatted = TimeFormatter.format(seekPosition);
					radio.setTimeCurrent(formatted);

				}
				else {
					// Update the time label even without a seek bar
					final int seekPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
					
					final String formatted = TimeFormatter.format(seekPosition);
					radio.setTimeCurrent(formatted);
				}
				
	        } 
			else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        
				String sNowPlaying = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
				
				final AudioService audioService = radio.audioService;
				// An empty or missing text shows the no_track string. A non-empty text is blanked
				// instead while the service is Stopped and the title is not already no_track,
				// which matches the Stopped branch above.
				if (sNowPlaying == null || sNowPlaying.length() == 0) {
					sNowPlaying = radio.getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
					(radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))) {
					sNowPlaying = "";
				}
				radio.setTrackTitle(sNowPlaying);
			}
	        else if (!"com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)
	        		&& "com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
	        	// Only ERROR actions reach this branch, so TRACK_CHANGED has no effect. An ERROR
	        	// without a message leaves the title as it was.
	        	String sError = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
	        	if (sError != null) {
	        		radio.setTrackTitle(sError);
	        	}
	        }
		}
	}
}
