package com.dorvarel.qiraatalquran;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a Playlist. A screen builds its list from its four track arrays; a PlaylistManager
 * expands a list by building a copy that keeps its id and attributes and takes its tracks from the
 * arrays, reading each "playlist" entry (an M3U text file of tracks) on its worker thread. The
 * manager may cancel a build from the main thread while it runs.
 */
public class PlaylistBuilder {

	private static final int TIMEOUT_MILLIS = 15000;

	private String id;
	private String owner;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Entries of type "playlist", read in build(): {file, description}. */
	private final List<String[]> textPlaylists = new ArrayList<String[]>();
	private final Map<String, String> info = new HashMap<String, String>();
	private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private int currentIndex = -1;
	private volatile TaskState state = TaskState.PENDING;

	/**
	 * Starts a list for the screen; addTracks reads the screen's track arrays.
	 */
	public PlaylistBuilder(Context screen) {
	}

	/**
	 * Starts a copy of the list with the given id and title.
	 */
	public PlaylistBuilder(String id, String title) {
		this.id = id;
		info.put("title", title);
	}

	/**
	 * Sets the list's id, which is also the asset folder of its tracks.
	 */
	public PlaylistBuilder setName(String name) {
		id = name;
		return this;
	}

	/**
	 * Adds the tracks of the four parallel string arrays.
	 */
	public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId) {
		Resources r = context.getResources();
		return addTracks(r.getStringArray(filesResId), r.getStringArray(titlesResId),
				r.getStringArray(descriptionsResId), r.getStringArray(typesResId));
	}

	/**
	 * Adds one track per index of the parallel arrays; the types array holds each track's word
	 * (see Track). A "playlist" entry is not a track: build() reads the tracks it lists.
	 */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
			String[] types) {
		for (int i = 0; i < files.length; ++i) {
			String title = i < titles.length ? titles[i] : "";
			String description = i < descriptions.length ? descriptions[i] : "";
			Track type = Track.fromWord(i < types.length ? types[i] : null);
			if (type == Track.PLAYLIST)
				textPlaylists.add(new String[] { files[i], description });
			else
				items.add(new AudioItem(files[i], title, description, type, null, null, null));
		}
		return this;
	}

	public PlaylistBuilder withTracks(List<AudioItem> tracks) {
		items.addAll(tracks);
		return this;
	}

	public PlaylistBuilder withCurrentTrack(int index) {
		currentIndex = index;
		return this;
	}

	public PlaylistBuilder setLoadMode(PlaylistLoadMode mode) {
		loadMode = mode;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		return this;
	}

	/**
	 * Names the class of the screen the list belongs to.
	 */
	public PlaylistBuilder setOwner(String className) {
		owner = className;
		return this;
	}

	public PlaylistBuilder withTitle(String title) {
		return with("title", title);
	}

	public PlaylistBuilder setDescription(String description) {
		return with("description", description);
	}

	public PlaylistBuilder setImage(String image) {
		return with("image", image);
	}

	public PlaylistBuilder setAuthor(String author) {
		return with("author", author);
	}

	public PlaylistBuilder setCategory(String category) {
		return with("category", category);
	}

	public PlaylistBuilder setVersion(String version) {
		return with("version", version);
	}

	public PlaylistBuilder setLanguage(String language) {
		return with("language", language);
	}

	public PlaylistBuilder setCreated(String created) {
		return with("created", created);
	}

	public PlaylistBuilder setFlags(String flags) {
		return with("flags", flags);
	}

	public PlaylistBuilder sortBy(String sortOrder) {
		return with("sortOrder", sortOrder);
	}

	public PlaylistBuilder setDefaultTrackType(String type) {
		return with("defaultTrackType", type);
	}

	public PlaylistBuilder setDefaultReciterName(String name) {
		return with("defaultReciterName", name);
	}

	public PlaylistBuilder setDefaultReciterImage(String image) {
		return with("defaultReciterImage", image);
	}

	public PlaylistBuilder setUrl(String url) {
		return with("url", url);
	}

	public PlaylistBuilder setRid(String rid) {
		return with("rid", rid);
	}

	public PlaylistBuilder setOptions(String options) {
		return with("options", options);
	}

	public PlaylistBuilder setMetadata(String metadata) {
		return with("metadata", metadata);
	}

	public PlaylistBuilder setDefaultInfo(String defaultInfo) {
		return with("defaultInfo", defaultInfo);
	}

	private PlaylistBuilder with(String name, String value) {
		info.put(name, value);
		return this;
	}

	/**
	 * Builds the list, first reading the tracks of its "playlist" entries. Returns null when the
	 * build was cancelled or an entry could not be read.
	 */
	public Playlist build() {
		synchronized (this) {
			if (state == TaskState.CANCELLED)
				return null;
			state = TaskState.RUNNING;
		}
		try {
			for (String[] entry : textPlaylists)
				readTextPlaylist(entry[0], entry[1]);
		} catch (IOException e) {
			e.printStackTrace();
			state = TaskState.FAILED;
			return null;
		}
		if (state == TaskState.CANCELLED)
			return null;
		state = TaskState.DONE;
		return new Playlist(id, owner, items, info, loadMode, playlistMode, repeatMode, currentIndex);
	}

	/**
	 * Adds the tracks of an M3U file: each line that is not blank or a comment is a track URL,
	 * relative to the file's own; an "#EXTINF:seconds,title" line titles the track after it.
	 */
	private void readTextPlaylist(String file, String description) throws IOException {
		URL base = new URL(file);
		URLConnection connection = base.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(connection.getInputStream(), "UTF-8"));
		try {
			String title = null;
			for (String line; (line = reader.readLine()) != null && state != TaskState.CANCELLED;) {
				line = line.trim();
				if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
					title = line.substring(line.indexOf(',') + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					String uri = new URL(base, line).toString();
					items.add(new AudioItem(uri, title != null ? title : line, description,
							Track.FILE, null, null, null));
					title = null;
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Cancels the build; a running build stops reading and returns null.
	 */
	public synchronized void cancel() {
		state = TaskState.CANCELLED;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
