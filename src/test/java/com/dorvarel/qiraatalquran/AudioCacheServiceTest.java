package com.dorvarel.qiraatalquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the service's extra keys; send appends FROM_URI or FILENAME to it.
	 */
	private static final String EXTRA = "com.dorvarel.qiraatalquran.extra.";
	/**
	 * The body the WAV endpoint serves; the download test compares the cached file with these
	 * bytes.
	 */
	private static final byte[] AUDIO = "RIFF....WAVEfmt audio bytes".getBytes();

	/**
	 * Holds back the slow endpoint's second half. tearDown counts it down so a handler still
	 * waiting is freed before the server stops, rather than running out its 5 s timeout.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Set before the service is built below, so the service sees storage as mounted from its
		// create step on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, and base reads the real port back, so runs
		// never depend on a fixed port.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// audio only for a client that asks for it
		server.createContext("/files/recitation1.wav", exchange -> reply(exchange,
				"audio/*".equals(exchange.getRequestHeaders().getFirst("Accept")) ? 200 : 406,
				"audio/x-wav", AUDIO));
		// Status 200 with an HTML body, so the download has to fail on the content rather than on
		// the HTTP code, and leave neither the final file nor its temp file.
		server.createContext("/files/missing.wav", exchange -> reply(exchange, 200,
				"text/html; charset=utf-8", "<html>Not found</html>".getBytes()));
		// half the file, then the rest once the test lets it go
		server.createContext("/files/slow.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			// A length of 0 makes the JDK server send a chunked reply, so the client gets the
			// first 1000 bytes without knowing the total.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[1000]);
			// The flush pushes the first half out, so the service can reach DOWNLOADING while the
			// handler waits.
			out.flush();
			try {
				// Waits at most 5 s; if the latch is never counted down, the handler still
				// finishes the reply.
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set, then still writes the second half.
				Thread.currentThread().interrupt();
			}
			out.write(new byte[1000]);
			out.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort() + "/files/";
		app = RuntimeEnvironment.getApplication();
		// create() runs only onCreate; each command arrives later through startCommand in send.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		release.countDown();
		// A delay of 0 closes the server without waiting for exchanges still running.
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The exact body length is given here, so this reply is not chunked.
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** Sends the service one of its actions, as a screen does. */
	private void send(String action, String extra, String value) {
		// The same controller takes every command, with flags 0 and start id 1.
		controller.withIntent(new Intent(action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
	}

	/** Starts the worker service that the cache service asked for last, as the system would. */
	private <T extends android.app.Service> ServiceController<T> runWorker(Class<T> worker) {
		// Robolectric records started services instead of running them. This takes the next one
		// queued, and the check fails the test if the cache asked for a different worker.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(worker.getName(), intent.getComponent().getClassName());
		// The worker is built with the recorded intent, so it gets the same action and extras the
		// cache service set.
		ServiceController<T> started = Robolectric.buildService(worker, intent).create();
		started.startCommand(0, 1);
		return started;
	}

	/** Lets the workers' threads run and delivers their broadcasts until the condition holds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// A 10 s deadline. Each round sleeps 5 ms to let the workers' threads run, then idles the
		// main looper so their posted broadcasts and callbacks reach the service.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Scans every broadcast sent so far in the test, so a match from an earlier step of the same
	 * test also counts.
	 */
	private boolean broadcast(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}

	/**
	 * Runs the whole download path: send the action, start FileDownloader, wait for the given end
	 * state, then return the path the service maps the URI to. The error test uses that path to
	 * check that nothing was left behind.
	 */
	private String download(String uri, CacheState until) throws InterruptedException {
		send(AudioCacheService.ACTION_DOWNLOAD, "FROM_URI", uri);
		runWorker(FileDownloader.class);
		await(() -> service.getStatus(uri) == until);
		return service.getPath(uri);
	}

	@Test
	public void downloadsRemoteTrackIntoCache() throws Exception {
		String uri = base + "recitation1.wav";
		String path = download(uri, CacheState.DOWNLOADED);

		assertTrue(broadcast(AudioCacheService.BROADCAST_DOWNLOADED));
		assertTrue(service.isCached(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		// A FILE item for the cached URI must resolve its file to the cache path.
		AudioItem item = new AudioItem(uri, "One", "", Track.FILE, null, null, null);
		assertEquals(new File(path), item.getFileInfo());
	}

	@Test
	public void htmlReplyEndsInErrorAndLeavesNoFile() throws Exception {
		String uri = base + "missing.wav";
		String path = download(uri, CacheState.ERROR);

		assertTrue(broadcast(AudioCacheService.BROADCAST_ERROR));
		assertFalse(service.isCached(uri));
		assertFalse(new File(path).exists());
		// The temp file must be gone as well as the final file.
		assertFalse(new File(path + AudioCacheMap.TEMP_SUFFIX).exists());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		String uri = base + "slow.wav";
		send(AudioCacheService.ACTION_DOWNLOAD, "FROM_URI", uri);
		ServiceController<FileDownloader> downloader = runWorker(FileDownloader.class);
		// The slow endpoint has sent its first half and is waiting on release, so the download is
		// in the middle of its transfer.
		await(() -> service.getStatus(uri) == CacheState.DOWNLOADING);

		// cancelDownload starts FileDownloader again with ACTION_CANCEL. The test delivers that
		// intent to the same worker controller with start id 2.
		service.cancelDownload(uri);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
		downloader.withIntent(cancel).startCommand(0, 2);
		// The server is let go only after the cancel, so the worker is still transferring when the
		// cancel arrives.
		release.countDown();
		await(() -> service.getStatus(uri) == CacheState.CANCELLED);

		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(new File(service.getPath(uri) + AudioCacheMap.TEMP_SUFFIX).exists());
	}

	@Test
	public void deletesCachedTrack() throws Exception {
		String uri = base + "recitation1.wav";
		String path = download(uri, CacheState.DOWNLOADED);

		send(AudioCacheService.ACTION_DELETE, "FROM_URI", uri);
		// After a delete the URI stays known and goes back to READY.
		await(() -> service.getStatus(uri) == CacheState.READY);

		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		assertTrue(broadcast(AudioCacheService.BROADCAST_DELETED));
	}

	@Test
	public void cacheSurvivesSaveAndLoad() throws Exception {
		String uri = base + "recitation1.wav";
		String path = download(uri, CacheState.DOWNLOADED);
		send(AudioCacheService.ACTION_SAVE_CACHE, "FILENAME", "Radio170886_cache.dat");
		runWorker(AudioCacheSaver.class);
		await(() -> broadcast("com.dorvarel.qiraatalquran.AudioCache.broadcast.SAVED"));
		// Destroying and rebuilding the service drops its in-memory entries; hasItem being false
		// below shows the new instance starts empty.
		controller.destroy();

		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		assertFalse(service.hasItem(uri));
		send(AudioCacheService.ACTION_LOAD_CACHE, "FILENAME", "Radio170886_cache.dat");
		runWorker(AudioCacheLoader.class);
		await(() -> broadcast("com.dorvarel.qiraatalquran.AudioCache.broadcast.LOADED"));

		assertTrue(service.isCached(uri));
		// The loaded entry keeps the same path and the DOWNLOADED state.
		assertEquals(path, service.getPath(uri));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
	}
}
