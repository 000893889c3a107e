package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/*************************************************************************************************
 * Updates the UI when the audio service state, position or text changes.
 ************************************************************************************************/
public class Radio170889$AudioServiceReceiver extends BroadcastReceiver
{
	final Radio170889 activity;
	
	/**
	 * Constructor saves the activity that will be manipulated.
	 */
	public Radio170889$AudioServiceReceiver(Radio170889 activity)
	{
		/* Save the activity that should be manipulated */
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		/* Get the action from the sender and do the appropriate UI processing */
		String action = intent.getAction();
		// Events for any other playlist are dropped entirely, including errors and position
		// updates.
		boolean servicePlaylist = false;
		
		/* Only handle events for the playlist shown by the activity */
		if (activity.isServicePlayingPlaylist() == true)
		{
			servicePlaylist = true;
		}
		
		if (servicePlaylist == true)
		{
			if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action) == true)
			{
				String stateId = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
				intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown name, so the STATE extra must carry a
				// PlaybackState constant name.
				PlaybackState state = PlaybackState.valueOf(stateId);
				
				/* Take the appropriate action */
				switch (state)
				{
				case Preparing:
					
					/*
					 * Update the track title
					 */
					if (activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					/* Turn on the pause button and turn off the play button */
					activity.updatePlayPauseButtons(true);
					
					// The ticker runs only while playback is paused, so it is stopped for every
					// state except Paused.
					activity.stopProgressTicker();
					
					/* Reset the current position to 0 */
					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					
					break;
				case Stopped:
					/*
					 * Reset the seek position and time values
					 */
					activity.resetSeekBar();
					
					/* Turn on the play button and turn off the pause button */
					activity.updatePlayPauseButtons(false);
					
					activity.stopProgressTicker();
					
					/*
					 * Clear the status text unless it is the "no track" text
					 */
					if (activity.statusText != null
					&& activity.statusText.equals(activity.getString(R.string.no_track)) == false)
					{
						activity.setTrackTitle("");
					}
					break;
				case Playing:
					/* Update the time and the track title */
					activity.refreshPlaybackUi();
					
					/* Turn on the pause button and turn off the play button */
					activity.updatePlayPauseButtons(true);
					
					activity.stopProgressTicker();
					break;
				case Paused:
					/* Turn on the play button and turn off the pause button */
					activity.updatePlayPauseButtons(false);
					
					/* Start the progress ticker */
					activity.startProgressTicker();
					break;
				default:
					break;
				}
				
				/* Update the list so the current track is shown correctly */
				BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
				if (listAdapter != null)
				{
					// The list is refreshed after every state change, including states that fall
					// into the default branch.
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action) == true)
			{
				if (activity.seekBar != null)
				{
					// The same SEEK_POSITION value drives both the seek bar and the time text. A
					// missing extra reads as 0 and shows 0:00.
					int duration = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(duration);
					activity.setTimeText(TimeFormatter.format(duration));
				}
				else
				{
					int position = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
			{
				/*
				 * The currently playing text has changed in the audio service
				 * so store and display it
				 */
				String text = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes no_track. Non-empty text is blanked while the
				// service is stopped, unless the status already shows no_track.
				if (text == null || text.length() == 0)
				{
					text = activity.getString(R.string.no_track);
				}
				else
				{
					/*
					 * If the service is stopped, clear the text unless the
					 * status already shows the "no track" text.
					 */
					if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped)
					{
						if (activity.statusText != null && activity.statusText.equals(activity.getString(R.string.no_track)) == false)
						{
							text = "";
						}
					}
				}
				activity.setTrackTitle(text);
			}
			else if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action) == true)
			{
				/*
				 * The track has changed; the track title will be shown on
				 * the next NOW_PLAYING_TEXT_CHANGED broadcast
				 */
			}
			else if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action) == true)
			{
				String errorMessage = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place.
				if (errorMessage != null)
				{
					/*
					 * Use the error message text as the now playing text
					 */
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
