/*
 * Reacts to the playlist manager's broadcasts for the activity. On a loaded or expanded playlist,
 * it swaps in the manager's current playlist, syncs it to the audio service and redraws the list.
 * A loaded playlist is also saved back and the now-playing display refreshed. A not-loaded result
 * asks for an expand, whose outcome arrives here later as PLAYLIST_EXPANDED, and a failed expand
 * only hides the refresh indicator.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the playlist manager and updates the playlist
 * of the {@link #activity}.
 */
public class Radio170902$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio170902 activity;
	
	public Radio170902$PlaylistManagerReceiver(
			Radio170902 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// The service is updated only if it plays this activity's playlist or none at all.
			boolean updateService = true;
			// This is evaluated before activity.playlist is replaced, so it compares the service
			// with the old list. With no service bound it is always false; a bound service that
			// has no playlist counts as playing ours.
			if(activity.audioService == null
					|| activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
				updateService = false;
			}
			// Repeat is forced off for a reloaded list, while the shuffle mode is read before the
			// swap, so it comes from the old playlist, else the service, else SEQUENTIAL.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode shuffleMode = activity.getPlaylistMode();
			Playlist newList = Radio170902_PlaylistManager.getCurrentPlaylist();
			// With no current playlist from the manager nothing is changed or saved.
			if(newList != null) {
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.savePlaylist();
				if(updateService) {
		        	activity.audioService.setPlaylist(activity.playlist);
		        	activity.audioService.updatePlaylist();
				}
				activity.updateNowPlaying();
				// If playback is paused, this starts the blinking of the time view that was reset
				// by updateNowPlaying.
				if(activity.audioService != null
					&& activity.isPlayingPlaylist()
					&& activity.audioService.getState() == PlaybackState.Paused) {
					activity.stopProgressTimer();
				}
			}
		} else if("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Expanding shows the refresh progress; the PLAYLIST_EXPANDED or ERROR broadcast later
			// hides it.
			activity.expandPlaylist();
		} else if("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// The service is updated only if it plays this activity's playlist or none at all.
			boolean updateService = true;
			if(activity.audioService == null
					|| activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
				updateService = false;
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode shuffleMode = activity.getPlaylistMode();
			Playlist newList = Radio170902_PlaylistManager.getCurrentPlaylist();
			if(newList != null) {
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				if(updateService) {
		        	activity.audioService.setPlaylist(activity.playlist);
		        	activity.audioService.updatePlaylist();
				}
			}
	        // Hide the refresh progress.
			activity.hideRefreshProgress();
		} else if("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if("com.dorvarel.qiraatalquran.Radio170902.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Hide the refresh progress indicator if expanding failed.
            String statusMessage = intent.getStringExtra(
                    "com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
            // A missing or unknown status name leaves status null, so the broadcast is ignored.
            PlaylistStatus status = null;
            if(statusMessage != null) {
            	try {
            		status = PlaylistStatus.valueOf(statusMessage);
            	} catch (IllegalArgumentException e) {
            		status = null;
            	}
            }
            if(status != null) {
            	switch(status) {
					// Only a failed expand clears the progress shown by expandPlaylist; other
					// error statuses change nothing.
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
				default:
					break;
            	}
            }
		}
	}
}
