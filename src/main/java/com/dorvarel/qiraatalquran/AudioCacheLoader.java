package com.dorvarel.qiraatalquran;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map that AudioCacheSaver wrote to the app-private file FILENAME, off the main
 * thread, and broadcasts LOADED with it as AUDIO_CACHE, or ERROR, with FILENAME. A file not yet
 * saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA = "com.dorvarel.qiraatalquran.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		Intent reply = new Intent("com.dorvarel.qiraatalquran.AudioCacheLoader.broadcast.LOADED");
		Parcel parcel = Parcel.obtain();
		try {
			AudioCacheMap cache = new AudioCacheMap();
			try {
				byte[] data = new AtomicFile(getFileStreamPath(fileName)).readFully();
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			} catch (FileNotFoundException e) {
				// nothing saved under this name yet
			}
			reply.putExtra(EXTRA + "AUDIO_CACHE", cache);
		} catch (IOException | RuntimeException e) {
			// an unreadable or damaged file
			reply.setAction("com.dorvarel.qiraatalquran.AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "FILENAME", fileName);
		sendBroadcast(reply);
	}
}
