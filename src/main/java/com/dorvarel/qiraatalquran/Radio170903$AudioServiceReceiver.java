/*
 * Keeps the owning Radio170903 screen in step with the player service's broadcasts. State changes
 * set the play and pause buttons, the blinking time, the seek bar and the title. Position updates
 * move the seek bar and the elapsed time text, and now-playing text or error messages replace the
 * track title. The receiver calls the activity's package-visible fields and methods directly.
 * Every broadcast is dropped unless activity.isPlayingPlaylist() is true, so nothing changes while
 * no service is attached, no playlist exists or the player is on another list. TRACK_CHANGED is
 * accepted and does nothing.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives intents indicating playing state, elapsed time,
 * now playing text and errors from the player service.
 */
public class Radio170903$AudioServiceReceiver
    extends BroadcastReceiver
{
    /**
     * Activity that receives the broadcasts.
     */
    final Radio170903 activity;

    /**
     * Keeps the given screen for the receiver's whole life. Radio170903.onStart creates a new
     * receiver and registers it whenever its field is null, and onStop unregisters it and clears
     * the field.
     */
    public Radio170903$AudioServiceReceiver(
        Radio170903 inActivity
        )
    {
        activity = inActivity;
    }

    /**
     * Registered through Context.registerReceiver without a handler, so this runs on the main
     * thread and may touch the activity's views directly. Each branch reads only its own extras,
     * and actions other than the five tested are ignored.
     */
    @Override
    public void onReceive(
        Context context,
        Intent intent
        )
    {
        // The string literals are compared with the action on their left, so a null action matches
        // no branch instead of throwing.
        final String action = intent.getAction();

        // Ignore the messages if we are not playing
        // the player's current list.
        boolean isList = activity.isPlayingPlaylist();

        // Process the message.
        if ( isList == true )
        {
            // If this message indicates the player has
            // changed its state.
            if ( "com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(
                action
                ) )
            {
                // Get the current player state.
                String playerStateText = intent.getStringExtra(
                    "com.dorvarel.qiraatalquran.extra.STATE"
                    );

                // Get the type of player.
                int playerType = intent.getIntExtra(
                    "com.dorvarel.qiraatalquran.extra.PLAYER_TYPE",
                    0
                    );

                // The STATE extra must hold the exact name of a PlaybackState constant.
                // Enum.valueOf throws NullPointerException when the extra is missing and
                // IllegalArgumentException for an unknown name, and that exception leaves
                // onReceive.
                switch ( PlaybackState.valueOf( playerStateText ) )
                {
                    case Preparing:
                        // The title is read from the bound service rather than from the intent.
                        // With no service attached, the previous title stays.
                        if ( activity.audioService != null )
                        {
                            activity.setTrackTitle(
                                activity.audioService.getNowPlayingText()
                                );
                        }

                        // Passing true shows the pause button while the track loads, because
                        // isPlayingPlaylist() was already true to get this far.
                        activity.updatePlayPauseButtons( true );

                        // Ends any blinking left from an earlier pause, so the time reads steadily
                        // while the track prepares.
                        activity.stopProgressIndicator();

                        // Only a seek bar that has already been found is reset, because this
                        // branch does not look the bar up the way resetSeekBar() does. The time
                        // text drops to 0:00 in either case.
                        if ( activity.seekBar != null )
                        {
                            activity.seekBar.setProgress(
                                0
                                );
                        }

                        activity.setTimeText( "0:00" );

                        break;

                    case Stopped:
                        // resetSeekBar() looks the bar up if needed and zeroes both the bar and
                        // the time text, and the buttons then show play.
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons( false );

                        activity.stopProgressIndicator();

                        // Clear the title of the track unless it
                        // shows the no track text.
                        if ( activity.statusText != null &&
                             activity.statusText.equals(
                                 activity.getString( R.string.no_track )
                                     ) == false )
                        {
                            // statusText is the last title passed to setTrackTitle. When it holds
                            // the no_track text it is left alone, so the screen keeps saying there
                            // is no track. Any other title is blanked, and a null statusText
                            // leaves the view as it is.
                            activity.setTrackTitle( "" );
                        }

                        break;

                    case Playing:
                        // updateNowPlaying() rewrites the elapsed time, may set the title, and
                        // posts timeUpdater one second later so the clock keeps running.
                        activity.updateNowPlaying();
                        activity.updatePlayPauseButtons( true );

                        activity.stopProgressIndicator();

                        break;

                    case Paused:
                        activity.updatePlayPauseButtons( false );

                        // Blinks the elapsed time while paused. The Preparing, Stopped and Playing
                        // cases each stop it again.
                        activity.startProgressIndicator();

                    default:
                        break;
                }

                // Let the list control reflect the new running state.
                BaseAdapter baseAdapter =(BaseAdapter)activity.getListAdapter();

                if ( baseAdapter != null )
                {
                    // Runs after every state change, whichever case matched, so the list rows
                    // redraw with the new player state. The adapter is null until
                    // updateListAdapter has set one.
                    baseAdapter.notifyDataSetChanged();
                }
            }

            // We got a new timer position.
            else if ( "com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(
               action
               ) )
            {
                if ( activity.seekBar != null )
                {
                    // The position extra is in milliseconds and goes straight into the bar, so the
                    // bar's progress scale is milliseconds. A missing extra gives 0.
                    int milliseconds = intent.getIntExtra(
                          "com.dorvarel.qiraatalquran.extra.SEEK_POSITION",
                          0
                          );

                    activity.seekBar.setProgress(
                         milliseconds
                         );

                    // Display the current playing time.
                    String timeText = TimeFormatter.format(
                        milliseconds
                        );

                    activity.setTimeText( timeText );
                }

                else
                {
                    // Without a seek bar, only the elapsed time text follows the position.
                    int milliseconds = intent.getIntExtra(
                          "com.dorvarel.qiraatalquran.extra.SEEK_POSITION",
                          0
                          );

                    // Display the current playing time.
                    String timeText = TimeFormatter.format(
                        milliseconds
                        );

                    activity.setTimeText( timeText );
                }
            }

            // If the now playing text changed.
            else if ( "com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                action
                ) )
            {
                // Empty or missing text falls back to no_track. Non-empty text is kept unless the
                // player is stopped and the current title is not the no_track text; in that case
                // the title is blanked, as in the Stopped case above.
                String nowPlayingText = intent.getStringExtra(
                    "com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT"
                    );

                // If there is no text.
                if ( nowPlayingText == null ||
                     nowPlayingText.length() == 0 )
                {
                    nowPlayingText = activity.getString(
                        R.string.no_track
                        );
                }

                // If the player is stopped, clear the text.
                else if (
                    activity.audioService != null &&
                    activity.audioService.getState() ==
                        PlaybackState.Stopped &&
                    activity.statusText != null &&
                    activity.statusText.equals(
                        activity.getString( R.string.no_track )
                        ) == false )
                {
                    nowPlayingText = "";
                }

                activity.setTrackTitle( nowPlayingText );
            }

            // If got intent indicating the track has changed.
            else if ( "com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(
               action
               ) )
            {
            }

            else if ( "com.dorvarel.qiraatalquran.broadcast.ERROR".equals(
                action
                ) )
            {
                // A missing message leaves the current title untouched. Otherwise the error
                // becomes the title until a later state or text broadcast replaces it.
                String errorMessage =
                    intent.getStringExtra(
                        "com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE"
                        );

                // Display the error as the track title.
                if ( errorMessage != null )
                {
                    activity.setTrackTitle(
                        errorMessage
                        );
                }
            }
        }
    }
}
