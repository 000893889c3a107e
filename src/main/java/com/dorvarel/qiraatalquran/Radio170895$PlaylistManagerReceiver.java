package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies Radio170895_PlaylistManager results: a loaded or expanded playlist replaces the
 * activity's playlist and is handed to the service.
 */
public class Radio170895$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio170895 activity;

	public Radio170895$PlaylistManagerReceiver(@SuppressWarnings("hiding") final Radio170895 activity) {
		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, because it compares against the old
			// playlist. A service with no playlist counts as playing it.
			boolean wasPlaying = (activity.audioService != null) &&
							((activity.audioService.getPlaylist() == null) ||
							(activity.audioService.getPlaylist().isSameAs(activity.playlist)));

			RepeatMode repeatMode = Radio170895.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			// Set playlist
			Playlist newPlaylist = Radio170895_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				// Current repeat and shuffle settings are copied onto the new playlist before the
				// service sees it.
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				// Hand the new playlist to the service
				Radio170895.syncServicePlaylist(activity, activity.playlist);

				// Refresh the list for the new playlist
				Radio170895.refreshList(activity, activity.getListView());

				// Save the playlist, so it is ready for new activity instances
				activity.savePlaylistFile();

				if (wasPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}

				Radio170895.hasSeekBar();
				Radio170895.isRadio();

				// Initialize current time
				activity.updateNowPlaying();

				// Stop time from updating while paused
				if ((activity.audioService != null) && activity.isPlayingPlaylist() &&
						(activity.audioService.getState() == PlaybackState.Paused)) {
					Radio170895.pausePositionTimer(activity);
				}

				Radio170895.isCacheEnabled();
			}
		} else if ("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

			// Fall back to expanding the playlist
			activity.expandPlaylist();
		} else if ("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean wasPlaying = (activity.audioService != null) &&
							((activity.audioService.getPlaylist() == null) ||
							(activity.audioService.getPlaylist().isSameAs(activity.playlist)));

			RepeatMode repeatMode = Radio170895.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			// Set playlist
			Playlist newPlaylist = Radio170895_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				// Unlike a load, an expansion is not saved here, because the expand request
				// already set SAVE_AFTER_EXPANDING.
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				// Hand the new playlist to the service
				Radio170895.syncServicePlaylist(activity, activity.playlist);

				// Refresh the list for the new playlist
				Radio170895.refreshList(activity, activity.getListView());

				if (wasPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}

				Radio170895.isCacheEnabled();
			}

			// Stop the refresh spinner
			activity.hideRefreshProgress();
		} else if ("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		} else if ("com.dorvarel.qiraatalquran.Radio170895.PlaylistManager.broadcast.ERROR".equals(action)) {

			// Update the UI based on the resulting status
			String actionStatus = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
			if (actionStatus != null) {
				// STATUS must be a PlaylistStatus name. Only ERROR_EXPANDING changes the UI, by
				// stopping the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(actionStatus);

				switch (status) {
				case ERROR_EXPANDING: {

					// Stop the refresh spinner
					activity.hideRefreshProgress();

					break;
				}

				default:
					break;
				}
			}
		}
	}
}
