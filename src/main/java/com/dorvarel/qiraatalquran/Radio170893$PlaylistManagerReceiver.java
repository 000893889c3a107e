/*
 * Reacts to the playlist manager's broadcasts for the Radio170893 screen. When a playlist is
 * loaded or expanded, the receiver takes it from the manager's static getPlaylist and makes it the
 * activity's playlist, with repeat off and the current shuffle mode. It then syncs that playlist
 * to the audio service and shows it in the list; a load also saves it and restarts the progress
 * timer when playback is paused. A failed load starts an expansion, and a finished expansion or an
 * expansion error hides the refresh spinner.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170893$PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio170893 activity;

		public Radio170893$PlaylistManagerReceiver(Radio170893 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			    // Computed before activity.playlist is replaced: it is true when the service has
			    // no playlist or when the service's playlist matches the old screen playlist.
			    boolean hadManagerPlaylist = false;
			    AudioService s = activity.audioService;
			    if (s != null) {
				Playlist srvPlaylist = s.getPlaylist();
				if (srvPlaylist != null)
				    hadManagerPlaylist = s.getPlaylist().isSameAs(activity.playlist);
				else
				    hadManagerPlaylist = true;
			    }
			    // Every playlist delivered here starts with repeat off, whatever mode the user
			    // last saved.
			    RepeatMode repeatMode = RepeatMode.OFF;

			    PlaylistMode mode = activity.getPlaylistMode();

			    Playlist newPlaylist = Radio170893_PlaylistManager.getPlaylist();


			    if (newPlaylist != null) {

				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(mode);

				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());

				// Only the loaded path saves the playlist from this receiver.
				activity.savePlaylist();

				// The flag can only be true when s is non-null, so s is never null inside this
				// block.
				if (hadManagerPlaylist)
				{

				    s.setPlaylist(activity.playlist);

				    s.updatePlaylist();
				}
				
				activity.updateNowPlaying();

				if ((activity.audioService != null) && (activity.isPlayingFromPlaylist()) && (activity.audioService.getState() == PlaybackState.Paused)) {
					if (activity.progressBarHelper != null)
						activity.progressBarHelper.start();
				}

			    }
			} else if ("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

			    // A playlist that could not be loaded is rebuilt from the track resources instead.
			    activity.expandPlaylist();
			} else if ("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

			    boolean hadManagerPlaylist = false;
			    AudioService s = activity.audioService;
			    if (s != null) {
				Playlist srvPlaylist = s.getPlaylist();
				if (srvPlaylist != null)
				    hadManagerPlaylist = s.getPlaylist().isSameAs(activity.playlist);
				else
				    hadManagerPlaylist = true;
			    }
			    RepeatMode repeatMode = RepeatMode.OFF;

			    PlaylistMode mode = activity.getPlaylistMode();

			    Playlist newPlaylist = Radio170893_PlaylistManager.getPlaylist();


			    if (newPlaylist != null) {

				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(mode);

				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());

				if (hadManagerPlaylist)
				{

				    s.setPlaylist(activity.playlist);

				    s.updatePlaylist();
				}
				
			    }

			    // The spinner is hidden even when the manager returned no playlist.
			    activity.hideRefreshProgress();
			} else if ("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.dorvarel.qiraatalquran.Radio170893.PlaylistManager.broadcast.ERROR".equals(action)) {

			    String statusString = 
				intent.getStringExtra(
							  "com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
			    if (statusString != null) {
				// STATUS must name a PlaylistStatus constant, or valueOf throws; only
				// ERROR_EXPANDING changes the screen.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);

				switch (status) {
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
