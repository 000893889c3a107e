package com.dorvarel.qiraatalquran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Makes the screens' dialog 0: an about dialog with the app name.
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	public static Dialog create(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
