package com.dorvarel.qiraatalquran;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URI and gives them to its listener: null when
 * the file can't be read.
 */
public class StreamLoadTask extends TrackInfoTask<String, TrackInfo> {

	private final InfoListener listener;

	public StreamLoadTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onInfoLoaded(info);
	}
}
