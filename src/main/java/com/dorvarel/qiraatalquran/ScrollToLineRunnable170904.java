/*
 * Scrolls the view to x 0 and Radio170904's trackInfoScrollY, read when run, so a value updated
 * after posting is still used.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollToLineRunnable170904 implements Runnable
{
	final ScrollView scrollView;
	final Radio170904 radio;
	
	ScrollToLineRunnable170904(Radio170904 radio,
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
