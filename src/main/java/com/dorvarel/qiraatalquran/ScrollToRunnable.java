package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

/**
 * Runnable to scroll to the scroll position in the track info dialog. 
 */
final class ScrollToRunnable implements Runnable
{
	final Radio170902 radio;
	final ScrollView scrollView;
	
	ScrollToRunnable(Radio170902 radio, ScrollView sv)
	{
		this.radio = radio;
		scrollView = sv;
	}
	
	/**
	 * Restores only the vertical offset; the horizontal scroll is always reset to 0.
	 */
	@Override
	public final void run()
	{
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
