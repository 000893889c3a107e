package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes playlists produced by the manager and installs them in the owner.
 */
public class Radio170908$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio170908 owner;

    public Radio170908$PlaylistManagerReceiver(Radio170908 activity) {
        owner = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // See whether the audio service should get the new playlist
            boolean resumePodcast = false;
            if (owner.audioService != null) {
                resumePodcast = (owner.audioService.getPlaylist() == null)
                        || owner.audioService.getPlaylist().isSameAs(
                                owner.playlist);
            }

            final RepeatMode repeatMode = RepeatMode.OFF;

            final PlaylistMode shuffleMode = owner.getPlaylistMode();

            // Get the loaded playlist
            final Playlist tempPlaylist = Radio170908_PlaylistManager
                    .getCurrentPlaylist();
            if (tempPlaylist != null) {
                // Replace the old playlist with the new one
                owner.playlist = tempPlaylist;
                // Every new playlist gets repeat OFF and the shuffle mode from getPlaylistMode.
                owner.playlist.setRepeatMode(repeatMode);
                owner.playlist.setPlaylistMode(shuffleMode);

                // Match the new playlist to the audio service's playlist
                owner.syncServicePlaylist(owner.playlist);

                // Update the playlist view
                owner.updatePlaylistView(owner.getListView());

                // Save the playlist
                owner.savePlaylist();

                // resumePodcast can be true only when audioService was non-null, so audioService
                // is non-null here.
                if (resumePodcast) {
                    // Hand the new playlist to the audio service
                    owner.audioService.setPlaylist(owner.playlist);
                    owner.audioService.updatePlaylist();

                }
                // Update the button panel and seek bar
                owner.refreshPlaybackUi();

                // Blink the time text if the audio service is paused
                if ((owner.audioService != null)
                        && owner.isPlayingPlaylist()) {
                    if (owner.audioService.getState() == PlaybackState.Paused) {
                        if (owner.timeUpdater != null) {
                            owner.timeUpdater.start();
                        }
                    }
                }
            }
        } else if ("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // Start the expander
            owner.expandPlaylist();

        } else if ("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // See whether the audio service should get the new playlist
            boolean resumePodcast = false;
            if (owner.audioService != null) {
                resumePodcast = (owner.audioService.getPlaylist() == null)
                        || owner.audioService.getPlaylist().isSameAs(
                                owner.playlist);
            }

            final RepeatMode repeatMode = RepeatMode.OFF;

            final PlaylistMode shuffleMode = owner.getPlaylistMode();

            // Get the expanded playlist
            final Playlist tempPlaylist = Radio170908_PlaylistManager
                    .getCurrentPlaylist();
            if (tempPlaylist != null) {
                // Replace the old playlist with the new one
                owner.playlist = tempPlaylist;
                owner.playlist.setRepeatMode(repeatMode);
                owner.playlist.setPlaylistMode(shuffleMode);

                // Match the new playlist to the audio service's playlist
                owner.syncServicePlaylist(owner.playlist);

                // This is the way to change the list view's data set
                owner.updatePlaylistView(owner.getListView());

                if (resumePodcast) {
                    // Hand the new playlist to the audio service
                    owner.audioService.setPlaylist(owner.playlist);
                    owner.audioService.updatePlaylist();

                }
            }
            // Hidden even when no playlist came back.
            owner.hideProgressIndicator();
        } else if ("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.dorvarel.qiraatalquran.Radio170908.PlaylistManager.broadcast.ERROR".equals(action)) {
            String msg = intent
                    .getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");

            if (msg != null) {
                // valueOf throws for a name PlaylistStatus lacks. Only ERROR_EXPANDING is acted
                // on.
                PlaylistStatus status = PlaylistStatus
                        .valueOf(msg);
                switch (status) {
                case ERROR_EXPANDING:
                    owner.hideProgressIndicator();
                    break;
                }
            }
        }
    }
}
