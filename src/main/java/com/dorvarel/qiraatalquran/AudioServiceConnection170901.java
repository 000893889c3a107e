/*
 * Binds a Radio170901 activity to AudioService. On connect it stores the service, marks it bound
 * and refreshes now-playing, then reconciles the activity's playlist with the service's. An empty
 * or absent service playlist is replaced by the activity's, and an equal one is adopted by the
 * activity and its adapter. On disconnect only the bound flag is cleared, and audioService keeps
 * its last reference.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** ServiceConnection handler for AudioService binding. */
final class AudioServiceConnection170901 implements ServiceConnection {
  final Radio170901 radio;

  AudioServiceConnection170901(Radio170901 activity) {
    radio = activity;
  }
  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // The cast expects a ServiceBinder; any other IBinder throws ClassCastException.
    ServiceBinder binder = (ServiceBinder) service;
    radio.audioService = (AudioService) binder.getService();
    radio.serviceBound = true;
    radio.updateNowPlaying();

    // Only the Paused state restarts the progress timer; other states leave it alone.
    if (radio.audioService != null && radio.isPlayingThisPlaylist()) {
      PlaybackState state = radio.audioService.getState();
      if (state == PlaybackState.Paused) {
        radio.startProgressTimer();
      }
    }

    if (radio.playlist != null && radio.audioService != null) {
      Playlist servicePlaylist = radio.audioService.getPlaylist();
      // Both branches push the current repeat mode after updatePlaylist, and a different non-empty
      // service playlist is left untouched.
      if (servicePlaylist == null || servicePlaylist.size() == 0) {
        radio.audioService.setPlaylist(radio.playlist);
        radio.audioService.updatePlaylist();
        radio.audioService.setRepeatMode(Radio170901.getRepeatMode());
      } else if (radio.playlist.isSameAs(servicePlaylist)) {
        // After this the activity and the service share one playlist object.
        radio.playlist = servicePlaylist;
        radio.audioService.updatePlaylist();
        radio.audioService.setRepeatMode(Radio170901.getRepeatMode());
        Radio170901.getRepeatMode();
        PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(servicePlaylist);
        }
      }

      Radio170901.getRepeatMode();

      // Runs only when both playlist and service exist; track 0 starts before the pending
      // flag is cleared.
      if (radio.pendingPlaybackSync) {
        radio.playTrack(0);
        radio.pendingPlaybackSync = false;
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    radio.serviceBound = false;
  }
}
