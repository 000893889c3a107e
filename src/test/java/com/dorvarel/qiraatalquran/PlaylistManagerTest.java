/*
 * Tests the playlist managers, which run as intent services, and the Playlist and PlaylistBuilder
 * they rely on. One group runs Radio170886_PlaylistManager's SAVE and LOAD jobs on a private file
 * and checks the broadcast, the stored status and the static current playlist. Since that static
 * playlist outlives a test, it is cleared before and after each one. Another group walks Playlist
 * next and previous under each repeat mode and under shuffle, and has PlaylistBuilder expand an
 * M3U entry from a local HTTP server. The last group runs Radio170909_PlaylistManager's EXPAND job
 * against the station server from ScreenTest. Its latches hold back the playlist reply so that a
 * CANCEL can arrive before or during the expansion.
 */
package com.dorvarel.qiraatalquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String FILE = "Radio170886_playlist.json";
	/** Radio170909 is the expandable screen: its arrays end in the station's M3U playlist. */
	private static final String MANAGER = "com.dorvarel.qiraatalquran.Radio170909.PlaylistManager.";
	/**
	 * Prefix of the extra keys that the expand intents and their broadcasts use.
	 */
	private static final String EXTRA = "com.dorvarel.qiraatalquran.PlaylistManager.extra.";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The current playlists are static, so they are reset here and in tearDown to keep one
		// test's list out of the next.
		Radio170886_PlaylistManager.setCurrentPlaylist(null);
		Radio170909_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		Radio170886_PlaylistManager.setCurrentPlaylist(null);
		Radio170909_PlaylistManager.setCurrentPlaylist(null);
	}

	private static Playlist list(String... uris) {
		String[] types = new String[uris.length];
		Arrays.fill(types, "file");
		// Each URI also serves as its title, and the descriptions array is empty.
		return new PlaylistBuilder("Radio170886/radio_playlist_610289_137436_170886", "Quran")
				.addTracks(uris, uris, new String[0], types).build();
	}

	private Intent job(String action) {
		return new Intent(action).putExtra(Radio170886_PlaylistManager.extras.FILENAME, FILE);
	}

	private Radio170886_PlaylistManager run(Intent intent) {
		// handleIntent runs onHandleIntent on the calling thread, so the job has finished when run
		// returns.
		return Robolectric.buildIntentService(Radio170886_PlaylistManager.class, intent).create()
				.handleIntent().get();
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private void writeFile(String text) throws Exception {
		// MODE_PRIVATE replaces any earlier file of the same name, so each writeFile starts fresh.
		OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * A failed load must broadcast PLAYLIST_NOT_LOADED with the status name, store the same
	 * status, and leave no current playlist.
	 */
	private void assertNotLoaded(PlaylistStatus status) {
		Intent sent = lastBroadcast();
		assertEquals(Radio170886_PlaylistManager.broadcast.PLAYLIST_NOT_LOADED, sent.getAction());
		assertEquals(status.name(), sent.getStringExtra(Radio170886_PlaylistManager.extras.STATUS));
		assertEquals(status, Radio170886_PlaylistManager.readStatus(app));
		assertNull(Radio170886_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void saveWritesTheCurrentListAndBroadcastsSaved() {
		Radio170886_PlaylistManager.setCurrentPlaylist(list("http://localhost/a.wav"));
		run(job(Radio170886_PlaylistManager.actions.SAVE));

		assertEquals(Radio170886_PlaylistManager.broadcast.PLAYLIST_SAVED, lastBroadcast().getAction());
		assertEquals(PlaylistStatus.SAVED, Radio170886_PlaylistManager.readStatus(app));
		assertTrue(app.getFileStreamPath(FILE).length() > 0);
	}

	@Test
	public void loadOfASavedListIsFresh() {
		Playlist saved = list("http://localhost/a.wav", "http://localhost/b.wav");
		// The saved current index of 1 must come back after the load.
		saved.setCurrentIndex(1);
		Radio170886_PlaylistManager.setCurrentPlaylist(saved);
		run(job(Radio170886_PlaylistManager.actions.SAVE));
		// Cleared so that the only way a list can appear is through the LOAD job.
		Radio170886_PlaylistManager.setCurrentPlaylist(null);

		run(job(Radio170886_PlaylistManager.actions.LOAD));

		assertEquals(Radio170886_PlaylistManager.broadcast.PLAYLIST_LOADED, lastBroadcast().getAction());
		// Straight after a save the load reports FRESH, while the save itself stored SAVED.
		assertEquals(PlaylistStatus.FRESH, Radio170886_PlaylistManager.readStatus(app));
		Playlist loaded = Radio170886_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSameAs(saved));
		assertEquals("Quran", loaded.getTitle());
		assertEquals(2, loaded.size());
		assertEquals("http://localhost/b.wav", loaded.getItemUri(1));
		assertEquals(1, loaded.getCurrentIndex());
	}

	@Test
	public void loadPastTheMaxAgeOrFromTheFutureIsStale() throws Exception {
		// Both a timestamp 25 h in the past and one 25 h ahead must count as STALE.
		long hours25 = 25L * 60 * 60 * 1000;
		// The file holds only a timestamp, and the load still reports STALE rather than an error.
		writeFile("{\"timestamp\":" + (System.currentTimeMillis() - hours25) + "}");
		run(job(Radio170886_PlaylistManager.actions.LOAD));
		assertNotLoaded(PlaylistStatus.STALE);

		writeFile("{\"timestamp\":" + (System.currentTimeMillis() + hours25) + "}");
		run(job(Radio170886_PlaylistManager.actions.LOAD));
		assertNotLoaded(PlaylistStatus.STALE);
	}

	@Test
	public void loadWithNoFileIsNotFound() {
		run(job(Radio170886_PlaylistManager.actions.LOAD));
		assertNotLoaded(PlaylistStatus.NOT_FOUND);
	}

	@Test
	public void loadOfAMalformedFileIsAnError() throws Exception {
		// Truncated JSON, so the parse fails and the status is ERROR_LOADING.
		writeFile("{\"timestamp\": 12, \"tracks\": [");
		run(job(Radio170886_PlaylistManager.actions.LOAD));
		assertNotLoaded(PlaylistStatus.ERROR_LOADING);
	}

	/**
	 * Checks the index after each manual next. From a fresh list the first next lands on 0, so
	 * walk(p, 0, 1, 2, -1) steps through all three tracks and falls off the end.
	 */
	private static void walk(Playlist p, int... expected) {
		for (int index : expected) {
			p.moveToNext(TrackAdvanceReason.MANUAL);
			assertEquals(index, p.getCurrentIndex());
		}
	}

	@Test
	public void nextAndPreviousAtTheListsEnds() {
		Playlist p = list("a", "b", "c");
		// Under the default mode, next from 2 gives -1 and previous at 0 stays on 0.
		walk(p, 0, 1, 2, -1);
		p.setCurrentIndex(0);
		p.moveToPrevious();
		assertEquals(0, p.getCurrentIndex());

		// ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 goes back to 0.
		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		p.moveToPrevious();
		assertEquals(2, p.getCurrentIndex());
		walk(p, 0);

		// ONE_TRACK repeats the same index only when a track ends; a manual next from 2 still
		// wraps to 0.
		p.setRepeatMode(RepeatMode.ONE_TRACK);
		p.moveToNext(TrackAdvanceReason.TRACK_ENDED);
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		walk(p, 0);
	}

	@Test
	public void shuffleVisitsEachTrackOnceThenStops() {
		Playlist p = list("a", "b", "c", "d", "e");
		// In shuffle mode, five nexts over five tracks must give five distinct indices, none of
		// them -1, and a sixth next must end at -1.
		p.setPlaylistMode(PlaylistMode.SHUFFLE);
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 5; ++i) {
			p.moveToNext(TrackAdvanceReason.MANUAL);
			seen.add(p.getCurrentIndex());
		}
		assertEquals(5, seen.size());
		assertFalse(seen.contains(-1));
		walk(p, -1);
	}

	@Test
	public void builderReadsAnM3uPlaylistEntryAndFailsCleanlyWhenUnreachable() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/playlist.m3u", exchange -> {
			// A header, an EXTINF title for a relative entry, a blank line, and then an absolute
			// URL.
			byte[] body = "#EXTM3U\n#EXTINF:-1,First\nfiles/a.wav\n\nhttp://localhost/b.wav\n"
					.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort() + "/";
		// The type "playlist" makes the builder replace that entry with the entries of the M3U it
		// fetches.
		String[] files = { "one.wav", base + "playlist.m3u" };
		String[] types = { "asset", "playlist" };
		try {
			Playlist p = new PlaylistBuilder("id", "title")
					.addTracks(files, new String[] { "One", "List" }, new String[0], types).build();
			// One asset plus two M3U entries gives 3. The relative files/a.wav is resolved against
			// the playlist's base URL and takes the EXTINF title First.
			assertEquals(3, p.size());
			assertTrue(p.getItem(0).isAsset());
			assertEquals(base + "files/a.wav", p.getItemUri(1));
			assertEquals("First", p.getItem(1).getTitle());
			assertEquals("http://localhost/b.wav", p.getItemUri(2));
		} finally {
			server.stop(0);
		}

		// The server is stopped by now, so the fetch fails: build returns null, and isCancelled
		// being false shows that the failure was not a cancel.
		PlaylistBuilder unreachable = new PlaylistBuilder("id", "title")
				.addTracks(files, new String[0], new String[0], types);
		assertNull(unreachable.build());
		assertFalse(unreachable.isCancelled());
	}

	/** Serves the station's M3U playlist on port 8765, once the latch is released. */
	private static HttpServer station(CountDownLatch requested, CountDownLatch release)
			throws Exception {
		HttpServer server = ScreenTest.stationServer();
		server.createContext("/playlist.m3u", exchange -> {
			// requested tells the test that the builder has asked; the reply then waits up to 5 s
			// for release.
			requested.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// The relative path is resolved against the station's address, which gives the URI
			// checked in the expand test.
			byte[] body = "#EXTINF:-1,Station recitation\nfiles/recitation.wav\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private Intent expand() {
		// Starts from an empty list titled Quran; the expansion must keep that title.
		Radio170909_PlaylistManager.setCurrentPlaylist(
				new PlaylistBuilder("Radio170909/radio_playlist_610289_137436_170909", "Quran").build());
		return new Intent(MANAGER + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio170909_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio170909_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio170909_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio170909_track_types)
				.putExtra(EXTRA + "FILENAME", "Radio170909_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandReadsTheArraysAndTheStationPlaylistThenSaves() throws Exception {
		// release is already at 0, so the reply goes out at once.
		HttpServer server = station(new CountDownLatch(1), new CountDownLatch(0));
		try {
			Robolectric.buildIntentService(Radio170909_PlaylistManager.class, expand()).create()
					.handleIntent();
		} finally {
			server.stop(0);
		}

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
		assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, Radio170909_PlaylistManager.getStoredStatus(app));
		Playlist expanded = Radio170909_PlaylistManager.getCurrentPlaylist();
		assertEquals("Quran", expanded.getTitle());
		// Item 3 must be a live stream, and item 4 must be the track from the M3U reply, with its
		// EXTINF title.
		assertEquals(5, expanded.size());
		assertTrue(expanded.getItem(3).getTrackType().isLiveStream());
		assertEquals("http://localhost:8765/files/recitation.wav", expanded.getItemUri(4));
		assertEquals("Station recitation", expanded.getItem(4).getTitle());
		assertTrue(app.getFileStreamPath("Radio170909_playlist.json").exists());
	}

	@Test
	public void aCancelBeforeTheExpandIsReportedOnce() {
		Intent job = expand();
		Radio170909_PlaylistManager manager =
				Robolectric.buildIntentService(Radio170909_PlaylistManager.class).create().get();
		// The CANCEL goes through onStartCommand first, and the job then runs directly. The result
		// must be exactly one broadcast, with status CANCELLED_EXPANDING, and no expand or save
		// broadcasts.
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(job);

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio170909_PlaylistManager.getStoredStatus(app));
	}

	@Test
	public void cancelStopsARunningExpand() throws Exception {
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = station(requested, release);
		Intent job = expand();
		// Kept to check that a cancelled expand leaves the current playlist unchanged.
		Playlist original = Radio170909_PlaylistManager.getCurrentPlaylist();
		Radio170909_PlaylistManager manager =
				Robolectric.buildIntentService(Radio170909_PlaylistManager.class).create().get();
		// The job runs on its own thread so the test can send CANCEL while the builder waits on
		// the held reply.
		Thread worker = new Thread(() -> manager.onHandleIntent(job));
		try {
			worker.start();
			// The CANCEL waits until the builder's request has reached the server.
			assertTrue(requested.await(5, TimeUnit.SECONDS));
			manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 2);
			// The reply is released only after the cancel, so the job sees the cancel partway
			// through the expansion.
			release.countDown();
			worker.join(5000);
		} finally {
			server.stop(0);
		}
		// Idles the main looper so that anything the worker posted there is delivered before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();

		Intent sent = lastBroadcast();
		assertEquals(MANAGER + "broadcast.ERROR", sent.getAction());
		assertEquals("CANCELLED_EXPANDING", sent.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio170909_PlaylistManager.getStoredStatus(app));
		// assertSame checks that the current playlist is still the original object, not a partly
		// expanded copy.
		assertSame(original, Radio170909_PlaylistManager.getCurrentPlaylist());
	}
}
