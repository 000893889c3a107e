package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for the audio service.
 */
final class AudioServiceConnectionAlt implements ServiceConnection {
    final Radio170895 radio;

    AudioServiceConnectionAlt(final Radio170895 radio) {
        this.radio = radio;
    }

    /**
     * The cast assumes the binder is a ServiceBinder; any other IBinder throws ClassCastException
     * here.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;

        Radio170895.checkServiceState();
        radio.refreshControls();

        // Resumes only a paused service; a stopped or preparing service is left as it is.
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getPlaybackState() == PlaybackState.Paused) {
            radio.resumePlayback();
        }

        // A non-empty service playlist replaces the local one when they differ; a null or empty
        // one is replaced by the local playlist.
        if (radio.playlist != null && radio.audioService != null) {
            final Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (radio.playlist.differsFrom(servicePlaylist)) {
                    radio.playlist = servicePlaylist;
                    radio.audioService.refresh();
                    radio.audioService.setRepeatMode(Radio170895.currentRepeatMode());
                    Radio170895.currentRepeatMode();
                    final PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
            } else {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(Radio170895.currentRepeatMode());
            }

            Radio170895.currentRepeatMode();
            if (radio.pendingStart) {
                radio.restorePendingTrack();
                radio.restoreListState();
            }
        }
    }

    /**
     * Only the flag is cleared; audioService keeps its last reference.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }
}
