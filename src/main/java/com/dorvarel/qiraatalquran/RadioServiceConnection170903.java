package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Called when connecting to AudioService.
 */
final class RadioServiceConnection170903 implements ServiceConnection
{
	final Radio170903 radio;
	
	RadioServiceConnection170903(Radio170903 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder)
	{
		// The binder must be a ServiceBinder; any other binder type throws ClassCastException
		// here.
		radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
		radio.bound = true;
		// Sync with audio service
    	Radio170903.syncPlaybackState();
    	// Runs on every connection, so the now-playing view matches the service before the
    	// playlist sync below.
    	radio.updateNowPlaying();
    	// Check if there is a pending playback request
    	if (radio.audioService != null && radio.isPlayingPlaylist())
    	{
    		if (radio.audioService.getState() == PlaybackState.Paused)
    		{
        		// Start pending playback and reset request
        		radio.startProgressIndicator();
    		}
    	}
    	// Check if the radio client's playlist needs to be synchronized
    	if (radio.playlist == null || radio.audioService == null) return ;
    	// A non-empty service playlist is taken when it is the same list, a different one is left
    	// alone; ours is pushed only when the service has none (null or zero items).
    	Playlist newPlaylist = radio.audioService.getPlaylist();
    	if (newPlaylist == null || newPlaylist.size() == 0)
    	{
    		// Empty playlist in service, set ours and refresh
    		radio.audioService.setPlaylist(radio.playlist);
    		radio.audioService.updatePlaylist();
    		radio.audioService.setRepeatMode(Radio170903.getSavedPlaybackMode());
    	}
    	else
    	{
    		// Setup the list mapping in case the playlist has changed
    		if (radio.playlist.isSameAs(newPlaylist))
    		{
    			// Playlist in service is the same list, take its instance
    			radio.playlist = newPlaylist;
    			radio.audioService.updatePlaylist();
    			radio.audioService.setRepeatMode(Radio170903.getSavedPlaybackMode());
    			Radio170903.getSavedPlaybackMode();
    			// Attach the new playlist to the adapter
   				PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
   				if (adapter != null)
   					adapter.setPlaylist(newPlaylist);
    		}
    	}
    	Radio170903.getSavedPlaybackMode();
    	// Run the pending list refresh
    	if (radio.listRefreshPending)
    	{
        	// The pending refresh runs after the playlist is settled, so it sees whichever
        	// playlist was kept.
        	radio.playTrack(0);
   			radio.listRefreshPending = false;
    	}
	}

	@Override
	public final void onServiceDisconnected(ComponentName arg0)
	{
		// Only the flag is cleared; audioService keeps its last reference.
		radio.bound = false;
	}
}
