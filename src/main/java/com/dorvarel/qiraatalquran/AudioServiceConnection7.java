package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** ServiceConnection handler for AudioService binding. */
final class AudioServiceConnection7 implements ServiceConnection {
  final Radio170901 radio;

  AudioServiceConnection7(Radio170901 activity) {
    radio = activity;
  }
  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    ServiceBinder binder = (ServiceBinder) service;
    radio.audioService = (AudioService) binder.getService();
    radio.serviceBound = true;
    Radio170901.refreshServiceState();
    radio.updateNowPlaying();

    // A paused service is resumed only while the activity is playing a playlist.
    if (radio.audioService != null && radio.isPlayingPlaylist()) {
      PlaybackState state = radio.audioService.getState();
      if (state == PlaybackState.Paused) {
        Radio170901.resumePlayback(radio);
      }
    }

    if (radio.playlist != null && radio.audioService != null) {
      Playlist servicePlaylist = radio.audioService.getPlaylist();
      // A missing or empty service playlist is replaced by ours; one with the same items is
      // adopted, so activity, service and adapter share one instance; any other playlist is left
      // alone.
      if (servicePlaylist == null || servicePlaylist.size() == 0) {
        radio.audioService.setPlaylist(radio.playlist);
        radio.audioService.refresh();
        radio.audioService.setRepeatMode(Radio170901.getRepeatMode());
      } else if (radio.playlist.hasSameItems(servicePlaylist)) {
        radio.playlist = servicePlaylist;
        radio.audioService.refresh();
        radio.audioService.setRepeatMode(Radio170901.getRepeatMode());
        Radio170901.getRepeatMode();
        PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(servicePlaylist);
        }
      }

      Radio170901.getRepeatMode();

      // Runs only when both playlist and service exist; cache sync starts before the pending
      // playback is restored.
      if (radio.pendingPlaybackSync) {
        Radio170901.startCacheSync(radio);
        Radio170901.restorePendingPlayback(radio);
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // Only serviceBound changes; audioService keeps its last value.
    radio.serviceBound = false;
  }
}
