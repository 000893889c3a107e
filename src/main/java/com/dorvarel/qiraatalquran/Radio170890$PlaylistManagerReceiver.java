/*
 * Applies the results of the playlist manager service to a Radio170890 screen. On EXPANDED and
 * LOADED it takes the playlist the manager holds in static state, forces repeat mode OFF and keeps
 * the stored playlist mode. It then hands the playlist to the audio service through applyPlaylist
 * and redraws the list. LOADED also saves the playlist and resynchronises the now-playing display.
 * NOT_LOADED falls back to expanding from resources, and an expansion error only hides the refresh
 * spinner.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class Radio170890$PlaylistManagerReceiver extends BroadcastReceiver {
		
		final Radio170890 radio;

		public Radio170890$PlaylistManagerReceiver(Radio170890 radio) {
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			boolean audioPlaylist;
			
			action = intent.getAction();
			if ("com.dorvarel.qiraatalquran.Radio170890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				audioPlaylist = false;
				if (this.radio.audioService != null) {
					Playlist playlistA = null;
			        playlistA = this.radio.audioService.getPlaylist();
					// Decided before radio.playlist is replaced. It is true when the service has
					// no playlist or already holds this screen's previous one, so the service is
					// switched over only when it was not busy with a different playlist.
					audioPlaylist = playlistA == null || playlistA.isSameAs( this.radio.playlist );
				}
				
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = this.radio.getPlaylistMode();

		        // The playlist comes from the manager's static holder, not from the broadcast. A
		        // null result skips the update but still hides the spinner below.
		        Playlist newPlaylist = Radio170890_PlaylistManager.getPlaylist();
		        
		        if (newPlaylist != null) {
					this.radio.playlist = newPlaylist;
			        this.radio.playlist.setRepeatMode(repeatMode);
			        this.radio.playlist.setPlaylistMode(playlistMode);

			        this.radio.applyPlaylist(this.radio.playlist);
		        	
					ListView list = this.radio.getListView();
					this.radio.refreshList(list);
				    
		        	if (audioPlaylist) {
				    	this.radio.audioService.setPlaylist(this.radio.playlist);
				    	this.radio.audioService.updatePlaylist();
		        	}
		        }
		        
		        this.radio.hideRefreshProgress();
			}
			else if ("com.dorvarel.qiraatalquran.Radio170890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                audioPlaylist = false;
				if (this.radio.audioService != null) {
					Playlist playlistA = null;
			        playlistA = this.radio.audioService.getPlaylist();
					audioPlaylist = playlistA == null || playlistA.isSameAs( this.radio.playlist );
				}
				
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = this.radio.getPlaylistMode();
		        Playlist newPlaylist = Radio170890_PlaylistManager.getPlaylist();
		        if (newPlaylist != null) {
					this.radio.playlist = newPlaylist;
			        this.radio.playlist.setRepeatMode(repeatMode);
			        this.radio.playlist.setPlaylistMode(playlistMode);

			        this.radio.applyPlaylist(this.radio.playlist);
				    
					ListView list = this.radio.getListView();
					this.radio.refreshList(list);
				    
		        	// The freshly loaded playlist is written back to the same file through the
		        	// manager.
		        	this.radio.savePlaylist();
		        	if (audioPlaylist) {
				    	this.radio.audioService.setPlaylist(this.radio.playlist);
				    	this.radio.audioService.updatePlaylist();
		        	}
				    
		        	this.radio.updateNowPlaying();
		        	// Restores the blinking time display when the service is paused on this
		        	// playlist.
		        	if (this.radio.audioService != null && this.radio.isPlayingThisPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused) {
		        		this.radio.startTimeBlink();
			        }
		        }
			}
			else if ("com.dorvarel.qiraatalquran.Radio170890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no stored playlist to load, the playlist is rebuilt from the resource
				// arrays instead.
				this.radio.expandPlaylist();
			}
			else if ("com.dorvarel.qiraatalquran.Radio170890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			}
			else if ("com.dorvarel.qiraatalquran.Radio170890.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status;
				String error = intent.getStringExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.STATUS");
				if (error != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant; every
					// status except ERROR_EXPANDING is ignored.
					status = PlaylistStatus.valueOf(error);
					switch (status) {
					
					case ERROR_EXPANDING: {
						this.radio.hideRefreshProgress();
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
