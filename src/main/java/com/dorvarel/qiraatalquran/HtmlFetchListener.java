package com.dorvarel.qiraatalquran;

/**
 * Receives, on the main thread, the status of a live stream that an {@link HtmlFetchTask} fetched.
 */
public interface HtmlFetchListener {

	void onTrackLoaded(TrackMetadata metadata);

	/**
	 * @param url
	 *            The stream URL that the task was given.
	 * @param code
	 *            {@link HtmlFetchTask#ERROR_HTTP}, {@link HtmlFetchTask#ERROR_IO} or
	 *            {@link HtmlFetchTask#ERROR_FORMAT}.
	 */
	void onError(String url, int code);
}
