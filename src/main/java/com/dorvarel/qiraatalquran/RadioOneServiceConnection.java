package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioOneServiceConnection implements ServiceConnection
{
	final Radio170891 radio;
	
	RadioOneServiceConnection(Radio170891 radio)
	{
		this.radio = radio;
	}

	/**
	 * Stores the bound audio service, then reconciles the playlist between this activity and the
	 * service.
	 */
	public final void onServiceConnected(ComponentName className, IBinder binder)
	{
		radio.mAudioService = (AudioService)((ServiceBinder)binder).getService();
		radio.mServiceConnected = true;
		
		radio.refreshNowPlaying();
		
		// The time blinks only when this activity's playlist is the one playing and the service
		// is paused.
		if(radio.mAudioService != null && radio.isPlaylistActive() && radio.mAudioService.getState() == PlaybackState.Paused) radio.mProgressHelper.start();  
		
		//Get new playlist if any.
		if(radio.mPlaylist != null && radio.mAudioService != null)
		{
			Playlist newPl = radio.mAudioService.getPlaylist();
			if(newPl != null && newPl.size() != 0)
			{
				// A non-empty service playlist that is the same list replaces the local one, and
				// the adapter is switched to it; a different one is left alone.
				if(radio.mPlaylist.isSameAs(newPl))
				{
					radio.mPlaylist = newPl;
					radio.mAudioService.updatePlaylist();							
					radio.mAudioService.setRepeatMode(RepeatMode.OFF);
					
					PlaylistAdapter pla = (PlaylistAdapter)radio.getListAdapter();
					if(pla != null) pla.setPlaylist(newPl);
				}
			}
			else
			{
				// If the service has no playlist or an empty one, it is given the local playlist
				// and the current play mode.
				radio.mAudioService.setPlaylist(radio.mPlaylist);
				radio.mAudioService.updatePlaylist();
				radio.mAudioService.setRepeatMode(RepeatMode.OFF);
			}					
			
			// A pending play-on-start request plays the first track, once.
			if(radio.mNeedsRefresh)
			{
				radio.playTrack(0);
				radio.mNeedsRefresh = false;
			}
		}
	}

	/**
	 * Only the bound flag is cleared; audioService keeps its last reference.
	 */
	public final void onServiceDisconnected(ComponentName arg0)
	{
		radio.mServiceConnected = false;
	}
}
