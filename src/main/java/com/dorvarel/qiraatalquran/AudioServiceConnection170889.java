/*
 * Connects the playlist activity to the audio service and keeps the two in step. On connect it
 * stores the service, sets isServiceBound, calls the static refreshPlayerState and then
 * refreshPlaybackUi, and starts the progress ticker for a paused playlist track. Next it adopts
 * the service's playlist if that list is equal to its own, or gives its own list to a service
 * holding none. A set restoreSelection flag then plays track 0.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection170889 implements ServiceConnection {
  final Radio170889 activity;

  AudioServiceConnection170889(Radio170889 aThis) {
    this.activity = aThis;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // The cast to ServiceBinder throws ClassCastException if the service returns a binder of any
    // other type.
    this.activity.audioService = (AudioService)((ServiceBinder)service).getService();
    this.activity.isServiceBound = true;
    Radio170889.refreshPlayerState();
    this.activity.refreshPlaybackUi();

    Playlist previous;
    PlaylistAdapter adapter;
    // The ticker is started only for the Paused state, and only while the service is playing from
    // the playlist.
    if(this.activity.audioService != null && this.activity.isServicePlayingPlaylist() && this.activity.audioService.getState() == PlaybackState.Paused) {
      this.activity.startProgressTicker();
    }

    if(this.activity.playlist != null && this.activity.audioService != null) {
      previous = this.activity.audioService.getPlaylist();
      // A non-empty playlist in the service is adopted only when it is the same list, and the
      // adapter is repointed to it; a different one is left alone.
      if(previous != null && previous.size() != 0) {
        if(this.activity.playlist.isSameAs(previous)) {
          this.activity.playlist = previous;
          this.activity.audioService.updatePlaylist();
          this.activity.audioService.setRepeatMode(Radio170889.getRepeatMode());
          Radio170889.getRepeatMode();
          adapter = (PlaylistAdapter)this.activity.getListAdapter();
          if(adapter != null) {
            adapter.setPlaylist(previous);
          }
        }
      } else {
        // This branch runs when the service playlist is null or empty: the activity's list is
        // installed, refreshed and given the current repeat mode.
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.updatePlaylist();
        this.activity.audioService.setRepeatMode(Radio170889.getRepeatMode());
      }

      Radio170889.getRepeatMode();
      // restoreSelection is consumed once: it is reset after playTrackAt(0), so the next reconnect
      // does not replay from the start.
      if(this.activity.restoreSelection) {
        this.activity.playTrackAt(0);
        this.activity.restoreSelection = false;
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    this.activity.isServiceBound = false;
  }
}
