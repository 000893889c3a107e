package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for the audio service.
 */
final class AudioServiceConnection170895 implements ServiceConnection {
    final Radio170895 radio;

    AudioServiceConnection170895(final Radio170895 radio) {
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

        Radio170895.isRadio();
        radio.updateNowPlaying();

        // Only a paused service makes the time blink; a stopped or preparing one is left as it is.
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
            Radio170895.pausePositionTimer(radio);
        }

        // A non-empty service playlist replaces the local one when it is the same list, and a
        // different one is left alone; a null or empty one is replaced by the local playlist.
        if (radio.playlist != null && radio.audioService != null) {
            final Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (radio.playlist.isSameAs(servicePlaylist)) {
                    radio.playlist = servicePlaylist;
                    radio.audioService.updatePlaylist();
                    radio.audioService.setRepeatMode(Radio170895.getRepeatMode());
                    Radio170895.getRepeatMode();
                    final PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
            } else {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.updatePlaylist();
                radio.audioService.setRepeatMode(Radio170895.getRepeatMode());
            }

            Radio170895.getRepeatMode();
            if (radio.needsListRefresh) {
                Radio170895.playFirstTrack(radio);
                Radio170895.clearListRefresh(radio);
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
