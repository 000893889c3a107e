package com.dorvarel.qiraatalquran;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification or alarm sound: copies it into the public folder of
 * that sound type, registers the copy with the media store as that kind of sound and sets it as
 * the default through RingtoneManager. Broadcasts RINGTONE_SET when done, or ERROR when the track
 * can't be read or external storage isn't mounted.
 */
public class SetRingtoneService extends IntentService {

	static final String AUDIO_ITEM = "com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.dorvarel.qiraatalquran.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Uri uri = null;
		if (item != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			try {
				uri = save(item, folder, type);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (uri != null)
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		Intent result = new Intent(uri != null ? RINGTONE_SET : ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * Copies the track into the public folder of the sound type, registered with the media store as
	 * that kind of sound, and returns its content URI. Only asset tracks have a local source: they
	 * are read from the playlist's folder in the assets, or from the top of the assets when the
	 * folder is empty. From Android 10 the media store places and writes the copy itself.
	 */
	private Uri save(AudioItem item, String folder, int type) throws IOException {
		if (!item.isAsset())
			throw new IOException("No local copy of " + item.getUri());
		String name = new File(item.getUri()).getName();
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		InputStream in = getAssets().open(folder == null || folder.length() == 0
				? item.getUri() : folder + "/" + item.getUri());
		try {
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = uri != null ? getContentResolver().openOutputStream(uri) : null;
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
				dir.mkdirs();
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				out = new FileOutputStream(file);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			if (out == null)
				return null;
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
			return uri;
		} finally {
			in.close();
		}
	}

	private static String getDirectory(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}
}
