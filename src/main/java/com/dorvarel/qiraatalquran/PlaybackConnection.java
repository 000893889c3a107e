/*
 * Connects the radio screen to the playback service and syncs its playlist with the service. It
 * resumes a paused playlist when needed. If the service has no playlist or an empty one, the
 * screen's playlist is pushed to it. If both hold the same playlist, the screen and its adapter
 * adopt the service's instance. A different, non-empty service playlist is left alone. Any pending
 * list sync then restores the playlist and list state.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackConnection implements ServiceConnection {
	PlaybackConnection(Radio170886 r) {
		radio = r;
	}

	@Override
	public final void onServiceConnected(ComponentName comp, IBinder service) {
		radio.audioService = (AudioService) ((ServiceBinder) service).getService();
		radio.serviceBound = true;
		Radio170886.logState();
		radio.updateNowPlaying();
		// Resuming happens only when the service is paused and the screen reports playlist
		// playback.
		if ((radio.audioService != null) && radio.isPlayingPlaylist()
				&& (radio.audioService.getState() == PlaybackState.Paused)) {
			Radio170886.resumePlayback(radio);
		}
		if ((radio.playlist != null) && (radio.audioService != null)) {
			Playlist playlist = radio.audioService.getPlaylist();
			if ((playlist == null) || (playlist.size() == 0)) {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.updatePlaylist();
				radio.audioService.setRepeatMode(Radio170886.getPlayMode());
			} else if (radio.playlist.isSameAs(playlist)) {
				// The service's own object is adopted so that later changes on either side affect
				// the same playlist.
				radio.playlist = playlist;
				radio.audioService.updatePlaylist();
				radio.audioService.setRepeatMode(Radio170886.getPlayMode());
				Radio170886.getPlayMode();
				PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			Radio170886.getPlayMode();
			if (radio.pendingListSync) {
				Radio170886.restorePlaylist(radio);
				Radio170886.restoreListState(radio);
			}
		}
		return;
	}

	@Override
	public final void onServiceDisconnected(ComponentName component) {
		// Only the flag is cleared, and the audioService reference stays set after a disconnect.
		radio.serviceBound = false;
		return;
	}

	final Radio170886 radio;
}
