/*
 * Applies the playlist manager's replies to the owning Radio170903 screen. A loaded or expanded
 * list is taken from Radio170903_PlaylistManager.getCurrentPlaylist(), because the broadcast
 * carries no list. It gets repeat mode OFF and the screen's current shuffle mode, is handed to the
 * player and is shown in the list. A loaded list is also saved and the now-playing display
 * refreshed. A failed load starts an expansion from the track resources, and both an expansion
 * result and an ERROR_EXPANDING status remove the refresh spinner. PLAYLIST_SAVED is accepted and
 * ignored.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcast intents from the playlist manager.
 */
public class Radio170903$PlaylistManagerReceiver
    extends BroadcastReceiver
{
    /**
     * Activity that receives the broadcasts.
     */
    final Radio170903 activity;

    /**
     * Keeps the given screen for the receiver's whole life. Radio170903 creates and registers one
     * in onStart and unregisters it in onStop.
     */
    public Radio170903$PlaylistManagerReceiver(
        Radio170903 inActivity
        )
    {
        activity = inActivity;
    }

    @Override
    public void onReceive(
        Context context,
        Intent intent
        )
    {
        // Literal-first comparisons below mean a null action matches no branch.
        final String action = intent.getAction();

        // If this message indicates the list was loaded.
        if ( "com.dorvarel.qiraatalquran.Radio170903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
            action
            ) )
        {
            // The player must exist and not be playing another list.
            boolean isList = activity.audioService != null &&
                ( activity.audioService.getPlaylist() == null ||
                  activity.audioService.getPlaylist().isSameAs(
                      activity.playlist
                      ) );

            // isList, computed just above, is true only when a bound player has no playlist or has
            // one that isSameAs the screen's list from before this broadcast. It is taken before
            // activity.playlist is replaced. Repeat mode is forced to OFF for every loaded list
            // rather than read from the saved REPEAT_MODE preference.
            RepeatMode oldRepeatMode =
                RepeatMode.OFF;

            // Read before the assignment below, so the shuffle mode of the old list carries over
            // to the loaded one. With no old list the player's mode is used, and with no player
            // SEQUENTIAL.
            PlaylistMode oldPlaylistMode =
                activity.getPlaylistMode();

            // The manager hands the list over through its static current playlist, not through the
            // intent. When that is null, nothing on the screen changes.
            Playlist newPlaylist = Radio170903_PlaylistManager.getCurrentPlaylist();

            if ( newPlaylist != null )
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode( oldRepeatMode );
                activity.playlist.setPlaylistMode( oldPlaylistMode );

                // Hand the list to the player.
                activity.syncPlayerPlaylist( activity.playlist );

                // Shows the new list and restores the saved scroll position. If listRefreshPending
                // is set, this may also start track 0.
                activity.updateListAdapter( activity.getListView() );

                // Saving straight after loading points the manager's current playlist back at this
                // list and sends a SAVE request.
                activity.savePlaylist();

                // The player is given the list again only when it was idle or on this screen's old
                // list, so playback of a different list is not replaced here.
                if ( isList == true )
                {
                    activity.audioService.setPlaylist(
                        activity.playlist
                        );

                    activity.audioService.updatePlaylist();
                }

                activity.updateNowPlaying();

                // If the player is paused on this list.
                if ( activity.audioService != null &&
                     activity.isPlayingPlaylist() == true &&
                     activity.audioService.getState() ==
                         PlaybackState.Paused )
                {
                    // A player paused on this list gets its blinking time back, which
                    // updateNowPlaying does not start.
                    activity.startProgressIndicator();
                }
            }
        }

        // If we could not load the saved playlist.
        else if ( "com.dorvarel.qiraatalquran.Radio170903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
            action
            ) )
        {
            // The list is rebuilt from the track resources instead. This receiver handles the
            // reply as PLAYLIST_EXPANDED or as an ERROR with status ERROR_EXPANDING.
            activity.expandPlaylist();
        }

        else if ( "com.dorvarel.qiraatalquran.Radio170903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
            action
            ) )
        {
            // The player must exist and not be playing another list.
            boolean isList = activity.audioService != null &&
                ( activity.audioService.getPlaylist() == null ||
                  activity.audioService.getPlaylist().isSameAs(
                      activity.playlist
                      ) );

            RepeatMode oldRepeatMode =
                RepeatMode.OFF;

            PlaylistMode oldPlaylistMode =
                activity.getPlaylistMode();

            // Same steps as PLAYLIST_LOADED, except there is no save (the expand request already
            // carried SAVE_AFTER_EXPANDING) and no now-playing refresh.
            Playlist currentPlaylist = Radio170903_PlaylistManager.getCurrentPlaylist();

            if ( currentPlaylist != null )
            {
                activity.playlist = currentPlaylist;
                activity.playlist.setRepeatMode( oldRepeatMode );
                activity.playlist.setPlaylistMode( oldPlaylistMode );

                // Hand the list to the player.
                activity.syncPlayerPlaylist( activity.playlist );

                activity.updateListAdapter( activity.getListView() );

                if ( isList == true )
                {
                    activity.audioService.setPlaylist(
                        activity.playlist
                        );

                    activity.audioService.updatePlaylist();
                }
            }

            // Runs whether or not a list came back, so the spinner started by expandPlaylist ends
            // here.
            activity.hideRefreshProgress();
        }

        // If this message indicates the list was saved.
        else if ( "com.dorvarel.qiraatalquran.Radio170903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
            action
            ) )
        {
        }

        else if ( "com.dorvarel.qiraatalquran.Radio170903.PlaylistManager.broadcast.ERROR".equals(
            action
            ) )
        {
            String status =
                intent.getStringExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS"
                    );

            if ( status != null )
            {
                // STATUS must name a PlaylistStatus constant, because valueOf throws for an
                // unknown name. Only ERROR_EXPANDING needs work, which is ending the refresh
                // spinner; other error statuses are ignored.
                PlaylistStatus playlistStatus =
                    PlaylistStatus.valueOf(
                        status
                        );

                switch ( playlistStatus )
                {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
