/*
 * Applies the playlist manager's results to the Radio170898 screen. A loaded or expanded playlist
 * replaces the screen's playlist, gets repeat OFF and the screen's shuffle mode, is synced to the
 * audio service and pushed to the list adapter. When the service had no playlist or held this one,
 * the service also receives it. A report that nothing was loaded starts an expansion, and an
 * expansion error hides the refresh spinner.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Reports updates to the active playlist to the list adapter and other UI elements
public class Radio170898$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Radio170898 radio;
	
	public Radio170898$PlaylistManagerReceiver(Radio170898 radio) {
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// playlistIsPlaying is computed before the playlist is replaced, so it compares the
		// service with the old playlist; it is also true when the service has no playlist at all.
		if("com.dorvarel.qiraatalquran.Radio170898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    		boolean playlistIsPlaying = radio.audioService != null 
    			&& (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSameAs(radio.playlist));
			// Repeat is forced OFF, while shuffle keeps the screen's current mode, read from the
			// old playlist before it is replaced.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode shuffleMode = radio.getPlaylistMode();
			// The manager hands the playlist over through a static getter; a null result leaves
			// the screen and service unchanged.
			Playlist newPlaylist = Radio170898_PlaylistManager.getPlaylist();
			if(newPlaylist != null) {
				radio.playlist = newPlaylist;
    			radio.playlist.setRepeatMode(repeatMode);
    			radio.playlist.setPlaylistMode(shuffleMode);
    			radio.syncServicePlaylist(radio.playlist);
	    		radio.updatePlaylistAdapter(radio.getListView());
	    		// Only this branch saves; an expansion request already carries
	    		// SAVE_AFTER_EXPANDING true.
	    		radio.savePlaylist();
	    		if(playlistIsPlaying) {
	    			radio.audioService.setPlaylist(radio.playlist);
	    			radio.audioService.updatePlaylist();
	    		}
	    		radio.updatePlaybackUi();
	    		// If the service is paused on this playlist, progressController is started, just
	    		// as a Paused state broadcast would do.
	    		if(radio.audioService != null 
	    				&& radio.isServicePlayingThisPlaylist()) {
	    			PlaybackState state = radio.audioService.getState();
	    			if (state == PlaybackState.Paused) {
	    				if(radio.progressController != null) {
	    					radio.progressController.start();
	    				}
	    			}
	    		}
			}
		} else if("com.dorvarel.qiraatalquran.Radio170898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// expandPlaylist shows the refresh spinner, which the expanded branch or an
			// ERROR_EXPANDING status hides again.
			radio.expandPlaylist();
		} else if("com.dorvarel.qiraatalquran.Radio170898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
		} else if("com.dorvarel.qiraatalquran.Radio170898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    		// Same steps as the loaded branch, but with no save, UI refresh or progress restart;
    		// the spinner is hidden even when no playlist arrived.
    		boolean playlistIsPlaying = radio.audioService != null 
					&& (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSameAs(radio.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode shuffleMode = radio.getPlaylistMode();
    		Playlist newPlaylist = Radio170898_PlaylistManager.getPlaylist();
    		if(newPlaylist != null) {
	    		radio.playlist = newPlaylist;
    			radio.playlist.setRepeatMode(repeatMode);
    			radio.playlist.setPlaylistMode(shuffleMode);
    			radio.syncServicePlaylist(radio.playlist);
    			radio.updatePlaylistAdapter(radio.getListView());
    			if(playlistIsPlaying) {
    				radio.audioService.setPlaylist(radio.playlist);
    				radio.audioService.updatePlaylist();
    			}
    		}
    		radio.hideRefreshProgress();
		} else if("com.dorvarel.qiraatalquran.Radio170898.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
			if(statusString != null) {
				// valueOf throws if the status names no PlaylistStatus constant. Only
				// ERROR_EXPANDING has an effect; any other error leaves the spinner showing.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch(status) {
				case ERROR_EXPANDING:
					radio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
