/*
 * Routes click, long-click, list-item and dismiss events back into the ActivityChooserView it
 * holds, reading and writing that view's fields directly. A click on view.h launches the data
 * model's default activity. A click on view.f clears view.o and a long click on view.h sets it,
 * and both then call access$2500 with view.p. An item click either stores a new default, when
 * view.o is set, or launches the chosen activity. Any other source view throws
 * IllegalArgumentException.
 */
package com.dorvarel.qiraatalquran;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

/**
 * Listener for the chooser's buttons, its list items and the popup's dismissal.
 */
/*package*/ final class ActivityChooserListener implements View.OnClickListener,
        View.OnLongClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
	final ActivityChooserView view;

    private ActivityChooserListener(ActivityChooserView view) {
    	this.view = view;
	}

    /**
     * The byte parameter is ignored; this constructor only forwards to the private one.
     */
    ActivityChooserListener(ActivityChooserView view, byte marker) {
    	this(view);
    }

    public void onClick(View v) {
        if (v == view.h) {
            view.b();
            ResolveInfo defaultActivity = view.b.getDefaultActivity();
            // The default activity is mapped back to its model index so chooseActivity gets the
            // same kind of index that item clicks pass.
            int index = view.b.getDataModel().getActivityIndex(defaultActivity);
            Intent chooseIntent = view.b.getDataModel().chooseActivity(index);
            if (chooseIntent != null) {
            	view.s.startActivity(chooseIntent);
            }
        } else if (v == view.f) {
        	// With view.o cleared, a later item click launches an activity instead of setting a
        	// default.
        	view.o = false;
        	ActivityChooserView.access$2500(view, view.p);
        } else {
            throw new IllegalArgumentException();
        }
    }

	public void onItemClick(AdapterView adapterView, View itemView, int position,
			long id) {
        final int itemViewType = ((ActivityChooserAdapter) adapterView.getAdapter())
                .getItemViewType(position);
        switch (itemViewType) {
            case 0: {
            	view.b();
            	if (view.o) {
            	    // Position 0 is never stored as the default; only positions above zero reach
            	    // setDefaultActivity.
            	    if (position > 0) {
            	    	view.b.getDataModel().setDefaultActivity(position);
            	    }		
            	} else {
            	    // When the default activity is hidden from the list, each list position sits
            	    // one below its model index, so position 2 is launched as index 3.
            	    if (!view.b.isShowDefaultActivity()) {
            	        position++;
            	    }
            	    Intent launchIntent = view.b.getDataModel().chooseActivity(position);
            	    if (launchIntent != null) {
            	    	view.s.startActivity(launchIntent);
            	    }
            	}
            } break;

            case 1: {
            	// Integer.MAX_VALUE is passed here instead of view.p.
            	ActivityChooserView.access$2500(view, Integer.MAX_VALUE);
            } break;

            default: {
                throw new IllegalArgumentException();
            }
        }
	}

	public boolean onLongClick(View v) {
	    if (v == view.h) {
	        // Nothing happens when view.b has no items, but true is returned either way, so the
	        // long click is always consumed.
	        if (view.b.getCount() > 0) {
	        	view.o = true;
	        	ActivityChooserView.access$2500(view, view.p);
	        }
	    } else {
	        throw new IllegalArgumentException();
	    }
	    return true;
	}

	public void onDismiss() {
		// Each callback is null-checked, so dismissal works before either one is set.
		if (view.n != null) {
			view.n.onDismiss();
		}
		if (view.a != null) {
			view.a.subUiVisibilityChanged(false);
		}
	}
}
