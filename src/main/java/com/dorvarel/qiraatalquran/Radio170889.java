package com.dorvarel.qiraatalquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/*************************************************************************************************
 * Activity showing the playlist and a set of controls to control what is currently playing.
 ************************************************************************************************/
public class Radio170889 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Static flag shared by every instance of this activity.
	 */
	private static boolean enabled = true;

	/* Theme Provider */
	private static ThemeProvider themeProvider = new ThemeProvider();
	
	/* Broadcast Receivers */
	private Radio170889$PlaylistManagerReceiver      playlistManagerReceiver;
	/**
	 * The receivers are registered in onStart and unregistered and nulled in onStop, so each one
	 * is registered at most once per start.
	 */
	private Radio170889$AudioServiceReceiver         audioServiceReceiver;
	private Radio170889$SetRingtoneReceiver          ringtoneReceiver;
	
	/* The cache status task, cancelled when the activity stops */
	private CacheStatusUpdateTask trackInfoTask;
	
	/* Track information */
	private View trackInfoView;
	/**
	 * This flag survives recreation. When it is set, or a lookup is still pending, onCreate loads
	 * the saved playlist with a maximum age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	
	/**
	 * This is saved only while the track info dialog is showing, and is restored with a default of
	 * 0.
	 */
	int trackInfoScrollY;
	/**
	 * Filled by applyTrackMetadata and saved in onSaveInstanceState so the dialog can be refilled
	 * after recreation. An empty or null value hides the matching dialog section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/*
	 * The track info that is displayed in a progress dialog while being
	 * loaded. The info will then be displayed in the actual track info
	 * dialog.
	 */
	AudioItem pendingItem;
	
	/* The task that gets track information asynchronously */
	TrackInfoTask infoTask;
	
	/*
	 * The Bad7 HTML that was last retrieved, used so we don't have to
	 * reload the file if the same track is re-checked.
	 */
	volatile String lastFetchedHtml;
	
	/* Flag indicating if the playlist can be expanded */
	private boolean playlistExpandable;
	
	/* Flag set so we know to restore the playlist position to the currently played track on start-up */
	boolean restoreSelection;
	
	/*
	 * Flag set when the activity is about to be destroyed after an
	 * orientation change.
	 */
	private boolean configChanging;
	
	/*
	 * Saved list view and position when changing orientations.
	 */
	private Parcelable listState;
	
	/* The Refresh menu item displaying a progress indicator */
	private MenuItem refreshItem;
	
	/* A flag set if a refresh should be animating when the option menus are created */
	private boolean refreshSpinning;
	
	/* Set if the Refresh menu item should be shown in the options menu */
	private boolean needRefreshAction;
	
	/* Offset added to list positions to get the playlist index */
	private int                 listOffset;
	
	/* Current playlist being played */
	Playlist         playlist;
	
	TrackInfoTask pendingRequest;
	
	/* SeekBar and Text Views updated as a task */
	SeekBar                                          seekBar;
	/**
	 * Looked up lazily. progressUpdater is posted on this view, so while it is null no one-second
	 * update is scheduled.
	 */
	TextView                                         timeCurrentView;
	private TextView             trackTitleView;
	private ImageView backgroundImage;
	private ImageButton                              playButton;
	private ImageButton                              pauseButton;
	private ImageButton                              stopButton;
	
	/* Track info data */
	String                                           statusText;
	
	/* Audio Service and Cache Service references */
	AudioService                                     audioService;
	boolean                                          isCacheServiceBound;
	AudioCacheService                                audioCacheService;
	
	/* Various variables */
	int          themeIndex          = -1;
	
	/* Play mode (Streaming or Downloading) */
	private PlayerType                               playerType          = PlayerType.STREAM;
	
	/**
	 * Created once on first use and reused; each message replaces the text of the same Toast
	 * object.
	 */
	private Toast                                    toast               = null;
	
	/* Flags indicating that the audio service is bound to the activity */
	boolean                                          isServiceBound      = false;
	/**
	 * Set before bindService is called so that onStart does not start a second bind while one is
	 * in flight. It is cleared together with isServiceBound in onStop.
	 */
	private boolean                                  bindRequested       = false;
	
	/* Ringtone/notification/alarm capabilities */
	private boolean ringtoneEnabled     = false;
	/**
	 * When a flag is false, the matching context menu item is not added, and a selection of that
	 * group is ignored.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled        = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean hasShareMenu = false; 
	
	boolean pendingUpdate = false;
	
	/* Handler to post runnables on the UI thread */
	private final Handler uiHandler = new Handler();
	
	/*
	 * The current display rotation.
	 */
	private int displayRotation = -1;
	
	/*
	 * Creates an implementation of an Audio Service Connection.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection170889(this);
	
	/*
	 * Creates an implementation of a Cache Service Connection.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnection170889(this);
	
	/* Progress Ticker used while playback is paused */
	ProgressTimer  progressTicker = new ProgressTimer(new BlinkRunnable170889(this));
	
	/* Updates the current time label */
	Runnable progressUpdater = new ProgressUpdateRunnable170889(this);
	
	/*
	 * Builds the "listening to" text for the given audio item.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Worked example: title "T", artist "A", no album, year "1999" gives "T (A, 1999)". If
		// showsUri() is true, a space and the URI follow. A null item gives an empty string.
		String trackTitle = "";
		
		if (item != null)
		{
			trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty. For example, album "B" and year "2001" without an artist give " (B,
				// 2001)".
				if (hasArtist || hasAlbum || hasYear)
				{
					// Add additional information; the artist, album and
					// year if available
					trackTitle += " (";
					
					if (hasArtist)
					{
						trackTitle += artist;
						if (hasAlbum)
						{
							trackTitle += ", " + album;
						}
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						trackTitle += album;
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackTitle += year;
					}
					
					trackTitle += ")";
				}
				
				// In this branch the title is non-empty, so the URI is always separated from it by
				// a space.
				if (item.showsUri())
				{
					// Append the item's URI to the title
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					
					trackTitle += item.getUri();
				}
			}
			else
			{
				// With no title, the URI stands alone and showsUri() is not consulted. With
				// neither a title nor a URI, the text is empty.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
				{
					// There is no track title; fall back to the URI
					trackTitle = item.getUri();
				}
				else
				{
					// No URI; use an empty title
					trackTitle = "";
				}
			}
		}
		
		// The result is the listening_to resource formatted with the title that was built, or an
		// empty string when no title was built.
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}
	
	// ************************************************************************
	//    LISTENERS
	// ************************************************************************
	
	/*
	 * Sets the given selected track as either a ring/notification/alarm type,
	 * starting a SetRingtoneService to perform the operation.
	 */
	private void setTrackAs(int offset, int type)
	{
		/* Verify that external storage is mounted */
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true)
		{
			// The checks run in this order, and each failure shows its own toast: storage mounted,
			// playlist present, index valid, not a live stream, and telephony present for
			// TYPE_RINGTONE.
			if (playlist != null)
			{
				AudioItem audioItem = null;
				// An out-of-range offset leaves audioItem null and leads to the could-not-get-item
				// toast instead of an exception.
				if (playlist.isValidIndex(offset) == true)
				{
					audioItem = playlist.getItem(offset);
				}
				
				/* Verify that the item was retrieved */
				if (audioItem != null)
				{
					/* Ringtones may not be from live streams */
					if (audioItem.getTrackType().isLiveStream() == true)
					{
						// getTypeLabel throws for any type other than the three RingtoneManager
						// types, so even this failure path requires a valid type.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						/*
						 * For WiFi only devices, ringtones cannot be set.
						 */
						boolean hasTelephony = hasPhoneService();
						// Notification and alarm sounds are still allowed without telephony; only
						// TYPE_RINGTONE is refused.
						if (hasTelephony == false && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							/*
							 * The processing is performed in the background by
							 * starting a service passing the audio item
							 * information
							 */
							Intent intent = new Intent(Radio170889.this, SetRingtoneService.class);
							// The service gets the item, the playlist folder and the type as
							// extras. Its result comes back as a RINGTONE_SET or ERROR broadcast,
							// which SetRingtoneReceiver handles.
							intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					/* This should never happen */
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				/* This should never happen */
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	// ************************************************************************
	//    UI Utilities
	// ************************************************************************
	
	/*
	 * Loads the playlist in the background by starting the playlist manager.
	 * 
	 * @param minimumMilliSeconds
	 *            the maximum age of the saved playlist file in milliseconds
	 */
	private void loadPlaylist(long minimumMilliSeconds)
	{
		// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver expand the playlist instead.
		Intent fileIntent = new Intent("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.action.LOAD", null, this,
				Radio170889_PlaylistManager.class);
		fileIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170889_playlist.json");
		// A saved file older than this is not used. onCreate passes one day normally and 0 while
		// track info is being restored; onRestart passes one day.
		fileIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumMilliSeconds);
		startService(fileIntent);
	}
	
	/*
	 * Updates the ListAdapter with the current playlist and scrolls to the
	 * index/offset saved the last time the activity state was saved.
	 */
	void updateListAdapter(ListView listView)
	{
		if (listView != null)
		{
			/*
			 * If no list adapter is set, create one and set it; otherwise, get
			 * the adapter and change the playlist
			 */
			if (getListAdapter() == null)
			{
				// The adapter is created only once. Later calls swap the playlist into the
				// existing adapter.
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio170889);
				setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			/* Restore the position of the list */
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				// These are the values written by savePlayerState. When nothing has been saved,
				// the defaults 0 and 0 put the list at the top.
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			/*
			 * If requested, start playing the first track
			 */
			if (restoreSelection == true && playlist != null && audioService != null)
			{
				/* Is the currently active playlist the same as our own? */
				boolean isCurrentPlaylist = false;
				
				if (playlist.isSameAs(audioService.getPlaylist()) == true)
				{
					isCurrentPlaylist = true;
				}
				
				boolean isPlayingSong = audioService.isStopped();
				// Track 0 starts when the service has a play request, or when it is idle and holds
				// a different playlist.
				if (isPlayingSong == true || (audioService.isPaused() == true && isCurrentPlaylist == false))
				{
					playTrackAt(0);
				}
				// Cleared so that the restore runs at most once per request.
				restoreSelection = false;
			}
		}
	}
	
	/*
	 * Called when the track title/streaming meta data is retrieved.
	 * 
	 * @param audioItem
	 *            the audio item
	 * @param trackMetadata
	 *            the track metadata retrieved
	 */
	void showTrackMetadata(final AudioItem audioItem, final TrackMetadata trackMetadata)
	{
		// This runs when a background lookup finishes. Clearing infoTask and pendingItem first
		// means onSaveInstanceState no longer stores a pending lookup to restart after recreation.
		infoTask = null;
		
		/*
		 * Post a runnable to the UI thread that will show the track info.
		 */
		pendingItem = null;
		
		if (uiHandler != null)
		{
			// Posted to uiHandler, which belongs to the thread that constructed the activity, so
			// the dialog change runs there and not on the caller's thread.
			uiHandler.post(new LoadTrackRunnable170889(this, audioItem, trackMetadata));
		}
	}
	
	/*
	 * Stores the given metadata in the track info fields.
	 */
	void applyTrackMetadata(AudioItem audioItem, TrackMetadata trackMetadata)
	{
		// This is an identity comparison with the shared empty instance. A different object with
		// empty content still takes this branch, and getSongTitle() must then be non-null.
		if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (trackMetadata.getSongTitle().length() > 0)
			{
				// Example: item title "Station" with song "Song" gives "Station", two line
				// separators, then "Song".
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.getTitle();
			}
			// A server status of 0 reads as offline and any other value as online. Five lines
			// follow, joined by four separators: status, current and unique listeners, peak,
			// maximum, bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(trackMetadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackMetadata.getCurrentListeners()),
							Integer.valueOf(trackMetadata.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackMetadata.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackMetadata.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(trackMetadata.getBitrate()))).toString();
		}
		else
		{
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so those sections of the track info dialog
		// stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}
	
	/*
	 * Sets the playlist mode to the given mode and saves it in the activity
	 * shared preferences.
	 * 
	 * @param mode
	 *            the playlist mode
	 * @param toast
	 *            string to toast to the user when the mode is set (set to null
	 *            if no string)
	 */
	private void setPlaylistMode(PlaylistMode mode, String toast)
	{
		/* Set the mode */
		if (playlist != null)
		{
			// The mode is applied to this activity's playlist and also to the service's playlist,
			// which may be a different object. A null on either side is skipped.
			playlist.setPlaylistMode(mode);
		}
		Playlist p = null;
		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}
		if (p != null)
		{
			p.setPlaylistMode(mode);
		}
		/* Save the mode */
		SharedPreferences settings = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Stored under the constant name, for example "SHUFFLE", in the shared
				// AudioActivity preferences file.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		/* Tell the user */
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}
	
	/*
	 * Sets the repeat mode to the given mode, saving it in the activity shared
	 * preferences.
	 * 
	 * @param mode
	 *            the mode to set
	 * @param toast
	 *            string to toast to the user when the mode is set (set to null
	 *            if no string)
	 */
	private void setRepeatMode(RepeatMode mode, String toast)
	{
		/* Set the mode */
		if (audioService != null)
		{
			// The mode is applied to the service and to this activity's playlist independently; a
			// null on either side is skipped.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		/* Save the mode */
		SharedPreferences settings = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Stored under the constant name, for example "ONE_TRACK", next to PLAYLIST_MODE
				// in the same preferences file.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		/* Tell the user */
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}
	
	/*
	 * Updates the play and pause buttons.
	 * 
	 * @param isPlaying
	 *            true if audio is playing and false if not; the pause button is
	 *            only shown if the service is also playing this playlist
	 */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = false;
		
		// Pause is shown only when audio is playing and the service holds this activity's
		// playlist. If another playlist is playing, the play button is shown.
		if (isPlaying == true && isServicePlayingPlaylist())
		{
			playing = true;
		}
		
		// Update the play button state
		if (playButton == null)
		{
			// The buttons are looked up lazily because this can run before onCreate has found
			// them.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (playing == true)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// Update the paused button state
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (playing == true)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/*
	 * Returns TRUE if the URL passed is not null and different than the last
	 * retrieved Bad7 HTML.
	 */
	boolean isDifferentFromLastTrack(String url)
	{
		// A null url never counts as different, so no lookup is started for it.
		boolean retrieveTrack = false;
		
		/* Is the url passed in different from the one last retrieved? */
		if (url != null && url.equals(lastFetchedHtml) == false)
		{
			retrieveTrack = true;
		}
		
		return retrieveTrack;
	}
	
	/*
	 * Returns TRUE if the given URL has a cached file.
	 */
	boolean isTrackCached(String url)
	{
		// This requires a bound cache service. While the service is unbound it returns false, even
		// if the file exists on disk.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}
	
	/**
	 * Plays a song at the given index.
	 */
	void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		/* Get the audio item associated with the selected index */
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
		// This requires that the list adapter has been set. index is used both as the playlist
		// index and as the adapter position.
		if (audioItem != null && audioService != null)
		{
			/*
			 * Tell the audio service to use the given playlist and start
			 * playing the item at the selected index
			 */
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setAutoResume(false);
			Intent playItem = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service learns which track to play only from this extra; the playlist's current
			// index was set above.
			playItem.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", index);
			startService(playItem);
			// Cleared so that refreshPlaybackUi looks the view up again and writes the now-playing
			// text, which it does only while this field is null.
			trackTitleView = null;
			
			/*
			 * If the service was not already bound, bind to it; otherwise,
			 * call refreshPlaybackUi to update the UI
			 */
			if (isServiceBound == false)
			{
				// The play intent doubles as the bind intent. bindRequested keeps onStart from
				// binding a second time before the connection reports back.
				bindRequested = true;
				bindService(playItem, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	
	/*
	 * Syncs the audio service with the given newly loaded playlist, keeping
	 * the service's current track selected.
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service holds a playlist that matches neither this activity's playlist nor
		// newPlaylist, the method returns and the service is left untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (servicePlaylist.isSameInstance((Object)playlist) == false)
				{
					if (servicePlaylist.isSameAs(newPlaylist) == false)
					{
						return;
					}
					
					/* Find the service's current track in the new playlist */
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at that index is the
					// service's current item. Otherwise the current item is looked up by identity
					// and then by URI, so a track that moved from index 3 to 5 still resolves to
					// 5.
					if (index == -1 || AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							// Index -1 is invalid, so newPlaylist keeps its own current index.
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index) == true)
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The playback state is copied whenever the service has a playlist, including when
				// it matches this activity's playlist.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			
			// This is also reached when the service has no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}
	
	/*
	 * Shows a toast message.
	 * 
	 * @param message
	 *            the message to toast
	 */
	private void showToast(String message)
	{
		/* Show the text */
		if (message != null && message.length() > 0)
		{
			// The toast is created once with empty text; each call then sets the message on it and
			// shows it again.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/*
	 * Sets the time text.
	 */
	void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Return a string for the given type.
	 */
	private String getTypeLabel(int type)
	{
		String typeLabel = null;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types are accepted; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeLabel;
	}
	
	/*
	 * Sets the track title with the given status text.
	 */
	final void setTrackTitle(String statusText)
	{
		// statusText is stored even if the view is missing, because onSaveInstanceState saves it
		// and the receivers compare it with no_track.
		this.statusText = statusText;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}
	
	/*
	 * Expands the playlist by starting the playlist manager.
	 */
	final void expandPlaylist()
	{
		// The intent uses the application context, so it does not refer to this activity instance.
		Intent fileIntent = new Intent("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio170889_PlaylistManager.class);
		
		/*
		 * Build a new playlist to be expanded
		 */
		Playlist newPlaylist = new PlaylistBuilder(this).setName("Radio170889/radio_playlist_610289_137436_170889")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		
		// Unlike in onCreate, no track resources are set on the builder; the manager receives the
		// four array ids as extras instead.
		if (newPlaylist != null)
		{
			/*
			 * Set the playlist to expand into the manager and then expand it.
			 */
			Radio170889_PlaylistManager.setPlaylist(newPlaylist);
			// The playlist is handed over through a static on the manager before the service
			// starts, because it is not put in the intent.
			fileIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio170889_track_files);
			fileIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio170889_track_titles);
			fileIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio170889_track_descriptions);
			fileIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio170889_track_types);
			fileIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170889_playlist.json");
			// The file name is the same one that loadPlaylist and savePlaylist use, so the
			// expanded list is what the next load reads.
			fileIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(fileIntent);
			// The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives, or
			// until onStop.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// On failure the current playlist is shown again unchanged.
			updateListAdapter(getListView());
		}
	}
	
	/*
	 * Returns the current playlist mode. The mode starts out unset; the
	 * playlist and then the audio service are consulted to set it.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null;
		
		if (mode == null)
		{
			/* Get the mode from the playlist, then from the service */
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/*
	 * Saves the list view position and the current player state.
	 */
	private void savePlayerState()
	{
		/*
		 * Save the active list item in the activity shared preferences so it
		 * can be restored later
		 */
		int index = getListView().getFirstVisiblePosition();
		// Example: first visible row 4, scrolled up by 20 px, gives listIndex 4 and listTop -20.
		// updateListAdapter restores this with setSelectionFromTop.
		int top = 0;
		
		View view = getListView().getChildAt(0);
		if (view == null)
		{
			top = 0;
		}
		else
		{
			top = view.getTop();
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null)
				{
					// The player state is stored by enum name together with the current index,
					// which may be -1. Both are written only when a playlist exists.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before onPause returns.
				editor.commit();
			}
		}
	}
	
	/*
	 * Returns TRUE if the service is currently playing the playlist being
	 * shown; false otherwise.
	 */
	final boolean isServicePlayingPlaylist()
	{
		boolean isServicePlayingPlaylist = false;
		
		if (audioService != null && playlist != null)
		{
			/*
			 * Get the service's playlist; if it is the same as this
			 * activity's playlist, return true
			 */
			Playlist servicePlaylist = audioService.getPlaylist();
			// This compares playlists only; it is true even when the service is stopped or paused.
			if (playlist.isSameAs(servicePlaylist) == true)
			{
				isServicePlayingPlaylist = true;
			}
		}
		
		return isServicePlayingPlaylist;
	}
	
	/*
	 * Returns true if the device has a phone service, such as a GSM or CDMA
	 * phone and false if it is a WiFi only device.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = false;
		
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
		// a WiFi-only device.
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			hasPhoneService = true;
		}
		
		return hasPhoneService;
	}
	
	/**
	 * Builds a share intent.
	 */
	private Intent buildShareIntent()
	{
		String nowPlaying = "";
		// The text comes from the service's current track first, then from this playlist's current
		// item, and last from the station title.
		if (audioService != null && audioService.hasCurrentTrack())
		{
			// There is a current track; get its information
			String trackTitle = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title, but the item's URI may still be
			// appended.
			if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(Radio170889.this.getString(R.string.no_track)) == false)
			{
				nowPlaying = getString(R.string.listening_to, trackTitle);
			}
			
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.showsUri())
			{
				// Append the item's URI to the text
				if (nowPlaying.length() > 0)
				{
					nowPlaying += " ";
				}
				
				nowPlaying += audioItem.getUri();
			}
		}
		else if (playlist == null || playlist.getCurrentIndex() == -1)
		{
			nowPlaying = "";
		}
		else
		{
			nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
		}
		
		// This fallback makes sure the share text always names at least the station.
		if (nowPlaying.length() == 0)
		{
			nowPlaying += getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
		}
		
		/*
		 * Get the share intent and configure it
		 */
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		
		return intent;
	}
	
	/**
	 * Shows the refresh progress indicator.
	 */
	private void showRefreshProgress()
	{
		/*
		 * Progress cannot be shown until the refresh actionbar button has been
		 * created in onCreateOptionsMenu; if it is not there yet, remember to
		 * start it then.
		 */
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// Cleared because the spinner is now showing. While this flag is set,
			// onCreateOptionsMenu calls this method again.
			refreshSpinning = false;
		}
		else
		{
			/*
			 * onCreateOptionsMenu has not been called and refreshItem is null;
			 * if we set this to true, onCreateOptionsMenu will start spinning
			 * the refresh menu item
			 */
			refreshSpinning = true;
		}
	}
	
	/*
	 * Resets the seek bar and the time text.
	 */
	void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		// The seek bar may be missing, but the time text is reset in either case.
		setTimeText("0:00");
	}
	
	/**
	 * Resets the UI after a refresh is complete.
	 */
	final void hideRefreshProgress()
	{
		/* If the Refresh actionbar exists, remove the spin */
		if (refreshItem != null)
		{
			// refreshItem is null when the menu has no refresh item; only the flag is cleared
			// then.
			refreshItem.setActionView(null);
		}
		
		/* We are not in a refresh state anymore */
		refreshSpinning = false;
		
	}
	
	/*
	 * Updates the time and play/pause buttons for the currently playing
	 * service.
	 */
	final void refreshPlaybackUi()
	{
		/* Only update if the service is playing this activity's playlist */
		if (audioService != null && isServicePlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is set only on the first lookup of the view. After that,
				// NOW_PLAYING_TEXT_CHANGED broadcasts keep it current.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
				// A position of -1 means there is no position, and the time shows 0:00.
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				
				/* If playing, schedule the next time update */
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// The next update is posted only while audio is playing and the time view
					// exists; otherwise no further update is scheduled from here.
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/*
	 * Saves the playlist by starting the playlist manager.
	 */
	final void savePlaylist()
	{
		Intent fileIntent = new Intent("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.action.SAVE", null, this,
				Radio170889_PlaylistManager.class);
		fileIntent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170889_playlist.json");
		// The playlist is handed over through a static on the manager before the service starts,
		// because the intent carries only the file name.
		Radio170889_PlaylistManager.setPlaylist(playlist);
		startService(fileIntent);
	}
	
	/*
	 * Stops the progress ticker and makes the current time visible.
	 */
	void stopProgressTicker()
	{
		// Both the ticker and timeCurrentView must be present; if the view was never looked up,
		// the ticker is not stopped here.
		if (progressTicker != null && timeCurrentView != null)
		{
			progressTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * Starts the progress ticker.
	 */
	void startProgressTicker()
	{
		if (progressTicker != null)
		{
			progressTicker.start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					/*
					 * Tell the audio service to use the given playlist and
					 * start playing the current track
					 */
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent playItem = new Intent(audioService.getPlayAction(), null, Radio170889.this, audioService.getClass());
					// The index falls back to 0 without a playlist. With a playlist, its current
					// index is used as it is.
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					playItem.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", trackIndex);
					// This is the same player type value that onStart puts in the bind intent.
					playItem.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
					startService(playItem);
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio170889.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio170889.this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				/* Double-check that the audio service is playing this playlist */
				if (isServicePlayingPlaylist())
				{
					/* Tell the audio service to go to the previous track */
					Intent prevItem = new Intent(audioService.getPreviousAction(), null, Radio170889.this, audioService.getClass());
					startService(prevItem);
				}
				/*
				 * If not, just update the audio list working playlist and
				 * current track
				 */
				else if (playlist != null)
				{
					// When the service plays a different playlist, prev and next only move this
					// list's current track; nothing starts playing.
					playlist.moveToPrevious();
					
					/*
					 * Update the list adapter so the selected track will appear
					 * correctly
					 */
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					/* This should never happen */
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				/* Double-check that the audio service is playing this playlist */
				if (isServicePlayingPlaylist())
				{
					/* Tell the audio service to go to the next track */
					Intent nextItem = new Intent(audioService.getNextAction(), null, Radio170889.this, audioService.getClass());
					startService(nextItem);
				}
				/*
				 * If not, just update the audio list working playlist and
				 * current track
				 */
				else if (playlist != null)
				{
					// MANUAL marks the move as user-driven, unlike the service's own advancing.
					playlist.moveToNext(TrackAdvanceReason.MANUAL);
					/*
					 * Update the list adapter so the selected track will appear
					 * correctly
					 */
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					/* This should never happen */
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle_box:
				/* Get the current mode */
				PlaylistMode shuffleMode = getPlaylistMode();
				// Anything other than SEQUENTIAL switches to SEQUENTIAL.
				if (shuffleMode == PlaylistMode.SEQUENTIAL)
				{
					/* Set the mode to shuffle */
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					/* Set the mode to sequential */
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat_box:
				/*
				 * Progress based on the following states:
				 * OFF->SINGLE->ALL->OFF
				 */
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode)
				{
				/* Advance to single repeat */
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				/* Advance to repeat all */
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				/* Advance to off */
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled;
		
		// Menu items carry the list position as the item id and the action as the group id; see
		// onCreateContextMenu.
		int index = item.getItemId();
		// An item id of -1 does not come from this menu and goes to the base class.
		if (index != -1)
		{
			/* Adjust the selected index by the list offset */
			index += listOffset;
			
			switch (item.getGroupId())
			{
			/* Set as ringtone */
			case 1:
				// The enable flags are checked again because they are read when an item is chosen,
				// not only when the menu is built.
				if (ringtoneEnabled == true)
				{
					setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			/* Set as notification sound */
			case 2:
				if (notificationEnabled == true)
				{
					setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			/* Set as alarm sound */
			case 3:
				if (alarmEnabled == true)
				{
					setTrackAs(index, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			/* Share the selected track */
			case 4:
				if (shareEnabled)
				{
					Intent i = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							/*
							 * If there is no text for the track, substitute
							 * the station title
							 */
							String itemTitle = buildNowPlayingText(audioItem);
							// If the text is empty, the station title is shared instead.
							if (itemTitle.length() == 0)
							{
								itemTitle = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
							}
							
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, itemTitle);
						}
						else
						{
							/* This should never happen */
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
						}
					}
					else
					{
						/* Unable to get the current playlist */
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (i != null)
					{
						startActivity(i);
					}
				}
				break;
				
			/* Show the track information */
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.getTrackType().isLiveStream();
						
						/* The info is retrieved when the progress dialog is prepared */
						pendingItem = audioItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
						// for pendingItem.
						showDialog(3);
					}
				}
				break;
				
			/* Download the track and play it */
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable items that are not live streams are downloaded; any other
					// item is silently ignored.
					if (audioItem != null && audioItem.isDownloadable() == true && audioItem.getTrackType().isLiveStream() == false)
					{
						/*
						 * If the audio cache is bound, schedule the download
						 * there; otherwise start the service to do that
						 */
						if (audioCacheService != null)
						{
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent is sent with AUTOPLAY true; case 12 sends false.
							audioCacheService.downloadFile(audioItem.getUri(), false, true);
						}
						else
						{
							Intent downloadService = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadService.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
							downloadService.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
							startService(downloadService);
						}
					}
				}
				break;
				
			/* Download the track */
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() == true && audioItem.getTrackType().isLiveStream() == false)
					{
						/*
						 * If the audio cache is bound, schedule the download
						 * there; otherwise start the service to do that
						 */
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.getUri(), false, false);
						}
						else
						{
							Intent downloadService = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadService.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
							downloadService.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
							startService(downloadService);
						}
					}
				}
				break;
				
			/* Cancel the download of the track */
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;

			/* Play the track the user selected */
			case 14:
				playTrackAt(index);
				break;
				
			/* Play the downloaded track */
			case 15:
				playTrackAt(index);
				break;
				
			/* Pause the track if it is the one being played */
			case 16:
				// This acts only when the row is the current track of the playlist the service is
				// holding.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))
				{
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					Intent pauseTrack = new Intent(audioService.getPauseAction(), null, Radio170889.this,
							audioService.getClass());
					startService(pauseTrack);
				}
				break;
				
			/* Stop the track if it is the one being played */
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))
				{
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					Intent stopTrack = new Intent(audioService.getStopAction(), null, Radio170889.this,
							audioService.getClass());
					startService(stopTrack);
				}
				break;
				
			/* Reset the cached progress of the track */
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean resetItem;
					// For the service's current track, the track is cleared in the service first.
					// Progress is reset to 0 only when a cache service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						audioService.releasePlayer();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
						resetItem = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						resetItem = true;
					}
					else
					{
						// With no cache service and a track that is not current, nothing changes
						// and the list is not refreshed.
						resetItem = false;
					}
					
					/*
					 * Update the list adapter so the track will appear
					 * correctly
					 */
					if (resetItem == true)
					{
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			/* Delete the selected track */
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						/*
						 * If there is a cache service bound, delete the item
						 * there; otherwise start a service to delete the item
						 * from the cache
						 */
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.getUri());
						}
						else
						{
							Intent deleteService = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteService.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
							startService(deleteService);
						}
					}
				}
				break;
				
			default:
				// Unknown groups return the base class result directly.
				return super.onContextItemSelected(item);
			}
			
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/*
		 * Set the activity content from a layout resource.
		 */
		setContentView(R.layout.audio_list);
		
		/*
		 * Configure the player controls.
		 */
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// 0xffffffff is -1, View.NO_ID, so the inflated controls keep the ids from their own
			// layout. play, pause and stop are found by those ids.
			stub.setInflatedId(0xffffffff);
			View musicControls = stub.inflate();
			if (musicControls == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView titleView = (TextView)musicControls.findViewById(R.id.track_title);
				if (titleView != null)
				{
					try
					{
						int color = ColorParser.parse("#bebebe");
						titleView.setTextColor(color);
					}
					catch (IllegalArgumentException ex)
					{
						// Just keep the default color
					}
				}
			}
		}
		
		/*
		 * Set the click listeners of the play/pause/stop buttons
		 */
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(Radio170889.this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(Radio170889.this);
		}
		
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(Radio170889.this);
		}
		
		/*
		 * Retrieve the theme index
		 */
		if (themeIndex == -1)
		{
			// -1 means unset; the theme index is read once per instance.
			themeIndex = UiHelper.getThemeIndex((Context)this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			UiHelper.setupActionBar(actionBar, false, themeProvider.get(this, "list"));
			
			/* Set the theme specific background of the actionbar */
			UiHelper.applyTheme(this, actionBar, themeIndex);
		}
		
		ListView listView = getListView();
		
		/* Set the context menu for the listview */
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio170889_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
		{
			// ARGB value: an alpha of 0x7F lets the background image show through at about half
			// strength.
			frosting.setBackgroundColor(0x7F333333);
		}
		
		/* Set if track info was being shown or retrieved */
		boolean restoringTrackInfo;
		
		/*
		 * Check if we're recreating the activity on a configuration change and
		 * restore variable state.
		 */
		if (savedInstanceState != null)
		{
			/* Restore the currently displayed track information */
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restored so that a live stream that was already fetched is not fetched again after
			// recreation.
			lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
			
			String appException;
			appException = "got mLastBad7Html: " + lastFetchedHtml;
			
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Either an unfinished lookup or a visible dialog counts as restoring track info.
			restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			/* Restore the status text */
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			/*
			 * If the refresh menu item should be spinning, start it when the
			 * onCreateOptionsMenu method is called.
			 */
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			/* Get the flag indicating if the Refresh action is needed */
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			/* Restore the flag indicating if we can expand the playlist */
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		
		restoreSelection = false;
		
		/*
		 * Check and determine if we need to load the playlist or just update
		 * the adapter
		 */
		boolean isLoading = Radio170889_PlaylistManager.isLoadingOrExpanding(this);
		// While the manager is loading or expanding, its broadcast will deliver the playlist, so
		// no new request is started.
		if (isLoading == false)
		{
			// An expandable playlist is loaded from the saved JSON file; otherwise the playlist is
			// built directly from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio170889_track_types, R.array.Radio170889_track_files);
			
			if (playlistExpandable == true)
			{
				this.needRefreshAction = true;
				
				/*
				 * Load the saved playlist; if track info is being restored,
				 * any saved file is too old
				 */
				long minimumMilliSeconds;
				if (showingTrackInfo == false && restoringTrackInfo == false)
				{
					// A saved playlist up to one day old is used.
					minimumMilliSeconds = DateUtils.DAY_IN_MILLIS;
				}
				else
				{
					// 0 makes any saved file too old, so the playlist is rebuilt.
					minimumMilliSeconds = 0L;
				}
				
				loadPlaylist(minimumMilliSeconds);
			}
			else
			{
				playlist = new PlaylistBuilder(this).setName("Radio170889/radio_playlist_610289_137436_170889").addTracks(this,
						R.array.Radio170889_track_files, R.array.Radio170889_track_titles, R.array.Radio170889_track_descriptions, R.array.Radio170889_track_types).setLoadMode(
								PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(
										getClass().getName()).build();
				
				updateListAdapter(listView);
			}
		}
		else
		{
			/*
			 * The playlist manager is already running; show the progress
			 * indicator if it is expanding
			 */
			if (savedInstanceState == null)
			{
				// This runs only on first creation; on recreation the restored flags are kept.
				this.needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio170889_track_types, R.array.Radio170889_track_files);
			}
			
			if (Radio170889_PlaylistManager.isExpanding(this) == true)
			{
				showRefreshProgress();
			}
		}
		
		/* Volume keys control the music stream */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		
		ActivityHelper.init(this);
		
		Display dimensions =  ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (dimensions != null)
		{
			displayRotation = dimensions.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// The cast assumes the context menu is registered only for the list view, as onCreate
		// does.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		/* Adjust the selected offset by the list offset */
		int index = info.position + listOffset;
		
		/*
		 * Only show the menu for valid indexes
		 */
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem offsetItem = playlist.getItem(index);
			
			if (offsetItem != null)
			{
				/*
				 * Set the header title for this item
				 */
				menu.setHeaderTitle(offsetItem.getTitle());
				
				// The item id is the raw list position. listOffset is added again on selection, so
				// the offset must not change while the menu is open.
				menu.add(6, info.position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone also requires telephony here, matching the refusal in setTrackAs.
			if (ringtoneEnabled == true && hasPhoneService() == true)
			{
				menu.add(1, info.position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled == true)
			{
				menu.add(2, info.position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled == true)
			{
				menu.add(3, info.position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, info.position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
		case 0:
			dialog = DialogFactory.create(this);
			break;
		/* Track info dialog */
		case 2:
			// trackInfoView is kept for onPrepareDialog and for the scroll position saved in
			// onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
					trackInfoView).setPositiveButton(android.R.string.ok, new DismissOnClickListener(this)).setOnCancelListener(
							new DismissOnCancelListener(this)).create();
			break;
		/* Progress dialog shown while the track info is retrieved */
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			// Cancelling the progress dialog goes through CancelLoadListener instead of just
			// dismissing it.
			dialog.setOnCancelListener(new CancelLoadListener(this));
			break;
		/* Call the base class; it may know about the id */
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		
		/*
		 * Inflate the menu; this adds items to the action bar if it is present.
		 */
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		/*
		 * Configure the share action if it is supported; otherwise remove it
		 */
		if (hasShareMenu == true)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null)
				{
					/*
					 * Set the file to use to save the share history and the
					 * share intent.
					 */
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		/* Create default menu */
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// Without the refresh action, refreshItem stays null, so showRefreshProgress only records
		// refreshSpinning.
		if (needRefreshAction == true)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			if (refreshSpinning == true)
			{
				// This starts a spin that was requested before the menu existed, or one restored
				// from saved state.
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		AudioService service = audioService;
		/* End the track info task */
		if (infoTask != null)
		{
			// The info lookup is cancelled here, while the cache status task is cancelled in
			// onStop.
			infoTask.cancel(true);
			infoTask = null;
		}
		
		/* Clear any member variables */
		pendingItem = null;
		audioService = null;
		
		/* Clear any views */
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long index)
	{
		/*
		 * Adjust the position by the list offset so that the correct track is
		 * selected
		 */
		int trackIndex = position + listOffset;
		
		/* Make sure the selection isn't before the beginning */
		if (trackIndex >= 0)
		{
			/* Play the track at the given index */
			playTrackAt(trackIndex);
		}
		
		super.onListItemClick(listView, view, position, index);
	}
	
	/**
	 * Handle options menu picks. If the item is not recognized, it is passed
	 * to the UI helper and then to the parent class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
		/* Stop the audio service */
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
			
		/* Refresh the list by expanding the playlist */
		case R.id.refresh:
			// The list position is saved first so that updateListAdapter reopens the expanded list
			// at the same place.
			savePlayerState();
			expandPlaylist();
			handled = true;
			break;
			
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
			
		/* Shuffle the list */
		case R.id.shuffle_mode_on:
			// handled stays false for the shuffle items, so UiHelper and then the base class also
			// see them.
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
			
		/* Don't shuffle the list */
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
			
		/* Turn off repeat mode */
		case R.id.repeat_mode_off:
			// The repeat items count as handled only when a playlist exists.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		/* Repeat the current track */
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		/* Turn Repeat All mode on */
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			if (playlist != null)
			{
				AudioService service = audioService;
			}
			
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		
		/* Do the default processing if the item wasn't handled */
		if (handled == false)
		{
			// UiHelper gets unhandled items before the base class.
			if (UiHelper.handleMenuItem(this, item) == false)
			{
				handled = super.onOptionsItemSelected(item);
			}
			else
			{
				handled = true;
			}
		}
		
		return handled;
	}
	
	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		super.onPause();
		
		/*
		 * Save the active list item in the activity shared preferences so it
		 * can be restored later
		 */
		savePlayerState();
		
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		/* Fill in the track info dialog */
		if (id == 2)
		{
			// Sections with empty text are hidden together with their heading and divider. An
			// empty title shows track_has_no_title.
			if (showingTrackInfo == true && trackInfoView != null)
			{
				/*
				 * Get the views; if there is information to show, the views
				 * are made visible; otherwise, they are hidden.
				 */
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistSourceView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistSourceView != null)
					{
						artistSourceView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistSourceView != null)
					{
						artistSourceView.setText(trackInfoArtist);
						artistSourceView.setVisibility(View.VISIBLE);
					}
				}
				
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumSourceView = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (albumSourceView != null)
					{
						albumSourceView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumSourceView != null)
					{
						albumSourceView.setText(trackInfoAlbum);
						albumSourceView.setVisibility(View.VISIBLE);
					}
				}
				
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearSourceView = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (yearSourceView != null)
					{
						yearSourceView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearSourceView != null)
					{
						yearSourceView.setText(trackInfoYear);
						yearSourceView.setVisibility(View.VISIBLE);
					}
				}
				
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastSourceView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastSourceView != null)
					{
						shoutcastSourceView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastSourceView != null)
					{
						shoutcastSourceView.setText(trackInfoShoutcast);
						shoutcastSourceView.setVisibility(View.VISIBLE);
					}
				}
				
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionSourceView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionSourceView != null)
					{
						descriptionSourceView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionSourceView != null)
					{
						descriptionSourceView.setText(trackInfoDescription);
						descriptionSourceView.setVisibility(View.VISIBLE);
						
						/* Restore the scroll position */
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so that it runs after the dialog content has
							// been laid out.
							scrollView.post(new ScrollToPositionTask170889(this, scrollView));
						}
					}
				}
			}
		}
		/* Start retrieving the track info for the progress dialog */
		else if (id == 3)
		{
			AudioItem trackItem = pendingItem;
			if (trackItem != null)
			{
				if (trackItem.getTrackType().isLiveStream() == true)
				{
					// For live streams, a lookup starts only when the URI differs from
					// lastFetchedHtml. Otherwise the dialog is shown at once with empty metadata.
					if (isDifferentFromLastTrack(trackItem.getUri()) == true)
					{
						pendingItem = trackItem;
						
						/*
						 * Create a listener that will be called when track info
						 * is loaded
						 */
						RadioItemListener metadataListener = new RadioItemListener(this, trackItem);
						
						/*
						 * Start a task to retrieve the info
						 */
						HtmlFetchTask artistLookup = new HtmlFetchTask(metadataListener);
						this.infoTask = artistLookup;
						// The result arrives through RadioItemListener. Until then, infoTask holds
						// the task so that onDestroy can cancel it.
						artistLookup.execute(new String[] { trackItem.getUri() });
					}
					/*
					 * This is the same streaming track; just show the track
					 * info now
					 */
					else
					{
						showTrackMetadata(trackItem, TrackMetadata.empty());
					}
				}
				else
				{
					pendingItem = trackItem;
					
					/* Create a listener that will be called when track info is loaded */
					TrackInfoLoadListener metadataListener = new TrackInfoLoadListener(this, trackItem);
					
					/* If the audio item is an asset, read it from the assets */
					if (trackItem.isAsset())
					{
						/*
						 * Track information retrieval must be asynchronous, so
						 * start a task
						 */
						AssetLoadTask assetTask = new AssetLoadTask(metadataListener);
						this.infoTask = assetTask;
						try
						{
							/*
							 * Get the folder and track name
							 */
							String trackToExtract = trackItem.getUri();
							// A playlist not loaded yet gives no folder.
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							// Assets are opened relative to the playlist folder. For example,
							// folder "a" and URI "t.mp3" open "a/t.mp3"; a null or empty folder
							// uses the URI alone.
							if (audioFolder != null && "".equals(audioFolder) == false)
							{
								trackToExtract = audioFolder + "/" + trackToExtract;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(trackToExtract);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException exception)
						{
							// On failure, the lookup state is cleared and a reset is posted
							// instead of a dialog.
							exception.printStackTrace();
							
							infoTask = null;
							pendingItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(new TrackInfoResetTask(this, trackItem));
							}
						}
					}
					
					/*
					 * Start a task thread that will retrieve the information in
					 * the background.
					 */
					else
					{
						StreamLoadTask streamTask = new StreamLoadTask(metadataListener);
						this.infoTask = streamTask;
						streamTask.execute(new String[] { trackItem.getUri() });
					}
				}
			}
			else
			{
				// Without a pending item there is nothing to look up, so an error toast is posted.
				if (uiHandler != null)
				{
					uiHandler.post(new TrackInfoErrorToast(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable == true)
		{
			LifecycleHelper.onRestart();
			
			/* Check the playlist save state and expand or load it */
			PlaylistStatus playlistStatus = Radio170889_PlaylistManager.readStatus(this);
			// EXPANDED expands again, and SAVED loads with a one-day maximum age; any other status
			// does nothing.
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		/* Restore the list state so the list can be scrolled to its last position on screen */
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (listState != null)
		{
			/* Restore the list view position */
			getListView().onRestoreInstanceState(listState);
			// Cleared so that the list state is applied only once after a restore.
			listState = null;
		}
		
		LifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Set only when the activity is being recreated; onPause clears it again.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/*
	 * Preserve the list state and the state of the TrackInfo dialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		/* Save the list state so we can restore it later on */
		listState = getListView().onSaveInstanceState();
		// The state is also kept in listState, which onResume applies and then clears.
		outState.putParcelable("listState", listState);
		
		/*
		 * Preserve track information and retrieval state
		 */
		if (pendingItem != null)
		{
			// Stored only while a lookup is pending, so onCreate can prepare it again.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFetchedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		/*
		 * If we are showing the track information, save the scrollview
		 * position
		 */
		if (showingTrackInfo == true)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// Read from the live view so that the restored dialog opens at the same scroll
					// position.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		/*
		 * Save the track info, if any
		 */
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		/* Save the refresh menu item state */
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		
		/* Save the flag indicating if we need to show the Refresh action */
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		
		/* Save the flag indicating if we can expand the playlist */
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		/* Save the status text */
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		/*
		 * Update the theme of the actionbar in case it was changed in the
		 * settings
		 */
		UiHelper.updateActionBar(getSupportActionBar(), themeIndex);
		
		/*
		 * Retrieve the play mode from the settings.
		 */
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		/*
		 * Bind to the audio service
		 */
		if (isServiceBound == false && bindRequested == false)
		{
			// Binding happens only when the activity is not bound and no bind is in flight.
			bindRequested = true;
			Intent bindIntent = new Intent("com.dorvarel.qiraatalquran.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		/*
		 * Bind to the cache service, which loads this activity's own cache file
		 */
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		/*
		 * Register to receive events when the state of the audio changes so the play/pause buttons can be updated
		 */
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio170889$AudioServiceReceiver(this);
			// Each receiver is created and registered only when none exists; onStop unregisters
			// and nulls them.
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		/*
		 * Register to receive notification of ringtone events
		 */
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio170889$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		/*
		 * Register to receive notification of playlist manager events so we can show an updated playlist
		 */
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvarel.qiraatalquran.Radio170889.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Radio170889$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		
		/* Update the time and play/pause button immediately */
		refreshPlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		/*
		 * Save the playlist unless the playlist manager is already saving or
		 * expanding it
		 */
		if (playlistExpandable == true)
		{
			// The save is skipped while the manager is already saving or expanding, so two
			// requests for the same file do not overlap.
			if (Radio170889_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				savePlaylist();
			}
		}
		
		/* Cancel any previously started tasks */
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		
		if (this.isServiceBound == true || bindRequested == true)
		{
			// Both flags are reset so that the next onStart binds again.
			unbindService(audioConnection);
			isServiceBound = false;
			bindRequested = false;
		}
		
		unbindService(cacheConnection);
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		/* Clear any views */
		trackTitleView = null;
		// These views are cleared so they are looked up again after a restart.
		seekBar = null;
		
		/* Hide the progress indicator */
		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);
	}
	
	/*
	 * The repeat mode the service gets when it is bound.
	 */
	static RepeatMode getRepeatMode()
	{
		return RepeatMode.OFF;
	}
	
	/*
	 * Reads the flag shared by every instance of this activity.
	 */
	static boolean refreshPlayerState()
	{
		return enabled;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}
}
