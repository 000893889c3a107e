/*
 * Applies the results of Radio170892_PlaylistManager to the activity. A loaded or expanded
 * playlist replaces the activity's playlist, is shown in the list and, when allowed, is handed to
 * the audio service. A NOT_LOADED result starts an expansion. An ERROR whose status is
 * ERROR_EXPANDING hides the refresh spinner. The new playlist is read from the static
 * Radio170892_PlaylistManager.getPlaylist, not from the intent.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170892$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio170892 activity;
    public Radio170892$PlaylistManagerReceiver(Radio170892 radio) {
        super();
        this.activity = radio;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // This stays true only when a service is bound and has no playlist, or has one matching
        // the activity's playlist. When it stays true, the service is given the new list below.
        boolean shouldAdd = true;
        String action = intent.getAction();
        if ("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // && binds tighter than ||. The result is false when there is no service, or when the
            // service's playlist exists and differs. With a bound service and a null service
            // playlist, shouldAdd stays true.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
                shouldAdd = false;
            }
            // Repeat mode is reset to OFF through defaultRepeatMode, while shuffle mode keeps the
            // value that getShuffleMode reads from preferences.
            RepeatMode oldRepeatMode = Radio170892.defaultRepeatMode();
            PlaylistMode oldPlaylistMode = activity.getShuffleMode();
            Playlist savedPlaylist = Radio170892_PlaylistManager.getPlaylist();
            // When the manager holds no playlist, nothing is applied and the current list stays.
            if (savedPlaylist != null) {
                activity.playlist = savedPlaylist;
                activity.playlist.setRepeatMode(oldRepeatMode);
                activity.playlist.setPlaylistMode(oldPlaylistMode);
                // syncServicePlaylist may already hand the playlist to the service. The explicit
                // setPlaylist below repeats this only when shouldAdd holds, which also guarantees
                // audioService is non-null there.
                Radio170892.syncServicePlaylist(activity, activity.playlist);
                Radio170892.showList(activity, activity.getListView());
                // Only the LOADED path saves here. The expand request sent by expandPlaylist
                // already carries SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                if (shouldAdd) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }

                Radio170892.isVerboseLogging();
                Radio170892.isPositionLogging();
                activity.updateNowPlaying();
                // If the service is paused on this playlist, the progress indicator restarts, as
                // the Paused broadcast does.
                if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
                    if (activity.progressIndicator != null) {
                        activity.progressIndicator.start();
                    }
                }
                Radio170892.isCacheLogging();
            }
        } else if ("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A playlist that could not be loaded is rebuilt from the resource arrays, and the
            // result comes back as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else if ("com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
                shouldAdd = false;
            }
            RepeatMode oldRepeatMode2 = Radio170892.defaultRepeatMode();
            PlaylistMode oldPlaylistMode2 = activity.getShuffleMode();
            Playlist savedPlaylist2 = Radio170892_PlaylistManager.getPlaylist();
            if (savedPlaylist2 != null) {
                activity.playlist = savedPlaylist2;
                activity.playlist.setRepeatMode(oldRepeatMode2);
                activity.playlist.setPlaylistMode(oldPlaylistMode2);
                Radio170892.syncServicePlaylist(activity, activity.playlist);
                Radio170892.showList(activity, activity.getListView());
                if (shouldAdd) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }
                Radio170892.isCacheLogging();
            }
            // The spinner is hidden whether or not a playlist came back.
            activity.hideRefreshProgress();
        } else if (!"com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dorvarel.qiraatalquran.Radio170892.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusStr = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
                // valueOf throws IllegalArgumentException for an unrecognised status name.
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
}
