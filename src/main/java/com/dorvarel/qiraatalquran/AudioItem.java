package com.dorvarel.qiraatalquran;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One track of a Playlist: its URI (an asset name under the playlist's folder, or a URL), title,
 * description and kind. The URI is also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

	private static final AudioItem EMPTY = new AudioItem("", "", "", Track.FILE, null, null, null);

	private final String uri;
	private final String title;
	private final String description;
	private final Track trackType;
	private final String artist;
	private final String album;
	private final String year;

	AudioItem(String uri, String title, String description, Track trackType,
			String artist, String album, String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Returns the shared item that stands for no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Returns true if both items are null, or neither is and they are the same track.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	/**
	 * Returns true if the item has the same URI, title and kind as this one.
	 */
	public boolean isSameAs(AudioItem item) {
		return item != null && equal(uri, item.uri) && equal(title, item.title)
				&& trackType == item.trackType;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public Track getTrackType() {
		return trackType;
	}

	public boolean isAsset() {
		return trackType == Track.ASSET;
	}

	/**
	 * Returns true for a remote file that the download cache may keep; live streams and assets are
	 * never downloaded.
	 */
	public boolean isDownloadable() {
		return trackType == Track.FILE;
	}

	/**
	 * Returns the file the download cache keeps this track in, whether it is there yet or not.
	 */
	public File getFileInfo() {
		return AudioCacheMap.getFile(uri);
	}

	/**
	 * Returns true if the URI is a web address worth appending to a shared title.
	 */
	public boolean showsUri() {
		return !isAsset();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.getWord());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					Track.fromWord(in.readString()), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
