/*
 * LinearLayout panel that reads an animation duration from its styled attributes at construction,
 * falling back to 300, and loads the fade animation; each panel starts closed.
 */
package com.dorvarel.qiraatalquran;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int animationDuration = 300;
	private boolean isOpen = false;
	private Animation fadeAnimation = null;
	
	Animation.AnimationListener animationListener = new PanelAnimationListener(this);
	
	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.SlidingPanel, 0, 0);
		// Index 0 is the first attribute in Styleable.SlidingPanel; the TypedArray must not be
		// used after recycle.
		animationDuration = typedArray.getInt(0, 300);
		typedArray.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		
		String message = "SlidingPanel construct isOpen: " + isOpen;
	}
}
