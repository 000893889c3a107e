package com.dorvarel.qiraatalquran;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME off the main thread, whole or not
 * at all, and broadcasts SAVED or ERROR with FILENAME. AudioCacheLoader reads it back.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA = "com.dorvarel.qiraatalquran.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
		Parcel parcel = Parcel.obtain();
		AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
		FileOutputStream out = null;
		String result = "SAVED";
		try {
			cache.writeToParcel(parcel, 0);
			out = file.startWrite();
			out.write(parcel.marshall());
			file.finishWrite(out);
		} catch (IOException e) {
			if (out != null)
				file.failWrite(out);
			result = "ERROR";
		} finally {
			parcel.recycle();
		}
		Intent reply = new Intent("com.dorvarel.qiraatalquran.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "FILENAME", fileName);
		sendBroadcast(reply);
	}
}
