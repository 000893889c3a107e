/*
 * Exercises the playback service under Robolectric. ShadowMediaPlayer makes every source prepare
 * and run for 5000 ms unless a test registers an exception for it. setUp builds Radio170886's
 * playlist from its resource arrays, binds the service with a START intent and hands the list
 * over. Each test then sends play, pause, stop, next or previous intents straight to
 * onStartCommand and idles the main looper so the player's callbacks run. The checks read the
 * broadcast log as an ordered list of states, now-playing texts and error messages, alongside the
 * playlist's index and state.
 */
package com.dorvarel.qiraatalquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every source prepares and plays 5 s, unless a test makes it fail.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Radio170886's list: two asset recitations, a remote file and a live stream.
		Context app = RuntimeEnvironment.getApplication();
		// The tests rely on this order: index 3, the last one, is the stream, and index 2 is the
		// file that ends after 5000 ms.
		playlist = new PlaylistBuilder(app).setName("Radio170886/radio_playlist_610289_137436_170886")
				.addTracks(app, R.array.Radio170886_track_files, R.array.Radio170886_track_titles,
						R.array.Radio170886_track_descriptions, R.array.Radio170886_track_types)
				.build();
		// A screen binds with START, then hands its list over.
		Intent start = new Intent("com.dorvarel.qiraatalquran.audio.action.START")
				.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
		// The tests drive the instance the binder hands back, the same way a bound screen reaches
		// it.
		AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
		service = (AudioService) ((ServiceBinder) created.onBind(start)).getService();
		service.setPlaylist(playlist);
		service.updatePlaylist();
		service.setAutoResume(false);
	}

	private void play(int index) {
		send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
	}

	private void send(Intent intent) {
		// Idling after each command lets preparation complete and the state broadcasts go out
		// before the test checks them.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts so far, in order: state names, "text:" texts, "ERROR:" messages. */
	private static List<String> broadcasts() {
		List<String> result = new ArrayList<String>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Every broadcast must carry CATEGORY_DEFAULT; one without it fails the test.
			assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
			String action = intent.getAction();
			// Other actions, such as POSITION_CHANGED, are left out of the list.
			if (action.endsWith(".STATE_CHANGED"))
				result.add(intent.getStringExtra("com.dorvarel.qiraatalquran.extra.STATE"));
			else if (action.endsWith(".NOW_PLAYING_TEXT_CHANGED"))
				result.add("text:" + intent.getStringExtra("com.dorvarel.qiraatalquran.extra.NOW_PLAYING_TEXT"));
			else if (action.endsWith(".ERROR"))
				result.add("ERROR:" + intent.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE"));
		}
		return result;
	}

	@Test
	public void playingATrackBroadcastsPreparingWithItsTextThenPlaying() {
		play(1);

		// The text broadcast comes before Preparing, and Playing follows once the shadow has
		// prepared.
		assertEquals(Arrays.asList("text:Recitation 2", "Preparing", "Playing"), broadcasts());
		assertEquals("Recitation 2", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(PlaybackState.Playing, playlist.getPlayerState());
		assertTrue(service.player.isPlaying());

		// Moving the clock 1000 ms on makes the service send a position update. The last broadcast
		// must be that update, carrying 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent position = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
				.get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals("com.dorvarel.qiraatalquran.broadcast.POSITION_CHANGED", position.getAction());
		assertEquals(1000, position.getIntExtra("com.dorvarel.qiraatalquran.extra.SEEK_POSITION", 0));
	}

	@Test
	public void pauseHoldsThePositionAndPlayResumesTheSameTrack() {
		play(0);
		// After 1500 ms of play, the pause must hold the position at exactly 1500.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		send(new Intent(service.getPauseAction()));

		assertEquals(PlaybackState.Paused, service.getState());
		assertFalse(service.player.isPlaying());
		assertEquals(1500, service.getPosition());

		// Kept so the test can show that play on the paused track resumes this same player instead
		// of making a new one.
		AudioPlayer player = service.player;
		play(0);
		// Only one text broadcast appears, because the second play is for the same track.
		assertEquals(Arrays.asList("text:Recitation 1", "Preparing", "Playing", "Paused", "Playing"),
				broadcasts());
		assertTrue(player == service.player && player.isPlaying());
	}

	@Test
	public void stopReleasesThePlayerAndKeepsTheTrackCurrent() {
		play(2);
		send(new Intent(service.getStopAction()));

		assertEquals("Stopped", broadcasts().get(broadcasts().size() - 1));
		assertTrue(service.isStopped());
		// After stop the service has no current track and reports position -1, while the playlist
		// still points at index 2.
		assertFalse(service.hasCurrentTrack());
		assertEquals(-1, service.getPosition());
		assertEquals(PlaybackState.Stopped, playlist.getPlayerState());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
		// All repeat modes run against one service, so each pass starts from whatever state the
		// previous pass left.
		for (RepeatMode mode : RepeatMode.values()) {
			service.setRepeatMode(mode);
			play(3);
			assertTrue(service.isStreaming());
			send(new Intent(service.getNextAction()));
			// With OFF, next past the last track sets the index to -1 and stops with empty text;
			// the other modes wrap to 0 and play.
			if (mode == RepeatMode.OFF) {
				assertEquals(-1, playlist.getCurrentIndex());
				assertNull(service.getCurrentItem());
				assertTrue(service.isStopped());
				assertEquals("", service.getNowPlayingText());
			} else {
				assertEquals(mode.name(), 0, playlist.getCurrentIndex());
				assertEquals("Recitation 1", service.getNowPlayingText());
				assertTrue(service.isPlaying());
			}

			play(0);
			send(new Intent(service.getPreviousAction()));
			// Previous at index 0 wraps to 3 only under ALL_TRACKS; OFF and ONE_TRACK stay on 0
			// and keep playing.
			assertEquals(mode.name(), mode == RepeatMode.ALL_TRACKS ? 3 : 0, playlist.getCurrentIndex());
			assertEquals(playlist.getCurrentItem(), service.getCurrentItem());
			assertTrue(service.isPlaying());
		}
	}

	@Test
	public void aTrackThatEndsMovesOnUnderTheRepeatMode() {
		play(2);
		// Every source lasts 5000 ms, so idling that long ends track 2 and playback moves on to
		// track 3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(3, playlist.getCurrentIndex());
		assertEquals("Live recitation stream", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK replays track 3 when it ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.OFF);
		// With OFF, the end of the last track clears the index and stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(-1, playlist.getCurrentIndex());
		assertTrue(service.isStopped());
	}

	@Test
	public void anUnreadableSourceEndsInErrorThenStopped() {
		String bad = "http://localhost:8765/files/missing.wav";
		// The shadow throws this IOException when that source is set, so prepare fails. Its
		// message reaches the ERROR broadcast unchanged.
		ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unreadable"));
		service.setPlaylist(new PlaylistBuilder("Test", "Test").addTracks(new String[] { bad },
				new String[] { "Missing" }, new String[] { "" }, new String[] { "file" }).build());
		play(0);
		assertEquals(Arrays.asList("text:Missing", "Preparing", "ERROR:unreadable", "Stopped"), broadcasts());

		// An error while playing ends the same way.
		service.setPlaylist(playlist);
		play(0);
		// Fires the player's error callback with the codes 1 and -1004, which the expected message
		// quotes.
		shadowOf(service.player).invokeErrorListener(1, -1004);
		List<String> all = broadcasts();
		// Only the last three broadcasts are checked, since the first run has left its own
		// broadcasts in the log.
		assertEquals(Arrays.asList("Playing", "ERROR:Playback error 1 (-1004)", "Stopped"),
				all.subList(all.size() - 3, all.size()));
		assertFalse(service.hasCurrentTrack());
	}
}
