/*
 * Scrolls the view to x 0 and mTrackInfoScrollPos, reading the field when run, so a value changed
 * after posting is still used.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollRunnable170891 implements Runnable
{
	final Radio170891 radio;
	
	final ScrollView view;
	
	ScrollRunnable170891(Radio170891 radio, ScrollView view)
	{
		this.radio = radio;
		this.view = view;
	}

	public final void run()
	{		
		view.scrollTo(0, radio.mTrackInfoScrollPos);
	}
}
