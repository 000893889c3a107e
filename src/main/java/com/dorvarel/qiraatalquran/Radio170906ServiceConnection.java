/*
 * On connect, stores the AudioService, sets serviceConnected, updates the now-playing display, and
 * starts the ticker if the service is paused on this screen's playlist. It then reconciles the
 * playlists with repeat set to off. An empty service is given the screen's playlist, and an equal
 * one replaces both the screen's copy and the adapter's. A pending restorePending starts track 0
 * once. A disconnect only clears serviceConnected.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio170906ServiceConnection implements ServiceConnection {
	final Radio170906 radio;

	Radio170906ServiceConnection(Radio170906 radio) {
		this.radio = radio;
	}

	public final void onServiceConnected(ComponentName comp, IBinder binder) {
		radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
		radio.serviceConnected = true;
		
		radio.updateNowPlaying();
		
		// When the service is paused on this screen's playlist, the time starts blinking on connect.
		if (radio.audioService != null &&
			radio.isServiceOnPlaylist() &&
			radio.audioService.getState() == PlaybackState.Paused) {
			radio.ticker.start();
		}
		
		// The playlist steps need both a screen playlist and a service.
		if (radio.playlist == null ||
			radio.audioService == null) {
			return;
		}
		
		Playlist playlist = radio.audioService.getPlaylist();
		
		if (playlist == null ||
			playlist.size() == 0) {
			radio.audioService.setPlaylist(radio.playlist);
			radio.audioService.updatePlaylist();
			radio.audioService.setRepeatMode(RepeatMode.OFF);
		} else if (radio.playlist.isSameAs(playlist)) {
			radio.playlist = playlist;
			radio.audioService.updatePlaylist();
			radio.audioService.setRepeatMode(RepeatMode.OFF);
			
			PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// The flag is cleared after playTrack, so track 0 is started on one connect only.
		if (radio.restorePending) {
			radio.playTrack(0);
			radio.restorePending = false;
		}
	}
	
	public final void onServiceDisconnected(ComponentName comp) {
		radio.serviceConnected = false;
	}
}
