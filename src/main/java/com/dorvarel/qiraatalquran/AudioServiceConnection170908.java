package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service and reconciles its playlist with the activity's own.
 */
final class AudioServiceConnection170908 implements ServiceConnection {
  final Radio170908 activity;

  AudioServiceConnection170908(Radio170908 aThis) {
    this.activity = aThis;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    this.activity.audioService = (AudioService)((ServiceBinder)service).getService();
    this.activity.serviceBound = true;
    this.activity.refreshPlaybackUi();
    Playlist previous;
    PlaylistAdapter adapter;
    // A playlist that is paused in the service blinks its time right after binding.
    if(this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlaybackState.Paused) {
      this.activity.timeUpdater.start();
    }

    if(this.activity.playlist != null && this.activity.audioService != null) {
      previous = this.activity.audioService.getPlaylist();
      // A non-empty playlist in the service is adopted only when it is the same list, and the
      // adapter is repointed to it; a different one is left alone.
      if(previous != null && previous.size() != 0) {
        if(this.activity.playlist.isSameAs(previous)) {
          this.activity.playlist = previous;
          this.activity.audioService.updatePlaylist();
          this.activity.audioService.setRepeatMode(RepeatMode.OFF);
          adapter = (PlaylistAdapter)this.activity.getListAdapter();
          if(adapter != null) {
            adapter.setPlaylist(previous);
          }
        }
      } else {
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.updatePlaylist();
        this.activity.audioService.setRepeatMode(RepeatMode.OFF);
      }

      // The first track is played only when a list refresh is pending, and only after the
      // playlist is settled.
      if(this.activity.needsListRefresh) {
        this.activity.playTrack(0);
        this.activity.needsListRefresh = false;
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    this.activity.serviceBound = false;
  }
}
