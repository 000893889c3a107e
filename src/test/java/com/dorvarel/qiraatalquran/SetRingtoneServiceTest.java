/*
 * Drives SetRingtoneService directly on the test thread with a playlist built from Radio170886's
 * shipped arrays, then checks the broadcast it ends with. An asset track copied into external
 * media storage becomes the default alarm with identical bytes, while a track with no local copy,
 * or unmounted storage, ends in the error broadcast.
 */
package com.dorvarel.qiraatalquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private Application app;
	private Playlist playlist;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Storage starts mounted, and unreadableSourceOrStorageBroadcastsError unmounts it for its
		// second case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// getFolder() then serves as the asset folder both for the service extra and for reading
		// the expected bytes.
		playlist = new PlaylistBuilder(app)
				.setName("Radio170886/radio_playlist_610289_137436_170886")
				.addTracks(app, R.array.Radio170886_track_files, R.array.Radio170886_track_titles,
						R.array.Radio170886_track_descriptions, R.array.Radio170886_track_types)
				.build();
	}

	/** Runs the service on a track as a screen's long-press menu starts it; returns the broadcast. */
	private String setAsSound(int which, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_ITEM", playlist.getItem(which));
		intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		intent.putExtra("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_TYPE", type);
		// onHandleIntent is called directly on the created service with no worker thread, so the
		// work has finished before the broadcasts are read.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get()
				.onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the latest broadcast counts; with none sent, get(-1) throws
		// IndexOutOfBoundsException.
		Intent last = sent.get(sent.size() - 1);
		assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
		return last.getAction();
	}

	/**
	 * Reads the whole stream in 8 KB chunks and closes it even when a read throws.
	 */
	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	@Test
	public void assetTrackBecomesTheDefaultAlarm() throws IOException {
		assertEquals("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET",
				setAsSound(0, RingtoneManager.TYPE_ALARM));
		// The alarm setting must be an item under MediaStore's external audio uri.
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertTrue(alarm.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
		// Track 0's bytes in the asset folder must equal what the resolver reads back through the
		// alarm uri, so the whole file was copied.
		assertArrayEquals(read(app.getAssets().open(playlist.getFolder() + "/recitation1.wav")),
				read(app.getContentResolver().openInputStream(alarm)));
	}

	@Test
	public void unreadableSourceOrStorageBroadcastsError() {
		// The remote file has not been downloaded, so there is nothing to copy.
		assertEquals("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR",
				setAsSound(2, RingtoneManager.TYPE_NOTIFICATION));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR",
				setAsSound(0, RingtoneManager.TYPE_NOTIFICATION));
	}
}
