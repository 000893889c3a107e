package com.dorvarel.qiraatalquran;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist saved as JSON in the app's private files ("RadioNNNNNN_playlist.json"), with the time
 * it was saved. A PlaylistManager reads and writes it on its worker thread and may cancel a read
 * from the main thread through state.
 */
public class PlaylistFile {

	/** PENDING until a read or write starts; CANCELLED may be set from another thread. */
	public volatile TaskState state = TaskState.PENDING;
	private static final AtomicReferenceFieldUpdater<PlaylistFile, TaskState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, TaskState.class, "state");
	/** When the playlist was saved, in milliseconds since the epoch. */
	public long timestamp;

	private Playlist playlist;
	private JSONObject json;

	/**
	 * Creates a file to load.
	 */
	public PlaylistFile() {
	}

	/**
	 * Creates a file to save the playlist to.
	 */
	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the named file. Throws FileNotFoundException when there is none, and IOException when
	 * it can't be read or parsed; either leaves the file failed.
	 */
	public void load(Context context, String filename) throws IOException {
		TaskState current;
		do {
			current = state;
			if (current == TaskState.CANCELLED)
				return;
		} while (!STATE.compareAndSet(this, current, TaskState.RUNNING));
		try {
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;)
					bytes.write(buffer, 0, n);
			} finally {
				in.close();
			}
			json = new JSONObject(bytes.toString("UTF-8"));
			timestamp = json.getLong("timestamp");
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Malformed playlist file " + filename, e);
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
		STATE.compareAndSet(this, TaskState.RUNNING, TaskState.DONE);
	}

	/**
	 * Returns the playlist read by load, or null if none was read or it is malformed.
	 */
	public Playlist readPlaylist(Context context) {
		if (json == null)
			return null;
		try {
			List<AudioItem> items = new ArrayList<AudioItem>();
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); ++i) {
				JSONObject t = tracks.getJSONObject(i);
				items.add(new AudioItem(t.getString("uri"), t.optString("title"),
						t.optString("description"), Track.fromWord(t.optString("type")),
						optString(t, "artist"), optString(t, "album"), optString(t, "year")));
			}
			Map<String, String> info = new HashMap<String, String>();
			JSONObject attributes = json.getJSONObject("info");
			for (Iterator<String> names = attributes.keys(); names.hasNext();) {
				String name = names.next();
				info.put(name, attributes.getString(name));
			}
			return new Playlist(json.getString("id"), optString(json, "owner"), items, info,
					PlaylistLoadMode.AUTOMATIC, PlaylistMode.SEQUENTIAL, RepeatMode.OFF,
					json.optInt("currentIndex", -1));
		} catch (JSONException e) {
			e.printStackTrace();
			state = TaskState.FAILED;
			return null;
		}
	}

	private static String optString(JSONObject object, String name) {
		return object.isNull(name) ? null : object.optString(name);
	}

	/**
	 * Writes the playlist to the named file, stamped with the current time.
	 */
	public void save(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		try {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.getTracks()) {
				tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
						.put("description", item.getDescription())
						.put("type", item.getTrackType().getWord()).put("artist", item.getArtist())
						.put("album", item.getAlbum()).put("year", item.getYear()));
			}
			JSONObject info = new JSONObject();
			for (Map.Entry<String, String> e : playlist.info.entrySet()) {
				if (e.getValue() != null)
					info.put(e.getKey(), e.getValue());
			}
			timestamp = System.currentTimeMillis();
			String text = new JSONObject().put("timestamp", timestamp).put("id", playlist.getId())
					.put("owner", playlist.getOwner()).put("currentIndex", playlist.getCurrentIndex())
					.put("info", info).put("tracks", tracks).toString();
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Can't write playlist " + playlist.getId(), e);
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
		state = TaskState.DONE;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean hasFailed() {
		return state == TaskState.FAILED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
