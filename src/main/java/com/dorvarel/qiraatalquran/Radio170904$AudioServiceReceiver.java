/*
 * Turns playback broadcasts from the audio service into updates of the radio screen's title, play
 * and pause buttons, seek bar and time text. The constructor stores the screen. onReceive drops
 * every broadcast unless the service holds the screen's playlist, then branches on the action:
 * STATE_CHANGED switches on the PlaybackState named in an extra and redraws the list,
 * POSITION_CHANGED moves the seek bar and time text, and NOW_PLAYING_TEXT_CHANGED and ERROR set
 * the title. The screen registers this receiver in onStart and unregisters it in onStop.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio170904$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Set once by the constructor; every branch reads and writes the screen through this
     * reference.
     */
    final Radio170904 mRadioActivity;
    
    public Radio170904$AudioServiceReceiver(Radio170904 audioActivity) {
        super();
        mRadioActivity = audioActivity;
    }

    @Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    // Only update if this is the active activity
	    if (mRadioActivity.isPlayingPlaylist()){
	        if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)){
	            // Get the playback status
	            String stateExtra = intent.getStringExtra(
	                "com.dorvarel.qiraatalquran.extra.STATE");
	            int audioTypeExtra = 
	                intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE",
	                    0);
	            // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
	            // constant, and NullPointerException when the STATE extra is missing.
	            PlaybackState playState = 
	                PlaybackState.valueOf(stateExtra);
	            switch (playState){
	                // On Preparing the title is read from the service when it is bound, the pause
	                // button replaces play, blinking stops, and the seek bar and time text go back
	                // to zero.
	                case Preparing : {
	                    if (mRadioActivity.audioService != null){
	                        final String trackName = 
                                mRadioActivity.audioService.getNowPlayingText();
	                        mRadioActivity.setTrackTitle(trackName);
	                    }
	                    mRadioActivity.updatePlayPauseButtons(true);
	                    mRadioActivity.resumeTimeDisplay();
	                    if (mRadioActivity.seekBar != null){
	                        mRadioActivity.seekBar.setProgress(0);
	                    }
	                    mRadioActivity.setTimeText("0:00");
	                    break;
	                }
	                // refreshPlaybackUi also reads the position from the service and posts
	                // progressUpdater while it plays, so only the buttons and blinking are set
	                // here as well.
	                case Playing : {
	                    mRadioActivity.refreshPlaybackUi();
	                    mRadioActivity.updatePlayPauseButtons(true);
	                    mRadioActivity.resumeTimeDisplay();
	                    break;
	                }
	                // The play button returns and progressTimer starts, so the time text blinks
	                // while paused.
	                case Paused : {
	                    mRadioActivity.updatePlayPauseButtons(false);
	                    mRadioActivity.blinkTimeDisplay();
	                    break;
	                }
	                // The seek bar and time are reset and blinking stops before the title is
	                // handled.
	                case Stopped : {
	                    mRadioActivity.resetProgress();
	                    mRadioActivity.updatePlayPauseButtons(false);
	                    mRadioActivity.resumeTimeDisplay();
	                    // Clear the title unless it already shows the no-track text
		                if (mRadioActivity.statusText != null) {
	                        // Ends true only when statusText differs from the no_track string, so
	                        // a title already showing no_track is kept and any other title is
	                        // blanked. A null statusText skips the block and leaves the title as
	                        // it is.
	                        boolean messagePending = true;
	                        if (messagePending){
			                    messagePending = 
		                            !mRadioActivity.statusText.equals(
                                        mRadioActivity.getString(
                                            R.string.no_track
                                            ));
		                    }
		                    if (messagePending){
		                        mRadioActivity.setTrackTitle("");
		                    }
	                    }
	                    break;
	                }
	                default : 
	                break;
	            }
                // Runs after every state, including ones that reach default, so the rows redraw
                // with the new state; the adapter is used as a BaseAdapter.
                BaseAdapter listAdapter = 
                    (BaseAdapter)mRadioActivity.getListAdapter();
                if (listAdapter != null){
                    listAdapter.notifyDataSetChanged();
                }
	        } else
	        if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)){
	            // Update the SeekBar and status display
	            if (mRadioActivity.seekBar != null){
	                // The seek bar and the time text both use the SEEK_POSITION extra, which
	                // defaults to 0 when absent; TimeFormatter.format turns that value into the
	                // displayed text.
	                int position = 
	                    intent.getIntExtra(
		                "com.dorvarel.qiraatalquran.extra.SEEK_POSITION",
		                0);
	                mRadioActivity.seekBar.setProgress(position);
	                String timeText = TimeFormatter.format(position);
	                mRadioActivity.setTimeText(timeText);
	            } else {
	               // Without a seek bar only the time text follows the position.
	               int position = 
	                   intent.getIntExtra(
		                "com.dorvarel.qiraatalquran.extra.SEEK_POSITION",
		                0);
	               String timeText = TimeFormatter.format(position);
	               mRadioActivity.setTimeText(timeText);
	            }
	        } else
	        if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
	            String displayText = 
	                intent.getStringExtra(
		            "com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
	            // A non-empty text is blanked while the service is Stopped and the title is not
	            // already no_track, the same rule as the Stopped case above. A null or empty text
	            // shows no_track instead.
	            if (displayText != null && displayText.length() != 0){
	                if (mRadioActivity.audioService != null){
	                    PlaybackState state = mRadioActivity.audioService.getState();
	                    if (state == PlaybackState.Stopped){
		                    if (mRadioActivity.statusText != null){
			                    if (!mRadioActivity.statusText.equals(
                                    mRadioActivity.getString(
                                        R.string.no_track
                                        ))){
			                        displayText = "";
			                    }
		                    }
	                    }
	                }
	            } else {
	                displayText = mRadioActivity.getString(R.string.no_track);
	            }
	            mRadioActivity.setTrackTitle(displayText);
	        } else 
	        if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)){
	        } else
	        if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)){
	            String errorText = intent.getStringExtra(
	                "com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
	            // A broadcast without an ERROR_MESSAGE extra leaves the title unchanged.
	            if (errorText != null){
		            mRadioActivity.setTrackTitle(errorText);
	            }
	        }
	    }
	}
}
