package com.dorvarel.qiraatalquran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a screen's Playlist with a MediaPlayer. Screens bind to it for its state and
 * hand it their list; they send it the get*Action() intents to play, pause, stop, skip (next) and
 * rewind (previous). It keeps the list's current index and playback state in step with the player,
 * and broadcasts its state, position, now-playing text, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	static final String EXTRA_TRACK_INDEX = "com.dorvarel.qiraatalquran.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.dorvarel.qiraatalquran.extra.PLAYER_TYPE";
	private static final String ACTION = "com.dorvarel.qiraatalquran.audio.action.";
	private static final String BROADCAST = "com.dorvarel.qiraatalquran.broadcast.";
	private static final String EXTRA = "com.dorvarel.qiraatalquran.extra.";
	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL = "playback";
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	private final Handler handler = new Handler();
	private final Runnable positionUpdate = new Runnable() {
		@Override
		public void run() {
			Intent intent = newBroadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
			sendBroadcast(intent);
			handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
		}
	};

	PlaybackState playbackState = PlaybackState.Stopped;
	AudioPlayer player;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper focusHelper;

	private Playlist playlist;
	/** The track the player holds, or held until it stopped; null when no track is left. */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/** Set when the focus was lost for a while: the service resumes when it comes back. */
	private boolean autoResume;
	/** The PLAYER_TYPE the screens bind and play with, reported with STATE_CHANGED. */
	private int playerType;

	@Override
	public void onCreate() {
		focusHelper = new AudioFocusHelper(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Screens bind with START, or with the PLAY intent that they have also started the service
		// with, which onStartCommand plays.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action))
				playFromStart(intent);
			else if (getPauseAction().equals(action))
				pause(true);
			else if (getStopAction().equals(action))
				stop();
			else if (getSkipAction().equals(action))
				skip();
			else if (getRewindAction().equals(action))
				rewind();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getSkipAction() {
		return ACTION + "SKIP";
	}

	public String getRewindAction() {
		return ACTION + "REWIND";
	}

	public String getNextAction() {
		return getSkipAction();
	}

	public String getPreviousAction() {
		return getRewindAction();
	}

	/**
	 * The PLAYER_TYPE that STATE_CHANGED reports.
	 */
	int getPrimaryKind() {
		return playerType;
	}

	/**
	 * The audio stream that the player plays on and takes the focus of.
	 */
	int getSecondaryKind() {
		return AudioManager.STREAM_MUSIC;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Holds the list itself: the screens go on reading and changing this very object.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Applies the list just handed over: it takes the service's playback state and, when it has no
	 * current track, the service's track, so that the screens' adapters mark the row that plays.
	 */
	public void updatePlaylist() {
		if (playlist == null)
			return;
		if (playlist.getCurrentIndex() == -1 && currentItem != null)
			playlist.setCurrentIndex(playlist.indexOf(currentItem));
		playlist.setPlaybackState(playbackState);
	}

	/**
	 * Sets the repeat mode of the list the service holds.
	 */
	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null)
			playlist.setRepeatMode(mode);
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Screens turn this off before they play, pause or stop, so that the service does not undo
	 * what the user asked for when the audio focus comes back.
	 */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * Returns true while a live stream plays.
	 */
	public boolean isStreaming() {
		return isPlaying() && currentItem != null && currentItem.getTrackType().isLiveStream();
	}

	/**
	 * Returns true while the player holds a track: preparing, playing or paused.
	 */
	public boolean hasCurrentTrack() {
		return player != null;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * Returns the position in the track in milliseconds, or -1 when there is none.
	 */
	public int getPosition() {
		return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	String getTrackTitle() {
		if (currentItem == null)
			return "";
		String title = currentItem.getTitle();
		return title != null && title.length() > 0 ? title : currentItem.getUri();
	}

	/**
	 * Plays the track at TRACK_INDEX of the list: its current track when the intent names none,
	 * and the first when the list has none. If the player holds that track already, or there is no
	 * list, the held track goes on, or resumes when paused.
	 */
	void playFromStart(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (playlist != null && playlist.size() > 0) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
			playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
			if (player == null || !AudioItem.isSame(playlist.getCurrentItem(), currentItem)) {
				playCurrent();
				return;
			}
		}
		if (isPaused())
			onPrepared(player);
	}

	/**
	 * Plays the URL of the intent's data on its own, outside the list.
	 */
	void playUrl(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null)
			play(new AudioItem(uri.toString(), "", "", Track.FILE, null, null, null), null);
	}

	/**
	 * Resumes the paused track.
	 */
	void playIfPaused(Intent intent) {
		if (isPaused())
			onPrepared(player);
	}

	void pauseIfPlaying() {
		if (isPlaying())
			pause(true);
	}

	/**
	 * Pauses a playing track. A pause that the user asks for is not undone when the audio focus
	 * comes back; a pause for a short loss of focus is.
	 */
	void pause(boolean byUser) {
		if (!isPlaying())
			return;
		player.pause();
		autoResume = !byUser;
		setPlaybackState(PlaybackState.Paused);
		onPlayPause();
	}

	void stop() {
		autoResume = false;
		releasePlayer();
		onPlayStop();
	}

	/**
	 * Stops playback now and releases the player, so that its file can be cancelled or deleted.
	 */
	public void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
			onPlaybackReset();
		}
		setPlaybackState(PlaybackState.Stopped);
	}

	/**
	 * Plays the list's next track (NEXT).
	 */
	void skip() {
		if (playlist != null) {
			playlist.moveToNext(TrackAdvanceReason.MANUAL);
			playCurrent();
		}
	}

	/**
	 * Plays the list's previous track (PREVIOUS).
	 */
	void rewind() {
		if (playlist != null) {
			playlist.moveToPrevious();
			playCurrent();
		}
	}

	/**
	 * Plays the list's current track; when the list has none, playback stops with no track left.
	 */
	private void playCurrent() {
		if (playlist.getCurrentIndex() != -1) {
			play(playlist.getCurrentItem(), playlist.getFolder());
		} else {
			currentItem = null;
			setNowPlayingText("");
			stop();
		}
	}

	/**
	 * Prepares the item in a new player, which onPrepared starts. An asset track is read from the
	 * folder in the app's assets, a downloaded track from its cached file, any other from its URL.
	 */
	private void play(AudioItem item, String folder) {
		if (player != null)
			player.release();
		currentItem = item;
		setNowPlayingText(getTrackTitle());
		sendBroadcast(newBroadcast("TRACK_CHANGED"));
		onTrackChangedAt(nowPlayingText, System.currentTimeMillis());
		setPlaybackState(PlaybackState.Preparing);
		player = new AudioPlayer(!item.getTrackType().isLiveStream());
		player.setAudioStreamType(getSecondaryKind());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0
						? item.getUri() : folder + "/" + item.getUri());
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else if (item.isDownloadable() && item.getFileInfo().exists()) {
				player.setDataSource(item.getFileInfo().getPath());
			} else {
				player.setDataSource(item.getUri());
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	/**
	 * Reports the error and stops.
	 */
	private void fail(String message) {
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
		stop();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setPlaybackState(PlaybackState.Playing);
		onPlayStart();
		startPlayback();
	}

	void startPlayback() {
		updateFocus();
		player.start();
	}

	/**
	 * At the end of a list track the list moves on under its repeat mode and play order; a URL
	 * played on its own stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && AudioItem.isSame(playlist.getCurrentItem(), currentItem)) {
			playlist.moveToNext(TrackAdvanceReason.TRACK_ENDED);
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail("Playback error " + what + " (" + extra + ")");
		return true;
	}

	void updateFocus() {
		if (focusState != FocusState.Focused && focusHelper.requestFocus(getSecondaryKind()))
			focusState = FocusState.Focused;
	}

	/**
	 * A short loss of the audio focus pauses until it comes back; a lasting loss pauses as a user
	 * pause does.
	 */
	void onFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			focusState = FocusState.Focused;
			if (autoResume && isPaused())
				onPrepared(player);
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			focusState = FocusState.NoFocus;
			pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
		}
	}

	/**
	 * Sets the state on the service and its list, and broadcasts it when it changes. The position
	 * is broadcast once a second while playing.
	 */
	void setPlaybackState(PlaybackState state) {
		if (playlist != null)
			playlist.setPlaybackState(state);
		if (state == playbackState)
			return;
		playbackState = state;
		handler.removeCallbacks(positionUpdate);
		if (state == PlaybackState.Playing)
			handler.postDelayed(positionUpdate, POSITION_INTERVAL_MILLIS);
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, getPrimaryKind());
		sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Shows the text in the service's notification; null removes it.
	 */
	void updateNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (text == null) {
			manager.cancel(NOTIFICATION_ID);
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		manager.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name)).setContentText(text).build());
	}

	/** A new track started at the given time; by default the same as onTrackChanged. */
	protected void onTrackChangedAt(String subtitle, long milliSecsSinceEpoch) {
		onTrackChanged(subtitle);
	}

	/** The track's text changed; by default it is shown in the notification. */
	protected void onTrackChanged(String subtitle) {
		updateNotification(subtitle);
	}

	protected void onPlayStart() {
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
	}

	protected void onPlayPause() {
		updateNotification(getTrackTitle());
	}

	protected void onPlayStop() {
		updateNotification(null);
	}

	/** The player was released: the audio focus is given up. */
	protected void onPlaybackReset() {
		focusHelper.abandonFocus();
		focusState = FocusState.NoFocus;
	}
}
