/*
 * Reacts to Radio170896_PlaylistManager broadcasts by installing the manager's static playlist in
 * the activity. A loaded or expanded playlist replaces activity.playlist, gets repeat mode OFF and
 * the current play mode, is reconciled with the bound AudioService through syncServicePlaylist,
 * and is shown in the list; only the loaded path also saves it and refreshes the playback UI. A
 * failed load falls back to expanding from resources, and the refresh spinner is hidden once
 * expansion ends or reports ERROR_EXPANDING.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the playlist manager.
 */

public class Radio170896$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Radio170896 activity;
	
	public Radio170896$PlaylistManagerReceiver(Radio170896 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context,
			Intent intent) {
		
		final String action = intent.getAction();
		
		if ("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// shouldPlay is decided before activity.playlist is replaced, so it compares the
			// service's playlist with the old one: true when the service has none or already holds
			// this screen's list.
			boolean shouldPlay = false;
			
			if (activity.audioService == null) {
				shouldPlay = false;
			} else if (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
				shouldPlay = true;
			}
			
			// Repeat mode is reset to OFF on every load rather than read from the REPEAT_MODE
			// preference.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playMode = activity.currentPlayMode();
			
			Playlist newPlaylist = Radio170896_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playMode);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListView(activity.getListView());
				
				// Writes the freshly loaded list back to the playlist file through the manager's
				// SAVE action.
				activity.savePlaylist();
		
				// Only a service that was free or already on this screen's list is pointed at the
				// new playlist, so another screen's playback is left alone.
				if (shouldPlay) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
				
				activity.refreshPlaybackUi();
					
				// After a reload while paused, the time display goes back to blinking.
				if (activity.audioService != null) {
					if (activity.isPlaybackActive()) {
						if (activity.audioService.getState() == PlaybackState.Paused) {
							activity.pauseProgressTimer();
						}
					}
				}
			}
			
		} else if ("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		} else if ("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same takeover as the loaded case, without saving here, because expandPlaylist
			// already asks the manager to save after expanding.
			boolean shouldPlay = false;
			
			if (activity.audioService == null) {
				shouldPlay = false;
			} else if (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
				shouldPlay = true;
			}
			
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playMode = activity.currentPlayMode();
			
			Playlist newPlaylist = Radio170896_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playMode);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListView(activity.getListView());
		
				if (shouldPlay) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
			}
			
			// Runs even when the manager returns no playlist, so the spinner is cleared after
			// expansion whether or not a playlist came back.
			activity.hideRefreshSpinner();
		} else if ("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.dorvarel.qiraatalquran.Radio170896.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
	    	if (statusText != null) {
	    		// Only ERROR_EXPANDING is acted on; the status extra must name a PlaylistStatus
	    		// constant or valueOf throws.
	    		PlaylistStatus status = PlaylistStatus.valueOf(statusText);
    			switch (status) {
	
		    	case ERROR_EXPANDING:
		    		activity.hideRefreshSpinner();
		    		break;
		    	}
	    	}
		}
	}

}
