/*
 * Forwards data-set events to the chooser view's adapter, calling notifyDataSetChanged or
 * notifyDataSetInvalidated after the base DataSetObserver handler runs.
 */
package com.dorvarel.qiraatalquran;

import android.database.DataSetObserver;

final class ChooserDataObserver extends DataSetObserver
{
   final ActivityChooserView chooserView;
   
   ChooserDataObserver(final ActivityChooserView chooserView)
   {
      super();
      this.chooserView = chooserView;
   }
   
   @Override
   public final void onChanged()
   {
      super.onChanged();
      chooserView.adapter.notifyDataSetChanged();
   }
   
   @Override
   public final void onInvalidated()
   {
      super.onInvalidated();
      chooserView.adapter.notifyDataSetInvalidated();
   }
}
