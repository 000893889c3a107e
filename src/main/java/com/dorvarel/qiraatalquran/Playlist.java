package com.dorvarel.qiraatalquran;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A screen's list of tracks with its current track, play order, repeat mode and the playback
 * state last copied from AudioService. Built by PlaylistBuilder; the id is also the asset folder
 * of its tracks, e.g. "Radio170886/radio_playlist_610289_137436_170886".
 */
public class Playlist {

	private final String id;
	private final String owner;
	private final List<AudioItem> items;
	/** Descriptive attributes (title, description, image, author, ...), kept by name. */
	final Map<String, String> info;
	private final PlaylistLoadMode loadMode;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaybackState playbackState = PlaybackState.Stopped;
	private int currentIndex = -1;
	/** Play order: the item indexes in the order next and previous walk through them. */
	private final List<Integer> order = new ArrayList<Integer>();

	Playlist(String id, String owner, List<AudioItem> items, Map<String, String> info,
			PlaylistLoadMode loadMode, PlaylistMode playlistMode, RepeatMode repeatMode,
			int currentIndex) {
		this.id = id;
		this.owner = owner;
		this.items = new ArrayList<AudioItem>(items);
		this.info = new HashMap<String, String>(info);
		this.loadMode = loadMode;
		this.repeatMode = repeatMode;
		this.currentIndex = isValidIndex(currentIndex) ? currentIndex : -1;
		setPlaylistMode(playlistMode);
	}

	/**
	 * Returns true if the track arrays hold a "playlist" entry: a text file of tracks that the
	 * screen's PlaylistManager reads when it expands the list. Such a list is loaded and expanded
	 * through the manager; any other list is built straight from the arrays.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources r = context.getResources();
		String[] types = r.getStringArray(typesResId);
		String[] files = r.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; ++i) {
			if (Track.fromWord(types[i]) == Track.PLAYLIST && files[i].length() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Called before a screen compares its list with the service's. Lists compare by id and by
	 * object, neither of which needs preparing, so this does nothing.
	 */
	public static void prepare() {
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the asset folder of the list's tracks, which is its id.
	 */
	public String getFolder() {
		return id;
	}

	public String getOwner() {
		return owner;
	}

	public PlaylistLoadMode getLoadMode() {
		return loadMode;
	}

	public int size() {
		return items.size();
	}

	public List<AudioItem> getTracks() {
		return Collections.unmodifiableList(items);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Returns the item at the index, or null for an invalid index.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * Returns the URI (the cache key) of the item at the index, or null for an invalid index.
	 */
	public String getItemUri(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i).getUri().equals(uri))
				return i;
		}
		return -1;
	}

	/**
	 * Returns the current index, or -1 when no track is current.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Makes the index current; an invalid index leaves no current track.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in play order. A track that ended is played again under ONE_TRACK.
	 * Past the last track the list starts over, unless the repeat mode is OFF: then no track is
	 * current.
	 */
	public void moveToNext(TrackAdvanceReason reason) {
		if (reason == TrackAdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
				&& currentIndex != -1)
			return;
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size())
			position = repeatMode == RepeatMode.OFF || order.isEmpty() ? -1 : 0;
		currentIndex = position == -1 ? -1 : order.get(position);
	}

	/**
	 * Moves to the previous track in play order. Before the first track it goes to the last one
	 * under ALL_TRACKS, and otherwise stays on the first.
	 */
	public void moveToPrevious() {
		if (order.isEmpty()) {
			currentIndex = -1;
			return;
		}
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0)
			position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
		currentIndex = order.get(position);
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	/**
	 * Sets the play order: item order, or a new random order for SHUFFLE.
	 */
	public void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
		order.clear();
		for (int i = 0; i < items.size(); ++i)
			order.add(i);
		if (mode == PlaylistMode.SHUFFLE)
			Collections.shuffle(order);
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public PlaybackState getPlayerState() {
		return playbackState;
	}

	public void setPlaybackState(PlaybackState state) {
		playbackState = state;
	}

	/**
	 * Returns true only if the object is this very list.
	 */
	public boolean isSameInstance(Object object) {
		return object == this;
	}

	/**
	 * Returns true if the list is this one, or a copy of it: the same id, as a reloaded or expanded
	 * list keeps.
	 */
	public boolean isSameAs(Playlist playlist) {
		return playlist != null && (playlist == this || id != null && id.equals(playlist.id));
	}

	public String getTitle() {
		return info.get("title");
	}

	public String getDescription() {
		return info.get("description");
	}

	public String getImage() {
		return info.get("image");
	}

	public String getAuthor() {
		return info.get("author");
	}

	public String getCategory() {
		return info.get("category");
	}

	public String getVersion() {
		return info.get("version");
	}

	public String getLanguage() {
		return info.get("language");
	}

	public String getCreated() {
		return info.get("created");
	}

	public String getFlags() {
		return info.get("flags");
	}

	public String getSortOrder() {
		return info.get("sortOrder");
	}

	public String getDefaultTrackType() {
		return info.get("defaultTrackType");
	}

	public String getDefaultReciterName() {
		return info.get("defaultReciterName");
	}

	public String getDefaultReciterImage() {
		return info.get("defaultReciterImage");
	}

	public String getUrl() {
		return info.get("url");
	}

	public String getRid() {
		return info.get("rid");
	}

	public String getOptions() {
		return info.get("options");
	}

	public String getMetadata() {
		return info.get("metadata");
	}

	public String getDefaultInfo() {
		return info.get("defaultInfo");
	}
}
