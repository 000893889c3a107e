package com.dorvarel.qiraatalquran;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, off the main thread. The file is asked
 * for with the ACCEPT_HEADER and written beside TO_PATH until it is complete, so a reply of one
 * of the UNACCEPTABLE_MIME_TYPES, an HTTP error or a failed transfer ends in ERROR with no file
 * left. A CANCEL request for the URI ends its running or queued download in CANCELLED. An
 * existing TO_PATH is kept unless OVERWRITE is set. Each step is broadcast (DOWNLOADING,
 * DOWNLOADED, CANCELLED, ERROR) with FROM_URI, TO_PATH and AUTOPLAY, an error with its
 * ERROR_MESSAGE.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.dorvarel.qiraatalquran.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.dorvarel.qiraatalquran.FileDownloader.broadcast.";
	private static final String EXTRA = "com.dorvarel.qiraatalquran.extra.";

	/** URIs whose download is to stop: added on the main thread, read by the worker. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is noted at once, as it would otherwise wait behind the download it stops. Its
		// own turn in the queue comes after that download and clears the note again.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(uri);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		if (uri == null || toPath == null)
			return;
		if (cancelled.contains(uri)) {
			broadcast("CANCELLED", uri, toPath, autoplay, null);
			return;
		}
		broadcast("DOWNLOADING", uri, toPath, autoplay, null);

		File file = new File(toPath);
		if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcast("DOWNLOADED", uri, toPath, autoplay, null);
			return;
		}
		File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> refused = intent
					.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null
					&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Unacceptable content type " + type);

			File folder = file.getParentFile();
			if (folder != null)
				folder.mkdirs();
			if (!copy(connection.getInputStream(), temp, uri)) {
				temp.delete();
				broadcast("CANCELLED", uri, toPath, autoplay, null);
				return;
			}
			file.delete();
			if (!temp.renameTo(file))
				throw new IOException("Cannot write " + toPath);
			broadcast("DOWNLOADED", uri, toPath, autoplay, null);
		} catch (IOException e) {
			temp.delete();
			broadcast("ERROR", uri, toPath, autoplay,
					e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Copies the reply to the file; returns false, part-way, once the URI is cancelled.
	 */
	private boolean copy(InputStream in, File to, String uri) throws IOException {
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				if (cancelled.contains(uri))
					return false;
				out.write(buffer, 0, n);
			}
			return true;
		} finally {
			out.close();
			in.close();
		}
	}

	private void broadcast(String what, String uri, String toPath, boolean autoplay,
			String message) {
		Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", uri);
		intent.putExtra(EXTRA + "TO_PATH", toPath);
		intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
		if (message != null)
			intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
