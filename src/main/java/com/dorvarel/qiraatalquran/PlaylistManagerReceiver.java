/*
 * Reacts to broadcasts from Radio170897_PlaylistManager on behalf of one Radio170897 screen. A
 * loaded or expanded playlist is taken from the manager's static getter and given repeat mode OFF
 * and the screen's current playlist mode. It is then applied, shown in the list and, when the
 * service held no playlist or the same one, set on the audio service again. A failed load makes
 * the screen build the playlist instead, and both an expansion and an ERROR_EXPANDING status hide
 * the refresh spinner. Only the loaded branch saves the playlist and refreshes the now-playing
 * display.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver {
	
	/**
	 * This is the screen whose fields and methods every branch reads and updates directly.
	 */
	final Radio170897 activity;
	
	public PlaylistManagerReceiver(Radio170897 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean playlistOnService;
		if ("com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// playlistOnService is decided before activity.playlist is replaced, so the service's
			// playlist is compared with the old one.
			playlistOnService = false;
			if (activity.audioService != null) {				
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				// This is true when the service has no playlist or holds one that isSameAs the
				// screen's. It stays false when the service is not connected, and that also guards
				// the audioService calls further down.
				playlistOnService = servicePlaylist == null || servicePlaylist.isSameAs(activity.playlist) ? true : false;
			}
			
			RepeatMode savedRepeatMode = RepeatMode.OFF;
			// The mode is read before activity.playlist is replaced, so it comes from the old
			// playlist (or the service, or SEQUENTIAL; see getPlaybackMode) and carries over to
			// the new one.
			PlaylistMode savedPlaylistMode = activity.getPlaybackMode();
			
			// When the manager returns null, nothing on screen changes.
			Playlist savedPlaylist = Radio170897_PlaylistManager.getPlaylist();
			if (savedPlaylist != null) {
				activity.playlist = savedPlaylist;
				// The repeat mode is always reset to OFF on load, whatever the saved playlist or
				// the preferences held.
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setPlaylistMode(savedPlaylistMode);
				
				activity.applyPlaylist(activity.playlist);
				
				activity.refreshList(activity.getListView());
				
				// Save it:
				activity.savePlaylist();

			
				// audioService is non-null here, because playlistOnService can only be true when
				// it was non-null above.
				if (playlistOnService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
				activity.updateNowPlaying();
				// If the service is paused on this playlist, the progress timer is restarted just
				// as a Paused state broadcast would restart it.
				if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
					if (activity.progressController != null) {
						activity.progressController.start();
					}
				}
			}
		} else if ("com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load falls back to building the playlist from resources. The EXPANDED and
			// ERROR branches here later hide the spinner that expandPlaylist shows.
			activity.expandPlaylist();
		} else if ("com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// This mirrors the loaded branch, except that nothing is saved and now-playing is not
			// refreshed.
			playlistOnService = false;
			if (activity.audioService != null) {				
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				playlistOnService = servicePlaylist == null || servicePlaylist.isSameAs(activity.playlist) ? true : false;
			}
			
			RepeatMode savedRepeatMode = RepeatMode.OFF;
			PlaylistMode savedPlaylistMode = activity.getPlaybackMode();
			
			Playlist savedPlaylist = Radio170897_PlaylistManager.getPlaylist();
			if (savedPlaylist != null) {
				activity.playlist = savedPlaylist;
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setPlaylistMode(savedPlaylistMode);
				activity.applyPlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
			
				if (playlistOnService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
			}
			// The spinner is hidden whether or not a playlist came back.
			activity.hideRefreshProgress();
		} else if ("com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
		} else if ("com.dorvarel.qiraatalquran.Radio170897.PlaylistManager.broadcast.ERROR".equals(action)) {
			String name = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
			if (name != null) {
				// valueOf throws for a status name that is not a PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(name);
				switch (status) {
				// Only an expansion error ends the spinner; other error statuses are ignored.
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}	
}
