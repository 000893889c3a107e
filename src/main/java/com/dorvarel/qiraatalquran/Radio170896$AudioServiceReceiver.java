/*
 * Updates the Radio170896 playback controls from AudioService broadcasts. onReceive first checks
 * isPlaybackActive, so a broadcast is acted on only while the service holds a playlist matching
 * the activity's own; otherwise every intent is dropped. State changes switch the play and pause
 * buttons, the blinking time display, the seek bar and the title, then redraw the list. Position,
 * now-playing text and error broadcasts each update a single part of the screen through the
 * activity's package-private fields and helpers.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives broadcasts from AudioService when player state changes,
 * track changes and playback position changes.
 */

public class Radio170896$AudioServiceReceiver extends BroadcastReceiver {
	
	final Radio170896 activity;
	
	public Radio170896$AudioServiceReceiver(Radio170896 activity) {
		this.activity = activity;
	}
    
    @Override
    public void onReceive(Context context,
    		Intent intent) {
    	final String action = intent.getAction();
    	
    	if (activity.isPlaybackActive()) {
    		if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
	    		String stateName = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
	    		int mediaType =
	    				intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);
	    		// The STATE extra must be the exact name of a PlaybackState constant; valueOf
	    		// throws for a missing or unknown name.
	    		PlaybackState state = PlaybackState.valueOf(stateName);
	    		
	    		switch (state) {
		
		    	case Playing:
		    		activity.refreshPlaybackUi();
					activity.updatePlayPauseVisibility(true);
					activity.startProgressTimer();
					
		    		break;
		    		
		    	case Paused:
		    		activity.updatePlayPauseVisibility(false);
		    		activity.pauseProgressTimer();
		    		
		    		break;
		    		
		    	// startProgressTimer ends any paused blinking so the reset 0:00 time stays
		    	// visible, and the title is blanked unless it already shows the no-track text.
		    	case Stopped:
		    		activity.resetProgress();
		    		activity.updatePlayPauseVisibility(false);
		    		activity.startProgressTimer();
					if (activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					
		    		break;
		    		
		    		
				// Shows the text the service is about to play, the pause button, and a zeroed seek
				// bar and time before playback starts.
				case Preparing:
					
					if (activity.audioService != null) {
			    		String s = activity.audioService.getNowPlayingText();
			    		activity.setTrackTitle(s);
					}
					
					activity.updatePlayPauseVisibility(true);
					activity.startProgressTimer();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					
					break;
				}
	    		
	    		// Redrawing after every state change lets the rows reflect the new state; the
	    		// adapter stays null until updateListView has run.
	    		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
				}
	    	} else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {
	    		int newPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
	    		// The time text is set whether or not the seek bar exists, since onStop clears the
	    		// seekBar reference.
	    		if (activity.seekBar != null) {
		    		activity.seekBar.setProgress(newPosition);
		    		
		    		activity.setTimeText(TimeFormatter.format(newPosition));
	    		} else {
		    		activity.setTimeText(TimeFormatter.format(newPosition));
	    		}
	    	} else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track string; while the service is stopped,
				// any other text is replaced by an empty title unless the title already reads
				// no-track, matching the Stopped case above.
				if (nowPlayingText == null
						|| nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null
						&& activity.audioService.getState() == PlaybackState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
				         nowPlayingText = "";
				}
				
				activity.setTrackTitle(nowPlayingText);
	    	} else if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)) {
	    	} else if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
	    		String message = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
				// A missing message leaves the current title in place.
				if (message != null) {
		    		activity.setTrackTitle(message);
				}
	    	}
    	}
	}
}
