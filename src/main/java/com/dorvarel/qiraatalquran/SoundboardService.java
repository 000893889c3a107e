/*
 * Audio service for soundboard clips, built on AudioService. onStartCommand maps each soundboard
 * action to a base-class playback call and returns START_NOT_STICKY, so the system does not
 * restart the service after killing it. A PLAY while a clip is already playing seeks back to zero
 * first, so pressing a clip again restarts it. The track-change and play-state hooks are empty, so
 * this service takes no extra action on those events, and playback starts as soon as the player is
 * prepared.
 */
package com.dorvarel.qiraatalquran;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService 
{
	@Override
	final void playFromStart(Intent intent)
	{
		// The seek happens only when something is playing and the player supports SEEK_TO; in
		// every case the base class then handles the play request.
		if ((playbackState == PlaybackState.Playing) && (player != null))
		{
			if (player.supports(PlayerFeature.SEEK_TO))
				player.seekTo(0);
		}
		
		super.playFromStart(intent);
	}

	@Override protected final void onTrackChanged(String subtitle) { }
	@Override protected final void onTrackChangedAt(String subtitle, long milliSecsSinceEpoch)	{ }
	@Override protected final void onPlayStart() { }
	@Override protected final void onPlayStop()	{ }
	@Override protected final void onPlayPause() { }
	@Override protected final void onPlaybackReset()	{ }	

	@Override
	final int getPrimaryKind()
	{
		return 1;
	}

	@Override
	final int getSecondaryKind()
	{
		return 2;
	}

	@Override
	public final String getPlayAction()
	{
		return "com.dorvarel.qiraatalquran.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.dorvarel.qiraatalquran.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.dorvarel.qiraatalquran.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.dorvarel.qiraatalquran.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.dorvarel.qiraatalquran.soundboard.action.REWIND";
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}

	@Override
	final void updateFocus()
	{
		// Asks for music-stream focus only when focus is not already held; a refused request
		// leaves focusState unchanged, so a later call tries again.
		if ((focusState != FocusState.Focused) && (focusHelper != null))
		{
			if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
				focusState = FocusState.Focused;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		setPlaybackState(PlaybackState.Playing);
		
		// The notification is updated with the track title and the playing label before playback
		// starts.
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.dorvarel.qiraatalquran.soundboard.action.PLAY".equals(action))
			{
				playFromStart(intent);
			}
			else if ("com.dorvarel.qiraatalquran.soundboard.action.PAUSE".equals(action))
			{
				pause(true);
			}
			else if ("com.dorvarel.qiraatalquran.soundboard.action.SKIP".equals(action))
			{
				skip();
			}
			else if ("com.dorvarel.qiraatalquran.soundboard.action.STOP".equals(action))
			{
				stop();
			}
			else if ("com.dorvarel.qiraatalquran.soundboard.action.REWIND".equals(action))
			{
				rewind();
			}
			else if ("com.dorvarel.qiraatalquran.soundboard.action.URL".equals(action))
			{
				playUrl(intent);
			}
			else if ("com.dorvarel.qiraatalquran.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.dorvarel.qiraatalquran.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}
		
		// Actions not listed above are ignored; super.onStartCommand is not called, so no
		// start-command handling of the base class runs for this service.
		return START_NOT_STICKY;
	}
}
