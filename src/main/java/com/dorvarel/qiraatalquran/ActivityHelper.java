package com.dorvarel.qiraatalquran;

import android.app.Activity;

/**
 * The one-per-activity init call each screen makes right after LifecycleHelper.onCreate. The first
 * commit shows nothing it does and no caller uses an effect of it, so here it does nothing (see
 * README).
 */
public final class ActivityHelper {

	private ActivityHelper() {
	}

	public static void init(Activity activity) {
	}
}
