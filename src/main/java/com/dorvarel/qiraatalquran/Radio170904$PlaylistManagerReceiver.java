/*
 * Applies playlist manager results to the radio screen. PLAYLIST_EXPANDED and PLAYLIST_LOADED both
 * take the manager's current playlist, set repeat to OFF and keep the screen's playlist mode, hand
 * it to the service through syncServicePlaylist and bind the list adapter, then push it to the
 * service when that service held no playlist or the old screen playlist. The loaded case also
 * saves the playlist and refreshes the player. PLAYLIST_NOT_LOADED falls back to expandPlaylist,
 * and an ERROR whose status is ERROR_EXPANDING hides the refresh spinner.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170904$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio170904 mRadioActivity;
    
    public Radio170904$PlaylistManagerReceiver(Radio170904 audioActivity) {
        super();
        mRadioActivity = audioActivity;
    }

    @Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
	        // autoplay is decided before the screen's playlist is replaced: true only with a bound
	        // service that holds no playlist or one isSameAs the screen's current playlist.
	        // Example: a service holding an unrelated playlist gives false, so the new list is
	        // shown while the service keeps playing its own.
	        boolean autoplay = (mRadioActivity.audioService != null);
	        if (autoplay){
	            autoplay = (mRadioActivity.audioService.getPlaylist() == null);
	            if (!autoplay)
	                autoplay = 
	                    mRadioActivity.audioService.getPlaylist().
	                        isSameAs(mRadioActivity.playlist);
	        }
	        // Repeat is set to OFF on every result rather than read back from the stored
	        // REPEAT_MODE.
	        RepeatMode repeatMode = RepeatMode.OFF;
	        PlaylistMode shuffleMode = mRadioActivity.getPlaylistMode();
	        // A null result keeps the screen's old playlist; only the spinner is hidden.
	        Playlist findPlaylist = Radio170904_PlaylistManager.getCurrentPlaylist();
	        if (findPlaylist != null){
	            // The found playlist replaces the screen's own before repeat and mode are set, so
	            // the list and the service both get these settings.
	            mRadioActivity.playlist = findPlaylist;
	            mRadioActivity.playlist.setRepeatMode(repeatMode);
	            mRadioActivity.playlist.setPlaylistMode(shuffleMode);
	            mRadioActivity.syncServicePlaylist(mRadioActivity.playlist);
	            mRadioActivity.bindListAdapter(mRadioActivity.getListView());
	            // Start playing the playlist, if necessary
	            if (autoplay){
	                // Because autoplay was fixed before the swap, a service that held nothing or
	                // the previous screen playlist now gets the new one.
	                mRadioActivity.audioService.setPlaylist(mRadioActivity.playlist);
                    mRadioActivity.audioService.updatePlaylist();
                }
	        }
	        // Runs whether or not a playlist was found, clearing the spinner shown by
	        // expandPlaylist or its pending display.
	        mRadioActivity.hideRefreshProgress();
	    } else 
	    if ("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
	        // Same autoplay rule as the expanded case.
	        boolean autoplay = (mRadioActivity.audioService != null);
	        if (autoplay){
	            autoplay = (mRadioActivity.audioService.getPlaylist() == null);
	            if (!autoplay)
	                autoplay = 
	                    mRadioActivity.audioService.getPlaylist().
	                        isSameAs(mRadioActivity.playlist);
	        }
	        RepeatMode repeatMode = RepeatMode.OFF;
	        PlaylistMode shuffleMode = mRadioActivity.getPlaylistMode();
	        Playlist findPlaylist = Radio170904_PlaylistManager.getCurrentPlaylist();
	        if (findPlaylist != null){
	            mRadioActivity.playlist = findPlaylist;
	            mRadioActivity.playlist.setRepeatMode(repeatMode);
	            mRadioActivity.playlist.setPlaylistMode(shuffleMode);
	            mRadioActivity.syncServicePlaylist(mRadioActivity.playlist);
	            mRadioActivity.bindListAdapter(mRadioActivity.getListView());
	            // Save the playlist AFTER loading it
	            mRadioActivity.savePlaylist();
	            // Start playing the playlist, if necessary
	            if (autoplay){
	                mRadioActivity.audioService.setPlaylist(mRadioActivity.playlist);
                    mRadioActivity.audioService.updatePlaylist();
                }
                // Update player UI
                mRadioActivity.refreshPlaybackUi();
                // Blink the time display while paused
                if (mRadioActivity.audioService != null && 
                    mRadioActivity.isPlayingPlaylist()){
                    // Reached only with a bound service holding this playlist; refreshPlaybackUi
                    // does not start blinking, so a paused service restarts it here.
                    if (mRadioActivity.audioService.getState() == PlaybackState.Paused){
	                    mRadioActivity.blinkTimeDisplay();
                    }
                }
	        }
	    } else 
	    if ("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
	        // No saved copy could be used, so expandPlaylist rebuilds the playlist from the track
	        // resource arrays and shows the refresh spinner.
	        mRadioActivity.expandPlaylist();
	    } else 
	    if ("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
	    } else 
	    if ("com.dorvarel.qiraatalquran.Radio170904.PlaylistManager.broadcast.ERROR".equals(action)){
	    	// use status from intent extra
	    	String statusName = intent.getStringExtra(
	    	    "com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
	    	if (statusName != null){
		    	// valueOf throws when the STATUS extra names no PlaylistStatus constant. Only
		    	// ERROR_EXPANDING acts, hiding the spinner left by a failed expansion.
		    	PlaylistStatus status = PlaylistStatus.valueOf(statusName);
		    	switch (status){
		    	case ERROR_EXPANDING: {
        	    	mRadioActivity.hideRefreshProgress();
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
