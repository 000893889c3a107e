/*
 * Connects the radio activity to the playback service. When the connection is made, it stores the
 * service, marks it connected and refreshes the playback UI. It then reconciles the activity's
 * playlist with the one the service holds. If the service has no playlist or an empty one, it is
 * given the activity's playlist. If both describe the same list, the activity takes the service's
 * instance and points its list adapter at it. When auto-play is pending, it then scrolls to the
 * playing track and clears the pending restore. Disconnection only clears the connected flag.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection170898 implements ServiceConnection {
    final Radio170898 radio;

    AudioServiceConnection170898(final Radio170898 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name,
            IBinder binder) {
        // The binder is cast to ServiceBinder, so a binder of any other type throws
        // ClassCastException here.
        radio.audioService = ((AudioService) ((ServiceBinder) binder)
                .getService());
        radio.serviceConnected = true;

        Radio170898.logStatus();

        radio.updatePlaybackUi();
        // When the service is already paused on this playlist, the time starts blinking as soon as
        // the connection is made.
        if ((radio.audioService != null)
                && (this.radio.isServicePlayingThisPlaylist())
                && (radio.audioService.getState() == PlaybackState.Paused)) {
            Radio170898.resumePlayback(this.radio);
        }
        // This needs both a local playlist and a bound service; otherwise nothing below runs,
        // including the auto-play handling.
        if ((radio.playlist != null) && (radio.audioService != null)) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                radio.audioService
                        .setPlaylist(radio.playlist);
                radio.audioService.updatePlaylist();
                radio.audioService
                        .setRepeatMode(Radio170898.selectedRingtoneType());
            } else if (radio.playlist
                    .isSameAs(servicePlaylist)) {
                // From here on the activity and service share one playlist object.
                radio.playlist = servicePlaylist;

                radio.audioService.updatePlaylist();
                radio.audioService
                        .setRepeatMode(Radio170898.selectedRingtoneType());
                Radio170898.selectedRingtoneType();
                PlaylistAdapter adapter = (PlaylistAdapter) radio
                        .getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            Radio170898.selectedRingtoneType();
            if (radio.autoPlayPending) {
                Radio170898.scrollToPlayingTrack(radio);
                Radio170898.clearRestorePending(radio);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.serviceConnected = false;
    }
}
