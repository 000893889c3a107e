/*
 * Robolectric tests that run the app's loading tasks to completion and check what reaches their
 * listeners. An embedded HTTP server on a free local port plays the radio station for the
 * status-page task. Shadowed MediaMetadataRetriever data stands in for the tag-reading tasks. Both
 * listeners append to one shared results list. The run helper waits for each task, drains the main
 * looper and takes exactly one result, so each task must report once, on the main thread.
 */
package com.dorvarel.qiraatalquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Receives every listener callback in arrival order, whether metadata, info objects, null or
	 * error strings; run empties it one entry at a time.
	 */
	private final List<Object> results = new ArrayList<Object>();

	private final HtmlFetchListener playbackListener = new HtmlFetchListener() {
		@Override
		public void onTrackLoaded(TrackMetadata metadata) {
			results.add(metadata);
		}

		@Override
		public void onError(String url, int code) {
			results.add(url + " " + code);
		}
	};

	private final InfoListener infoListener = new InfoListener() {
		@Override
		public void onInfoLoaded(TrackInfo info) {
			results.add(info);
		}
	};

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** Serves the page as the station's /7.html (none when null); returns the stream's URL. */
	private String station(final String page) throws Exception {
		// Port 0 lets the system pick a free port, so tests never collide; the actual port is read
		// back from the server's address.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		if (page != null) {
			// Only /7.html is served while the returned URL ends in /stream, so the task must find
			// the status page from the stream URL.
			server.createContext("/7.html", exchange -> {
				byte[] body = page.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
		}
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/stream";
	}

	/** Runs the task to its end and delivers its result on the main looper. */
	@SafeVarargs
	private final <P> Object run(TrackInfoTask<P, ?> task, P... params) throws Exception {
		task.execute(params);
		// The timed get waits for the background work, but the listener call is still queued on
		// the main looper until idle runs it.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one callback is expected per task, catching both silence and double delivery.
		assertEquals(1, results.size());
		return results.remove(0);
	}

	@Test
	public void statusPageOfLiveStreamBecomesTrackMetadata() throws Exception {
		// The comma fields map in order to current listeners 2, status 1, peak 5, max 32, unique 3
		// and bitrate 64; everything after the sixth comma is the title, commas included.
		String stream = station("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>2,1,5,32,3,64,Al-Fatiha, verse 1</body></html>");

		TrackMetadata metadata = (TrackMetadata) run(new HtmlFetchTask(playbackListener), stream);

		assertEquals("Al-Fatiha, verse 1", metadata.getSongTitle());
		assertEquals(1, metadata.getStatus());
		assertEquals(2, metadata.getCurrentListeners());
		assertEquals(3, metadata.getUniqueListeners());
		assertEquals(5, metadata.getPeakListeners());
		assertEquals(32, metadata.getMaxListeners());
		assertEquals(64, metadata.getBitrate());
	}

	@Test
	public void missingStatusPageEndsInOnError() throws Exception {
		String stream = station(null);
		// A running server without the page gives code -1.
		assertEquals(stream + " -1", run(new HtmlFetchTask(playbackListener), stream));

		server.stop(0);
		// After the server stops, the connection itself fails, giving code -2.
		assertEquals(stream + " -2", run(new HtmlFetchTask(playbackListener), stream));
	}

	@Test
	public void malformedStatusPageEndsInOnError() throws Exception {
		String stream = station("<html><body>Not Found</body></html>");
		assertEquals(stream + " -3", run(new HtmlFetchTask(playbackListener), stream));

		server.stop(0);
		// A non-numeric field ("max") is reported as malformed, -3, just like a body with no
		// fields.
		stream = station("<html><body>2,1,5,max,3,64,Title</body></html>");
		assertEquals(stream + " -3", run(new HtmlFetchTask(playbackListener), stream));
	}

	@Test
	public void assetTrackTagsReachListener() throws Exception {
		File file = folder.newFile("recitation.wav");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 8, 48);
		// The shadow returns metadata only for a matching source, so this one uses the same
		// descriptor, offset 8 and length 48 that the task gets from afd.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 8, 48);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				"Reciter");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM,
				"Juz 1");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR,
				"2014");

		TrackInfo info = (TrackInfo) run(new AssetLoadTask(infoListener), afd);

		assertEquals("Reciter", info.getArtist());
		assertEquals("Juz 1", info.getAlbum());
		assertEquals("2014", info.getYear());
	}

	@Test
	public void remoteFileTagsReachListener() throws Exception {
		// Nothing listens on this port; the shadow answers for this URL, and album stays null
		// because it was never registered.
		String url = "http://localhost:8765/files/recitation.wav";
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				"Reciter");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR,
				"2014");

		TrackInfo info = (TrackInfo) run(new StreamLoadTask(infoListener), url);

		assertEquals("Reciter", info.getArtist());
		assertNull(info.getAlbum());
		assertEquals("2014", info.getYear());
	}

	@Test
	public void unreadableFileGivesNullInfo() throws Exception {
		String url = "http://localhost:8765/files/missing.wav";
		// The shadowed retriever throws for this URL, and the task then hands null to the
		// listener, which run still counts as its single result.
		ShadowMediaMetadataRetriever.addException(
				DataSource.toDataSource(url, new HashMap<String, String>()),
				new IllegalArgumentException("no such file"));

		assertNull(run(new StreamLoadTask(infoListener), url));
	}
}
