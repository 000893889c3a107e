package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its DeleteCallback whether they are all gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... fileNames) {
		boolean deleted = true;
		for (String fileName : fileNames) {
			File file = new File(fileName);
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
