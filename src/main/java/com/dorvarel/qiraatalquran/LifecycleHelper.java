package com.dorvarel.qiraatalquran;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Hooks each screen calls from its own lifecycle methods. The first commit shows nothing they do:
 * no caller uses a result or an effect of them, so here they do nothing (see README).
 */
public final class LifecycleHelper {

	private LifecycleHelper() {
	}

	public static void onCreate(Activity activity, LinearLayout contentLayout) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onRestart() {
	}

	public static void onBackPressed(Activity activity) {
	}
}
