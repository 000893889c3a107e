package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to AudioService and reconciles its playlist with the one the service already
 * holds.
 */
final class AudioServiceConnection170910 implements ServiceConnection {
    final Radio170910 radio;

    AudioServiceConnection170910(Radio170910 radio) {
        this.radio = radio;
    }

    /**
     * Called when a connection to the Service has been established, with
     * the {@link IBinder} of the communication channel to the
     * Service.
     *
     * @param className The concrete component name of the service that has
     *                  been connected.
     * @param service   The IBinder of the Service's communication channel,
     *                  which you can now make calls on.
     */
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.radio.serviceBound = true;
        Radio170910.refreshServiceState();
        this.radio.refreshNowPlaying();
        // A paused service is resumed only when the activity is playing a playlist.
        if ((this.radio.audioService != null) && (this.radio.isPlayingPlaylist())
                && (this.radio.audioService.getState() == PlaybackState.Paused)) {
            Radio170910.resumePlayback(this.radio);
        }
        if ((this.radio.playlist != null) && (this.radio.audioService != null)) {
            Playlist playlist = this.radio.audioService.getPlaylist();
            // An empty service adopts the activity's playlist; the repeat mode is pushed in both
            // branches.
            if ((playlist == null) || (playlist.size() == 0)) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.updatePlaylist();
                this.radio.audioService.setRepeatMode(Radio170910.getRepeatModeValue());
            } else if (this.radio.playlist.isSameAs(playlist)) {
                this.radio.playlist = playlist;
                this.radio.audioService.updatePlaylist();
                this.radio.audioService.setRepeatMode(Radio170910.getRepeatModeValue());
                Radio170910.getRepeatModeValue();
                PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            Radio170910.getRepeatModeValue();
            // Pending auto-play waits while the activity has no playlist; otherwise it starts once
            // and is cleared.
            if (this.radio.pendingAutoPlay) {
                Radio170910.startAutoPlay(this.radio);
                Radio170910.clearPendingAutoPlay(this.radio);
            }
        }
    }

    /**
     * Called when a connection to the Service has been lost.  This typically
     * happens when the process hosting the service has crashed or been killed.
     * This does <em>not</em> remove the ServiceConnection itself -- this
     * binding to the service will remain active, and you will receive a call
     * to {@link #onServiceConnected} when the Service is next running.
     *
     * @param className The concrete component name of the service whose
     *                  connection has been lost.
     */
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the bound flag is reset; audioService keeps its last reference.
        this.radio.serviceBound = false;
    }
}
