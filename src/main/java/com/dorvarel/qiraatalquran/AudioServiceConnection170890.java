/*
 * Reacts to binding with the audio service by storing the service and marking it bound on the
 * activity. It refreshes the now-playing display, and the time blink starts if the playback is
 * paused. It then settles which playlist both sides use. An empty or absent service playlist takes
 * the activity's playlist. A matching one replaces the activity's instance. A pending start
 * request plays the first track.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Binds the audio service and hands it the activity's playlist, or takes
// over the service's playlist where that one applies.

final class AudioServiceConnection170890 implements ServiceConnection
{
    AudioServiceConnection170890(Radio170890 radio2)
    {
        radio = radio2;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder is cast to ServiceBinder, so this connection only works with a service that
        // returns that binder type.
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceBound = true;
        radio.updateNowPlaying();
        // The time blink starts only when the service holds this playlist and is paused.
        if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlaybackState.Paused)
            radio.startTimeBlink();
        if (radio.playlist != null && radio.audioService != null)
        {
            Playlist mediaService = radio.audioService.getPlaylist();
            if (mediaService != null && mediaService.size() != 0)
            {
                // When both lists match, the activity and its adapter take the service's instance,
                // so both sides refer to one object. A non-empty playlist that does not match is
                // left alone.
                if (radio.playlist.isSameAs(mediaService))
                {
                    radio.playlist = mediaService;
                    radio.audioService.updatePlaylist();
                    radio.audioService.setRepeatMode(RepeatMode.OFF);
                    PlaylistAdapter audioplaylistadapter = (PlaylistAdapter)radio.getListAdapter();
                    if (audioplaylistadapter != null)
                        audioplaylistadapter.setPlaylist(mediaService);
                }
            } else
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.updatePlaylist();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
            }
            // Only reached with both a playlist and a service, so playback of track 0 starts at
            // most once per request before the flag is cleared.
            if (radio.needsListRefresh)
            {
                radio.playTrack(0);
                radio.needsListRefresh = false;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceBound = false;
    }

    final Radio170890 radio;
}
