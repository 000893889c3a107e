/*
 * Scrolls the given ScrollView to Radio170906's saved scrollY, keeping x at 0, when the task runs.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class Radio170906ScrollTask implements Runnable {
	final Radio170906 radio;
	final ScrollView view;
	
	Radio170906ScrollTask(Radio170906 radio, ScrollView view) {
		this.radio = radio;
		this.view = view;
	}

	public final void run() {
		view.scrollTo(0, radio.scrollY);
	}
}
