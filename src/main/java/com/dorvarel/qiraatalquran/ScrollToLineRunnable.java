/*
 * Scrolls the ScrollView to x 0 and radio.trackInfoScrollY, which is read when the runnable runs,
 * not when it is built.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollToLineRunnable implements Runnable
{
	
	final ScrollView scrollView;
	final Radio170903 radio;
	
	ScrollToLineRunnable(Radio170903 radio, 
						 ScrollView scrollView)
	{
		this.radio = radio;
		this.scrollView = scrollView;
	}

	public final void run()
	{
		scrollView.scrollTo(0, radio.trackInfoScrollY);
		return;
	}


}
