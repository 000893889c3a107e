/*
 * Shows a fixed radio playlist and drives a separately running audio service through intents.
 * onStart binds the audio and cache services and registers three receivers, and onStop saves,
 * unbinds and unregisters them again. The playlist is built straight from resource arrays, or,
 * when expandable, loaded from a saved JSON file or expanded by a playlist manager service whose
 * results arrive through the playlist receiver. Play, pause, stop, previous and next go out as
 * service intents, while the service's broadcasts come back through the audio receiver, which
 * updates title, time and buttons through the package-private fields and methods here. Track
 * details are fetched by background tasks behind progress dialog 3 and shown in dialog 2, their
 * text fields kept in instance state across rotation.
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

public class Radio170899 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Shared by all instances and only read through refreshState.
	 */
	private static boolean enabled = true;
	/**
	 * One instance shared by all activities of this class; onCreate asks it for the "list" setting
	 * passed to the action bar setup.
	 */
	private static ThemeProvider actionBarHelper = new ThemeProvider();
	
	/**
	 * -1 means not yet looked up; onCreate fills it from UiHelper.getThemeIndex, and it then picks
	 * the action bar theme and the station name used in share text.
	 */
	int themeId = -1;

	private ImageView backgroundView = null;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; while null, showRefreshProgress only
	 * records progressPending.
	 */
	private MenuItem refreshItem = null;
	private BackgroundTask170899 playlistTask = null;
	/**
	 * The running track-info task; showTrackInfo clears it when a result is shown, and onDestroy
	 * cancels it.
	 */
	TrackInfoTask trackTask = null;
	
	/**
	 * The activity's own list. The playlist receiver replaces it on load or expansion, and it is
	 * matched against the service's list with isSameAs rather than by identity.
	 */
	Playlist playlist = null;
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, then cleared so it is
	 * applied once.
	 */
	private Parcelable listState = null;
	/**
	 * Added to every list position before it indexes the playlist, in clicks and in both context
	 * menu methods.
	 */
	private int listOffset = 0;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one already
	 * showing.
	 */
	private Toast toast = null;
	private boolean retainingConfig = false;
	
	// If the activity is stopped and user returns it has to bind to the service again
	boolean serviceBound = false; 
	// Keep track if service binding was initiated to avoid binding twice
	private boolean bindingPending = false;
	
	/**
	 * Decides whether the playlist comes from the manager service (load or expand) or straight
	 * from resources, and whether onStop saves it and onRestart reloads it; kept across rotation.
	 */
	private boolean playlistExpandable = false;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction = false;
	/**
	 * A refresh progress request made before the refresh item exists; onCreateOptionsMenu shows it
	 * once the item is found, and hideRefreshProgress drops it.
	 */
	private boolean progressPending = false;
	/**
	 * These three start false, so the ringtone, notification and alarm entries stay out of the
	 * context menu and their handlers do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Gates the share action in the options menu; while false the share item is removed.
	 */
	private boolean shareEnabled = false;
	/**
	 * One-shot request consumed by bindPlaylistAdapter once both the playlist and the service
	 * exist; onCreate sets it false.
	 */
	boolean autoPlayPending = false;
	boolean playbackStarted = false;
		
	// Handle track information popup
	private View trackInfoView = null;
	/**
	 * True while the track info dialog is up; it makes onPrepareDialog fill dialog 2, and on
	 * recreation it keeps the saved playlist from being refetched.
	 */
	boolean showingTrackInfo = false; 
	String trackInfoTitle = null;
	String trackInfoAlbum = null;
	String trackInfoArtist = null;
	String trackInfoYear = null; 
	String trackInfoShoutcast = null;
	String trackInfoDescription = null;
	/**
	 * The item whose details are being fetched. It is saved as a Parcelable so a rotation during
	 * the fetch restores it, and a restored value marks the activity as just reconnected.
	 */
	AudioItem pendingItem = null;
	/**
	 * volatile so a write from another thread is seen by the next read on the UI thread; isNewHtml
	 * compares a live item's URI against it to decide whether to fetch again.
	 */
	volatile String lastHtml = null;
	int trackInfoScrollY = 0;
	/**
	 * Display rotation read in onCreate; stays -1 if no default display is returned.
	 */
	private int rotation = -1;
	// Handle track information popup
	
	// Widgets for music controls
	private ImageButton playButton = null;	
	/**
	 * Buttons and text views are looked up lazily on first use; onStop and playTrack null
	 * titleView, and onStop nulls seekBar, so they are found again later.
	 */
	private ImageButton pauseButton = null;
	private ImageButton stopButton = null;
	private TextView titleView = null;
	TextView timeView = null;
	SeekBar seekBar = null;
	
	// On-going services
	AudioService audioService = null;
	/**
	 * Set by the cache connection while bound. When null, downloads and deletions are sent as
	 * intents to AudioCacheService instead of direct calls, and isCachedLocally answers false.
	 */
	AudioCacheService cacheService = null;
	boolean cacheServiceBound;
	
	// Receivers
	private Radio170899$AudioServiceReceiver audioReceiver = null;
	CacheStore loadTask = null;
	private Radio170899$PlaylistManagerReceiver playlistReceiver = null;
	private Radio170899$SetRingtoneReceiver ringtoneReceiver = null;
	
	/**
	 * Created with the activity, so it posts to the main thread's looper; track info results are
	 * shown through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Started when playback pauses and stopped on prepare, play and stop by the audio receiver.
	 */
	ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerCallback(this));
	/**
	 * Posted one second after updateNowPlaying finds the service playing this list.
	 */
	Runnable positionUpdater = new PositionUpdater(this);
	/**
	 * The audio connection is bound in onStart or playTrack and unbound in onStop; the cache
	 * connection is bound and unbound on every start and stop.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection170899(this); 
	private ServiceConnection cacheConnection = new CacheServiceConnection170899(this);
	
	// Strings which indicate state when music is not playing
	String statusText = null;
	
	/**
	 * Builds the "listening to" text for one item. For example, title "A", album "B", no artist
	 * and year "2000" gives "A (B, 2000)". A title taken from stream metadata gets the URI
	 * appended after a space. An empty title falls back to the URI alone. A null item, or an empty
	 * description, yields an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String currentTrackDesc = "";
		if (item != null) {
        	String trackTitle = item.getTitle();
        	if (trackTitle != null && trackTitle.length() > 0) {
        		currentTrackDesc = trackTitle;

        		String trackAlbum = item.getAlbum();
	            String trackArtist = item.getArtist();
	            String trackYear = item.getYear();
	            boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
	            boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
	            boolean hasYear = trackYear != null && trackYear.length() > 0;
	            if (hasAlbum || hasArtist || hasYear) {
	            	currentTrackDesc += " (";
	            	if (hasAlbum) {
	            		currentTrackDesc += trackAlbum;
	            		if (hasArtist) {
	            			currentTrackDesc += ", " + trackArtist;
	            		}
	            		
	            		if (hasYear) {
	            			currentTrackDesc += ", " + trackYear;
	            		}
	            	}
	            	else if (hasArtist) {
	            		currentTrackDesc += trackArtist;
	            		if (hasYear) {
	            			currentTrackDesc += ", " + trackYear;
	            		}
	            	}
	            	else if (hasYear) {
	            		currentTrackDesc += trackYear;
	            	}
	            	
	            	currentTrackDesc += ")";
	            } // if
	            
	            if (item.showsUri()) {
	            	if (currentTrackDesc.length() > 0) {
	            		currentTrackDesc += " ";
	            	}
	            	
	            	currentTrackDesc += item.getUri();
	            }
			}
			else {
			    String uri = item.getUri();
			    if (uri != null && uri.length() > 0) {
			        currentTrackDesc = item.getUri();
			    }
			}
		}

		return currentTrackDesc.length() > 0 ? getString(R.string.listening_to, currentTrackDesc) : "";
	} // describeTrack

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live track, and
	 * a phone radio for ringtones; any failure shows a long toast. Otherwise the item, folder and
	 * sound type go to SetRingtoneService, whose reply reaches the ringtone receiver.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// The (hopefully) external storage is mounted
			if (playlist != null) {
			    AudioItem item = null;
                if (playlist.isValidIndex(position)) {
            	    item = playlist.getItem(position);
                }
                
                if (item != null) {
                    // Live streams are refused for all three sound types.
                    if (item.getTrackType().isLiveStream()) {
                        // Can't set streaming audio as ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Do this in a background service
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        setRingtone.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
        	} // if
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} // if
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	} // setAsSound
	
	/**
	 * Asks the playlist manager to load the saved JSON file, passing the age limit through. The
	 * result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
	 * expansion. Callers pass 0 during rotation or while track info shows, and 86400000 ms, one
	 * day, otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadPlaylist = new Intent("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.action.LOAD", null, this, Radio170899_PlaylistManager.class);
		loadPlaylist.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170899_playlist.json");
		loadPlaylist.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylist);			
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, so the list view keeps its
	 * adapter. A null list view skips everything, including the auto-play check.
	 */
	void bindPlaylistAdapter(ListView lv) {
	    if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio170899));
			}
			else {
				// The cast assumes the existing adapter is the PlaylistAdapter created above.
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
            // Restores the first visible row and its pixel offset written by savePlaybackPosition;
            // with nothing saved both default to 0, the top of the list.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);		                
                getListView().setSelectionFromTop(index, top);                
            }
            
            // Plays track 0 only when the service is stopped, or paused on a different list. The flag
            // is cleared either way once playlist and service both exist, so auto-play happens at
            // most once.
            if (autoPlayPending && playlist != null && audioService != null) {
            	boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            	if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                	playTrack(0);
                }
                
                autoPlayPending = false;
            }
		}
	}
	
	// Show popup with track information
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Both are cleared before the dialog is shown, so a rotation after this point does not
		// restart the fetch: onCreate only treats a restored pendingItem as a fetch in progress.
		trackTask = null;
		pendingItem = null;
		if (handler != null) {
			// The poster runs later on the thread that owns the handler, whichever thread called
			// this method.
			handler.post(new TrackInfoPoster(this, item, metadata));
		}
	} // showTrackInfo
	
	// Fill the track information fields from the item and its stream metadata
	void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
		// empty() is compared by reference, so only that exact object counts as no metadata.
		// Example: item "Radio A" with song "Song B" gives a title of "Radio A", two line
		// separators, then "Song B"; an empty song title leaves just "Radio A".
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.getTitle();
			}
			
			// Five lines: online when status is non-zero, otherwise offline, then current and
			// unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
						: getString(R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
						metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
				.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(newline)
				.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(newline)
				.append(getString(R.string.metadata_bitrate, metadata.getBitrate())).toString();
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		
		// Artist, album and year are always cleared, so dialog 2 hides those rows for every item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	boolean isCachedLocally(String uri) {
		// True only while the cache service is bound, the URI is non-empty and a file exists at
		// the path the service gives for that URI.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}
	
	static boolean refreshState() {
		return enabled;
	}
	
	static RepeatMode getSavedRepeatMode() {
		// Returns OFF without reading the saved REPEAT_MODE preference.
		return RepeatMode.OFF;
	}
	
	// Hand the new playlist to the audio service, keeping the service's current track selected
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.prepare();
				// The playlist receiver assigns playlist before calling this, so here playlist is
				// normally newPlaylist itself. When the service holds another object, that list
				// must match newPlaylist by content, or the service is left untouched and nothing
				// is pushed.
				if (!oldList.isSameInstance(playlist)) {
					if (!oldList.isSameAs(newPlaylist)) {
						return;
					}
					
					// The old index is kept if it points at the service's current item; otherwise
					// the item is searched in the new list, first by equality and then by URI.
					// Example: current item X at old index -1, X at index 5 in the new list, so 5
					// becomes current; an index still -1 leaves the new list's own index.
					int index = oldList.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(oldList.getItem(index), audioService.getCurrentItem())) {
						// Look for the old item's location
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							index = newPlaylist.indexOf(oldItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(oldItem.getUri());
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
				
				// Runs for any non-null service playlist, including the same-instance case, so the
				// new list reports the service's play state.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			
			// Also reached when the service had no playlist yet, which gives it this one.
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}
	
	/**
	 * Sets the mode on the activity's list and on the service's list, which can be separate
	 * objects, and stores its name under PLAYLIST_MODE in the shared AudioActivity preferences;
	 * commit writes synchronously. The options menu passes a null message, so no toast is shown
	 * from there.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}

		Playlist current = (audioService != null ? audioService.getPlaylist() : null);
		if (current != null) {
			current.setPlaylistMode(mode);
		}
		
		// Save the new shuffle state
		SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Goes through the service's setRepeatMode rather than its playlist, then stores the name
	 * under REPEAT_MODE, the value onClick reads to cycle the repeat modes.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
	    if (audioService != null) {
	    	audioService.setRepeatMode(mode);
	    }
	    
	    if (playlist != null) {
	    	playlist.setRepeatMode(mode);
	    }

		// Save the new repeat state
		SharedPreferences prefs = getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Exactly one of the two buttons is visible: pause only when isPlaying is true and the service
	 * holds this playlist, otherwise play. A button missing from the layout is skipped.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
	    boolean showPause = false;
	    if (isPlaying) {
	        showPause = isPlayingThisPlaylist();
	    }
	    
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	} // updatePlayPauseButtons

	private boolean isNewHtml(String html) {
		// Null never counts as new, so an item with a null URI takes the no-fetch path in
		// onPrepareDialog.
		return (html != null && !html.equals(lastHtml));
	}
	
	/**
	 * Sets the current index, then reads the item from the list adapter at the same position. With
	 * no service nothing starts and only the index changes.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);	
		}
		
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				// Auto-resume is turned off, then the play intent carries the index for the
				// service to start from.
				audioService.setAutoResume(false);
				Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				start.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", position);
				startService(start);
				
				// updateNowPlaying only sets the title while titleView is null, so clearing it
				// makes the next refresh show the new track's text.
				titleView = null;

				// bindingPending stops onStart from binding a second time before the connection
				// reports back; when already bound, the screen is refreshed straight away.
				if (!serviceBound) {
				    // Persistent connection to the service is needed 
                    bindingPending = true;
                    bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
				}
                else {
                    updateNowPlaying();
                }
			} // if
		}
	} // playTrack
	
	private void showToast(String message) {
		// Null or empty messages are ignored; the toast is created once and then only its text
		// changes.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
								
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	} // showToast

	void setTimeText(String time) {
		// Looked up on first use because the time view lives in the inflated controls footer and
		// is dropped again in onStop.
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeView != null) {
			timeView.setText(time);
		}
	} // setTimeText
		
	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException. setAsSound is only called with those three.
	 */
	private String getSoundTypeName(int type) {
	    String soundTypeName = "";
	    switch (type) {
	    case RingtoneManager.TYPE_RINGTONE:
	        soundTypeName = getString(R.string.ringtone);
	        break;
	        
	    case RingtoneManager.TYPE_NOTIFICATION:
	        soundTypeName = getString(R.string.notification_sound);
	        break;
	        
	    case RingtoneManager.TYPE_ALARM:
	        soundTypeName = getString(R.string.alarm_sound);
	        break;
	        
	    default:
	        throw new IllegalArgumentException("Invalid type: " + type);	        
	    }
	    
	    return soundTypeName;
	} // getSoundTypeName
	
	final void setTrackTitle(String title) {
		// The text is stored even when no title view exists, because statusText is saved across
		// rotation and compared with the no_track string by both receivers.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}		
	}

	/**
	 * Builds an empty named playlist with the current playback mode and repeat off, publishes it
	 * statically for the manager, and asks the manager to fill it from the four track resource
	 * arrays and save it to the JSON file. The result comes back as PLAYLIST_EXPANDED or ERROR to
	 * the playlist receiver.
	 */
	final void expandPlaylist() {
		Intent expandPlaylist = new Intent("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio170899_PlaylistManager.class);
				
		// The shuffle and repeat modes are set on the new playlist
		Playlist newPlaylist = new PlaylistBuilder(this)
			.setName("Radio170899/radio_playlist_610289_137436_170899")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(getPlaybackMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (newPlaylist != null) {
			// Make the playlist available statically to the service
			Radio170899_PlaylistManager.setCurrentPlaylist(newPlaylist);
				
			expandPlaylist.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILES_RES_ID", R.array.Radio170899_track_files);
			expandPlaylist.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio170899_track_titles);
            expandPlaylist.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio170899_track_descriptions);
			expandPlaylist.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio170899_track_types);
			expandPlaylist.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170899_playlist.json");			
			expandPlaylist.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			// Let the background service build the list
			startService(expandPlaylist);

			// Shown at once if the refresh item exists, otherwise deferred until the options menu
			// is created.
			showRefreshProgress();
		}
		else {
			// When no playlist can be built, the existing list is rebound so the screen still
			// shows the current data.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// Display current data
			bindPlaylistAdapter(getListView());	
		}
	}
	
	/**
	 * Priority: the activity's playlist, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	final PlaylistMode getPlaybackMode() {
		PlaylistMode mode = null;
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

	private void savePlaybackPosition() { 
		// Save current position in list
		final ListView lv = getListView();
	    // Stores the first visible row and its top edge in pixels. Example: row 12 scrolled 30 px
	    // above the list top stores index 12 and top -30, which setSelectionFromTop in
	    // bindPlaylistAdapter restores.
	    int index = lv.getFirstVisiblePosition();
        View v = lv.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
            	editor.putInt("listIndex", index);
    		    editor.putInt("listTop", top);
    		    
    		    // Player state and current track are stored only when a playlist exists; the
    		    // scroll values are stored either way.
    		    if (playlist != null) {
	    		    editor.putString("playerState", playlist.getPlayerState().name());
	    		    editor.putInt("currentTrack", playlist.getCurrentIndex());
    		    }
    		    
    		    editor.commit();
        	}
        }
	}
	
	final boolean isPlayingThisPlaylist() {
		// Compares content with isSameAs rather than identity, so a reloaded copy of the same list
		// still counts as this playlist.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having telephony; only an explicit PHONE_TYPE_NONE
		// blocks ringtones.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); 
	} // hasTelephony

	/**
	 * Text priority: the service's now-playing text (unless it is no_track) plus the URI for items
	 * that show it, then a description of this playlist's current item, then the station name.
	 * Example: now playing "A" with URI shown gives "Listening to"-style text for "A" followed by
	 * a space and the URI.
	 */
	private Intent buildShareIntent() {
		String shareText = "";
    	// This branch uses whatever track the service has, even when it belongs to another
    	// playlist.
    	if (audioService != null && audioService.hasCurrentTrack()) {
	        String currentTrackTitle = audioService.getNowPlayingText();
	        if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
	        		!currentTrackTitle.equals(getString(R.string.no_track))) {
	            shareText = getString(R.string.listening_to, currentTrackTitle);
	        }
	        
	        AudioItem currentItem = audioService.getCurrentItem();
	        if (currentItem != null && currentItem.showsUri()) {
	            if (shareText.length() > 0) {
	            	shareText += " ";
	            }
	            
	            shareText += currentItem.getUri();
	        } // if
		} // if
    	else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		shareText = describeTrack(playlist.getCurrentItem());
    	}

    	if (shareText.length() == 0) {
    	    shareText = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
    	}
    	
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
	} // buildShareIntent
	
	private void showRefreshProgress() {
		// Put progress bar in action bar
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
		    // Remembered so that onCreateOptionsMenu shows the progress once the item exists.
		    progressPending = true;
		}
	} // showRefreshProgress

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		
		// Also cleared when no item exists, so a later menu creation does not show stale progress.
		progressPending = false;
	}
	
	final void updateNowPlaying() {
		// Does nothing unless the service holds this playlist, so another list's playback never
		// changes this screen.
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					// The title is refreshed only when titleView is null, after onStop or
					// playTrack; otherwise it is left to the text broadcasts.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentTime = audioService.getPosition();
					// -1 means the service has no position, shown as 0:00.
					if (currentTime != -1) {
						setTimeText(TimeFormatter.format(currentTime));
					}
					else {
						setTimeText("0:00");
					}
					
					// Posted once, one second later, and only when the time view has already been
					// looked up.
					if (audioService.isPlaying() && timeView != null) {
						// Need to update time display
						timeView.postDelayed(positionUpdater, 1000);
					}	
				} // if
				else {
					setTimeText("0:00");
				} // else
				
				updatePlayPauseButtons(audioService.isPlaying());
			} // if
		}
	} // updateNowPlaying

	final void savePlaylist() { 
		// Publishes the current playlist statically, then asks the manager to write it to the same
		// JSON file the load reads; the PLAYLIST_SAVED reply is ignored by the receiver.
		Intent savePlaylist = new Intent("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.action.SAVE", null, this, Radio170899_PlaylistManager.class);
		savePlaylist.putExtra("com.dorvarel.qiraatalquran.PlaylistManager.extra.FILENAME", "Radio170899_playlist.json");			
		
		// Make the playlist available statically to the service
		Radio170899_PlaylistManager.setCurrentPlaylist(playlist);
		
		// Let the background service save the list
		startService(savePlaylist);
	} // savePlaylist

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
	    LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }
    
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play pushes this playlist into the service and starts at its current index, or index
			// 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    start.putExtra("com.dorvarel.qiraatalquran.extra.TRACK_INDEX", index);
                    start.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);
					startService(start);
				} // if
			} // if
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} // else if
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} // else if
			else if (id == R.id.prev) {
				// When the service holds this list it changes track; otherwise only the local
				// current index moves and the list redraws, with nothing played.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.moveToPrevious();						
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
					}
				}
			} // else if
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
					    playlist.moveToNext(TrackAdvanceReason.MANUAL);						
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
					}
				}
			} // else if
			else if (id == R.id.indicator_shuffle_box) {
				// Toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL.
				boolean isEnabled = (getPlaybackMode() == PlaylistMode.SEQUENTIAL);
				if (isEnabled) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}				
			} // else if
			else if (id == R.id.indicator_repeat_box) {
			    // Cycles the saved value OFF to ONE_TRACK to ALL_TRACKS and back to OFF; valueOf
			    // throws if the stored string names no constant, and a value not listed leaves the
			    // mode unchanged.
			    RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity", MODE_PRIVATE)
			    		.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;									
				}
			} // else if
		} // if
	} // onClick

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {		
		// The item id is the list position and the group id picks the action; onCreateContextMenu
		// here adds only groups 1, 2, 3, 4 and 6.
		boolean handled = true;
		
	    switch (item.getItemId()) {
	    case -1:
	        handled = super.onContextItemSelected(item);
	        break;
	        
	    default:
        	// listOffset is added back because onCreateContextMenu stores the raw adapter position
        	// as the item id.
        	int position = listOffset + item.getItemId();
	        switch (item.getGroupId()) {
	        case 1:
	            // The Set as ringtone item was selected
	            if (ringtoneAllowed) {
	                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	    	
	        case 2:
	            // The set as notification sound item was selected
	            if (notificationAllowed) {
	                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        
	        case 3:
	            // The set as alarm item was selected
	            if (alarmAllowed) {
	                setAsSound(position, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	            
	        case 4:
	            // The share item was selected
	            if (shareAllowed) {
	                String shareText = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            shareText = describeTrack(selectedItem);
                            // An item with no title and no URI describes as empty text, so the
                            // station name is shared instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
                            }
                            
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } // if
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } // if
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } // else
                    
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
	            } // if
	            break;
	            
	        case 6:
                // The track info item was selected
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.getTrackType().isLiveStream();
                        
                        // Cache the selected item in case the screen is rotated
                        pendingItem = selectedItem;
                        
                        showDialog(3);
                    }
                } // if
                break;
                
            case 11:
                // The download cached item was selected
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Live streams and non-downloadable items are ignored. Cases 11 and 12 differ
                    // only in the last downloadFile argument and the AUTOPLAY extra sent when the
                    // cache service is not bound.
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        // Download the selected item and start playback
                        if (!selectedItem.getTrackType().isLiveStream()) {                                            
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.getUri(), false, true);
                            }
                            else {
                                // Send our intent to the cache service to make it start downloading
                                Intent cacheFile = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheFile.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", selectedItem.getUri());
                                cacheFile.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", true);
                                startService(cacheFile);
                            }
                        } // if
                    } // if
                } // if
                break;
  
            case 12:
                // The download cached item was selected
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        // Download the selected item without starting playback
                        if (!selectedItem.getTrackType().isLiveStream()) {                                            
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.getUri(), false, false);
                            }
                            else {
                                // Send our intent to the cache service to make it start downloading
                                Intent cacheFile = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheFile.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", selectedItem.getUri());
                                cacheFile.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
                                startService(cacheFile);
                            }
                        } // if
                    } // if
                } // if
                break;
                
            case 13:
                // The cancel download item was selected
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.getUri());
                    } // if                           
                } // if
                break;

            case 14:
                // The play audio item was selected
                playTrack(position);
                break;
                
            case 15:
                // The start playback item was selected
                playTrack(position);
                break;
                
            case 16:
                // The pause playback item was selected
                if (audioService != null) { 
                    // Pause and stop act only when the service holds this playlist and the
                    // selected row is its current track.
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
                
            case 17:
                // The stop playback item was selected
                if (audioService != null) { 
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean listUpdated = false;
                    // The current row of the playing list also has its player released; any other
                    // row only has its cache progress reset, and only while the cache service is
                    // bound. The list redraws only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.updatePlaylist();
                        audioService.setAutoResume(false);
                        audioService.releasePlayer();
                        listUpdated = true;
                        
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);                                           
                        } // if
                    } // if
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);                                            
                        listUpdated = true;
                    } // else if
                    
                    if (listUpdated) {
                        // Update the playlist to make it show the new state
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } // if
                    } // if
                }
                break;
                
            case 19:
                // The uncache item was selected
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            // Deletes directly through the bound cache service, or by a DELETE
                            // intent otherwise.
                            cacheService.deleteItem(selectedItem.getUri());
                        }
                        else {
                            Intent uncache = new Intent("com.dorvarel.qiraatalquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            uncache.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", selectedItem.getUri());
                            startService(uncache);                                        
                        }
                    } // if
                } // if
                break;

	        default:
	            handled = super.onContextItemSelected(item);
	            break;
	        } // switch
	        break;
	    } // switch
	    

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
        // Inflate the footer   
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
            // the lookups below rely on.
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                // This should collapse the view to zero height
                stub.setVisibility(View.GONE);
            }
            else {
            	TextView titleField = (TextView)v.findViewById(R.id.track_title);
            	if (titleField != null) {
            		// An unparseable colour keeps the layout's default text colour.
            		try {
            			int color = ColorParser.parse("#bebebe");
            			titleField.setTextColor(color);
            		}
            		catch (IllegalArgumentException e) {
            			// Keep the default text color
            		}
            	}
            } // else
        } // if

        // Get the widgets which will be making calls to the service (some of them may be 
        // hidden)
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null) {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }
        
        if (stopButton != null) {
        	stopButton.setOnClickListener(this);
        }
        
        if (themeId == -1) {
            themeId = UiHelper.getThemeIndex(this);
        }
        
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
	        UiHelper.setupActionBar(bar, false, actionBarHelper.get(this, "list"));
            UiHelper.applyTheme(this, bar, themeId);
        }

		ListView lv = getListView();
        registerForContextMenu(lv);        
        
    	backgroundView = (ImageView)findViewById(R.id.background_image);
    	if (backgroundView != null) {
   			ImageLoader.loadImage(backgroundView, getResources(), R.drawable.radio170899_background_image);
    	}
    	
    	View frosting = findViewById(R.id.background_frosting);
    	if (frosting != null) {
    		frosting.setBackgroundColor(2134061875);
    	}            

		// Set when a track-info fetch was under way at save time; it then keeps the saved playlist
		// from being refetched.
		boolean justReconnected = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            String msg = "got mLastBad7Html: " + lastHtml;
            
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                justReconnected = true;
            }
 
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); 
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text also puts it back into the title view.
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         } // if

        autoPlayPending = false;
        
        // With the manager idle, an expandable list is loaded from the saved file and a plain one
        // is built from resources and bound at once. With the manager busy, playlist stays null
        // until the receiver delivers the result.
        if (!Radio170899_PlaylistManager.isLoadingOrExpanding(this)) {
        	// The service is not running, load the playlist synchronously
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio170899_track_types, R.array.Radio170899_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		
        		long maxAgeMillis = 0;
				if (justReconnected || showingTrackInfo) {
				    // Don't download a new playlist while the screen is being rotated or the track information is showing
				    maxAgeMillis = 0;
				}
				else {
				    // Reload the saved playlist when it is older than a day
				    maxAgeMillis = 86400000L;
				}
        		
        		loadPlaylist(maxAgeMillis);
        	}
        	else {
        		// Build the playlist from the resource arrays
        		playlist = new PlaylistBuilder(this)
        			.setName("Radio170899/radio_playlist_610289_137436_170899")
        				.addTracks(this, R.array.Radio170899_track_files, R.array.Radio170899_track_titles, R.array.Radio170899_track_descriptions, R.array.Radio170899_track_types)
        				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
        				.setPlaylistMode(getPlaybackMode())
        				.setRepeatMode(RepeatMode.OFF)
        				.setOwner(getClass().getName())
        				.build();

        		bindPlaylistAdapter(lv);       		   		
        	} // else			
        }
        else {
    		// On a fresh start the flags are computed here; after recreation they were already
    		// restored from the bundle.
    		if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, R.array.Radio170899_track_types, R.array.Radio170899_track_files);
    			needRefreshAction = playlistExpandable;
    		}
    		
        	if (Radio170899_PlaylistManager.isExpanding(this)) {
        		// A playlist is being loaded
        		showRefreshProgress();
        	}
        }

        // Volume keys will control the stream we're playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        ActivityHelper.init(this);
        
		// Determine initial device's rotation using window rotation
        WindowManager wmgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wmgr.getDefaultDisplay();
        if (display != null) {
        	// Kept for comparison with the window rotation; stays -1 if no display is returned.
        	rotation = display.getRotation();
        }
	} // onCreate

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	// The menu items carry info.position without listOffset, and onContextItemSelected adds it
    	// back.
    	int position = listOffset + info.position;
    	if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				
				// Track info is offered only when the row has an item; the other entries are added
				// for any valid index.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} // if
			else {
			    menu.setHeaderTitle(R.string.audio_context_menu_title);
			} // else
    		
			// Unlike notification and alarm, the ringtone entry also needs telephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);			
			}
			
			if (notificationAllowed) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
			    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
    	} // if		
	} // onCreateContextMenu
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dlg = null;
	    // Managed dialogs are created once here and refilled in onPrepareDialog every time they
	    // are shown.
	    switch (id) {
	    case 0:
	        dlg = DialogFactory.create(this);
	        break;
	    
	    // Track information
	    case 2:
	        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
	        // read its scroll position.
	        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        dlg = new AlertDialog.Builder(this)
	            .setTitle(R.string.track_info_dialog_title)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new TrackInfoOkListener170899(this))
	            .setOnCancelListener(new TrackInfoCancelListener170899(this))
	            .create();
	        break;
	        
	    case 3:
            // Only the spinner is built here; the fetch itself starts in onPrepareDialog for id 3.
            dlg = new ProgressDialog(this);
            ((ProgressDialog)dlg).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dlg).setIndeterminate(true);
            dlg.setOnCancelListener(new ProgressCancelListener170899(this));
            break;
	    	
	    default:
	        dlg = super.onCreateDialog(id);
	        break;
	    }
	    
	    return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action gets an intent built at menu creation time and keeps its history in
        // share_history.xml.
        if (shareEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
	            if (actionProvider != null) {
	            	actionProvider.setShareHistoryFileName("share_history.xml");
	                actionProvider.setShareIntent(buildShareIntent());
	            }
        	}
		}
		else {
			// Hide the share action
		    menu.removeItem(R.id.share);
		}
        
        /* Include the standard run-time submenu items */
        inflater.inflate(R.menu.default_options_menu, menu);
        // Keep pointer to the refresh button so progress can be shown or hidden
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
		    menu.removeItem(R.id.refresh);
		}

	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
	    LifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		// Cancels the track task with interruption and drops the item and service references, so
		// no result handling starts after destruction.
		AudioService scanUtilsService = audioService;

		if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
		
		pendingItem = null;
		
		audioService = null;
        
        // Releases the background image and drawable so they are not held by the destroyed view.
        if (backgroundView != null) {
        	backgroundView.setImageDrawable(null);
        	backgroundView.setBackgroundDrawable(null);
        	backgroundView = null;
        }		
	} // onDestroy

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = listOffset + position;
		// Negative indexes are ignored and only the superclass handler runs.
		if (index >= 0) {
			playTrack(index);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first so that rebinding after the expansion returns to
			// the same rows.
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
			
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			// The shuffle cases leave handled false, so the item is still offered to
			// UiHelper.handleMenuItem and then the superclass.
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			// Repeat items count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);				
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);				
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);				
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			
			// This item always ends with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();				
			handled = true;
			break;
			
		default:
		    break;
		} // switch

        /* Handle item selection */
		if (!handled) {
		    handled = UiHelper.handleMenuItem(this, item);
		}
		
		if (!handled) {
		    handled = super.onOptionsItemSelected(item);
		}

		return handled;
	} // onOptionsItemSelected	

	@Override
	protected void onPause() {
	    LifecycleHelper.onPause(this);
        super.onPause();
        
        // Saved on every pause so bindPlaylistAdapter can restore the scroll position after a
        // reload.
        savePlaybackPosition();
        retainingConfig = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case 2:
            // Fills dialog 2 only while showingTrackInfo is set. Each optional field shows its
            // heading, divider and text when non-empty and hides all three otherwise; a missing
            // title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textField = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textField != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textField.setText(trackInfoTitle);
                    }
                    else {
                        textField.setText(getString(R.string.track_has_no_title));
                    } 
                } // if
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textField = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoArtist);
                        textField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                } // else
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textField = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoAlbum);
                        textField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                } // else
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textField = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoYear);
                        textField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                } // else
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoShoutcast);
                        textField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                } // else
                
                View aboutHeading = trackInfoView.findViewById(R.id.description_heading);
                View aboutLine = trackInfoView.findViewById(R.id.description_line);
                textField = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (aboutHeading != null) {
                        aboutHeading.setVisibility(View.VISIBLE);
                    }
                    if (aboutLine != null) {
                        aboutLine.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoDescription);
                        textField.setVisibility(View.VISIBLE);

                        ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // View.post runs the runner on a later pass of the UI queue, after
                            // this setup has finished.
                            scroller.post(new ScrollToBottomRunner(this, scroller));
                        }
                    }
                }
                else {
                    if (aboutHeading != null) {
                        aboutHeading.setVisibility(View.GONE);
                    }
                    if (aboutLine != null) {
                        aboutLine.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                } // else
            } // if
            break;
            
        case 3:
            if (pendingItem != null) {
                AudioItem selectedItem = pendingItem;
                boolean isLive = selectedItem.getTrackType().isLiveStream();
                // Live items start an HTML fetch only when their URI differs from lastHtml; a
                // repeated or null URI shows the dialog at once with empty metadata.
                if (isLive) {
                	if (isNewHtml(selectedItem.getUri())) {
        				pendingItem = selectedItem;
        				
						ItemPlaybackCallback callback = new ItemPlaybackCallback(this, selectedItem);
						HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
						trackTask = htmlTask;
						htmlTask.execute(selectedItem.getUri());
                	}
                	else {
                		showTrackInfo(selectedItem, TrackMetadata.empty());
                	}
                }
                else {
                    // Track info is obtained on a background thread to avoid blocking the UI thread
                    pendingItem = selectedItem;
                    TrackInfoDownloadCallback callback = new TrackInfoDownloadCallback(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(callback);
                        trackTask = assetTask;
                        
                        try {
                            // Assets are opened inside the playlist folder. Example: folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // uses the URI alone.
                            String assetFile = selectedItem.getUri(); 
                            String assetFolder = (playlist != null ? playlist.getFolder() : null);
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFile = assetFolder + "/" + assetFile;
                            }
                            
							assetTask.execute(getAssets().openFd(assetFile));
						} 
                        catch (IOException e) {
							e.printStackTrace();
							
	                        // A missing asset clears both fields so no fetch is thought to be
	                        // running, then the error is reported through the handler.
	                        trackTask = null;
	                        pendingItem = null;
							if (handler != null) {
								handler.post(new IoErrorPoster(this, selectedItem));
							}
						} // catch
                    } // if
                    else {
                        StreamLoadTask streamTask = new StreamLoadTask(callback);
                        trackTask = streamTask;
                        streamTask.execute(selectedItem.getUri());
                    } // else
                } // else
            } // if
            else if (handler != null) {
            	handler.post(new NoItemPoster(this));
            }
            break;
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react: EXPANDED rebuilds the list, SAVED reloads it if the
		// file is under one day old, and any other stored status does nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus loadState = Radio170899_PlaylistManager.getStoredStatus(this);
			if (loadState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (loadState == PlaylistStatus.SAVED) {
				// The playlist has been created and saved, load it from internal storage	 
				loadPlaylist(86400000L);
			}
		}
	} // onRestart

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleHelper.onResume(this);
	}
	
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The same state goes both into the field and the bundle; onRestoreInstanceState reads it
		// back under listState.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);		
		// Written only when a fetch is pending, so a restore without it sees null and treats the
		// activity as not reconnected.
		if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll offset is refreshed only while the dialog shows; otherwise the last recorded
	    // value is saved.
	    if (showingTrackInfo && trackInfoView != null) {
	        View scroller = trackInfoView.findViewById(R.id.scrollview);   
	        if (scroller != null) {
	            trackInfoScrollY = scroller.getScrollY();
	            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
	    }
	    
	    outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear); 
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", trackInfoDescription);
	    outState.putBoolean("StartProgressWhenActionReady", progressPending);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    
	    outState.putString("StatusText", statusText);	        
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		UiHelper.updateActionBar(getSupportActionBar(), themeId);

		playerMode = PodcastPreferences.getDefaultPlayMode(this);
				
		// Binding is skipped while a bind from playTrack or an earlier start is still pending, so
		// the connection is not bound twice.
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent i = new Intent("com.dorvarel.qiraatalquran.audio.action.START", null, this, AudioService.class);        		
            i.putExtra("com.dorvarel.qiraatalquran.extra.PLAYER_TYPE", 3);		
			
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		} // if
		// The cache service is bound while the activity is started; its connection requests this
		// activity's cache file.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Receivers are null after onStop, so each start registers a fresh set that the matching
		// onStop removes.
		if (audioReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.broadcast.STATE_CHANGED");
	        filter.addAction("com.dorvarel.qiraatalquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED");
	        filter.addAction("com.dorvarel.qiraatalquran.broadcast.TRACK_CHANGED");
	        filter.addAction("com.dorvarel.qiraatalquran.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new Radio170899$AudioServiceReceiver(this);
	        if (audioReceiver != null) {
	        	registerReceiver(audioReceiver, filter);
	        }
		} // if
		
		if (ringtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new Radio170899$SetRingtoneReceiver(this);
	        if (ringtoneReceiver != null) {
	            registerReceiver(ringtoneReceiver, filter);
	        }		    
		} // if
		
		if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.dorvarel.qiraatalquran.Radio170899.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new Radio170899$PlaylistManagerReceiver(this);
	        if (playlistReceiver != null) {
	        	registerReceiver(playlistReceiver, filter);
	        }		    
		} // if
		
		// Brings title, time and buttons in line with the service for broadcasts missed while
		// stopped.
		updateNowPlaying();		
	} // onStart

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Save the playlist unless it is already being saved
			if (!Radio170899_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();					
			}
		}
		
		if (playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}
				
		// A pending bind counts too, since bindService was already called for it.
		if (serviceBound || bindingPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingPending = false;
		}
		// Unbound on every stop, pairing with the bind made on every start.
		unbindService(cacheConnection);
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
		    unregisterReceiver(ringtoneReceiver);
		    ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulled so the views are looked up again after a restart; clearing titleView also makes
		// updateNowPlaying reset the title.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);		
	} // onStop

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
} // class Radio170899
