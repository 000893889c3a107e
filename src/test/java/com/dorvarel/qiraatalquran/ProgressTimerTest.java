/*
 * Checks that ProgressTimer runs its runnable on the main looper once at start and again on a
 * repeating delay, and that stop cancels every pending repeat.
 */
package com.dorvarel.qiraatalquran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProgressTimerTest {

	@Test
	public void reRunsItsRunnableUntilStopped() {
		final AtomicInteger runs = new AtomicInteger();
		ProgressTimer timer = new ProgressTimer(new Runnable() {
			@Override
			public void run() {
				runs.incrementAndGet();
			}
		});
		ShadowLooper looper = shadowOf(Looper.getMainLooper());

		timer.start();
		looper.idle();
		assertEquals(1, runs.get());
		// One run at start plus three more within 1500 ms of looper time gives the expected count
		// of 4.
		looper.idleFor(Duration.ofMillis(1500));
		assertEquals(4, runs.get());

		timer.stop();
		looper.idleFor(Duration.ofSeconds(5));
		assertEquals(4, runs.get());
	}
}
