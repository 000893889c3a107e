/*
 * Mirrors the audio service's playback broadcasts onto the list screen of the activity it was
 * built with. State changes reset or keep the time display and swap the play and pause buttons,
 * position broadcasts move the seek bar and the elapsed-time text, and now-playing text or error
 * broadcasts replace the title line. Every branch sits behind isPlayingThisPlaylist, so broadcasts
 * while the service holds a different playlist change nothing. It reads and writes the activity's
 * package-private widget and timer fields directly, and relies on the activity registering it in
 * onStart and unregistering it in onStop.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio170899$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Set once by the constructor and dereferenced in every branch without a null check, so the
     * activity passed in must be non-null.
     */
    final Radio170899 activity;
    
    public Radio170899$AudioServiceReceiver(Radio170899 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action picks the branch below; an action matching none of them falls through every
        // test and has no effect.
        String action = intent.getAction();

        // If not playing any tracks from this activity, don't display indicators to avoid confusion 
        if (activity.isPlayingThisPlaylist()) {
            if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
                intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);
                
                // valueOf needs the extra to be the exact name of a PlaybackState constant: an
                // unknown name throws IllegalArgumentException and a missing extra throws
                // NullPointerException.
                PlaybackState state = PlaybackState.valueOf(statusText);
                switch (state) {
                // A new track is loading, so the display is reset to zero even though play and
                // pause are already switched to the playing look; passing true shows pause here
                // because isPlayingThisPlaylist was already checked above.
                case Preparing:
                    // Update UI
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }  

                    activity.updatePlayPauseButtons(true);
                    // Paused starts progressTimer, and Preparing, Playing and Stopped stop it;
                    // each stop also sets the time view visible again. Both objects are checked
                    // because timeView stays null until setTimeText or updateNowPlaying has looked
                    // it up.
                    if (activity.progressTimer != null && activity.timeView != null) {
                        activity.progressTimer.stop();
                        activity.timeView.setVisibility(View.VISIBLE);
                    }
                    
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    
                    activity.setTimeText("0:00");
                    break;
                    
                // Unlike Preparing, the time is not reset: updateNowPlaying reads the service's
                // current position and, while playing, schedules the one-second position updater.
                case Playing:
                    // Update UI
                    activity.updateNowPlaying();

                    activity.updatePlayPauseButtons(true);
                    if (activity.progressTimer != null && activity.timeView != null) {
                        activity.progressTimer.stop();
                        activity.timeView.setVisibility(View.VISIBLE);
                    } // if
                    break;
                    
                // Pause keeps the current time and seek position and only starts progressTimer,
                // which the other three states stop.
                case Paused:
                    // Update UI
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTimer != null) {
                        activity.progressTimer.start();
                    }
                    break;
                    
                case Stopped:
                    // Update UI
                    if (activity.seekBar == null) {
                        // The activity nulls seekBar in onStop, so it is looked up again here
                        // before being reset to zero.
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }
                    
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }

                    activity.setTimeText("0:00");
                    activity.updatePlayPauseButtons(false);
                    
                    if (activity.progressTimer != null && activity.timeView != null) {
                        activity.progressTimer.stop();
                        activity.timeView.setVisibility(View.VISIBLE);
                    } // if

                    // A title equal to the no_track string is kept; any other non-null title,
                    // including an earlier error message, is blanked.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                    
                default:
                    break;
                } // switch
                
                // Every STATE_CHANGED for this playlist, including unlisted states, redraws the
                // list so per-row state is shown afresh; the cast assumes the list adapter is a
                // BaseAdapter, as the PlaylistAdapter set by the activity is.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // if
            } // if
            else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek bar progress and time text take the same SEEK_POSITION value; a broadcast
                // without the extra counts as position 0.
                if (activity.seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(currentPosition);
                    activity.setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    // Without a seek bar only the text is updated; unlike the Stopped case, this
                    // branch does not look the seek bar up again.
                    int currentPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormatter.format(currentPosition));
                } // else
            } // else if
            else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no_track string instead of a blank title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null) {
                    // With the service stopped, new text is blanked unless the current title is
                    // no_track. Example: title "Listening to A", broadcast "B" leaves a blank
                    // title; title equal to no_track, broadcast "B" shows "B".
                    PlaybackState state = activity.audioService.getState();
                    if (state == PlaybackState.Stopped) {
                        // Clear saved status text only if it didn't indicate an error
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            nowPlaying = "";
                        } // if
                    } // if
                } // else if
                
                activity.setTrackTitle(nowPlaying);
            } // else if
            else if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } // else if
            else if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
                // setTrackTitle also stores the message in statusText, so it survives in the saved
                // instance state; a null message leaves the title as it was.
                String msg = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
                if (msg != null) {
                    activity.setTrackTitle(msg);
                } // if
            } // else if
        } // if
    } // onReceive        
} // class AudioServiceReceiver
