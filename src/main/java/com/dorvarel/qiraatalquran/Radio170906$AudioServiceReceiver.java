/*
 * Turns audio service broadcasts into updates of the radio screen. State changes drive the
 * play/pause buttons, seek bar, time text, blinking ticker and list rows. Position changes drive
 * the elapsed time, and text and error broadcasts replace the track title. The receiver keeps the
 * Radio170906 given to its constructor and works directly on that activity's package-visible
 * fields (audioService, ticker, timeView, seekBar, statusText) and helper methods. Every broadcast
 * is dropped unless isServiceOnPlaylist() reports that the service holds a playlist matching the
 * activity's.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio170906$AudioServiceReceiver extends BroadcastReceiver {

	final Radio170906 radio;

	public Radio170906$AudioServiceReceiver(Radio170906 radio) {
                    
        this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only four actions are handled below. Any other action, such as TRACK_CHANGED, which
		// onStart also registers for, falls through every branch and has no effect.
		String action = intent.getAction();
	
		// Ignore updates unless the service is playing this playlist
		if (radio.isServiceOnPlaylist()) {
			if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
	            
				int playerType = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws if the extra is missing or is not exactly the name of a
				// PlaybackState constant, so the sender must put the constant's name in this
				// extra.
				PlaybackState playbackState = PlaybackState.valueOf(stateString);
				
				switch (playbackState) {
	    			// New media is starting. The title is taken from the service, the pause button
	    			// is shown, blinking is stopped, and the seek bar and time go back to zero
	    			// before any position broadcast arrives.
	    			case Preparing: {
			            if (radio.audioService != null) {
			                radio.setTrackTitle(radio.audioService.getNowPlayingText());
			            }
			            
	    		        radio.updatePlayPauseButtons(true);
	    		        
	                    // The blinking ends only when the time view is already cached.
	                    if ((radio.ticker != null) && (radio.timeView != null)) {
	                        radio.ticker.stop();
	                        
	                        radio.timeView.setVisibility(View.VISIBLE);
	                    }
	
	                    if (radio.seekBar != null) {
	                        // Reset the seekbar and time for the new media
	                        radio.seekBar.setProgress(0);
	                    }
	                    
	                    radio.setTimeText("0:00");
	                    
	    				break;
	    			}
	    			
	    			// onStop clears the cached seek bar, so it is looked up again here before it
	    			// is reset.
	    			case Stopped: {
	                    if (radio.seekBar == null) {
	                        radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
	                    }
	                    
	                    if (radio.seekBar != null) {
	                        // Reset the seekbar and time
	                        radio.seekBar.setProgress(0);
	                    }
	                    
	                    radio.setTimeText("0:00");
	                    
	    		        radio.updatePlayPauseButtons(false);
	                    
	                    if ((radio.ticker != null) && (radio.timeView != null)) {
	                        radio.ticker.stop();
	                        
	                        radio.timeView.setVisibility(View.VISIBLE);
	                    }

	                    // Do not replace the status text unless there was previous text
	                    if ((radio.statusText != null)
	                     && !radio.statusText.equals(radio.getString(R.string.no_track))) {
	                        radio.setTrackTitle("");
	                    }
	                    
	    				break;
	    			}
	    			
	    			// updateNowPlaying reads the title and position from the service and schedules
	    			// the position updater while playing.
	    			case Playing: {
	                    radio.updateNowPlaying();
	                    
	                    radio.updatePlayPauseButtons(true);
	                    
	                    if ((radio.ticker != null) && (radio.timeView != null)) {
	                        radio.ticker.stop();
	                        
	                        radio.timeView.setVisibility(View.VISIBLE);
	                    }
	
	                    break;
	    			}
	    			
	    			// Only the paused state starts the ticker, which makes the time blink.
	    			// Preparing, Stopped and Playing all stop it and make the time visible again.
	    			case Paused: {
			            radio.updatePlayPauseButtons(false);
	                    
	                    if (radio.ticker != null) {
	                        radio.ticker.start();
	                    }
	    		    	
	                    break;
	    			}
	    			
	                default: {
	    				break;
	    			}
	            }

				// The rows are redrawn after every state change so the list shows the new playback
				// state.
				BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {
				// One position value feeds both the seek bar, when it exists, and the formatted
				// time text, so the two stay in step.
				if (radio.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
					
					radio.seekBar.setProgress(seekPosition);
					radio.setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);

					radio.setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");

				// A null or empty text shows the no_track string. A real text is blanked instead
				// when the service is stopped and the title currently shown is something other
				// than no_track.
				if (nowPlayingText == null ||
						nowPlayingText.length() == 0) {
					nowPlayingText = radio.getString(R.string.no_track);
				}
				else if ((radio.audioService != null) &&
                         (radio.audioService.getState() == PlaybackState.Stopped) &&
				            (radio.statusText != null) &&
						 !radio.statusText.equals(radio.getString(R.string.no_track))) {
					// Blank the text while stopped
					nowPlayingText = "";
				}
				
				radio.setTrackTitle(nowPlayingText);
			}
			else if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
				// The error message replaces the track title; a broadcast without the message
				// extra leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					// Display the error message in the UI when one is generated by the service
					radio.setTrackTitle(errorMessage);
				}
			}
		}
	}        
        
}
