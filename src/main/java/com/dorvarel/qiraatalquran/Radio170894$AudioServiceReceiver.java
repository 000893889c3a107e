/*
 * Mirrors audio-service broadcasts onto the activity that created it, but only while that
 * activity's playlist is the one the service plays. State changes drive the title, the play and
 * pause buttons, the blinking time text, the seek bar and a list redraw; position changes update
 * the time text; now-playing and error broadcasts replace the title. The activity registers one
 * instance in onStart and unregisters it in onStop.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio170894$AudioServiceReceiver extends BroadcastReceiver {
		
    /**
     * Set once by the constructor; the package-visible fields of the activity, such as
     * audioService, seekBar and statusText, are read directly and checked for null before use.
     */
    final Radio170894 activity;

    public Radio170894$AudioServiceReceiver(Radio170894 activity) {
    	this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Evaluated once per broadcast: if the service holds another playlist, or either side is
        // null, every action below is ignored, so another player's playback cannot change these
        // controls.
        boolean isPlayingPlaylist = activity.isPlayingPlaylist();
        
        if (isPlayingPlaylist) {
            if (Radio170894.STATE_CHANGED_ACTION.equals(action)) {
                String stateString = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
                int type = intent.getIntExtra(Radio170894.PLAYER_TYPE_KEY, 0);
    
                // The extra must be an exact PlaybackState constant name; Enum.valueOf throws for
                // an unknown name or a missing extra.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch(state) {
                    case Preparing: {
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons, so pause shows
                        // while the track loads, and the position restarts at 0:00.
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        activity.resetPosition();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();
                        // The title is blanked unless it already reads "no track", which is kept.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio170894.hasSeekBar();
                        Radio170894.showsElapsedTime();
                        // Refreshes the time and, while the service plays, schedules the periodic
                        // position updater.
                        activity.updatePlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        activity.updatePlayPauseButtons(false);
                        // The time text blinks until a later Preparing, Stopped or Playing state
                        // stops it.
                        activity.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
    
                // Every state broadcast, including unlisted states, ends with a list redraw.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (Radio170894.POSITION_CHANGED_ACTION.equals(action)) {
                // The time text follows the position either way; the seek bar only moves when the
                // activity still holds one.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(Radio170894.formatTime(position));
                } else {
                    Radio170894.showsElapsedTime();
                    int position = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
                    activity.setTimeText(Radio170894.formatTime(position));
                }
            } else if (Radio170894.NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                Radio170894.showsNowPlayingText();
                String message = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the "no track" string.
                if (!(message != null && message.length() != 0)) {
                    message = activity.getString(R.string.no_track);
                } else {
                    // While stopped, blank the text if a title other than "no track" is still shown
                    if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        message = "";
                    }
                }
                activity.setTrackTitle(message);
            } else if (Radio170894.TRACK_CHANGED_ACTION.equals(action)) {
            	
            } else if (Radio170894.ERROR_ACTION.equals(action)) {
                String message = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }            
            }
        }
    }
}
