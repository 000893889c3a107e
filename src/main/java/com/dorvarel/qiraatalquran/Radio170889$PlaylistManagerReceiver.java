package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*************************************************************************************************
 * Updates the UI when the playlist is loaded or expanded.
 ************************************************************************************************/
public class Radio170889$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio170889 activity;
	
	/**
	 * Constructor saves the activity that will be manipulated.
	 */
	public Radio170889$PlaylistManagerReceiver(Radio170889 activity)
	{
		/* Save the activity that should be manipulated */
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		/* Get the action from the sender and do the appropriate UI processing */
		String action = intent.getAction();
		if ("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
		{
			/*
			 * The service gets the new playlist if it has no playlist or is
			 * playing the activity's playlist.
			 */
			boolean isCurrentPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null
			|| activity.audioService.getPlaylist().isSameAs(this.activity.playlist));
			
			// Repeat is always reset to OFF on a newly loaded playlist.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			// isCurrentPlaylist is computed above, before activity.playlist is replaced, because
			// it compares the service with the old playlist.
			Playlist newPlaylist = Radio170889_PlaylistManager.getPlaylist();
			
			if (newPlaylist != null)
			{
				/*
				 * Use the new playlist, applying our repeat and shuffle mode
				 */
				this.activity.playlist = newPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(playlistMode);
				
				// The service is synced before the adapter update, so updateListAdapter sees the
				// service's playlist state.
				this.activity.syncServicePlaylist(this.activity.playlist);
				
				/*
				 * Update the list adapter with the new playlist
				 */
				this.activity.updateListAdapter(this.activity.getListView());
				
				/*
				 * Save the newly loaded playlist
				 */
				activity.savePlaylist();
				
				// The service also takes the new playlist when it had none, or when it was playing
				// the old one.
				if (isCurrentPlaylist == true)
				{
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.updatePlaylist();
				}
				
				/*
				 * Update the UI time and play/pause buttons
				 */
				this.activity.refreshPlaybackUi();
				
				// The ticker is resumed for a service that is already paused, since no Paused
				// broadcast will arrive for it.
				if (this.activity.audioService != null && this.activity.isServicePlayingPlaylist() == true
						&& this.activity.audioService.getState() == PlaybackState.Paused)
				{
					/* Start the progress ticker */
					this.activity.startProgressTicker();
				}
			}
		}
		else if ("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
		{
			/*
			 * The playlist could not be loaded so we need to expand it.
			 */
			activity.expandPlaylist();
		}
		else if ("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
		{
			/*
			 * The service gets the new playlist if it has no playlist or is
			 * playing the activity's playlist.
			 */
			boolean isCurrentPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null
			|| activity.audioService.getPlaylist().isSameAs(this.activity.playlist));
			
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = Radio170889_PlaylistManager.getPlaylist();
			
			if (newPlaylist != null)
			{	
				/*
				 * Use the new playlist, applying our repeat and shuffle mode
				 */
				this.activity.playlist = newPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(playlistMode);
				
				this.activity.syncServicePlaylist(this.activity.playlist);
				
				/*
				 * Update the list adapter with the new playlist
				 */
				this.activity.updateListAdapter(this.activity.getListView());
				
				// Unlike the loaded case, nothing is saved here; the expand request already asked
				// the manager to save.
				if (isCurrentPlaylist == true)
				{
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.updatePlaylist();
				}
			}
			
			/* Remove the progress indicator from the actionbar */
			activity.hideRefreshProgress();
			
		}
		else if ("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
		{
			/* Nothing to do when the playlist is saved */
		}
		else if ("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.ERROR".equals(action) == true)
		{
			/*
			 * An error occurred; the status tells what failed. If expanding
			 * failed, turn off the progress indicator
			 */
			String status = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING stops the
				// spinner; other errors leave it running.
				PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
				switch (statusCode)
				{
				case ERROR_EXPANDING:
					/* Remove the progress indicator from the actionbar */
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
