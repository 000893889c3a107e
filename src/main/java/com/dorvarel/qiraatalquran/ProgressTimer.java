package com.dorvarel.qiraatalquran;

import android.os.Handler;
import android.os.Looper;

/**
 * Re-runs a task on the main thread every half second from start() until stop(); the screens use
 * it to blink the time view while playback is paused.
 */
public class ProgressTimer {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable task;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public ProgressTimer(Runnable task) {
		this.task = task;
	}

	/** Runs the task now and then every interval; a second start does not run it twice as often. */
	public void start() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
