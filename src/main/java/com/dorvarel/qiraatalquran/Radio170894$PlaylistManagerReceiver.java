/*
 * Reacts to the playlist manager's broadcasts for the activity that created it. A loaded or
 * expanded playlist is read from the manager's static holder, given the fixed repeat mode and the
 * current playlist mode, aligned with the audio service's position and shown in the list. A failed
 * load starts an expansion instead, and an expansion error only hides the refresh spinner.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170894$PlaylistManagerReceiver extends BroadcastReceiver {
	
    final Radio170894 activity;

    public Radio170894$PlaylistManagerReceiver(Radio170894 activity) {
    	this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.dorvarel.qiraatalquran.Radio170894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so the service is compared with the
            // previous playlist: the new one is handed over when the service has none or was
            // playing the old one.
            boolean playImmediately = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
            // Always RepeatMode.OFF, from the activity's constant settings.
            RepeatMode repeatMode = Radio170894.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = Radio170894_PlaylistManager.getPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // Copies the service's current index and playback state into the new playlist
                // before the list is rebuilt from it.
                Radio170894.inlineSetPlaylist(activity, activity.playlist);
                activity.refreshList(activity.getListView());
                // Only this branch saves; the expansion request already asks the manager to save
                // after expanding.
                activity.savePlaylist();
                if (playImmediately) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }	    
                Radio170894.hasSeekBar();
                Radio170894.showsElapsedTime();
                activity.updatePlaybackUi();
                // updatePlaybackUi does not blink, so a service paused on this playlist has its
                // blinking time text restored here.
                if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
                    activity.startTimeBlink();
                }
                Radio170894.usesAudioCache();
            }
        } else if ("com.dorvarel.qiraatalquran.Radio170894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No stored playlist was usable, so it is rebuilt from resources; the answer arrives
            // as PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();                
        } else if ("com.dorvarel.qiraatalquran.Radio170894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playImmediately = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
            RepeatMode repeatMode = Radio170894.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = Radio170894_PlaylistManager.getPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                Radio170894.inlineSetPlaylist(activity, activity.playlist);
                activity.refreshList(activity.getListView());
                if (playImmediately) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }	                
                Radio170894.usesAudioCache();
            } 
            // Runs even when the holder returned null, so any expansion answer takes the spinner
            // down.
            activity.hideRefreshProgress();                
        } else if ("com.dorvarel.qiraatalquran.Radio170894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {                
        } else if ("com.dorvarel.qiraatalquran.Radio170894.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                // anything.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING: {
                        activity.hideRefreshProgress();                    
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
