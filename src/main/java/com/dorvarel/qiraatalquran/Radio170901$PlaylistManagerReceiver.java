/*
 * Applies the playlist manager's results to the radio screen. Loaded and expanded results both
 * take the manager's static current playlist, force repeat off, apply the stored playlist mode,
 * sync the audio service and rebind the list. A load also saves the list and restarts the timer of
 * a paused service. A failed load leads to an expansion request, and among errors only
 * ERROR_EXPANDING clears the refresh spinner.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170901$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio170901 activity;

    public Radio170901$PlaylistManagerReceiver(final Radio170901 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.dorvarel.qiraatalquran.Radio170901.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the screen's playlist is replaced: true when the bound service has no
            // playlist or holds one matching the old screen list, and only then does the service
            // adopt the new list again after syncing. With no service bound it stays false.
            boolean syncService = false;
            if (this.activity.audioService != null) {
                final Playlist servicePlaylist = this.activity.audioService.getPlaylist();
                syncService = servicePlaylist == null || servicePlaylist.isSameAs(this.activity.playlist);
            }
            // Repeat is forced off here, whatever REPEAT_MODE the screen saved in preferences.
            final RepeatMode repeatMode = RepeatMode.OFF;
            final PlaylistMode playlistMode = this.activity.getPlaylistMode();
            final Playlist loadedPlaylist = Radio170901_PlaylistManager.getCurrentPlaylist();
            // When the manager has no current playlist, nothing is changed, saved or synced.
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServiceToPlaylist(this.activity.playlist);
                this.activity.refreshListAdapter(this.activity.getListView());
                this.activity.savePlaylist();
                if (syncService) {
                    // audioService is non-null here, because syncService can only be true when it
                    // was set.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.updatePlaylist();
                }
                this.activity.updateNowPlaying();
                if (this.activity.audioService != null) {
                    if (this.activity.isPlayingThisPlaylist()) {
                        final PlaybackState playbackState = this.activity.audioService.getState();
                        // Restarts controlsTimer for a paused service, as the Paused state
                        // broadcast does.
                        if (playbackState == PlaybackState.Paused) {
                            this.activity.startProgressTimer();
                        }
                    }
                }
            }
        } else if ("com.dorvarel.qiraatalquran.Radio170901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list could be loaded, so the screen asks the manager to expand one from its
            // resource arrays.
            this.activity.expandPlaylist();
        } else if ("com.dorvarel.qiraatalquran.Radio170901.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean syncService = false;
            if (this.activity.audioService != null) {
                final Playlist servicePlaylist = this.activity.audioService.getPlaylist();
                syncService = servicePlaylist == null || servicePlaylist.isSameAs(this.activity.playlist);
            }
            final RepeatMode repeatMode = RepeatMode.OFF;
            final PlaylistMode playlistMode = this.activity.getPlaylistMode();
            final Playlist loadedPlaylist = Radio170901_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServiceToPlaylist(this.activity.playlist);
                this.activity.refreshListAdapter(this.activity.getListView());
                if (syncService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.updatePlaylist();
                }
            }
            // The spinner is cleared even when the manager had no playlist to hand over.
            this.activity.hideRefreshProgress();
        } else if ("com.dorvarel.qiraatalquran.Radio170901.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.dorvarel.qiraatalquran.Radio170901.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusString = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws IllegalArgumentException for a status name the enum lacks.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        this.activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
