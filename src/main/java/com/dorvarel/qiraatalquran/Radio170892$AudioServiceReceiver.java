/*
 * Turns playback broadcasts from the audio service into updates of the Radio170892 screen: the
 * title, the play/pause buttons, the seek bar, the elapsed time and the list rows. Every broadcast
 * is ignored unless isPlayingPlaylist reports that the service holds a playlist matching the
 * activity's own. The activity registers this receiver in onStart and unregisters it in onStop. It
 * reads and writes the activity's package-visible fields directly, and it null-checks each view
 * because onStop clears some of them.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Radio170892$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose fields and views this receiver updates; it is fixed at construction.
     */
    final Radio170892 activity;

    public Radio170892$AudioServiceReceiver(Radio170892 radio) {
        super();
        this.activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (this.activity.isPlayingPlaylist()) {
            if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
                intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name, and
                // NullPointerException when the STATE extra is missing.
                switch (PlaybackState.valueOf(state)) {

                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops the progress indicator with the time left visible, and rewinds
                    // the seek bar and the time text to 0:00.
                    case Preparing:
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        Radio170892.updateButtons(this.activity, true);
                        if (this.activity.progressIndicator != null && this.activity.currentTimeView != null) {
                            this.activity.progressIndicator.stop();
                            this.activity.currentTimeView.setVisibility(TextView.VISIBLE);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        Radio170892.showTime(this.activity, "0:00");
                        break;

                    // Playing refreshes the title, the time and the buttons through
                    // updateNowPlaying. That call also schedules timeUpdater while the service
                    // plays.
                    case Playing:
                        Radio170892.isVerboseLogging();
                        Radio170892.isPositionLogging();
                        this.activity.updateNowPlaying();
                        Radio170892.updateButtons(this.activity, true);
                        if (this.activity.progressIndicator != null && this.activity.currentTimeView != null) {
                            this.activity.progressIndicator.stop();
                            this.activity.currentTimeView.setVisibility(TextView.VISIBLE);
                        }
                        break;

                    // Paused brings back the play button and starts the progress indicator. It is
                    // stopped again by any later Preparing, Playing or Stopped broadcast.
                    case Paused:
                        Radio170892.updateButtons(this.activity, false);
                        if (this.activity.progressIndicator != null) {
                            this.activity.progressIndicator.start();
                        }
                        break;

                    case Stopped:
                        // resetProgress looks the seek bar up again if it was cleared, then zeroes
                        // it and sets the time to 0:00.
                        Radio170892.resetProgress(this.activity);
                        Radio170892.updateButtons(this.activity, false);
                        if (this.activity.progressIndicator != null && this.activity.currentTimeView != null) {
                            this.activity.progressIndicator.stop();
                            this.activity.currentTimeView.setVisibility(TextView.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no_track text, so that placeholder stays on screen.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // This runs after every state so the rows redraw with the new playback state. The
                // cast expects the list adapter to be a BaseAdapter.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, only the time text follows the position.
                if (this.activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(seekPosition);
                    Radio170892.showTime(this.activity, Radio170892.formatTime(seekPosition));
                } else {
                    Radio170892.isPositionLogging();
                    int seekPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
                    Radio170892.showTime(this.activity, Radio170892.formatTime(seekPosition));
                }
            } else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio170892.isTextLogging();
                String nowPlaying = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to no_track. A non-empty text is replaced by
                // "" when the service is stopped and the title already shows something other than
                // no_track. For example, a stale track name arriving after a stop clears the
                // title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = this.activity.getString(R.string.no_track);
                } else {
                    if (this.activity.audioService != null && this.activity.audioService.getState() == PlaybackState.Stopped) {
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                this.activity.setTrackTitle(nowPlaying);
            } else if (!"com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded by the condition and gets no handling. For ERROR, the
                // message replaces the title, and a missing message leaves the title as it was.
                String error = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
                if (error != null) {
                    this.activity.setTrackTitle(
                            error
                    );
                }
            }
        }
    }
}
