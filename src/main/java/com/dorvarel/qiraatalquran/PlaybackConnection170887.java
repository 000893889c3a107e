/*
 * Connects the second radio screen to the playback service, resuming paused playlist playback and
 * syncing playlists. An empty or missing service playlist receives the screen's playlist. A
 * matching one replaces the screen's copy and the adapter's copy, while a different non-empty one
 * is left unchanged. When a restore is pending, the saved playlist and list position are reapplied
 * afterwards.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackConnection170887 implements ServiceConnection {
	PlaybackConnection170887(Radio170887 r) {
		radio = r;
	}

	@Override
	public final void onServiceConnected(ComponentName comp, IBinder service) {
		radio.audioService = (AudioService) ((ServiceBinder) service).getService();
		radio.serviceConnected = true;
		Radio170887.logState();
		radio.refreshPlayback();
		// Resuming happens only when the service is paused and the screen reports playlist
		// playback.
		if ((radio.audioService != null) && radio.isPlaylistPlaying()
				&& (radio.audioService.getState() == PlaybackState.Paused)) {
			Radio170887.resumePlayback(radio);
		}
		if ((radio.playlist != null) && (radio.audioService != null)) {
			Playlist playlist = radio.audioService.getPlaylist();
			if ((playlist == null) || (playlist.size() == 0)) {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.updatePlaylist();
				radio.audioService.setRepeatMode(Radio170887.getPlayMode());
			} else if (radio.playlist.isSameAs(playlist)) {
				// The screen takes the service's instance so both work on one shared playlist
				// object.
				radio.playlist = playlist;
				radio.audioService.updatePlaylist();
				radio.audioService.setRepeatMode(Radio170887.getPlayMode());
				Radio170887.getPlayMode();
				PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			Radio170887.getPlayMode();
			if (radio.pendingRestore) {
				Radio170887.restorePlaylist(radio);
				Radio170887.restoreListPosition(radio);
			}
		}
		return;
	}

	@Override
	public final void onServiceDisconnected(ComponentName component) {
		// The audioService reference is kept, and only the connected flag changes.
		radio.serviceConnected = false;
		return;
	}

	final Radio170887 radio;
}
