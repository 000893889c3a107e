package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service and reconciles its playlist with the activity's own.
 */
final class AudioServiceConnection170909 implements ServiceConnection {
  final Radio170909 activity;

  AudioServiceConnection170909(Radio170909 aThis) {
    this.activity = aThis;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    this.activity.audioService = (AudioService)((ServiceBinder)service).getService();
    this.activity.serviceBound = true;
    this.activity.refreshPlaybackState();
    Playlist previous;
    PlaylistAdapter adapter;
    // A playlist that is paused in the service blinks its time right after binding.
    if(this.activity.audioService != null && this.activity.isPlaylistActive() && this.activity.audioService.getState() == PlaybackState.Paused) {
      this.activity.progressTimer.start();
    }

    if(this.activity.playlist != null && this.activity.audioService != null) {
      previous = this.activity.audioService.getPlaylist();
      // An absent or empty service playlist is replaced by the activity's own. A non-empty one
      // that is the activity's list is adopted, and the adapter is repointed to it.
      if(previous == null || previous.size() == 0) {
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.updatePlaylist();
        this.activity.audioService.setRepeatMode(Radio170909.getRepeatMode());
      } else if(this.activity.playlist.isSameAs(previous)) {
        this.activity.playlist = previous;
        this.activity.audioService.updatePlaylist();
        this.activity.audioService.setRepeatMode(Radio170909.getRepeatMode());
        adapter = (PlaylistAdapter)this.activity.getListAdapter();
        if(adapter != null) {
          adapter.setPlaylist(previous);
        }
      }

      // The first track starts only when a reload is pending, and only after the playlist is
      // settled.
      if(this.activity.needsReload) {
        this.activity.playTrack(0);
        this.activity.needsReload = false;
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    this.activity.serviceBound = false;
  }
}
