/*
 * Before each test, the station server starts with a status page and an M3U playlist, every media
 * source gets a fixed length, the audio and cache services are bound through ServiceHost, and the
 * screen opens and waits for its list. The helpers build resource names, asset paths and playlist
 * ids from the screen's simple name, so one base class fits every screen whose arrays follow that
 * naming. Tests drive the screen through clicks, menu items and list taps, and they advance app
 * time only through host.run, which also delivers started service intents. The fields audio,
 * cache, controller and screen are shared by the helpers, and open() replaces controller and
 * screen each time it runs. After each test the server stops so that the next test can bind the
 * port again.
 */
package com.dorvarel.qiraatalquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The jobs every screen does, run from the screen's start with its shipped arrays. The station is
 * an in-process server on the port the arrays name; the host runs the app's services
 * (ServiceHost) and gives every media source a duration. Each screen's test class names its
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

	/**
	 * The stream-info check expects this page to yield an online status, a bitrate of 64 and a
	 * title ending in Morning recitation.
	 */
	private static final String STATUS_PAGE =
			"<html><body>2,1,5,32,3,64,Morning recitation</body></html>";

	/**
	 * The screen class that open() builds; it is set once by the subclass constructor.
	 */
	private final Class<? extends SherlockListActivity> screenClass;
	/**
	 * The screen's simple name, for example Radio170886, which prefixes its resource arrays, its
	 * asset folder, its playlist ids and its cache file name.
	 */
	private final String name;
	/**
	 * Started in startScreen and stopped in stopStation; it stays null if stationServer throws.
	 */
	private HttpServer station;
	/**
	 * Creates the services and moves the looper; these tests advance app time only through its run
	 * method.
	 */
	private ServiceHost host;
	/**
	 * The service instances that ServiceHost created and bound; tests read their state directly
	 * rather than through the screen.
	 */
	AudioService audio;
	AudioCacheService cache;
	/**
	 * Both are replaced by each open(), and after controller.recreate() screen must be read again
	 * from the controller.
	 */
	ActivityController<? extends SherlockListActivity> controller;
	SherlockListActivity screen;

	protected ScreenTest(Class<? extends SherlockListActivity> screenClass) {
		this.screenClass = screenClass;
		this.name = screenClass.getSimpleName();
	}

	@Before
	public void startScreen() throws IOException, InterruptedException {
		// Both pages are registered and the server is started before the screen opens, because
		// open() waits on a list that, for an expandable screen, includes the M3U entry served
		// here.
		station = stationServer();
		serve("/7.html", "text/html", STATUS_PAGE.getBytes("UTF-8"));
		// The M3U holds a single entry, Evening recitation, with a relative path; shippedTitles
		// expects exactly that title.
		serve("/playlist.m3u", "audio/x-mpegurl",
				"#EXTM3U\n#EXTINF:-1,Evening recitation\nfiles/recitation.wav\n".getBytes("UTF-8"));
		station.start();
		// Every source reports itself 60 s long and ready after 100 ms, so any track prepares and
		// plays under the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		// The services are created and their binders registered before the screen starts, so the
		// screen's bindService calls connect to these instances; the cache binds for an intent
		// with no action.
		host = new ServiceHost(RuntimeEnvironment.getApplication());
		audio = host.bindable(AudioService.class, "com.dorvarel.qiraatalquran.audio.action.START");
		cache = host.bindable(AudioCacheService.class, (String) null);
		open();
	}

	/** Opens the screen and waits for its list. */
	private void open() {
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		// Three seconds of looper time deliver the screen's service starts and let its first work
		// finish before the list wait.
		host.run(3000);
		// An expandable list arrives from its PlaylistManager's worker thread.
		runUntil(() -> list().getAdapter() != null);
	}

	/**
	 * An in-process server on the station's port, which the shipped arrays name. The port may be
	 * taken for a moment by another run of these tests on the same machine.
	 */
	static HttpServer stationServer() throws IOException, InterruptedException {
		// Allows up to 301 attempts with a 200 ms sleep after each failure, about 60 s of retrying
		// before the last BindException is rethrown.
		for (int tries = 0;; ++tries) {
			try {
				return HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
			} catch (BindException e) {
				if (tries == 300)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	private void serve(String path, String type, byte[] body) {
		station.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length is sent up front from the body array, and closing the body stream in the
			// try block ends the exchange.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@After
	public void stopStation() {
		// A delay of 0 stops the server at once and frees the port for the next test's
		// stationServer.
		if (station != null)
			station.stop(0);
	}

	/**
	 * For kind titles on Radio170886 this looks up Radio170886_track_titles; getStringArray throws
	 * Resources.NotFoundException when the name resolves to 0.
	 */
	private String[] array(String kind) {
		Resources r = screen.getResources();
		return r.getStringArray(r.getIdentifier(name + "_track_" + kind, "array",
				screen.getPackageName()));
	}

	/** The titles the list shows: the array tracks, then those of its M3U file if it has one. */
	private List<String> shippedTitles() {
		// titles and types are parallel arrays, as TrackArraysTest checks.
		String[] titles = array("titles");
		String[] types = array("types");
		List<String> result = new ArrayList<String>();
		boolean expandable = false;
		// Playlist entries are dropped from the row order, and any number of them adds the single
		// M3U title once at the end; for types asset, playlist, stream the result is the asset
		// title, the stream title, then Evening recitation.
		for (int i = 0; i < titles.length; ++i) {
			if (Track.fromWord(types[i]) == Track.PLAYLIST)
				expandable = true;
			else
				result.add(titles[i]);
		}
		if (expandable)
			result.add("Evening recitation");
		return result;
	}

	private ListView list() {
		return screen.getListView();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		host.run(1000);
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.run(1000);
	}

	/** Runs the app until the condition holds, for at most ten seconds. */
	private void runUntil(BooleanSupplier condition) {
		// The deadline is wall-clock time while each pass moves the looper 100 ms; when the ten
		// seconds run out the loop just returns, and the caller's next assertion reports the
		// failure.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean()
				&& System.currentTimeMillis() < end;)
			host.run(100);
	}

	/** Long-press menu item of the given group for the list row. */
	private void longPress(int group, int row) {
		// The item id carries the row and the group picks the action: these tests use 6 for the
		// track info dialog and 4 for share.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.run(2000);
	}

	/**
	 * Finds the row of the first track of the given type by counting only non-playlist entries,
	 * which matches the order of shippedTitles; for types playlist, asset, stream the asset is row
	 * 0 and the stream row 1.
	 */
	private int rowOf(Track type) {
		String[] types = array("types");
		for (int i = 0, row = 0; i < types.length; ++i) {
			Track t = Track.fromWord(types[i]);
			if (t == type)
				return row;
			if (t != Track.PLAYLIST)
				++row;
		}
		throw new AssertionError("no " + type + " track");
	}

	/**
	 * Returns null for a key the app has not written yet.
	 */
	private String prefs(String key) {
		return screen.getSharedPreferences("com.dorvarel.qiraatalquran.AudioActivity",
				Context.MODE_PRIVATE).getString(key, null);
	}

	/**
	 * Each adapter item must be an AudioItem; its title is what gets compared with the shipped
	 * titles.
	 */
	private List<String> shownTitles() {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); ++i)
			shown.add(((AudioItem) list().getAdapter().getItem(i)).getTitle());
		return shown;
	}

	/**
	 * A freshly opened screen has an action bar title that matches the activity title, a
	 * background image, rows that match the shipped arrays in order, and playback controls in
	 * their stopped state.
	 */
	@Test
	public void opensWithItsTracksAndControls() {
		assertEquals(screen.getTitle().toString(), screen.getSupportActionBar().getTitle().toString());
		assertNotNull(((ImageView) view(R.id.background_image)).getDrawable());
		assertEquals(shippedTitles(), shownTitles());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsActOnTheService() {
		// After 2500 ms of looper time the 60 s track, ready after 100 ms, has played a little
		// over two seconds, which shows as 0:02.
		shadowOf(list()).performItemClick(0);
		host.run(2500);
		assertEquals(PlaybackState.Playing, audio.getState());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// The visibility is sampled before and after 500 ms; while paused it must have toggled in
		// between.
		int shown = view(R.id.time_current).getVisibility();
		host.run(500);
		assertNotEquals("the time blinks while paused", shown, view(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(PlaybackState.Playing, audio.getState());
		// next and prev need at least two tracks, and going from index 0 to 1 and back checks that
		// each steps by one.
		click(R.id.next);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
		// Unlike pause, stop resets the shown time.
		click(R.id.stop);
		assertEquals(PlaybackState.Stopped, audio.getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
		// After 1500 ms of fresh playback the seek bar must have moved off 0.
		click(R.id.play);
		host.run(1500);
		assertTrue("the seek bar follows the position",
				((SeekBar) view(R.id.seekbar)).getProgress() > 0);
	}

	@Test
	public void opensWithItsOwnListWhileAnotherScreensListPlays() {
		// Closing this screen first leaves the service as the only holder of playback while
		// another screen plays.
		controller.pause().stop().destroy();
		// The other screen is Radio170886, or Radio170887 when the screen under test is
		// Radio170886.
		Class<? extends SherlockListActivity> otherClass =
				screenClass == Radio170886.class ? Radio170887.class : Radio170886.class;
		ActivityController<? extends SherlockListActivity> other = Robolectric.buildActivity(otherClass).setup();
		host.run(3000);
		// Row 1 of the other screen plays, and its playlist id does not carry this screen's name
		// prefix.
		shadowOf(other.get().getListView()).performItemClick(1);
		host.run(2500);
		other.pause().stop().destroy();
		assertEquals(PlaybackState.Playing, audio.getState());
		assertFalse(audio.getPlaylist().getId().startsWith(name + "/"));

		// Reopening must show this screen's own tracks even though another playlist is playing;
		// tapping row 1 then switches the service to this screen's playlist.
		open();
		assertEquals(shippedTitles(), shownTitles());
		shadowOf(list()).performItemClick(1);
		host.run(2500);
		assertEquals(PlaybackState.Playing, audio.getState());
		assertTrue(audio.getPlaylist().getId(), audio.getPlaylist().getId().startsWith(name + "/"));
		assertEquals(1, audio.getPlaylist().getCurrentIndex());

		// After another close and open, the row of the playing track is drawn bold, and it is
		// built through the adapter with no recycled view.
		controller.pause().stop().destroy();
		open();
		TextView current = (TextView) list().getAdapter().getView(1, null, list())
				.findViewById(android.R.id.text1);
		assertEquals("the playing track shows bold", Typeface.BOLD, current.getTypeface().getStyle());
	}

	@Test
	public void repeatAndShuffleChangeTheModes() {
		// Each tap moves the repeat box on from the mode it is in, and the shuffle box turns off again.
		String[] repeats = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		// Three taps visit ONE_TRACK, ALL_TRACKS and OFF in that order, and each is announced by
		// the matching toast.
		for (int i = 0; i < repeats.length; i++) {
			click(R.id.indicator_repeat_box);
			assertEquals(repeats[i], prefs("REPEAT_MODE"));
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		click(R.id.indicator_shuffle_box);
		assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle_box);
		assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		// Menu items set a mode directly rather than stepping through the cycle.
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
	}

	@Test
	public void trackInfoShowsTagsAndStreamStatusAndSurvivesRotation() throws IOException {
		// The asset path drops the five letters of Radio from the name, so Radio170886 reads from
		// Radio170886/radio_playlist_610289_137436_170886/ followed by the item's uri.
		int asset = rowOf(Track.ASSET);
		AudioItem item = (AudioItem) list().getAdapter().getItem(asset);
		AssetFileDescriptor fd = screen.getAssets().openFd(name + "/radio_playlist_610289_137436_"
				+ name.substring(5) + "/" + item.getUri());
		// Keys descriptor sources by offset alone, so the source the app builds from the same
		// asset matches the one the artist tag is registered under.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
				fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				"Station reciter");
		// Group 6 opens the info dialog, and the wait ends once the dialog has its artist field.
		longPress(6, asset);
		runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(item.getTitle(), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Station reciter",
				((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(item.getDescription(),
				((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it creates it; a device prepares it on
		// every showDialog. Removing it makes the next showDialog create it again.
		screen.removeDialog(2);
		// The stream's info comes from the status page served in startScreen, so the wait covers
		// that fetch as well as the dialog showing.
		longPress(6, rowOf(Track.STREAM));
		runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		dialog = ShadowDialog.getLatestDialog();
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
		assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString()
				.endsWith("Morning recitation"));

		// recreate() rebuilds the activity as a rotation does, and the managed dialog must come
		// back showing with the same stream title.
		controller.recreate();
		screen = controller.get();
		host.run(1000);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString()
				.endsWith("Morning recitation"));
	}

	@Test
	public void shareSendsTheTrackText() {
		int row = rowOf(Track.ASSET);
		// Group 4 shares the row's track, and the sent text must begin with listening_to formatted
		// with its title.
		longPress(4, row);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		AudioItem item = (AudioItem) list().getAdapter().getItem(row);
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(
				screen.getString(R.string.listening_to, item.getTitle())));
	}

	@Test
	public void menuStopsGoesToTheCurrentTrackAndRefreshes() {
		// Playback starts first so that stop has something to stop; once it is stopped,
		// go-to-current-track finds no track and only shows a toast.
		shadowOf(list()).performItemClick(0);
		host.run(1000);
		menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, audio.getState());
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		if (shippedTitles().size() != array("titles").length) {
			menu(R.id.refresh);
			assertEquals(shippedTitles().size(), list().getAdapter().getCount());
		}
	}

	@Test
	public void bindsTheCacheAndLoadsItsOwnCacheFile() {
		// For Radio170886 the bound cache service loads Radio170886_cache.dat.
		assertEquals(name + "_cache.dat", cache.cacheFileName);
	}
}
