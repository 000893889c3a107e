package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollToLineRunnable2 implements Runnable
{
	final ScrollView scrollView;
	final Radio170904 radio;
	
	ScrollToLineRunnable2(Radio170904 radio,
						 ScrollView scrollView)
	{
		this.radio = radio;
		this.scrollView = scrollView;
	}

	public final void run()
	{
		// Only the saved vertical offset is restored; horizontal scroll is always reset to 0.
		scrollView.scrollTo(0, radio.trackInfoScrollY);
		return;
	}


}
