/*
 * Reacts to the playlist manager's results for the radio screen. On a load or an expansion it
 * takes the playlist from Radio170905_PlaylistManager's static current-playlist slot. It gives
 * that playlist repeat OFF and the activity's shuffle mode, installs it as the activity's
 * playlist, syncs it to the audio service and shows it in the list. A NOT_LOADED result starts an
 * expansion, whose completion returns here as PLAYLIST_EXPANDED. An expansion error only hides the
 * refresh spinner.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170905$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio170905 activity;

	public Radio170905$PlaylistManagerReceiver(Radio170905 radio170905)
	{
		activity = radio170905;
	}

	@Override
	public void onReceive(Context context,
						  Intent intent)
	{
		String action = intent.getAction();
		if ("com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// This is computed before activity.playlist is replaced. The service is updated
			// afterwards only if it had no playlist or was playing the activity's old one, so a
			// playlist from elsewhere in the service is left alone.
			boolean updateAudioService = (activity.audioService != null && (activity.audioService.getPlaylist() == null ||
																	   		    activity.audioService.getPlaylist().isSameAs(activity.playlist)));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getShuffleMode();
			Playlist currentPlaylist = Radio170905_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				activity.playlist = currentPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				// syncServicePlaylist carries the service's current track and playback state into
				// the new list where it can match them.
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				// Only the LOADED branch saves here; the EXPANDED branch relies on the
				// SAVE_AFTER_EXPANDING extra that expandPlaylist sends with the request.
				activity.savePlaylist();
				if (updateAudioService)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
				activity.updateNowPlaying();
				// When the service is paused on this playlist, the readout blinks again, as the
				// Paused state broadcast would make it do.
				if (activity.audioService != null &&
					activity.isServicePlayingPlaylist() &&
					activity.audioService.getState() == PlaybackState.Paused)
				{
					activity.blinkTimeReadout();
				}
			}
		}
		else
		if ("com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// no saved playlist; expand it from the resources
			activity.expandPlaylist();
		}
		else
		if ("com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean updateAudioService = (activity.audioService != null && (activity.audioService.getPlaylist() == null ||
																	   		    activity.audioService.getPlaylist().isSameAs(activity.playlist)));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getShuffleMode();
			Playlist currentPlaylist = Radio170905_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				activity.playlist = currentPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
	        	if (updateAudioService)
	        	{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
	        	}
			}
			// The spinner is hidden whether or not a playlist was produced, so every finished
			// expansion clears it.
			activity.hideRefreshProgress();
		}
		else
		if ("com.dorvarel.qiraatalquran.Radio170905.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String status = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// valueOf throws if the STATUS extra names no PlaylistStatus; any status other
				// than ERROR_EXPANDING leaves the screen unchanged.
				PlaylistStatus list = PlaylistStatus.valueOf(status);
				switch (list)
				{
				case ERROR_EXPANDING:
					// hide the indeterminate progress indicator
					activity.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}
}
