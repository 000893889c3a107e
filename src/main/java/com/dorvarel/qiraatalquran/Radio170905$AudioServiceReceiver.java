/*
 * Turns playback broadcasts from the audio service into updates of the radio screen. Position
 * broadcasts move the seek bar and the time text. State broadcasts swap the play and pause buttons
 * and start or stop the blinking readout. Text and error broadcasts replace the track title. Every
 * broadcast is dropped unless the service is playing the same playlist the activity shows, so
 * playback started elsewhere never writes into this screen. Updates go through the activity's
 * package-visible fields and helpers; setTimeText and setTrackTitle look up their views on first
 * use.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio170905$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * The activity whose fields, views and helpers every branch below uses; it is fixed at
	 * construction.
	 */
	final Radio170905 activity;

    public Radio170905$AudioServiceReceiver(Radio170905 radio170905)
	{
		activity = radio170905;
	}

	@Override
	public void onReceive(Context context,
						  Intent intent)
	{
		String action = intent.getAction();
		// One guard for all actions: the service's playlist must be isSameAs the activity's
		// playlist. Otherwise the whole broadcast, even an error, is ignored.
		if (activity.isServicePlayingPlaylist())
		{

		if ("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED".equals(action))
		{
			// The seek bar can be null before resetPosition has looked it up or after onStop
			// cleared it; then only the text changes. A missing SEEK_POSITION extra counts as 0.
			if (activity.seekBar == null)
			{
				int seekPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION",
											   		  0);
				activity.setTimeText(TimeFormatter.format(seekPosition));
			}
			else
			{
				int seekPosition = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION",
													  0);
				activity.seekBar.setProgress(seekPosition);
				activity.setTimeText(TimeFormatter.format(seekPosition));
			}
		}
	    else
	    if ("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED".equals(action))
	    {
	    	// nothing to update
	    }
	    else
	    if ("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED".equals(action))
	    {
	    	// figure out what state we are in
	    	String stateEnum = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE");
	    	int playerType = intent.getIntExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE",
												0);
	    	// Enum.valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
	    	// and NullPointerException when the STATE extra is missing.
	    	switch (PlaybackState.valueOf(stateEnum))
	    	{
	    	// A new track is starting: take the title from the service, show pause, stop any
	    	// blinking and put the seek bar and readout back to the start.
	    	case Preparing:
	    	{
				if (activity.audioService != null)
				{
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
				}
		    	activity.updatePlayPauseButtons(true);
		    	activity.showTimeReadout();
				if (activity.seekBar != null)
				{
					activity.seekBar.setProgress(0);
				}
		        activity.setTimeText("0:00");
				break;
	    	}
	    	case Stopped:
	    	{
	    		activity.resetPosition();
		    	activity.updatePlayPauseButtons(false);
		    	activity.showTimeReadout();
		    	if (activity.statusText != null)
		    	{
		    		// The title is blanked only when it is not already the no-track text, so that
		    		// message survives a stop.
		    		if (!activity.statusText.equals(activity.getString(R.string.no_track)))
		    		{
				        activity.setTrackTitle("");
		    		}
		    	}
	    		break;
	    	}
	    	case Playing:
	    	{
		    	activity.updateNowPlaying();
		    	activity.updatePlayPauseButtons(true);
		    	activity.showTimeReadout();
		    	break;
	    	}
	    	case Paused:
			{
		    	activity.updatePlayPauseButtons(false);
		    	// let the time readout blink while paused
		    	activity.blinkTimeReadout();
		    	break;
			}
	    	default:
				break;
	    	}
			// The list is redrawn after every state change, so rows can follow the new playback
			// state.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
	    }
	    else
	    if ("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    {
	    	String trackTitleText = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT");
	    	// A missing or empty text falls back to the no-track string instead of blanking the
	    	// title.
	    	if (trackTitleText == null || trackTitleText.length() == 0)
	    	{
	    		trackTitleText = activity.getString(R.string.no_track);
	    	}
	    	else
	    	{
	    		// when stopped, clear the title unless it already shows "no track"
	    		if (activity.audioService != null &&
	    			activity.audioService.getState() == PlaybackState.Stopped &&
	    			activity.statusText != null &&
	    			!activity.statusText.equals(activity.getString(R.string.no_track)))
	    		{
    				trackTitleText = "";
	    		}
	    	}
	    	activity.setTrackTitle(trackTitleText);
	    }
	    else
	    if ("com.dorvarel.qiraatalquran.broadcast.ERROR".equals(action))
	    {
	    	// show an error message
	    	String errorMessage = intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
	    	if (errorMessage != null)
	    	{
		    	activity.setTrackTitle(errorMessage);
	    	}
	    }
		}
	}
}
