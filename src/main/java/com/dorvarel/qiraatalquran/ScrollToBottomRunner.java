/*
 * Scrolls the view to the vertical offset saved in radio.trackInfoScrollY, keeping x at 0; after
 * the info posters reset that field, this is the top.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollToBottomRunner implements Runnable
{
   final Radio170899 radio;
   final ScrollView scrollView;
   
   ScrollToBottomRunner(final Radio170899 caller, final ScrollView object1)
   {
      radio = caller;
      scrollView = object1;
   }
   
   @Override
   public final void run()
   {
      scrollView.scrollTo(0, radio.trackInfoScrollY);
   }
}
