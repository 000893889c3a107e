package com.dorvarel.qiraatalquran;

import java.util.List;

/**
 * Callback for when two lists change, receiving both new lists.
 */
public interface OnListsChangedListener {

	public abstract void onListsChanged(List left, List right);

}
