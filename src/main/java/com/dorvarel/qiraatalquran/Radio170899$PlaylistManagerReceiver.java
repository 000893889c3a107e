/*
 * Applies the playlist manager service's results to the activity it was built with. Loaded and
 * expanded playlists are read from the manager's static current playlist, given the activity's
 * playback mode with repeat turned off, synced into the audio service and bound to the list view.
 * A failed load starts an expansion, and both a finished expansion and an ERROR_EXPANDING status
 * hide the refresh progress. Before the activity's playlist is replaced it records whether the
 * service holds no playlist or one matching the current one, and that flag alone decides the
 * second push into the service.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170899$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Fixed at construction and used without null checks; the activity registers this receiver in
     * onStart and unregisters it in onStop.
     */
    final Radio170899 activity;
        
    public Radio170899$PlaylistManagerReceiver(Radio170899 activity) {
        super();
        this.activity = activity;
    } 

    @Override
    public void onReceive(Context context, Intent intent) {         
        String action = intent.getAction();
        
        if ("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, because afterwards isSameAs would
            // compare against the new list. It is true when the service has no playlist at all,
            // and can only become true when audioService is non-null, which the push further down
            // depends on.
            boolean playlistIsPlaying = false;
            if (activity.audioService != null) {
                Playlist playlistLoadedIntoService = activity.audioService.getPlaylist();
                playlistIsPlaying = ((playlistLoadedIntoService == null) || (playlistLoadedIntoService.isSameAs(activity.playlist)));
            }

            // The playlist has been loaded from internal storage
            PlaylistMode pm = activity.getPlaybackMode();
            // Repeat is forced off on every load regardless of the REPEAT_MODE value saved by the
            // activity.
            RepeatMode rm = RepeatMode.OFF;

            // When the manager has no current playlist, nothing below runs: the activity keeps its
            // old list and the progress timer is left alone.
            Playlist loadedPlaylist = Radio170899_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(rm);
                activity.playlist.setPlaylistMode(pm);
                
                // syncServicePlaylist returns early when the service holds a different,
                // non-matching list; the explicit push below still happens whenever
                // playlistIsPlaying was true.
                activity.syncServicePlaylist(activity.playlist);

                activity.bindPlaylistAdapter(activity.getListView());
                
                // Save the playlist now, in case the service is stopped before the app is closed
                activity.savePlaylist();

                // Sets the service to the new object and refreshes it, so the service and the list
                // view share one playlist instance.
                if (playlistIsPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();                  
                }                    

                activity.updateNowPlaying();
                                
                // Mirrors the Paused handling of the audio receiver, restarting the timer for a
                // list loaded while the service is paused on it.
                if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
                    if (activity.progressTimer != null) {
                        activity.progressTimer.start();
                    }
                } // if
            }
        }
        else if ("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // The playlist couldn't be loaded, expand it
            activity.expandPlaylist();
        }
        else if ("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same check as for a load, taken before activity.playlist changes.
            boolean playlistIsPlaying = false;
            if (activity.audioService != null) {
                Playlist playlistLoadedIntoService = activity.audioService.getPlaylist();
                playlistIsPlaying = ((playlistLoadedIntoService == null) || (playlistLoadedIntoService.isSameAs(activity.playlist)));
            }

            PlaylistMode pm = activity.getPlaybackMode();
            RepeatMode rm = RepeatMode.OFF;

            // Unlike a load, the expanded list is not saved here; the expand request already asks
            // the manager to save after expanding.
            Playlist newPlaylist = Radio170899_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(rm);
                activity.playlist.setPlaylistMode(pm);
                
                activity.syncServicePlaylist(activity.playlist);

                activity.bindPlaylistAdapter(activity.getListView());

                if (playlistIsPlaying) {                      
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }                    
            }
            
            // Wait until this point to hide the progress indicator 
            activity.hideRefreshProgress();
        } // else if
        else if ("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do when the playlist has been saved
        } // else if
        else if ("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // valueOf throws if the status extra does not name a PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect.
                PlaylistStatus status = (PlaylistStatus)Enum.valueOf(PlaylistStatus.class, statusText);
                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;                  
                default:
                    break;
                }
            }
        }
    }
}  // class PlaylistManagerReceiver
