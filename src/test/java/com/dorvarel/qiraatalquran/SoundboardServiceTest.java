/*
 * Drives SoundboardService through onStartCommand using shadow media players and the main looper's
 * clock. Replaying the playing clip seeks the same player back to zero, and a URL intent plays one
 * clip on its own, which the conditional pause and play actions toggle only from the matching
 * state.
 */
package com.dorvarel.qiraatalquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

	@Test
	public void playOnAPlayingClipStartsItAgainFromZero() {
		String clip = "http://localhost:8765/files/clip.wav";
		// The clip is 5 s long and ready with no preparation delay, so 2000 ms of looper time puts
		// the position at exactly 2000.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(5000, 0));
		SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
		service.setPlaylist(new PlaylistBuilder("Soundboard", "Soundboard").addTracks(new String[] { clip },
				new String[] { "Clip" }, new String[] { "" }, new String[] { "file" }).build());
		Intent play = new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0);

		service.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(2000, service.getPosition());
		// Kept to check that the second play reuses this player rather than building a new one.
		AudioPlayer player = service.player;

		// A second play of the same index while playing restarts at 0 and keeps playing.
		service.onStartCommand(play, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, service.getPosition());
		assertTrue(service.player == player && service.isPlaying());
	}

	@Test
	public void urlPlaysOnItsOwnAndTheConditionalActionsPauseAndResumeIt() {
		// Every source gets the same 5 s, no-delay info, so the URL needs no separate
		// registration.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
		String prefix = "com.dorvarel.qiraatalquran.soundboard.action.";

		service.onStartCommand(new Intent(prefix + "URL", Uri.parse("http://localhost:8765/files/clip.wav")), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://localhost:8765/files/clip.wav", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		// Each conditional action acts only from its named state: PLAY_IF_PAUSED is ignored while
		// playing, and PAUSE_IF_PLAYING is ignored while paused.
		service.onStartCommand(new Intent(prefix + "PLAY_IF_PAUSED"), 0, 2);
		service.onStartCommand(new Intent(prefix + "PAUSE_IF_PLAYING"), 0, 3);
		assertTrue(service.isPaused());
		service.onStartCommand(new Intent(prefix + "PAUSE_IF_PLAYING"), 0, 4);
		service.onStartCommand(new Intent(prefix + "PLAY_IF_PAUSED"), 0, 5);
		assertTrue(service.isPlaying());

		// A clip played on its own stops at its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		// No looper time has passed since the URL started, so 5000 ms reach the clip's 5000 ms end
		// exactly.
		assertTrue(service.isStopped());
	}
}
