/*
 * Adapter that turns a ChooserModel's activities into rows for an ActivityChooserView, with an
 * optional footer row at the end. getCount, getItem and getView all depend on getItemViewType,
 * which makes the last position the footer whenever showFooter is set. The other positions are the
 * model's activities, minus the model's first entry when the default activity is hidden, and
 * capped at maxActivityCount. Each setter calls notifyDataSetChanged only when its value actually
 * changes. getMaxItemWidth lifts the cap while it measures, then puts it back.
 */
package com.dorvarel.qiraatalquran;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class ActivityChooserAdapter extends BaseAdapter
{
	/**
	 * The row cap starts at 4; getMaxItemWidth swaps in MAX_ACTIVITY_COUNT_UNLIMITED for the
	 * length of its measuring loop.
	 */
	private static final int MAX_ACTIVITY_COUNT_DEFAULT = 4;
	private static final int MAX_ACTIVITY_COUNT_UNLIMITED = Integer.MAX_VALUE;
    private static final int ITEM_VIEW_TYPE_ACTIVITY = 0;
    /**
     * The footer type value 1 also serves as the view id stamped on footer rows, which getView
     * checks to recognise a recycled footer.
     */
    private static final int ITEM_VIEW_TYPE_FOOTER = 1;
    private static final int ITEM_VIEW_TYPE_COUNT = 3;
    private ChooserModel dataModel;
    private boolean showDefaultActivity;
    private int maxActivityCount;
    private boolean highlightDefault;
    private boolean showFooter;
    
    final ActivityChooserView chooserView;
    
    /**
     * Starts with a cap of 4 and the default activity shown; highlightDefault and showFooter stay
     * false until set.
     */
    private ActivityChooserAdapter(ActivityChooserView chooserView)
    {
        this.maxActivityCount = MAX_ACTIVITY_COUNT_DEFAULT;
        showDefaultActivity = true;
        this.chooserView = chooserView;
    }

    /**
     * Builds the same adapter as the private constructor; the byte argument is never read.
     */
    ActivityChooserAdapter(ActivityChooserView chooserView, byte unused)
    {
        this(chooserView);
    }
    
    /**
     * Returns the max number of activities that could be shown.
     *
     * @return The max number of activities that could be shown.
     */
    public int getMaxActivityCount()
    {
        return maxActivityCount;
    }

    
    /**
     * Sets the data model backing this adapter.
     *
     * @param dataModel The data model.
     */
    public void setDataModel(ChooserModel dataModel) 
    {
		// The old model is read from chooserView.b rather than from this adapter's field, and
		// chooserView.k is registered or removed only while chooserView is shown.
		ChooserModel oldDataModel = chooserView.b.dataModel;
		if (oldDataModel != null && chooserView.isShown())
		{
		    // An IllegalStateException from unregistering is ignored, so the new model is still
		    // installed.
		    try {
				oldDataModel.unregisterObserver(chooserView.k);
			} catch (IllegalStateException e) {
			}
		}
		
		this.dataModel = dataModel;
		if (dataModel != null && chooserView.isShown())
		{
			dataModel.registerObserver(chooserView.k);
		}
		// Notifies even when the same model is set again.
		notifyDataSetChanged();
    }
    
    /**
     * Returns the data model backing this adapter.
     *
     * @return The data model.
     */
    public ChooserModel getDataModel()
    {
        return dataModel;
    }

    /**
     * Sets whether to show a default activity.
     *
     * @param showDefaultActivity
     *            True to show a default activity.
     * @param highlightDefaultActivity
     *            True to highlight the default activity.
     */
    public void setShowDefaultActivity(boolean showDefaultActivity,
            boolean highlightDefaultActivity)
    {
        // Either flag changing triggers one refresh; calling again with the same pair does
        // nothing.
        if (this.showDefaultActivity != showDefaultActivity ||
                this.highlightDefault != highlightDefaultActivity)
        {
            this.showDefaultActivity = showDefaultActivity;
            this.highlightDefault = highlightDefaultActivity;
            notifyDataSetChanged();
        }
    }

    /**
     * Gets whether to show a default activity.
     */
    public boolean isShowDefaultActivity()
    {
        return showDefaultActivity;
    }

    /**
     * Sets the number of activities to be presented as a list.
     *
     * @param itemCount The number of activities to present as a list.
     */
    public void setMaxActivityCount(int itemCount)
    {
        if (maxActivityCount != itemCount)
        {
            maxActivityCount = itemCount;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the default activity.
     */
    public ResolveInfo getDefaultActivity()
    {
        // Needs a data model to be set first; with dataModel null this call throws
        // NullPointerException, as do getActivityCount and getCount.
        return dataModel.getDefaultActivity();
    }

    /**
     * Sets whether to show the footer item.
     *
     * @param showFooter True to show the footer item.
     */
    public void setShowFooter(boolean showFooter)
    {
        if (this.showFooter != showFooter)
        {
            this.showFooter = showFooter;
            notifyDataSetChanged();
        }
    }

    /**
     * Gets the number of activities shown in the data set.
     *
     * @return The number of activities in the data set.
     */
    public int getActivityCount()
    {
        return dataModel.getActivityCount();
    }

    @Override
    public int getCount()
    {
        int count = 0;
        int activityCount = dataModel.getActivityCount();
        // Example: 6 activities with a default present and showDefaultActivity false gives 5, the
        // cap of 4 cuts that to 4, and a shown footer makes 5 rows.
        if (!showDefaultActivity && dataModel.getDefaultActivity() != null)
        {
            activityCount--;
        }
        count = Math.min(activityCount, maxActivityCount);
        if (showFooter)
        {
            count++;
        }
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        switch (getItemViewType(position))
        {
            case ITEM_VIEW_TYPE_FOOTER:
                return null;
            case ITEM_VIEW_TYPE_ACTIVITY:
                // Hiding the default shifts each position up by one, so model index 0 is never
                // returned as a row.
                if (!showDefaultActivity && dataModel.getDefaultActivity() != null)
                {
                    position++;
                }
                return dataModel.getActivity(position);
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        // With no footer every position is an activity; with one, only the last position
        // (getCount() - 1) is the footer.
        if (showFooter && position == getCount() - 1)
        {
        	return ITEM_VIEW_TYPE_FOOTER;
        }
        else
        {
        	return ITEM_VIEW_TYPE_ACTIVITY;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        switch (getItemViewType(position))
        {
            case ITEM_VIEW_TYPE_FOOTER:
                // A recycled view is reused only if it carries the footer id; otherwise a fresh
                // row is inflated, stamped and given the "see all" text once.
                if (convertView == null || convertView.getId() != ITEM_VIEW_TYPE_FOOTER)
                {
                	 convertView = LayoutInflater.from(chooserView.getContext()).inflate(
                             R.layout.abs__activity_chooser_view_list_item, parent, false);
                     convertView.setId(ITEM_VIEW_TYPE_FOOTER);
                    TextView titleView = (TextView) convertView.findViewById(R.id.abs__title);
                    titleView.setText(chooserView.s.getString(R.string.activity_chooser_view_see_all));
                }
                return convertView;
            case ITEM_VIEW_TYPE_ACTIVITY:
                // A footer view (id 1) or any view without the list item id is inflated again
                // rather than reused as an activity row.
                if (convertView == null || convertView.getId() != R.id.abs__list_item)
                {
                   convertView = LayoutInflater.from(chooserView.getContext()).inflate(
                            R.layout.abs__activity_chooser_view_list_item, parent, false);
                }
                PackageManager packageManager = chooserView.s.getPackageManager();
                // Set the icon
                ImageView iconView = (ImageView) convertView.findViewById(R.id.abs__icon);
                ResolveInfo activity = (ResolveInfo) getItem(position);
                iconView.setImageDrawable(activity.loadIcon(packageManager));
                // Set the title.
                TextView titleView = (TextView) convertView.findViewById(R.id.abs__title);
                titleView.setText(activity.loadLabel(packageManager));
                // Highlight the default.
                if (ActivityChooserView.t)
                {
	                // Activation is set both ways so a recycled row does not keep an earlier
	                // highlight; only row 0 can be highlighted, and only when both flags are true.
	                if (showDefaultActivity && position == 0 && highlightDefault)
	                {
	                    convertView.setActivated(true);
	                } else
	                {
	                    convertView.setActivated(false);
	                }
                }
                return convertView;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public int getViewTypeCount()
    {
        return ITEM_VIEW_TYPE_COUNT;
    }
    
    // Measures every item without the count limit and returns the widest one.
    public int getMaxItemWidth()
    {
        // The saved cap is restored after the loop, so the lifted limit affects only this
        // measurement.
        final int preservedMaxCount = maxActivityCount;
        maxActivityCount = MAX_ACTIVITY_COUNT_UNLIMITED;
        int itemWidth = 0;
        View itemView = null;
        final int fixedWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int fixedHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = getCount();
        for (int i = 0; i < count; i++)
        {
            // Feeding itemView back in reuses one row view for every item; if showFooter is set,
            // the footer row is measured too.
            itemView = getView(i, itemView, null);
            itemView.measure(fixedWidthMeasureSpec, fixedHeightMeasureSpec);
            itemWidth = Math.max(itemWidth, itemView.getMeasuredWidth());
        }
        maxActivityCount = preservedMaxCount;
        return itemWidth;
    }

    
}
