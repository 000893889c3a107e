package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170906$PlaylistManagerReceiver extends BroadcastReceiver {
        
	final Radio170906 radio;

	public Radio170906$PlaylistManagerReceiver(Radio170906 radio) {
                    
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
	
		if ("com.dorvarel.qiraatalquran.Radio170906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// True if the service has no playlist or plays the current one
			boolean onPlaylist = (radio.audioService != null) &&
				 ((radio.audioService.getPlaylist() == null) ||
 				     radio.audioService.getPlaylist().isSameAs(radio.playlist));
			
			// Modes to reapply to the new playlist
			RepeatMode repeatMode = RepeatMode.OFF;
			// Repeat is reset to OFF, while the playlist mode is carried over.
			PlaylistMode playlistMode = radio.getPlaylistMode();
			
			// Reload the full original playlist
			Playlist playlist = Radio170906_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null) {
				radio.playlist = playlist;
				
				radio.playlist.setRepeatMode(repeatMode);
				
				radio.playlist.setPlaylistMode(playlistMode);
				
				radio.syncServicePlaylist(radio.playlist);
				
				radio.updateListAdapter(radio.getListView());
            	
            	// Save the loaded playlist
                radio.savePlaylist();
                
				if (onPlaylist) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.updatePlaylist();
				}
				
		        // Always get the current state in case playlist has changed
		    	radio.updateNowPlaying();
		    	
    			// After a reload, the time blinks again if the service is paused.
    			if ((radio.audioService != null) && radio.isServiceOnPlaylist() &&
                    		(radio.audioService.getState() == PlaybackState.Paused)) {
    		        if (radio.ticker != null) {
        				radio.ticker.start();
    				}
    			}
			}
		}
		else if ("com.dorvarel.qiraatalquran.Radio170906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no saved playlist to load, the playlist is built again from resources.
			radio.expandPlaylist();
		}
		else if ("com.dorvarel.qiraatalquran.Radio170906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// True if the service has no playlist or plays the current one
			boolean onPlaylist = (radio.audioService != null) &&
				 ((radio.audioService.getPlaylist() == null) ||
 				     radio.audioService.getPlaylist().isSameAs(radio.playlist));
			
			// Modes to reapply to the new playlist
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = radio.getPlaylistMode();
			
			// Reload the expanded playlist
			Playlist playlist = Radio170906_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null) {
				radio.playlist = playlist;
				
				radio.playlist.setRepeatMode(repeatMode);
				
				radio.playlist.setPlaylistMode(playlistMode);
				
				radio.syncServicePlaylist(radio.playlist);
				
				radio.updateListAdapter(radio.getListView());
				
				if (onPlaylist) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.updatePlaylist();
				}
			}
            
            // Hidden even when no playlist arrived.
            radio.hideProgressIndicator();
		}
		else if ("com.dorvarel.qiraatalquran.Radio170906.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");

			if (status != null) {
				// valueOf throws for a STATUS that names no PlaylistStatus; only ERROR_EXPANDING
				// changes the UI.
				PlaylistStatus cacheStatus = PlaylistStatus.valueOf(status);
			    
				switch (cacheStatus) {
    				case ERROR_EXPANDING: {
                        radio.hideProgressIndicator();
                        
    				    break;
    				}
    			
    			    default: {
                        break;
    			    }
			    }
			}
		}
	}
    
}
