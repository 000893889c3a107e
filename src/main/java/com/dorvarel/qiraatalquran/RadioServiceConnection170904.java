package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioServiceConnection170904 implements ServiceConnection
{
	final Radio170904 radio;
	
	RadioServiceConnection170904(Radio170904 radio)
	{
		this.radio = radio;
	}

	
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// The binder must be a ServiceBinder; any other type throws ClassCastException here.
		radio.audioService = (AudioService)((ServiceBinder)service).getService();
		radio.serviceBound = true;
		
		Radio170904.setupUiFromAudioService();
		
		radio.refreshPlaybackUi();
		
		if (radio.audioService != null)
		{
			if (radio.isPlayingPlaylist() && (radio.audioService.getState() == PlaybackState.Paused))
    		{
				radio.blinkTimeDisplay();
    		}
		}

		if ((radio.playlist != null) && (radio.audioService != null))
		{
			Playlist currentlyPlaying = radio.audioService.getPlaylist();
			// A null or empty service playlist is replaced by ours; otherwise, if it is the same list,
			// the service's instance is taken, and a different one is left alone.
			if ((currentlyPlaying == null) || 
				(currentlyPlaying.size() == 0)
			   )
			{
				// The audio service has no playlist. Set our current playlist to
				// it.
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.updatePlaylist();
				radio.audioService.setRepeatMode(Radio170904.getTimeOut());
			}
			else if (radio.playlist.isSameAs(currentlyPlaying))
			{
				// Our playlist is the audio service one. Use the
				// instance from the audio service.
				radio.playlist = currentlyPlaying;
				radio.audioService.updatePlaylist();
				radio.audioService.setRepeatMode(Radio170904.getTimeOut());
				Radio170904.getTimeOut();
				// The adapter is repointed so the list shows the instance the service is actually
				// playing.
				PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(currentlyPlaying);
				}
			}
			Radio170904.getTimeOut();
			
			// Restore the list positions if a restore is pending.
			if (radio.pendingSelectionRestore)
			{
				radio.playTrack(0);
				radio.pendingSelectionRestore = false;
			}
		}
	}


	
	public final void onServiceDisconnected(ComponentName name)
	{
		radio.serviceBound = false;
	}


}
