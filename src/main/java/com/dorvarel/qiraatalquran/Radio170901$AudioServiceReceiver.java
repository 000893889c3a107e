/*
 * Mirrors the audio service's broadcasts onto the radio screen's controls. Each broadcast is
 * dropped unless the screen's isPlayingThisPlaylist check passes, meaning the service is bound and
 * holds a list matching the screen's. A state change sets play/pause visibility, the progress
 * timer, the seek bar and the time label, then redraws the list rows. Position, now-playing text
 * and error broadcasts each update one label through the screen's setters.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio170901$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen whose package-visible fields (audioService, seekBar, statusText) and methods this
     * receiver drives; the constructor sets it once.
     */
    final Radio170901 activity;

    public Radio170901$AudioServiceReceiver(final Radio170901 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Broadcasts that arrive before the service is bound, or while the service holds a list
        // that does not match this screen's, change nothing here.
        if (this.activity.isPlayingThisPlaylist()) {
            if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
                final int playerType = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing; neither is caught here.
                final PlaybackState playbackState = PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing resets the display to a fresh start: the service's title, the
                    // pause button, the timer stopped, the seek bar at 0 and the time at "0:00".
                    case Preparing:
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopProgressTimer();
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setTimeText("0:00");
                        break;
                    // Unlike Preparing, resetProgress looks the seek bar up when the field is
                    // null, so the bar is zeroed even after onStop has dropped it.
                    case Stopped:
                        this.activity.resetProgress();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.stopProgressTimer();
                        // statusText holds the last title given to setTrackTitle. A real track
                        // name is blanked on stop, while the no_track message, if already showing,
                        // stays in place.
                        if (this.activity.statusText != null
                                && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        this.activity.updateNowPlaying();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopProgressTimer();
                        break;
                    // Paused is the only state that starts controlsTimer; Preparing, Stopped and
                    // Playing stop it.
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.startProgressTimer();
                        break;
                    default:
                        break;
                }
                // Runs after every state change, including names that reach default, so the rows
                // are rebound against the new playback state.
                final BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same position for the time label; only the seek bar
                // update depends on the bar being present.
                if (this.activity.seekBar != null) {
                    final int position = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    final String positionString = TimeFormatter.format(position);
                    this.activity.setTimeText(positionString);
                } else {
                    final int position = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
                    final String positionString = TimeFormatter.format(position);
                    this.activity.setTimeText(positionString);
                }
            } else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. Non-empty text becomes "" when the service
                // reports Stopped and the title is not already no_track, which matches the Stopped
                // case above.
                if (title != null && title.length() != 0) {
                    if (this.activity.audioService != null) {
                        final PlaybackState playbackState = this.activity.audioService.getState();
                        if (playbackState == PlaybackState.Stopped) {
                            if (this.activity.statusText != null) {
                                if (!this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }
                } else {
                    title = this.activity.getString(R.string.no_track);
                }
                this.activity.setTrackTitle(title);
            } else if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                final String errorMessage = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
