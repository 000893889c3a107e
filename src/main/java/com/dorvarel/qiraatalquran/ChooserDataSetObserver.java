package com.dorvarel.qiraatalquran;

import android.database.DataSetObserver;

/**
 * DataSetObserver that refreshes the activity chooser view on data changes.
 */
final class ChooserDataSetObserver extends DataSetObserver
{
    final ActivityChooserView chooserView;
    
    
    ChooserDataSetObserver(ActivityChooserView chooserView)
    {
    	this.chooserView = chooserView;
    }
    
    @Override
    public final void onChanged()
    {
        // Only onChanged refreshes the chooser. onInvalidated keeps the base behaviour and
        // triggers no refresh.
        super.onChanged();
        ActivityChooserView.refreshChooser(chooserView);
    }
}
