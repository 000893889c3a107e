/*
 * Handles Radio170910_PlaylistManager broadcasts for the screen given to the constructor. On
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED it takes the manager's static current playlist and sets
 * repeat to OFF. It applies the screen's playlist order, moves the audio service onto the new
 * playlist and redraws the list. A failed load starts an expansion. An ERROR_EXPANDING status
 * hides the progress indicator in the action bar. The receiver writes radio.playlist directly, so
 * later screen code sees the manager's playlist object.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170910$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio170910 radio;
	
	public Radio170910$PlaylistManagerReceiver(final Radio170910 radio) {
		super();
		this.radio = radio;
	}

	@Override	
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

			// autoAdvance is computed before radio.playlist is replaced. It is true when the
			// service holds no playlist or still plays the screen's previous playlist.
			boolean autoAdvance = radio.audioService != null &&
				(radio.audioService.getPlaylist() == null  || radio.audioService.getPlaylist().isSameAs(radio.playlist));
			// Repeat becomes OFF here whatever REPEAT_MODE setRepeatMode stored in preferences.
			final RepeatMode repeatMode = RepeatMode.OFF;
			final PlaylistMode playlistMode = radio.getPlaylistOrder();
						
        	// A null playlist means the manager holds none; the screen then stays unchanged.
        	final Playlist playlist = Radio170910_PlaylistManager.getCurrentPlaylist();
        	if (playlist != null) {
        		
        		// The field must be replaced before updateServicePlaylist runs. That method
        		// compares the service's playlist with this field by instance.
        		radio.playlist = playlist;

        		radio.playlist.setRepeatMode(repeatMode);
            	radio.playlist.setPlaylistMode(playlistMode);
            	
            	radio.updateServicePlaylist(radio.playlist);
            	
		        // Set the list view to display everything in the adapter
		    	radio.refreshListAdapter(radio.getListView());
            	
		    	// Ensure a save is performed if app dies soon after playlist loaded.
		    	radio.savePlaylist();
		    	
	            // If the service was following the old playlist, it is pointed at the new one
	            // again and told to refresh. This happens even when updateServicePlaylist returned
	            // early.
	            if (autoAdvance) {
	            	radio.audioService.setPlaylist(radio.playlist);
	            	radio.audioService.updatePlaylist();
	            }
		    	
		        // Update UI.
				radio.refreshNowPlaying();

	            // Set timer
				if (radio.audioService != null && radio.isPlayingPlaylist()
						&& radio.audioService.getState() == PlaybackState.Paused) {
    				// A paused track resumes the blinking time label, as the Paused state
    				// broadcast would.
    				if (radio.progressUpdater != null) {
    					radio.progressUpdater.start();
    				}
				}


        	}
			
		}
		else if ("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Try to expand playlist from current track names etc.
	    	radio.startPlaylistExpand();
		}
		else if ("com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

			// Same steps as PLAYLIST_LOADED, but with no save and no now-playing refresh; the
			// expand request already asked the manager to save.
			boolean autoAdvance = radio.audioService != null &&
				(radio.audioService.getPlaylist() == null  || radio.audioService.getPlaylist().isSameAs(radio.playlist));
			final RepeatMode repeatMode = RepeatMode.OFF;
			final PlaylistMode playlistMode = radio.getPlaylistOrder();
						
			
        	// Even when this is null, the refresh progress shown by startPlaylistExpand is hidden
        	// below.
        	final Playlist playlist = Radio170910_PlaylistManager.getCurrentPlaylist();
        	if (playlist != null) {
        		
        		radio.playlist = playlist;

        		radio.playlist.setRepeatMode(repeatMode);
            	radio.playlist.setPlaylistMode(playlistMode);		    	

            	radio.updateServicePlaylist(radio.playlist);
		    	    
	            // Set the list view to display everything in the adapter
		    	radio.refreshListAdapter(radio.getListView());
		    	

	            if (autoAdvance) {
	            	radio.audioService.setPlaylist(radio.playlist);
	            	radio.audioService.updatePlaylist();
	            }
        	}

			// Stop the refresh progress indicator.
	    	radio.hideExpandingProgress();
		}
	    else if (!"com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	    		&& "com.dorvarel.qiraatalquran.Radio170910.PlaylistManager.broadcast.ERROR".equals(action)) {
	    	// Only ERROR actions reach this branch; PLAYLIST_SAVED is ignored.
	    	String sStatus = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
	    	PlaylistStatus status;
	    	if (sStatus != null) {
	    		// valueOf throws if STATUS names no PlaylistStatus constant; a missing STATUS
	    		// extra skips the switch.
	    		status = PlaylistStatus.valueOf(sStatus);
	    		switch (status) {
	    		case ERROR_EXPANDING:
	    			radio.hideExpandingProgress();
	    			break;
	    		default:
	    			break;
	    		}
	    	}
	    }
	}
}
