package com.dorvarel.qiraatalquran;

/**
 * The status of a live stream as its server's status page gives it.
 */
public class TrackMetadata {

	private static final TrackMetadata EMPTY = new TrackMetadata("", 0, 0, 0, 0, 0, 0);

	private final String songTitle;
	private final int status;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;

	public TrackMetadata(String songTitle, int status, int currentListeners, int uniqueListeners,
			int peakListeners, int maxListeners, int bitrate) {
		this.songTitle = songTitle;
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	/**
	 * The one instance that stands for "no status"; callers compare it by reference.
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/** Nonzero while the stream is on air. */
	public int getStatus() {
		return status;
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	/** In kbit/s. */
	public int getBitrate() {
		return bitrate;
	}
}
