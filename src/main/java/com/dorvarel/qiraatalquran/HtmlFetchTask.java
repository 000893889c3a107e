package com.dorvarel.qiraatalquran;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast-style status page of a live stream: for the stream http://host:port/path
 * the page http://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Started with the stream URL; gives its listener a {@link TrackMetadata} or an error code.
 */
public class HtmlFetchTask extends TrackInfoTask<String, TrackMetadata> {

	/** The server answered with an HTTP error: it has no status page. */
	public static final int ERROR_HTTP = -1;
	/** The server could not be reached or the connection failed. */
	public static final int ERROR_IO = -2;
	/** The page is not a status page. */
	public static final int ERROR_FORMAT = -3;

	private static final int TIMEOUT = 10000;

	private final HtmlFetchListener listener;
	private String url;
	private int error;

	public HtmlFetchTask(HtmlFetchListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		url = params[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Shoutcast servers answer 7.html to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = ERROR_HTTP;
				return null;
			}
			TrackMetadata metadata = parse(read(connection.getInputStream()));
			if (metadata == null)
				error = ERROR_FORMAT;
			return metadata;
		} catch (IOException e) {
			error = ERROR_IO;
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata != null)
			listener.onTrackLoaded(metadata);
		else
			listener.onError(url, error);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the seven fields from the page's text; the song title is the rest of the line and may
	 * hold commas. Returns null when the page holds no such line.
	 */
	private static TrackMetadata parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return null;
		try {
			int current = Integer.parseInt(fields[0].trim());
			int status = Integer.parseInt(fields[1].trim());
			int peak = Integer.parseInt(fields[2].trim());
			int max = Integer.parseInt(fields[3].trim());
			int unique = Integer.parseInt(fields[4].trim());
			int bitrate = Integer.parseInt(fields[5].trim());
			return new TrackMetadata(fields[6].trim(), status, current, unique, peak, max, bitrate);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
