package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioTwoServiceConnection implements ServiceConnection
{
	final Radio170892 radio;
	
	RadioTwoServiceConnection(Radio170892 radio)
	{
		this.radio = radio;
	}

	/**
	 * Stores the bound audio service, then reconciles the playlist between this activity and the
	 * service.
	 */
	public final void onServiceConnected(ComponentName className, IBinder binder)
	{
		radio.audioService = (AudioService)((ServiceBinder)binder).getService();
		radio.serviceConnected = true;
		
		Radio170892.isPositionLogging();
		
		radio.updateNowPlaying();
		
		// Playback resumes only when this activity's playlist is the one playing and the service
		// is paused.
		if(radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) Radio170892.startProgressBlink(radio);  
		
		//Get new playlist if any.
		if(radio.playlist != null && radio.audioService != null)
		{
			Playlist newPl = radio.audioService.getPlaylist();
			if(newPl != null && newPl.size() != 0)
			{
				// A non-empty service playlist that is the same list replaces the local one, and
				// the adapter is switched to it; a different one is left alone.
				if(radio.playlist.isSameAs(newPl))
				{
					radio.playlist = newPl;
					radio.audioService.updatePlaylist();							
					radio.audioService.setRepeatMode(Radio170892.defaultRepeatMode());
					Radio170892.defaultRepeatMode();
					
					PlaylistAdapter pla = (PlaylistAdapter)radio.getListAdapter();
					if(pla != null) pla.setPlaylist(newPl);
				}
			}
			else
			{
				// If the service has no playlist or an empty one, it is given the local playlist
				// and the current play mode.
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.updatePlaylist();
				radio.audioService.setRepeatMode(Radio170892.defaultRepeatMode());
			}					
			
			Radio170892.defaultRepeatMode();
			
			// A pending play-on-start request plays the first track, once.
			if(radio.needsListRefresh)
			{
				Radio170892.playFirstTrack(radio);
				Radio170892.clearListRefresh(radio);
			}
		}
	}

	/**
	 * Only the connected flag is cleared; audioService keeps its last reference.
	 */
	public final void onServiceDisconnected(ComponentName arg0)
	{
		radio.serviceConnected = false;
	}
}
