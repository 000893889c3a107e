package com.dorvarel.qiraatalquran;

/**
 * Kind of a track, read from its word in a screen's RadioNNNNNN_track_types array.
 */
public enum Track {
	/** A file under the playlist's folder in the app's assets. */
	ASSET("asset"),
	/** A remote audio file that can be downloaded. */
	FILE("file"),
	/** A live stream with a Shoutcast-style status page. */
	STREAM("stream"),
	/** A remote text file of tracks (M3U), read when the playlist is expanded. */
	PLAYLIST("playlist");

	private final String word;

	Track(String word) {
		this.word = word;
	}

	public String getWord() {
		return word;
	}

	public boolean isLiveStream() {
		return this == STREAM;
	}

	/**
	 * Returns the kind named by the word, or FILE for an unknown or missing word.
	 */
	public static Track fromWord(String word) {
		for (Track t : values()) {
			if (t.word.equalsIgnoreCase(word == null ? "" : word.trim()))
				return t;
		}
		return FILE;
	}
}
