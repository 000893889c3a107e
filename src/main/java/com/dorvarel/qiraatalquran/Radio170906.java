/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, with
 * cache downloads through AudioCacheService and sound setting through SetRingtoneService. The
 * playlist is either built directly from resource arrays or, when expandable, loaded, expanded and
 * saved by Radio170906_PlaylistManager, whose broadcasts return through
 * Radio170906$PlaylistManagerReceiver. Service state broadcasts return through
 * Radio170906$AudioServiceReceiver, which updates the controls through package-visible fields and
 * methods here. onStart binds both services and registers the receivers, and onStop saves an
 * expandable playlist, unbinds and unregisters, so the receivers only run between those calls.
 * Track info is fetched by a background task started when dialog 3 is prepared, and its result
 * comes back through postTrackInfo.
 */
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

/**
 * Radio station list with playback through the background AudioService,
 * which plays the playlist of AudioItem objects.
 */
public class Radio170906 extends SherlockListActivity
                       implements View.OnClickListener {
    private static boolean firstRun = true;

	private TrackInfoTask 		metadataTask;
	
	/**
	 * Shared by every instance. It supplies the "list" theme value passed to
	 * UiHelper.setupActionBar in onCreate.
	 */
	private static ThemeProvider themeProvider = new ThemeProvider();
    
    /**
     * The layout inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads
     * the scroll position of its scroll view.
     */
    private View trackInfoView;
    
    /**
     * Saved to and restored from the instance state. When true, onPrepareDialog fills the track
     * info dialog, and onCreate loads the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    
    /**
     * The item whose info is being fetched. Context menu group 6 sets it before showDialog(3).
     * postTrackInfo, the asset error path and onDestroy clear it. It is saved as a parcelable so a
     * fetch in progress survives recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, if any. postTrackInfo and the asset error path clear it, and
     * onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewStatus compares a live stream's URI with this value, and only a different URI starts a
     * new status fetch. Because the field is volatile, a write made on another thread is seen by
     * the UI thread.
     */
    volatile String lastHtml;

    /**
     * The track info texts. applyTrackMetadata fills them, onPrepareDialog shows them in dialog 2,
     * and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info scroll view. It is captured in onSaveInstanceState
     * and read back in onCreate.
     */
    int scrollY;

	/**
	 * True when Radio170906_PlaylistManager supplies the playlist. This decides whether onCreate
	 * loads or builds the playlist, whether onStop saves it, and whether onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
    
	/**
	 * When true, the next updateListAdapter call that has both a playlist and a service may start
	 * track 0, and then clears the flag. onCreate resets it to false.
	 */
	boolean restorePending;
    
    /**
     * Set by onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    
	/**
	 * List view state. onSaveInstanceState captures it, onRestoreInstanceState reads it back, and
	 * onResume applies and then clears it, so it is applied at most once.
	 */
	private Parcelable listState;
	
	/**
	 * The refresh action item from the options menu. It is null before the menu is created and
	 * when the refresh item is removed.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Remembers a request to show progress made before the options menu existed.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists.
	 */
	private boolean showRefresh;

    /** Index of the current color theme. */
    int themeIndex = -1;
    
    /** List offset added to adapter positions. */
    private int listOffset;
    
	/**
	 * The activity's playlist. It can be null until the manager reports a load or expansion, so
	 * most methods check it first.
	 */
	Playlist playlist;
	
    CacheStore playlistTask;
    
    /**
     * Looked up lazily and reset to null in onStop. The service receiver reads and writes it
     * directly.
     */
    SeekBar seekBar;
    /**
     * Found lazily by setTimeText. updateNowPlaying also posts positionUpdater on it.
     */
    TextView timeView;

	/**
	 * Cached title view. playTrack and onStop clear it. updateNowPlaying sets the title only while
	 * it is null, so clearing it forces one title refresh.
	 */
	private TextView titleView;
    
    /** Background graphic behind the list. */
    private ImageView backgroundView;
    
    /** Button to play/resume playback; see onClick handler. */
    private ImageButton playButton;
    
    /** Button to pause playback; see onClick handler. */
    private ImageButton pauseButton;
    
    /** Button to stop playback; see onClick handler. */
    private ImageButton stopButton;
	
    /**
     * The last text given to setTrackTitle. It is saved with the instance state and compared with
     * the no_track string by the service receiver.
     */
    String statusText;

	/** AudioService binder instance for communicating with sound service. */
    AudioService audioService;
    
	/** For receiving state change messages from audio service instance. */
    private Radio170906$AudioServiceReceiver audioServiceReceiver;
    
    boolean audioBound;

    /**
     * When non-null, cache lookups, downloads and deletes use it directly. Otherwise downloads and
     * deletes are sent as intents to AudioCacheService.
     */
    AudioCacheService audioCacheService;
    
    /** For receiving state change messages from set ringtone service instance. */
    private Radio170906$SetRingtoneReceiver ringtoneReceiver;

    /** Player type being used to feed audio to device. */
    private PlayerType sourceType = PlayerType.STREAM;
    
    /** For displaying informational messages. */
    private Toast toast = null;
    
	/** True if audio service connected via binding. */
    boolean serviceConnected = false;
    
    /** True once binding to the audio service has been requested. */
    private boolean bindRequested = false;
    
    /** True to show ringtone context menu option. */
    private boolean ringtoneEnabled = false;
    
    /** True to show notification sound context menu option. */
    private boolean notificationEnabled = false;
    
    /** True to show alarm sound context menu option. */
    private boolean alarmEnabled = false;
    
    /** True to show share context menu option. */
    private boolean shareEnabled = true;
    
    /**
     * While false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareMenuEnabled = false;
    
    boolean hasPendingState = false;
    
	/**
	 * Created and registered in onStart, then unregistered and nulled in onStop.
	 */
	private Radio170906$PlaylistManagerReceiver playlistManagerReceiver;
	
    /**
     * Posts track info results to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate; it stays -1 if no display was found.
     */
    private int rotation = -1;

    /**
     * Connection to the AudioService, which manages playback.
     */
    private ServiceConnection audioConnection = new Radio170906ServiceConnection(this);

    /**
     * Bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection cacheConnection = new Radio170906CacheConnection(this);
	
    /**
     * Timer restarted while playing and paused while playback is paused.
     */
    ProgressTimer ticker = new ProgressTimer(new Radio170906BlinkTask(this));

    /**
     * Runnable that updates the elapsed time while playing.
     */
    Runnable positionUpdater = new Radio170906ProgressUpdater(this);
    
	/**
	 * Builds the text describing an item. Title "A", album "B", year "2001" and no artist give "A
	 * (B, 2001)", followed by " " and the URI when the item shows its URI. With no title the URI
	 * alone is used, or "" if that is missing too; a null item also gives "". A non-empty result
	 * goes through the listening_to format.
	 */
	private String describeItem(AudioItem audioItem) {
		String descr = "";
				
		if (audioItem != null) {
			descr = audioItem.getTitle();
						
			// An empty title counts as missing, so the URI fallback below is used. For title "A",
			// artist "C", year "2001" and no album, the parenthesised part is "A (C, 2001)".
			if ((descr != null) && (descr.length() > 0)) {
			    // Title available, so add album/artist/year info
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				
				final boolean hasAlbum;	
				if ((album != null) && (album.length() > 0)) {
				    hasAlbum = true;
				}
				else {
				    hasAlbum = false;
				}
                    
                final boolean hasArtist;
				if ((artist != null) && (artist.length() > 0)) {
				    hasArtist = true;
				}
                else {
                    hasArtist = false;
				}
				
				final boolean hasYear;
				if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
				}
				
				if (hasAlbum || hasArtist || hasYear) {
				    // Embed album/artist/year info in displayed track title
					descr += " (";

					// Album, artist and year appear in that order and are joined by ", ". A
					// missing part is skipped with no extra separator, so album and year alone
					// give "(B, 2001)".
					if (hasAlbum) {
						descr += album;
						
						if (hasArtist) {
							descr += ", " + artist;
							
							if (hasYear) {
								descr += ", " + year;
							}
						}
						else if (hasYear) {
							descr += ", " + year;
						}
					}
					else if (hasArtist) {
						descr += artist;
						
						if (hasYear) {
							descr += ", " + year;
						}
					}
					else if (hasYear) {
						descr += year;
					}

					descr += ")";
				}
				
				// The URI is added after the title and details with one space between them.
				if (audioItem.showsUri()) {
					// Append the item URI to the title
					if (descr.length() > 0) {
						descr += " ";
					}
					
					descr += audioItem.getUri();
				}
			}
			else {
			    // No title, so fall back to the item URI
				descr = audioItem.getUri();
				
				if ((descr == null) || (descr.length() <= 0)) {
				    // Fall back to empty string if still can't get track title
				    descr = "";
				}
				else {
					descr = audioItem.getUri();
				}
			}
		}
		
		// The result is non-empty only when a title or a URI was found, and only then does it go
		// through the listening_to format. Callers test for "" to choose their own fallback.
		descr = (descr.length() > 0) ? this.getString(R.string.listening_to, descr) : "";

		return descr;
	}
	
    /**
     * Starts the SetRingtone service for the specified track, or shows a toast
     * explaining why the sound can't be set.
     *
     * @param groupId playlist index of the track.
     * @param index sound type to set (i.e. ringtone).
     */
    private void startSetRingtone(int groupId, int index) {
        // Any storage state other than mounted ends in a toast naming the sound type, and no
        // service is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		    AudioItem audioItem = null;
		    
		    if (playlist != null) {
    		    // An out-of-range index leaves audioItem null, which leads to the
    		    // could-not-get-item toast below.
    		    if (playlist.isValidIndex(groupId)) {
    		        audioItem = playlist.getItem(groupId);
    		    }
		    
    		    if (audioItem != null) {
    		        // A live stream has no file to copy, so it is refused with a toast naming the
    		        // sound type.
    		        if (audioItem.getTrackType().isLiveStream()) {
						String typeString = getSoundTypeName(index);
						
						String msg = getString(R.string.unable_to_set_live_stream, typeString);
						
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    		        }
    		        else {
        		        // Notification and alarm types always go ahead. The ringtone type goes
        		        // ahead only when isNotTelephony() returns true; otherwise the user gets a
        		        // toast.
        		        if (isNotTelephony() || (index != RingtoneManager.TYPE_RINGTONE)) {
            		        // Construct the intent and start the copy file and set ringtone operation.
            		        Intent intent = new Intent(this, SetRingtoneService.class);
            		    
            		        // Set the audio item to receive file to save as ringtone sound
            		        intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", audioItem);
            		    
                            intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            
                            // Set ringtone sound type attribute
            		        intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", index);
            		    
            		        // Start the service that sets the sound
            		        startService(intent);
            		    }
            		    else {
            		        // Cannot set the ringtone on a device without telephony
            		        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
            		                       Toast.LENGTH_LONG).show();
            		    }
        		    }
    		    }
    		    else {
    		        Toast.makeText(this, R.string.error_could_not_get_selected_item,
    		                       Toast.LENGTH_LONG).show();
    		    }
		    }
		    else {
		        Toast.makeText(this, R.string.error_no_playlist,
		                       Toast.LENGTH_LONG).show();
		    }
		}
		else {
		    // No external storage is available so alert the user
			String typeString = getSoundTypeName(index);
			
			String msg = getString(R.string.unable_to_set_no_external_storage, typeString);
	        
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, limited to a record no older than
	 * maxAge milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * receiver's NOT_LOADED branch calls expandPlaylist.
	 */
	private void loadPlaylist(final long maxAge) {
	    Intent intent = new Intent("com.dorvarel.qiraatalquran.Radio170906.PlaylistManager.action.LOAD", null, this,
	            Radio170906_PlaylistManager.class);
	    
        intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
                        "Radio170906_playlist.json");
	    
        intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        
        startService(intent);
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
	 * then restores the scroll position that savePlayerState wrote to the activity preferences,
	 * defaulting to the top (index 0, offset 0).
	 */
	void updateListAdapter(final ListView list) {
		if (list != null) {
			PlaylistAdapter listAdapter = null;
	        
			if (this.getListAdapter() == null) {
				listAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio170906);
	            
				this.setListAdapter(listAdapter); 
			}
			else {
				listAdapter = (PlaylistAdapter) this.getListAdapter();
	            
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}

            final SharedPreferences settings = getPreferences(0);
			
            if (settings != null) {
                // Restore the saved list scroll position
                final int listIndex = settings.getInt("listIndex", 0);
                final int listTop = settings.getInt("listTop", 0);
				
                getListView().setSelectionFromTop(listIndex, listTop);
            }
			
			// Runs once per restore. Playback restarts at track 0 if the service is stopped, or if
			// it is paused while holding a different playlist.
			if (restorePending && (playlist != null) && (audioService != null)) {
            	// The service's playlist is compared by content with isSameAs, not by reference.
            	boolean onPlaylist = playlist.isSameAs(audioService.getPlaylist());
            	
            	if (audioService.isStopped() ||
            	 ((audioService.isPaused()) && !onPlaylist)) {
            		playTrack(0);
            	}
            	
            	restorePending = false;
            }
        }
	}
	
	/**
	 * Clears the request fields first, so a new request is not blocked while the result is shown.
	 * The handler was created with the activity, so the posted task runs on the activity's thread.
	 */
	void postTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
        if (handler != null) {
        	handler.post(new Radio170906ShowDialogTask(this, audioItem, metadata));
        }	    
	}
	
	/**
	 * Fills the track info fields from the item and its stream metadata.
	 */
	void applyTrackMetadata(AudioItem audioItem, TrackMetadata metadata) {
		// With metadata, a non-empty song title follows the item title after an empty line: item
		// "X" and song "Y" give "X", a blank line, then "Y". The second text lists five lines:
		// online or offline status (online when getStatus() is not 0), current and unique
		// listeners, peak listeners, max listeners and bitrate.
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.getTitle();
			}
			
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.getBitrate())).toString();
		}
		else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		
		// Artist, album and year are always emptied here, so onPrepareDialog hides those rows for
		// any item filled this way.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}
	
	/**
	 * Applies the mode to both the local playlist and the service's playlist, then stores its name
	 * under PLAYLIST_MODE, where getPlaylistMode reads it first. The options menu passes a null
	 * msg, so no toast is shown.
	 */
	private void setPlaylistMode(final PlaylistMode mode, final String msg) {
	    // Set the playlist modes for local and service instances
	    if (playlist != null) {
            playlist.setPlaylistMode(mode);
	    }
        
        Playlist svcPlaylist = null;
        
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        
        if (svcPlaylist != null) {
            svcPlaylist.setPlaylistMode(mode);
        }

        // Save the playlist mode for the next time activity created or resumed
        final SharedPreferences preferences =
            getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", 0);
        
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                
                editor.commit();
            }
        }
        
        if ((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
	}

	
	/**
	 * Applies the mode to the service and the local playlist, then stores its name under
	 * REPEAT_MODE. The repeat indicator click reads that key back to choose the next mode in its
	 * cycle.
	 */
	private void setRepeatMode(final RepeatMode mode, final String msg) {
	    // Set the repeat modes for local and service instances
	    if (audioService != null) {
	        audioService.setRepeatMode(mode);
	    }
	    
	    if (playlist != null) {
	        playlist.setRepeatMode(mode);
	    }

        // Save the repeat mode for the next time activity created or resumed
        final SharedPreferences preferences =
            getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", 0);
        
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                
                editor.commit();
            }
        }
        
        if ((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
    }
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service is on this playlist, so playback of another playlist still shows play here.
	 */
	void updatePlayPauseButtons(final boolean isPlaying) {
	    // Show pause only while the service is playing this playlist
	    final boolean enablePlayButton = (isPlaying && isServiceOnPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (enablePlayButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (enablePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}
	
	/**
	 * True if the given item has been downloaded to the audio cache.
	 */
	boolean isCached(final String uri) {
		// The null and empty checks come before getPath, so no lookup is made without a bound
		// cache service and a URI.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * A null value is never new, and neither is a value equal to lastHtml, so a repeat request for
	 * the same stream posts empty metadata instead of fetching again.
	 */
	private boolean isNewStatus(final String newHtml) {
	    final boolean isNew;
	    
	    if ((newHtml != null) && (!newHtml.equals(lastHtml))) {
	        isNew = true;
	    }
	    else {
	        isNew = false;
	    }
	    
	    return isNew;
	}
	
    /**
	 * Begins playback of the selected track using service or resets the
	 * existing service instance to show the current track selection.
	 *
	 * @param trackIndex index of track to begin playing.
	 */
	void playTrack(final int trackIndex) {
        // The index is set on the local playlist even when no service is bound yet. The adapter
        // lookup needs an adapter to exist already, and trackIndex is a playlist index, not a list
        // row.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
		
		AudioItem trackToPlay = (AudioItem) getListAdapter().getItem(trackIndex);
		
		if ((trackToPlay != null) && (audioService != null)) {
            // The service is given this playlist before the start intent, so TRACK_INDEX refers to
            // the right list. Auto resume is turned off for a play the user chose.
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
            audioService.setAutoResume(false);
            
            // Make sure the Service is started
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	
	        // Specify the index of the selected track in the extra
	        intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", trackIndex);
	        
	        startService(intent);
	
	        // Be sure to clear the cached title so updates when service bound and
	        // initial state message received
	        titleView = null;
	        
	        // The first play binds the service itself; once bound, the title is refreshed at once
	        // instead.
	        if (!serviceConnected) {
	            bindRequested = true;
	            
	            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	        }
	        else {
	            // Update the track title
	            updateNowPlaying();
	        }
		}
	}
	
	/**
	 * Hands the new playlist to the audio service, keeping its current track
	 * selected when the service was playing from a matching playlist.
	 */
	void syncServicePlaylist(final Playlist newPlaylist) {
		// With no service playlist, the new playlist is handed over directly. When the service
		// already holds this activity's playlist instance, only the playback state is copied.
		// Another instance with different content returns early without a handover. Otherwise the
		// service's current track is kept: its index is reused if it still points at the current
		// item, or else the item is searched for in the new list, then its URI. For example, if
		// the service index 4 no longer matches and the item is found at 2, the new list's current
		// index becomes 2.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.prepare();
				
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					
					if ((index == -1) ||
							!AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				newPlaylist.setPlaybackState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}
	
	/**
	 * A single Toast is created on the first message and reused, with its text replaced for each
	 * later message. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
	    if ((message != null) && (message.length() > 0)) {
    	    if (toast == null) {
    	        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	    }
    	    
    	    if (toast != null) {
        	    toast.setText(message);
                toast.show();
    	    }
	    }
	}
	
	void setTimeText(final String time) {
        if (timeView == null) {
            timeView = (TextView) this.findViewById(R.id.time_current);
        }
        
        if (timeView != null) {
	        timeView.setText(time);
	    }
	}
	
    /**
     * Provides the end-user facing name for the specified sound type.
     *
     * @param type sound type constant.
     *
     * @return String containing the sound type name.
     */
    private String getSoundTypeName(final int type) {
        // Only the ringtone, notification and alarm constants are accepted; any other value throws
        // IllegalArgumentException, so callers must pass one of these three.
        String typeName;
        
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

	final void setTrackTitle(final String title) {
        // Remember the status text so it can be saved with the instance state
	    statusText = title;
	    
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        
        if (titleView != null) {
	        titleView.setText(title);
	    }
	}
	
    /**
     * Builds an empty named playlist that carries the current modes, makes it the manager's
     * current playlist, and passes the resource array ids the manager uses to fill it. The manager
     * saves it after expanding and broadcasts PLAYLIST_EXPANDED, whose handler installs the
     * playlist and hides the progress shown here.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent("com.dorvarel.qiraatalquran.Radio170906.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                         Radio170906_PlaylistManager.class);
        
        PlaylistBuilder plb = new PlaylistBuilder(this);
        
        Playlist newList =
            plb.setName("Radio170906/radio_playlist_610289_137436_170906").setLoadMode(PlaylistLoadMode.AUTOMATIC)
              .setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
              .setOwner(this.getClass().getName()).build();
                
        if (newList != null) {
            Radio170906_PlaylistManager.setCurrentPlaylist(newList);
            
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Radio170906_track_files);
            
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Radio170906_track_titles);
            
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Radio170906_track_descriptions);
            
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Radio170906_track_types);
            
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
                            "Radio170906_playlist.json");
            
            intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                
            startService(intent);
            
            showProgressIndicator();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                           Toast.LENGTH_LONG).show();
            
            updateListAdapter(this.getListView());
        }
    }
    
    final PlaylistMode getPlaylistMode() {
        final String savedMode = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", 0)
            .getString("PLAYLIST_MODE", null);
        // A stored name wins over everything else. Enum.valueOf throws if the stored text is not a
        // PlaylistMode name.
        PlaylistMode mode = (savedMode != null) ? PlaylistMode.valueOf(savedMode) : null;
        
        // Without a mode, use the playlist's or the service's, or
        // fallback to SEQUENTIAL
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
	
	/**
	 * Saves the list scroll position and the current playlist state.
	 */
	private void savePlayerState() {
        // Stores the first visible row and how far its top is offset, so updateListAdapter can
        // restore the exact scroll. A list scrolled to row 5 with 20 pixels hidden stores 5 and
        // -20, and setSelectionFromTop(5, -20) puts it back.
        final int index = getListView().getFirstVisiblePosition();
        
        View v = getListView().getChildAt(0);
        // An empty list has no child, so the offset defaults to 0.
        int top = (v == null) ? 0 : v.getTop();
        
        SharedPreferences preferences = getPreferences(0);
        
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                
                if (playlist != null) {
                    // Player state and current index are written only when a playlist exists;
                    // otherwise the earlier values are left as they were.
                    editor.putString("playerState", playlist.getPlayerState().name());
                }

                // Save the current track index
                if (playlist != null) {
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

	/**
	 * False when either the service or the playlist is missing. The playlists are compared with
	 * isSameAs(), not by reference.
	 */
	final boolean isServiceOnPlaylist() {
	    boolean onPlaylist = false;
	    
        if ((audioService != null) && (playlist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
        
            // True if the service is playing this playlist
            onPlaylist = playlist.isSameAs(servicePlaylist);
        }
	    
	    return onPlaylist;
	}
	
	/**
	 * Returns true when no TelephonyManager is available or the reported phone type is anything
	 * other than PHONE_TYPE_NONE. The ringtone menu entry and ringtone setting both depend on this
	 * result.
	 */
	private boolean isNotTelephony() {
        final TelephonyManager telephonyManager =
            (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
               (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * The message comes from, in order: the service's now playing text, unless it is no_track,
	 * with the current item's URI added when the item shows its URI; or describeItem on the local
	 * playlist's current item; or, when still empty, the station name for the current theme.
	 */
	private Intent createShareIntent() {
		Intent sendIntent = null;
		AudioItem audioItem;
		
		String message = "";
		
		if ((audioService != null) && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
	        
            if ((title != null) && (title.length() > 0) &&
                    !title.equals(getString(R.string.no_track))) {
    	        message = getString(R.string.listening_to, title);
            }

            audioItem = audioService.getCurrentItem();
            
            if (audioItem != null) {
                if (audioItem.showsUri()) {
                    // Append the item URI to message
                    if (message.length() > 0) {
                        message += " ";
                    }
                
                    message += audioItem.getUri();
                }
            }
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
		    audioItem = playlist.getCurrentItem();
		    
		    message = describeItem(audioItem);
		}
		
		// Make sure the message is not still empty
		if (message.length() == 0) {
		    message = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
		}
		
		// Start the share intent
		sendIntent = new Intent(Intent.ACTION_SEND);

		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		
		return sendIntent;
	}
	
	/**
	 * Before the options menu exists there is no item to change, so the request is stored in
	 * progressPending and replayed by onCreateOptionsMenu.
	 */
	private void showProgressIndicator() {
	    if (refreshItem != null) {
	        refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	    
	        progressPending = false;
	    }
	    else {
	        progressPending = true;
	    }
	}
	
	/**
	 * Clears the pending flag too, so a later menu creation does not bring the progress back.
	 */
	final void hideProgressIndicator() {
		if (refreshItem != null) {
		    refreshItem.setActionView(null);
		}
		
		progressPending = false;		
	}
	
    /**
     * Refreshes the title, elapsed time and play/pause buttons from the
     * service state.
     */
    final void updateNowPlaying() {
        // Does nothing unless the service is on this playlist. A position of -1 shows "0:00".
        // While playing, positionUpdater is posted to run after 1000 milliseconds.
        if ((audioService != null) && isServiceOnPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int currentTime = audioService.getPosition();
                
                if (currentTime != -1) {
                    setTimeText(TimeFormatter.format(currentTime));
                }
                else {
                    setTimeText("0:00");
                }
                
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            
            final boolean isPlaying = audioService.isPlaying();
            
            updatePlayPauseButtons(isPlaying);
        }
	}

	/**
	 * The playlist is made the manager's current one before the service starts, because the SAVE
	 * intent carries only the file name.
	 */
	final void savePlaylist() {
	    // Start playlist save operation
	    Intent intent = new Intent("com.dorvarel.qiraatalquran.Radio170906.PlaylistManager.action.SAVE", null, this,
                                   Radio170906_PlaylistManager.class);
	    
	    intent.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME",
                        "Radio170906_playlist.json");
        
        Radio170906_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public void onBackPressed() {
	    LifecycleHelper.onBackPressed(this);
	                    
        super.onBackPressed();
    }

	/**
	 * Handles requests to playback service for play, pause, stop, prev (previous), and next.
	 *
	 * @param v the view in the ui that was clicked.
	 */
	@Override
	public void onClick(View v) {
		// Play hands this playlist to the service and starts at its current index, or 0 without a
		// playlist. Pause and stop only need a bound service. Previous and next go through the
		// service when it is on this playlist; otherwise they only move the local playlist and
		// redraw the rows.
		if(v == null) {
		    return;
		}
		
	    final int id = v.getId();
	    
	    if (id == R.id.play) {
    		if(audioService != null) {
    			// Make sure the audio service is playing the current radio
    			audioService.setPlaylist(playlist);
                audioService.updatePlaylist();

                // Make sure the Service is started
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Specify the index of the selected track in the extra
                intent.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", (playlist != null? playlist.getCurrentIndex(): 0));
                
                intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);

                startService(intent);
            }
	    }
	    else if (id == R.id.pause) {
    		if(audioService != null) {
    			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    			
    			startService(intent);
    		}
	    }
	    else if (id == R.id.stop) {
    		if(audioService != null) {
    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			
    			startService(intent);
    		}
	    }
	    else if (id == R.id.prev) {
            if(isServiceOnPlaylist()) {
			    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			    startService(intent);
			}
			else if (playlist != null) {
			    // Service is not active, so just update local state
                playlist.moveToPrevious();
			    
                BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (id == R.id.next) {
		    if(isServiceOnPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
		    else if (playlist != null) {
                // Service is not active, so just update local state
                playlist.moveToNext(TrackAdvanceReason.MANUAL);
                
                BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
		    }
		    else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		}
		else if (id == R.id.indicator_shuffle_box) {
		    // Any mode other than SEQUENTIAL counts as shuffle on, so a click switches it back to
		    // SEQUENTIAL.
		    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
		        setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    }
		    else {
		        setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    }
		}
		else if (id == R.id.indicator_repeat_box) {
            // The stored repeat mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With
            // nothing stored, the mode is read as OFF, so the first click turns on ONE_TRACK.
            RepeatMode nextMode = RepeatMode.OFF;
            
            final SharedPreferences repeatPreferences =
                getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", 0);
            
            if (repeatPreferences != null) {
                nextMode = RepeatMode.valueOf(repeatPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
            }
            
            switch (nextMode) {
                case ONE_TRACK: {
                    nextMode = RepeatMode.ALL_TRACKS;
                    
                    setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                    
                    break;
                }
                
                case ALL_TRACKS: {
                    nextMode = RepeatMode.OFF;
                    
                    setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                    
                    break;
                }
                
                case OFF:
                default: {
                    // Assume off
                    nextMode = RepeatMode.ONE_TRACK;
                    
                    setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                    
                    break;
                }
            }
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	    // An id of -1 goes straight to the superclass. Otherwise the item id is the list row and
	    // the group id selects the action; each group checks that a playlist, item or service is
	    // present before acting.
	    int itemId = item.getItemId();
	    
	    boolean handled = true;
	    
	    if (itemId != -1) {			
			// Menu items are created with the row position as their id, so adding listOffset here
			// turns that row back into a playlist index.
			int index = item.getItemId() + listOffset;
			
			switch (item.getGroupId()) {
    			case 1 : {
    			    if (ringtoneEnabled) {
    			        startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
    			    }
    			    
                    break;
    			}
    
    			case 2 : {
    				if (notificationEnabled) {
    				    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
    				}
    				
                    break;
    			}
    
    			case 3 : {
    				if (alarmEnabled) {
                        startSetRingtone(index, RingtoneManager.TYPE_ALARM);
    				}
    				
                    break;
    			}
    
    			case 4 : {
    				if (shareEnabled) {
    					Intent shareIntent = null;
    					
    					if (playlist != null) {
    					    AudioItem audioItem = playlist.getItem(index);
    					
    					    if (audioItem != null) {
                                String message = describeItem(audioItem);
        
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
                                }
        
                                shareIntent = new Intent(Intent.ACTION_SEND);
        
                                shareIntent.setType("text/plain");
        
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
    					    }
    					    else {
    					        // Problem with index in menu tag
    					        Toast.makeText(this, R.string.error_could_not_get_selected_item,
    					                       Toast.LENGTH_LONG).show();
    					    }
    					}
    					else {
    					    Toast.makeText(this, R.string.error_no_playlist,
    					                   Toast.LENGTH_LONG).show();
    					}
    
					    if (shareIntent != null) {
        					this.startActivity(shareIntent);
					    }
    				}
    				
                    break;
    			}
    			
    			// Groups 11 and 12 both download a downloadable, non-live item; 11 asks for
    			// autoplay and 12 does not. Without a bound cache service, the same request is
    			// sent as a DOWNLOAD intent.
    			case 11 : {
    			    if (playlist != null) {
    			        AudioItem audioItem = playlist.getItem(index);
    			    
    			        if ((audioItem != null) && audioItem.isDownloadable() &&
    			                !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.getUri(),
                                		false, true);
                            }
                            else {
        			            Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
        		                                           null, getApplicationContext(),
        		                                           AudioCacheService.class);
        		                
        		                intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
        		                
        		                intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
        		                
                                startService(intent);
                            }
    			        }
    			    }
    			    
                    break;
    			}
    		
    			case 12 : {
    			    if (playlist != null) {
    			        AudioItem audioItem = playlist.getItem(index);
    			    
    			        if ((audioItem != null) && audioItem.isDownloadable() &&
    			                !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.getUri(),
                                		false, false);
                            }
                            else {
    			                Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD",
    			                                           null, getApplicationContext(),
    			                                           AudioCacheService.class);
    			                
    			                intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
        		                
        		                intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
        		                
                                startService(intent);
                            }
    			        }
    			    }
    			    
                    break;
    			}
    		
    			// This delete runs only when the cache service is bound; there is no intent
    			// fallback here.
    			case 13 : {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null) {
                            audioCacheService.deleteItem(audioItem.getUri());
                        }
                    }
    			    
                    break;
    			}
    		
    			case 6 : {
    				if (playlist != null) {
    					AudioItem audioItem = playlist.getItem(index);
    				
    					if (audioItem != null) {
    						boolean isStream = audioItem.getTrackType().isLiveStream();
    						
    						// The item is stored before showDialog(3) because onPrepareDialog
    						// reads it to start the fetch.
    						pendingTrackInfoItem = audioItem;
    						
    						this.showDialog(3);
    					}
    				}
    				
                    break;
    			}
    			
    			case 14 : {
    				playTrack(index);
    				
    				break;
    			}
    			
    			case 15 : {
    				playTrack(index);
    				
    				break;
    			}
    		
    			// Groups 16 and 17 pause or stop, but only when the row is the current track of
    			// the playlist the service is holding.
    			case 16 : {
    			    if ((audioService != null) && (playlist != null)) {
        				final boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        				
        				if (current) {
        				    // Pause the current track
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
        
                		    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                		    
                		    startService(intent);
            			}
    				}
    				
                    break;
    			}
    
    			case 17 : {
                    if ((audioService != null) && (playlist != null)) {
                        boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (current) {
            		        // Stop the current track
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
        
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
    				
                    break;
    			}
    
    			// For the current track, the player is released and the item's cached progress
    			// reset to 0. For another row, only the progress is reset. Both cases redraw the
    			// rows.
    			case 18 : {
                    if ((audioService != null) && (playlist != null)) {
                        boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (current) {
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);

        				    audioService.releasePlayer();
        				    
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }

        				    // Refresh the list so shows which is new priority play track
                            BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                            
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            
                            // Refresh the list so shows which is new priority play track
                            BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                            
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
    			    
                    break;
    			}
    		    
    			// Deletes through the bound cache service, or otherwise with a DELETE intent.
    			case 19 : {
    			    if (playlist != null) {
    			        AudioItem audioItem = playlist.getItem(index);
    			    
    			        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            }
                            else {
			                    Intent intent = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DELETE",
			                                               null, getApplicationContext(),
			                                               AudioCacheService.class);
			                
			                    intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", audioItem.getUri());
			                
                                startService(intent);
                            }
    			        }
    			    }
    			    
                    break;
    			}
    
			    default : {
    				handled = super.onContextItemSelected(item);
    				
                    break;
			    }
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	/**
     * Sets up the controls, action bar and list, restores saved UI state
     * and starts loading or building the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
        // setInflatedId(-1), which is View.NO_ID, lets the inflated controls keep the id from
        // their own layout.
        if (stub != null) {
        	// Use the radio controls layout
            stub.setLayoutResource(R.layout.radio_controls);
            
            stub.setInflatedId(-1);
            
            // Inflate the ViewStub
            View inflated = stub.inflate();
            
            if (inflated == null) {
                // Hide the control box, since could not find inflated view
                stub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
                
                if (trackTitle != null) {
                	final String color = "#bebebe";
                    
                    // The title colour is optional, so a parse failure keeps the default colour.
                    try {
                        trackTitle.setTextColor(ColorParser.parse(color));
                    }
                    catch (IllegalArgumentException iae) {
                        // Ignore
                    }
                }
            }
        }
        
        if (playButton == null) {
	        playButton = (ImageButton) this.findViewById(R.id.play);
	    }
	        
	    if (playButton != null) {
	        playButton.setOnClickListener(this);
	    }
	    
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
            
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
            
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        // The theme index is looked up only once, when it is still at its unset value of -1.
        if (themeIndex == -1) {
        	themeIndex = UiHelper.getThemeIndex(this);
        }
	        
        final ActionBar supportActionBar = getSupportActionBar();
        
        if (supportActionBar != null) {
		    UiHelper.setupActionBar(supportActionBar, false, 
		    		themeProvider.get(this, "list"));
                
		    UiHelper.applyTheme(this, supportActionBar, themeIndex);
        }
		
	    // Set the list context menu, so is invoked when user long presses (taps and holds)
	    ListView listView = this.getListView();
	    
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);    

        // Attach background image view
        backgroundView = (ImageView) this.findViewById(R.id.background_image);
        
	    if (backgroundView != null) {
            ImageLoader.loadImage(backgroundView, getResources(),
            		R.drawable.radio170906_background_image);
	    }
	    
	    View frostingView = findViewById(R.id.background_frosting);
	    
        if (frostingView != null) {
        	final int frostingColor = 0x7F333333;
        	
            frostingView.setBackgroundColor(frostingColor);
        }
	    
	    // Get the last user UI state (if any)
	    if (savedInstanceState != null) {
	    	// These values were written by onSaveInstanceState under the same keys.
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	lastHtml = savedInstanceState.getString("LastBad7Html");
	    
	    	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	
	        statusText = savedInstanceState.getString("StatusText");
	        
	        if (statusText != null) {
	            setTrackTitle(statusText);
	        }
	    	
        	progressPending = savedInstanceState.getBoolean(
        			"StartProgressWhenActionReady");
        	
        	showRefresh = savedInstanceState.getBoolean(
        			"NeedRefreshAction");
        	
        	playlistExpandable =
        	    savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    
	    // onCreate always starts with this false, so no automatic play is pending at creation.
	    restorePending = false;
	    
	    // A load or expansion already running, for example across a rotation, is left alone, and
	    // its broadcast supplies the playlist.
	    if (!Radio170906_PlaylistManager.isLoadingOrExpanding(this)) {
	    	// Load list of audio files to be played
	    	playlistExpandable =
	    	    Playlist.isExpandable(this, R.array.Radio170906_track_types, R.array.Radio170906_track_files);
	    	
	    	if (playlistExpandable) {
	    		showRefresh = true;
	    		
	    		// Calculate maximum allowable age of saved playlist record
	    		long maxAge = (showingTrackInfo || (pendingTrackInfoItem != null))? 0: 86400000L;
	    		
	    		// Load the saved playlist if it is no older than a day
	    		loadPlaylist(maxAge);
	    	}
	    	else {
	    		// This playlist is not expandable and is provided by the application
                PlaylistBuilder plb = new PlaylistBuilder(this);
	    	    
		        // A non-expandable list is built directly from the four resource arrays and shown
		        // at once, with no manager round trip.
		        playlist = plb.setName("Radio170906/radio_playlist_610289_137436_170906").addTracks(
		                            this, R.array.Radio170906_track_files, R.array.Radio170906_track_titles,
		                            R.array.Radio170906_track_descriptions, R.array.Radio170906_track_types)
                              .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
                              .setOwner(this.getClass().getName()).build();
                        
				updateListAdapter(listView);
	    	}
	    }
		else {
	    	// Without saved state, work out again whether the playlist is expandable
	    	boolean stateToRestore = (savedInstanceState != null);

	    	// With saved state, the restored flags are kept. Without it, expandability is worked
	    	// out again from the resources.
	    	if (!stateToRestore) {
		    	playlistExpandable =
		    	    Playlist.isExpandable(this, R.array.Radio170906_track_types, R.array.Radio170906_track_files);

		    	showRefresh = playlistExpandable;
	    	}
	    	
	    	if (Radio170906_PlaylistManager.isExpanding(this)) {
	    		showProgressIndicator();
	    	}
	    }
	    
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		final LinearLayout contentLayout =
            (LinearLayout) findViewById(R.id.contentLayout);
        
        LifecycleHelper.onCreate(this, contentLayout);
        
		ActivityHelper.init(this);
		
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) {
        	rotation = display.getRotation();
        }
	}
	
    /**
     * Sets up a context menu for track info, setting sounds or sharing with other applications.
     *
     * @param menu the context menu to configure.
     * @param view the view being clicked.
     * @param menuInfo contains the item index to play when clicked.
     */
	@Override
	public void onCreateContextMenu(final ContextMenu menu,
									final View view,
									final ContextMenu.ContextMenuInfo menuInfo) {
		// The row position becomes each item's id, and onContextItemSelected adds listOffset again
		// to reach the playlist index.
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Determine position in list from its index in the current page
		final int index = info.position + listOffset;
		
		// Verify index is valid
		if ((playlist != null) && playlist.isValidIndex(index)) { 
			AudioItem audioItem = playlist.getItem(index);
			
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
			    menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry needs both the flag and isNotTelephony(), which is the same test
			// startSetRingtone applies.
			if (ringtoneEnabled && isNotTelephony()) {
				menu.add(1, info.position, 0, 
				            R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, info.position, 0, 
							R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, info.position, 0, 
							R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, info.position, 0, 
							R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Managed dialogs are created once per id and then passed to onPrepareDialog before every
		// showing, so per-request work goes there. Dialog 2 shows track info, and dialog 3 is the
		// indeterminate progress shown while info is fetched.
		switch (id) {
	        case 0:
	        	
	        	dialog = DialogFactory.create(this);
	            
	            break;
	            
			case 2: {
				LayoutInflater li = LayoutInflater.from(this);

				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				
		        dialog = new AlertDialog.Builder(this)
		            .setTitle(R.string.track_info_dialog_title)
		        	.setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok, new Radio170906ClickListener(this))
		            .setOnCancelListener(new Radio170906CancelListener(this))
		            .create();
		    		
		        break;
			}
			
			case 3: {
		        ProgressDialog progressDialog = new ProgressDialog(this);

		        dialog = progressDialog;

		        progressDialog.setMessage(getString(R.string.getting_track_info));
		    	
		        progressDialog.setIndeterminate(true);

		        progressDialog.setOnCancelListener(new Radio170906TaskCancelListener(this));
		        
		        break;
			}
			
		    default: {
		    	dialog = super.onCreateDialog(id);
		    	
			    break;
		    }
		}
		
		return dialog;
	}
    
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
    	final MenuInflater supportMenuInflater = getSupportMenuInflater();
    	
        supportMenuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Without sharing, the share item is removed from the menu. With sharing, its provider is
        // given a share intent built now.
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            
            if (item != null) {
                final ShareActionProvider actionProvider = 
                    (ShareActionProvider) item.getActionProvider();
                
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");

                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
		    	
        supportMenuInflater.inflate(R.menu.default_options_menu, menu);
		    	
		// refreshItem is set only when refresh is shown, so showProgressIndicator can change its
		// action view. A pending progress request is replayed here.
		if (showRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (progressPending) {
				showProgressIndicator();
			}
		}
		else {
			refreshItem = null;
			
			menu.removeItem(R.id.refresh);
		}
    	
    	return super.onCreateOptionsMenu(menu);
    }
	
    /**
     * Frees resources when activity finished, cancelling any track info lookup.
     */
	@Override
	protected void onDestroy() {
	    LifecycleHelper.onDestroy(this);
	    
	    super.onDestroy();
        
		AudioService radio = audioService;

		// Cancelling the fetch and clearing the pending item means no result arrives for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		
        audioService = null;
        
        // Remove background image from memory
        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            
            backgroundView = null;
        }
	}    

    /**
     * Starts playback of user selected track.
     *
     * @param l reference to the ListView.
     * @param v the view inside the list.
     * @param position the index selected within the list.
     * @param id the row id of the selected item.
     */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int selectedIndex = position + listOffset;

		// A negative index would not be a playlist entry, so it is skipped.
		if (selectedIndex >= 0) {
			playTrack(selectedIndex);
		}
		
		super.onListItemClick(l, v, position, id);
	}
    
    /**
     * Handler for the Options menu selections: stop, refresh, share,
     * shuffle and repeat modes, and going to the current track.
     *
     * @param item the menu item selected.
     */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Shuffle entries and any entry this class does not know keep found false, so
		// UiHelper.handleMenuItem is asked next, then the superclass. The method returns true
		// whenever this class or UiHelper handled the item.
		boolean found = false;
		
	    switch (item.getItemId()) {
	        case R.id.stop: {
    			if(audioService != null) {
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                
	                startService(intent);
    			}
    			
    			found = true;
	
    			break;
	        }
	        
	        // The scroll position and track state are saved before the playlist is rebuilt, so the
	        // rebuilt list can scroll back to the same place.
	        case R.id.refresh: {
	            savePlayerState();
	            expandPlaylist();
	            
	            found = true;

	            break;
	        }
        
            case R.id.share: {
            	// Create and send the share intent to the system
            	Intent sendIntent = createShareIntent();

            	this.startActivity(sendIntent);

                found = true;
                
                break;
            }
            
            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                
                // found stays false after the mode is set, so UiHelper also gets the item.
                found = false;

                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                
                found = false;

                break;
            }
            
            // Without a playlist, the repeat choices set nothing and leave the item to UiHelper or
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    
                    found = true;
                }
                else {
                	found = false;
                }
                
                break;
            }
            
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    
                    found = true;
                }
                else {
                	found = false;
                }
                
                break;
            }
            
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    
                    found = true;
                }
                else {
                	found = false;
                }
                
                break;
            }
            
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                
                found = true;
                
                break;
            }
            
	        default: {
	        	found = false;
	        	
	        	break;
	        }
	    }
	    
	    if (!found && !UiHelper.handleMenuItem(this, item)) {
            // Don't yet know what to do with item, so forward to parent class
            found = super.onOptionsItemSelected(item);
        }
        else {
        	found = true;
        }
	        
		return found;
	}

    /**
     * Saves the list position and track state to restore the next
     * time activity is started.
     */
	@Override
	protected void onPause() {
	    LifecycleHelper.onPause(this);
		super.onPause();

		// The scroll position and player state are written to preferences on every pause, so
		// updateListAdapter can restore them later.
		savePlayerState();
		
		retainingInstance = false;
	}
	
	@Override 
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
        // Dialog 2 is filled only while showingTrackInfo is set and the layout exists. Each of the
        // artist, album, year, status and description sections is shown with its text, or hidden
        // with its heading and line when the text is empty.
        if (id == 2) {
        	if (showingTrackInfo && (trackInfoView != null)) {
        		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        		
        		if (titleText != null) {
        			if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
        				titleText.setText(trackInfoTitle);
        			}
        			else {
        				titleText.setText(getString(R.string.track_has_no_title));
        			}
        		}
        		
        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View artistLine = trackInfoView.findViewById(R.id.artist_line);
        		TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        		
        		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.VISIBLE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.VISIBLE);
        			}
        			if (artistText != null) {
        				artistText.setText(trackInfoArtist);
        				artistText.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.GONE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.GONE);
        			}
        			if (artistText != null) {
        				artistText.setVisibility(View.GONE);
        			}
        		}
        		
        		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        		View albumLine = trackInfoView.findViewById(R.id.album_line);
        		TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        		
        		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        			if (albumHeading != null) {
        				albumHeading.setVisibility(View.VISIBLE);
        			}
        			if (albumLine != null) {
        				albumLine.setVisibility(View.VISIBLE);
        			}
        			if (albumText != null) {
        				albumText.setText(trackInfoAlbum);
        				albumText.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
        			if (albumHeading != null) {
        				albumHeading.setVisibility(View.GONE);
        			}
        			if (albumLine != null) {
        				albumLine.setVisibility(View.GONE);
        			}
        			if (albumText != null) {
        				albumText.setVisibility(View.GONE);
        			}
        		}
        		
        		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        		View yearLine = trackInfoView.findViewById(R.id.year_line);
        		TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        		
        		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        			if (yearHeading != null) {
        				yearHeading.setVisibility(View.VISIBLE);
        			}
        			if (yearLine != null) {
        				yearLine.setVisibility(View.VISIBLE);
        			}
        			if (yearText != null) {
        				yearText.setText(trackInfoYear);
        				yearText.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
        			if (yearHeading != null) {
        				yearHeading.setVisibility(View.GONE);
        			}
        			if (yearLine != null) {
        				yearLine.setVisibility(View.GONE);
        			}
        			if (yearText != null) {
        				yearText.setVisibility(View.GONE);
        			}
        		}
        		
        		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        		TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        		
        		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        			if (shoutcastHeading != null) {
        				shoutcastHeading.setVisibility(View.VISIBLE);
        			}
        			if (shoutcastLine != null) {
        				shoutcastLine.setVisibility(View.VISIBLE);
        			}
        			if (shoutcastText != null) {
        				shoutcastText.setText(trackInfoShoutcast);
        				shoutcastText.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
        			if (shoutcastHeading != null) {
        				shoutcastHeading.setVisibility(View.GONE);
        			}
        			if (shoutcastLine != null) {
        				shoutcastLine.setVisibility(View.GONE);
        			}
        			if (shoutcastText != null) {
        				shoutcastText.setVisibility(View.GONE);
        			}
        		}
        		
        		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        		TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        		
        		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        			if (descriptionHeading != null) {
        				descriptionHeading.setVisibility(View.VISIBLE);
        			}
        			if (descriptionLine != null) {
        				descriptionLine.setVisibility(View.VISIBLE);
        			}
        			if (descriptionText != null) {
        				descriptionText.setText(trackInfoDescription);
        				descriptionText.setVisibility(View.VISIBLE);
        				
        				ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        				
        				// The saved scroll can only be applied after layout, so a task is posted
        				// to the scroll view instead of scrolling now.
        				if (scrollView != null) {
        					// Restore the scrolling once laid out
        					scrollView.post(new Radio170906ScrollTask(this, scrollView));
        				}
        			}
        		}
        		else {
        			if (descriptionHeading != null) {
        				descriptionHeading.setVisibility(View.GONE);
        			}
        			if (descriptionLine != null) {
        				descriptionLine.setVisibility(View.GONE);
        			}
        			if (descriptionText != null) {
        				descriptionText.setVisibility(View.GONE);
        			}
        		}
        	}
        }
        else if (id == 3) {
        	// Dialog 3 starts the fetch each time it is shown. Live streams use HtmlFetchTask on
        	// their URI, or post empty metadata when the URI equals lastHtml. Other items use
        	// AssetLoadTask for assets or StreamLoadTask for anything else.
        	AudioItem audioItem = pendingTrackInfoItem;
        	
        	if (audioItem != null) {
				if (audioItem.getTrackType().isLiveStream()) {
					// Get station information from the stream's status page
					if (isNewStatus(audioItem.getUri())) {
						pendingTrackInfoItem = audioItem;
						
						Radio170906MediaListener infoCallback = new Radio170906MediaListener(this, audioItem);
						
						HtmlFetchTask newTask = new HtmlFetchTask(infoCallback);
						
						trackInfoTask = newTask;
						
				    	newTask.execute(new String[] { audioItem.getUri() });
					}
					else {
        				postTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackInfoItem = audioItem;
					
					Radio170906InfoCallback infoCallback = new Radio170906InfoCallback(this, audioItem);
					
					if (audioItem.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(infoCallback);
						
						trackInfoTask = assetTask;
						
						try {
							String filename = audioItem.getUri();
							
							// Prepend the playlist folder if there is one
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							
							// A non-empty folder is put before the file name, so folder "radio"
							// and file "a.mp3" open "radio/a.mp3"; an empty or missing folder
							// opens the file name alone.
							String filepathToOpen = ((audioFolder != null) && !"".equals(audioFolder))
									? audioFolder + "/" + filename : filename;
							
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filepathToOpen) });
						}
						catch (IOException ie) {
							ie.printStackTrace();
							
							// Reset state and report the error
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Radio170906ErrorTask(this, audioItem));
							}
						}
					}
					else {
						StreamLoadTask streamTask = new StreamLoadTask(infoCallback);
						
						trackInfoTask = streamTask;
						
						streamTask.execute(new String[] { audioItem.getUri() });
					}
				}
        	}
        	else if (handler != null) {
        		// With no pending item there is nothing to fetch, so an error toast is posted.
        		handler.post(new Radio170906ErrorToast(this));
        	}
        }
	}
	
    @Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu); 
    }     
    
    /**
     * Reloads or re-expands an expandable playlist depending on its saved status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
		// An expanded status is expanded again, and a saved status is loaded if it is at most a
		// day old. Any other status, or a non-expandable playlist, triggers no reload here.
		if (this.playlistExpandable) {
			LifecycleHelper.onRestart();
			
			PlaylistStatus status = Radio170906_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
		        expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
		        loadPlaylist(86400000L);
			}
		}
    }
    
    @Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    	// Keep the saved list state to apply in onResume
		super.onRestoreInstanceState(savedInstanceState);
	   
		listState = savedInstanceState.getParcelable("listState");
    }
    
    /**
     * Restores the saved list scroll state.
     */
    @Override
    protected void onResume() {
    	super.onResume();

		// The saved list state is applied once and then cleared, so a later resume does not jump
		// back to it.
		if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            
            listState = null;
		}
        
        LifecycleHelper.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Flag that the instance is being retained across a configuration change
    	retainingInstance = true;
    	
        return super.onRetainNonConfigurationInstance();
    }    
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The list state is stored in the field as well as the bundle.
		listState = getListView().onSaveInstanceState();
		
		savedInstanceState.putParcelable("listState", listState);
		
    	if (pendingTrackInfoItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    	}
    	
    	savedInstanceState.putString("LastBad7Html", lastHtml);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    		    	
    	// The scroll offset is saved only while track info is showing and the dialog layout
    	// exists; otherwise the bundle gets no scroll key and onCreate reads the default 0.
    	if (showingTrackInfo) {
    		if (trackInfoView != null) {
            	final View trackInfoView = this.trackInfoView.findViewById(R.id.scrollview);
    		
            	if (trackInfoView != null) {
            		scrollY = trackInfoView.getScrollY();
    		    	
            		savedInstanceState.putInt("TrackInfoScrollY", scrollY);
    		    }
    	    }
    	}
    	
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);	    	
    		    	
    	savedInstanceState.putBoolean("StartProgressWhenActionReady",
    									progressPending);
    	
    	savedInstanceState.putBoolean("NeedRefreshAction",
    									  showRefresh);
    	
	    savedInstanceState.putBoolean("PlaylistIsExpandable",
	                                      playlistExpandable);
    		    	
        savedInstanceState.putString("StatusText", statusText);
    }
	    
    /**
     * Binds activity to the background audio playback service, registers the
     * broadcast receivers and refreshes the now playing state.
     */
    @Override
	protected void onStart() {
        super.onStart();    
        
        LifecycleHelper.onStart(this);
        
        UiHelper.updateActionBar(getSupportActionBar(), themeIndex);
        
        // The default play mode is read again on each start, so changed preferences take effect
        // when the screen comes back.
        this.sourceType = PodcastPreferences.getDefaultPlayMode(this);
        
        // bindRequested stops a second bind while the first is still pending. onStop resets both
        // flags, so the next start binds again.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            
            Intent intent = new Intent("com.dorvarel.qiraatalquran.audio.action.START", null, this, AudioService.class);
            
            intent.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
            
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is bound on every start and unbound on every stop; its connection
        // loads this screen's cache file.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        // onStop unregisters each receiver and sets it to null, so each one is created and
        // registered once per start.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
            
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new Radio170906$AudioServiceReceiver(this);
            
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
                new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new Radio170906$SetRingtoneReceiver(this);
            
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.dorvarel.qiraatalquran.Radio170906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            filter.addAction("com.dorvarel.qiraatalquran.Radio170906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvarel.qiraatalquran.Radio170906.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new Radio170906$PlaylistManagerReceiver(this);
            
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }
		
        // Once the receivers are in place, the controls are brought up to date in case the service
        // changed state while the screen was stopped.
        updateNowPlaying();
    }
	
	/**
     * Saves an expandable playlist, unbinds the service, unregisters the
     * receivers and clears cached views.
     */
    @Override
	protected void onStop() {
        super.onStop();
        
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable &&
        		(!Radio170906_PlaylistManager.isSavingOrExpanding(this))) {
        	savePlaylist();
        }
        
        if (metadataTask != null) {
            metadataTask.cancel(true);
            
            metadataTask = null;
        }
        
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the check; a bind still pending is bound.
        if (serviceConnected || bindRequested) {
            // Release from the activity, so can be stopped
            unbindService(audioConnection);
            
            serviceConnected = false;
            bindRequested = false;
        }
        
        // This unbind is unconditional because onStart always binds the cache service.
        unbindService(cacheConnection);
        
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            
            ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            
            playlistManagerReceiver = null;
        }
		
		// These cached views are cleared so they are looked up again after the screen restarts.
		titleView = null;
		seekBar = null;
		
		// Stop showing the refresh progress
		hideProgressIndicator();

        LifecycleHelper.onStop(this);
    }

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
		}
	} 
}
