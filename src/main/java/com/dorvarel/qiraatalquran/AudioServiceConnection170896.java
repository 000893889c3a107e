package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service and reconciles its playlist with the activity's own.
 */
final class AudioServiceConnection170896 implements ServiceConnection {
  final Radio170896 activity;

  AudioServiceConnection170896(Radio170896 aThis) {
    this.activity = aThis;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    this.activity.audioService = (AudioService)((ServiceBinder)service).getService();
    this.activity.serviceConnected = true;
    this.activity.refreshPlaybackUi();
    Playlist previous;
    PlaylistAdapter adapter;
    // A playlist that is paused in the service blinks its time right after binding, as the
    // playlist manager receiver does.
    if(this.activity.audioService != null && this.activity.isPlaybackActive() && this.activity.audioService.getState() == PlaybackState.Paused) {
      this.activity.pauseProgressTimer();
    }

    if(this.activity.playlist != null && this.activity.audioService != null) {
      previous = this.activity.audioService.getPlaylist();
      // A non-empty playlist in the service wins over the activity's when it is the same list,
      // and the adapter is repointed to it. An empty service gets the activity's playlist.
      if(previous == null || previous.size() == 0) {
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.updatePlaylist();
        this.activity.audioService.setRepeatMode(RepeatMode.OFF);
      } else if(this.activity.playlist.isSameAs(previous)) {
        this.activity.playlist = previous;
        this.activity.audioService.updatePlaylist();
        this.activity.audioService.setRepeatMode(RepeatMode.OFF);
        adapter = (PlaylistAdapter)this.activity.getListAdapter();
        if(adapter != null) {
          adapter.setPlaylist(previous);
        }
      }

      // The first track starts only when a restore is pending, and only after the playlist is
      // settled.
      if(this.activity.pendingSelectionRestore) {
        this.activity.playTrack(0);
        this.activity.pendingSelectionRestore = false;
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    this.activity.serviceConnected = false;
  }
}
