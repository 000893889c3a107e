/*
 * Receives the audio service binding for a Radio170897 screen. It stores the service, marks it
 * bound and refreshes now-playing, then reconciles the screen's playlist with the service's and
 * runs a pending start at track 0. Disconnection clears only serviceBound, so audioService keeps
 * its value.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection170897 implements ServiceConnection
{
   final Radio170897 radio;
   
   AudioServiceConnection170897(final Radio170897 caller)
   {
      radio = caller;
   }
   
   @Override
   public final void onServiceConnected(final ComponentName className, final IBinder service)
   {
      // The binder must be a ServiceBinder, or the cast throws before serviceBound is set.
      radio.audioService = (AudioService)((ServiceBinder)service).getService();
      radio.serviceBound = true;
      
      Radio170897.logStatus();
      
      radio.updateNowPlaying();
      
      // A paused playback of this same playlist blinks its time as soon as the service connects.
      if ((radio.audioService != null) && (radio.isPlayingThisPlaylist()))
      {
         if (radio.audioService.getState() == PlaybackState.Paused)
         {
            radio.progressController.start();
         }
      }
      
      if ((radio.playlist != null) && (radio.audioService != null))
      {
         Playlist playlist = radio.audioService.getPlaylist();
         
         // A missing or empty service playlist takes the screen's. One that isSameAs the screen's
         // replaces it, so the screen and the adapter use the service's object. Any other playlist
         // is left alone.
         if ((playlist == null) || (playlist.size() == 0))
         {
            radio.audioService.setPlaylist(radio.playlist);
            
            radio.audioService.updatePlaylist();
            radio.audioService.setRepeatMode(Radio170897.getSavedRepeatMode());
         }
         else if (radio.playlist.isSameAs(playlist))
         {
            radio.playlist = playlist;
            
            radio.audioService.updatePlaylist();
            radio.audioService.setRepeatMode(Radio170897.getSavedRepeatMode());
            
            Radio170897.getSavedRepeatMode();
            
            PlaylistAdapter listAdapter = (PlaylistAdapter)radio.getListAdapter();
            
            if (listAdapter != null) listAdapter.setPlaylist(playlist);
         }
         
         Radio170897.getSavedRepeatMode();
         
         // Runs only after the playlist sync and only when radio.playlist is non-null; the flag is
         // cleared so the start fires once.
         if (radio.restorePending)
         {
            radio.playTrack(0);
            radio.restorePending = false;
         }
      }
   }
   
   @Override
   public final void onServiceDisconnected(final ComponentName className)
   {
      radio.serviceBound = false;
   }
}
