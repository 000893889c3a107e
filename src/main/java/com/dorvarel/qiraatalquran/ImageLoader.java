package com.dorvarel.qiraatalquran;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Puts a screen's background image into its ImageView.
 */
public final class ImageLoader {

	private ImageLoader() {
	}

	public static void loadImage(ImageView view, Resources resources, int drawableRes) {
		view.setImageDrawable(resources.getDrawable(drawableRes));
	}
}
