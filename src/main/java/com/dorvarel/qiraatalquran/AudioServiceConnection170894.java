/*
 * Wires the activity to the audio service once it connects. It stores the service and marks it
 * bound, refreshes the playback display, and starts the time blink for a paused playlist. It also
 * reconciles playlists between the activity and the service. The Radio170894 fields audioService,
 * serviceBound, playlist and restorePending are shared with the activity and changed here. A
 * disconnect only clears serviceBound and keeps the service reference.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for the audio service.
 */
final class AudioServiceConnection170894 implements ServiceConnection {
    final Radio170894 radio;

    AudioServiceConnection170894(final Radio170894 radio) {
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;

        Radio170894.showsElapsedTime();
        radio.updatePlaybackUi();

        // The blink starts only for a paused service while a playlist is playing; a stopped,
        // preparing or playing service is left alone.
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
            radio.startTimeBlink();
        }

        // A non-empty service playlist replaces the local one when it is the same list, and a
        // different one is left alone; a null or empty one is replaced by the local playlist.
        if (radio.playlist != null && radio.audioService != null) {
            final Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (radio.playlist.isSameAs(servicePlaylist)) {
                    radio.playlist = servicePlaylist;
                    radio.audioService.updatePlaylist();
                    radio.audioService.setRepeatMode(Radio170894.getRepeatMode());
                    Radio170894.getRepeatMode();
                    final PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
            } else {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.updatePlaylist();
                radio.audioService.setRepeatMode(Radio170894.getRepeatMode());
            }

            Radio170894.getRepeatMode();
            // A pending restore is used once: the first track plays and the flag is cleared, so a
            // later reconnect does not play again. It runs after either playlist branch, but only
            // when both playlist and service are non-null.
            if (radio.restorePending) {
                radio.playFirstTrack();
                radio.restorePending = false;
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }
}
