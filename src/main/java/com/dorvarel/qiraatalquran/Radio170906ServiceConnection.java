package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service and reconciles this screen's playlist with the one the service
 * already holds.
 */
final class Radio170906ServiceConnection implements ServiceConnection {
	final Radio170906 radio;

	Radio170906ServiceConnection(Radio170906 radio) {
		this.radio = radio;
	}

	public final void onServiceConnected(ComponentName comp, IBinder binder) {
		radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
		radio.serviceConnected = true;
		Radio170906.access$3800();
		
		radio.updateNowPlaying();
		
		// When the service is paused on this screen's playlist, access$6700 runs once on connect.
		if (radio.audioService != null &&
			radio.isServiceOnPlaylist() &&
			radio.audioService.getState() == PlaybackState.Paused) {
			Radio170906.access$6700(radio);
		}
		
		// Reconciling needs both a local playlist and a service; without either, the rest is
		// skipped.
		if (radio.playlist == null ||
			radio.audioService == null) {
			return;
		}
		
		Playlist playlist = radio.audioService.getPlaylist();
		
		// An empty service playlist takes the local one. A matching one replaces the local copy so
		// both share the service's object. Any other is left as it is.
		if (playlist == null ||
			playlist.size() == 0) {
			radio.audioService.setPlaylist(radio.playlist);
			radio.audioService.syncState();
			radio.audioService.setClientTag(Radio170906.access$4600());
		} else if (radio.playlist.matches(playlist)) {
			radio.playlist = playlist;
			radio.audioService.syncState();
			radio.audioService.setClientTag(Radio170906.access$4600());
			Radio170906.access$4600();
			
			PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		Radio170906.access$4600();
		
		if (radio.restorePending) {
			Radio170906.access$7300(radio);
			Radio170906.access$7400(radio);
		}
	}
	
	public final void onServiceDisconnected(ComponentName comp) {
		radio.serviceConnected = false;
	}
}
