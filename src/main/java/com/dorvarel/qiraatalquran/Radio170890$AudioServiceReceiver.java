/*
 * Turns playback broadcasts from the audio service into updates on a Radio170890 screen: the play
 * and pause buttons, track title, time text, seek bar and blinking time display. Every broadcast
 * is ignored unless the screen's playlist is the one the service holds. After that check, the
 * action string picks the branch. The receiver reads and writes the activity's package-visible
 * fields directly. It is constructed with that activity and registered in the activity's onStart.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio170890$AudioServiceReceiver extends BroadcastReceiver {
    	
		final Radio170890 radio;

		public Radio170890$AudioServiceReceiver(Radio170890 radio) {
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent extras) {
			String action;
			action = extras.getAction();

            // Checked first, so a service playing another screen's playlist never changes this
            // screen.
            if (this.radio.isPlayingThisPlaylist()) {
				if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
	            	String stateText = extras.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
	            	extras.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);
					
					// valueOf throws if the STATE extra is missing or is not the name of a
					// PlaybackState constant.
					PlaybackState newPlaybackState = PlaybackState.valueOf(stateText);
					switch (newPlaybackState) {
					
					// Preparing shows the service's title and the pause button, stops any
					// blinking, and rewinds the seek bar and the time text to zero.
					case Preparing: {
						if (this.radio.audioService != null) {
				            this.radio.setTrackTitle( this.radio.audioService.getNowPlayingText() );
						}
						
				        this.radio.updatePlayControls(true);
				        this.radio.stopTimeBlink();
		    	        
		    	        if (this.radio.seekBar != null) {
		    	        	this.radio.seekBar.setProgress(0);
		    	        }
		    	        
		    	        this.radio.setTimeText("0:00");
						
						break;
					}

					// The title is cleared only when it isn't already the no_track text, so that
					// placeholder survives a stop.
					case Stopped: {
	    	            this.radio.resetSeekBar();
	    	            
	            	    this.radio.updatePlayControls(false);
	            	    this.radio.stopTimeBlink();
	                    
	        	        if (this.radio.statusText != null && !this.radio.statusText.equals( this.radio.getString(R.string.no_track) )) {
	        	            this.radio.setTrackTitle("");
	        	        }
						break;
					}
					
					case Playing: {
			        	this.radio.updateNowPlaying();
		        		this.radio.updatePlayControls(true);
		        		this.radio.stopTimeBlink();
						break;
					}
					
					// Paused shows the play button and starts progressTimer, which blinks the time
					// text until a later Preparing, Playing or Stopped state stops it.
					case Paused: {
	                	this.radio.updatePlayControls(false);
	                	this.radio.startTimeBlink();
						break;
					}
					
					default: {
						break;
					}
					
	            	}
					
					// Runs after every state change, including states with no case of their own,
					// so list rows redraw with the new state.
					BaseAdapter baseAdapter = (BaseAdapter)this.radio.getListAdapter();
		    		if (baseAdapter != null) {
			    		baseAdapter.notifyDataSetChanged();
		    		}
	            }
	            else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {
	            	// SEEK_POSITION goes to the seek bar and, formatted by TimeFormatter, to the
	            	// time text; before the seek bar has been found, only the text moves.
	            	if (this.radio.seekBar != null) {
		        		int pos = extras.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
		        		
		        		this.radio.seekBar.setProgress(pos);
		        		this.radio.setTimeText( TimeFormatter.format(pos) );
	            	}
	            	else {
		        		int pos = extras.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
		        		this.radio.setTimeText( TimeFormatter.format(pos) );
	            	}
	            }
	            else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            	String nowPlayingText;
	            	nowPlayingText = extras.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
	            	// An empty or missing text becomes no_track. Otherwise, when the service is
	            	// stopped and the title is not already no_track, the title is blanked,
	            	// matching the Stopped branch above.
	            	if (nowPlayingText == null || nowPlayingText.length() == 0) {
	            		nowPlayingText = this.radio.getString(R.string.no_track);
	            	}
	            	else if (this.radio.audioService != null) {
        				if (this.radio.audioService.getState() == PlaybackState.Stopped && 
        						this.radio.statusText != null && !this.radio.statusText.equals( this.radio.getString(R.string.no_track) )) {
        					nowPlayingText = "";
        				}
	            	}
	            	
	            	this.radio.setTrackTitle(nowPlayingText);
	            }
	            else if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)) {
	            	// Nothing to do on a track change.
	            }
	            else if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
	            	String code;
			    	code = extras.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
	            	// A broadcast without a message leaves the current title in place.
	            	if (code != null) {
				        this.radio.setTrackTitle(code);
	            	}
	            }
    		}
        }
    }
