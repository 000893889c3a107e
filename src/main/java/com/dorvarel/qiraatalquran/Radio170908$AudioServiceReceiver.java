/*
 * Turns playback broadcasts from the audio service into UI updates on the owning Radio170908
 * activity. State changes switch between the play and pause buttons, start or stop the blinking
 * time text and reset the seek bar. Position broadcasts move the seek bar and time text, and text
 * and error broadcasts set the track title. Each broadcast is ignored unless isPlayingPlaylist
 * says the service is playing the activity's own playlist. The activity registers this receiver in
 * onStart and unregisters it in onStop, and the receiver reads and writes the activity's
 * package-visible fields directly.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio170908$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views, fields and helpers every branch updates; set once by the constructor.
     */
    final Radio170908 owner;

    public Radio170908$AudioServiceReceiver(final Radio170908 activity) {
        owner = activity;
    }

    // BroadcastReceiver methods
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Get the action
        final String action = intent.getAction();

        // Only react when the service is playing this activity's playlist
        if (owner.isPlayingPlaylist()) {
            if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action)) {
                // The state changed
                String state = intent
                        .getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
                final int playerTypeInt = intent.getIntExtra(
                        "com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);

                // valueOf needs STATE to be the exact name of a PlaybackState constant: another
                // string throws IllegalArgumentException, and a missing extra throws
                // NullPointerException.
                final PlaybackState playbackState = PlaybackState
                        .valueOf(state);

                // Paused shows play and blinks the time. Playing and Preparing show pause with a
                // steady time. Preparing and Stopped reset the position to 0:00. Any state without
                // a case only gets the list redraw below.
                switch (playbackState) {
                case Paused:
                    // Show the play button
                    owner.updatePlayPauseButtons(false);

                    // Blink the time text while paused
                    if (owner.timeUpdater != null) {
                        owner.timeUpdater.start();
                    }
                    break;

                // refreshPlaybackUi redraws the title, time text and buttons from the service, and
                // posts the time ticker while the service plays.
                case Playing:
                    // Update the UI
                    owner.refreshPlaybackUi();

                    // Show the pause button
                    owner.updatePlayPauseButtons(true);

                    // End the blinking and show the time text
                    if ((owner.timeUpdater != null)
                            && (owner.currentTimeView != null)) {
                        owner.timeUpdater.stop();
                        owner.currentTimeView
                                .setVisibility(View.VISIBLE);
                    }
                    break;

                case Preparing:
                    if (owner.audioService != null) {
                        // Preparing takes the title straight from the service rather than from a
                        // broadcast extra.
                        owner.setTrackTitle(owner.audioService
                                .getNowPlayingText());
                    }

                    // Show the pause button
                    owner.updatePlayPauseButtons(true);

                    // End the blinking and show the time text
                    if ((owner.timeUpdater != null)
                            && (owner.currentTimeView != null)) {
                        owner.timeUpdater.stop();
                        owner.currentTimeView
                                .setVisibility(View.VISIBLE);
                    }

                    // Clear the seek bar position
                    if (owner.seekBar != null) {
                        owner.seekBar.setProgress(0);
                    }
                    owner.setTimeText("0:00");
                    break;

                case Stopped:
                    // Clear the seek bar position
                    if (owner.seekBar == null) {
                        // This is the only branch that looks the seek bar up when no reference is
                        // held, so a stop resets it even before any other code has cached it.
                        owner.seekBar = (SeekBar) owner
                                .findViewById(R.id.seekbar);
                    }
                    if (owner.seekBar != null) {
                        owner.seekBar.setProgress(0);
                    }
                    owner.setTimeText("0:00");

                    owner.updatePlayPauseButtons(false);

                    // End the blinking and show the time text
                    if ((owner.timeUpdater != null)
                            && (owner.currentTimeView != null)) {
                        owner.timeUpdater.stop();
                        owner.currentTimeView
                                .setVisibility(View.VISIBLE);
                    }

                    // Clear the status text unless it is the "no track" text
                    if (owner.statusText != null
                            && !owner.statusText
                                    .equals(owner
                                            .getString(R.string.no_track))) {
                        // statusText holds the last title given to setTrackTitle. The no_track
                        // text is kept, and any other title is blanked once playback stops.
                        owner.setTrackTitle("");
                    }
                    break;
                }



                // Refresh the list to show the play / pause icon
                final BaseAdapter adapter = (BaseAdapter) owner
                        .getListAdapter();
                // Runs after every STATE_CHANGED, whatever the state, so the rows redraw their
                // play and pause icons.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and current time text
                if (owner.seekBar != null) {
                    // A missing extra counts as position 0. Without a seek bar, only the time text
                    // below is updated.
                    final int position = intent.getIntExtra(
                            "com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);

                    owner.seekBar.setProgress(position);

                    // Update the current time text
                    owner.setTimeText(TimeFormatter
                            .format(position));
                } else {
                    final int position = intent.getIntExtra(
                            "com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);

                    owner.setTimeText(TimeFormatter
                            .format(position));
                }
            } else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");

                // Null or empty text becomes the no_track string. Otherwise, when the service is
                // stopped and the current title is not no_track, the new text is replaced by "".
                // For example, "X" arriving after a stop while "Y" is shown clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = owner.getString(R.string.no_track);
                } else {
                    // If the audio service is stopped and the status text
                    // is something other than the "no track" text, clear
                    // the title
                    if ((owner.audioService != null)
                            && (owner.audioService.getState() == PlaybackState.Stopped)) {
                        if (owner.statusText != null
                                && !owner.statusText.equals(owner
                                        .getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                owner.setTrackTitle(nowPlayingText);
            } else if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast sets the title to its message, and one without a message
                // leaves the title as it is. TRACK_CHANGED, just above, is matched and changes
                // nothing.
                String error = intent.getStringExtra(
                        "com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");

                if (error != null) {
                    owner.setTrackTitle(error);
                }
            }
        }
    }
}
