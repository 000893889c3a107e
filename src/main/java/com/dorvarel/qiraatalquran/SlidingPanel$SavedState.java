/*
 * Saved view state for SlidingPanel that adds a single int, openState, after the base state; the
 * constructor must read it in the same order that writeToParcel writes it.
 */
package com.dorvarel.qiraatalquran;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState
{
	int openState;

	public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	
	private SlidingPanel$SavedState(Parcel in)
	{
		super(in);
		openState = in.readInt();
	}

	SlidingPanel$SavedState(Parcel in, byte unused)
	{
		this(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		out.writeInt(openState);
	}
}
