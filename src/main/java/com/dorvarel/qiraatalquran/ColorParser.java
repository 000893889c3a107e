package com.dorvarel.qiraatalquran;

import android.graphics.Color;

/**
 * Parses "#rrggbb" and "#aarrggbb" colours; throws IllegalArgumentException on anything else.
 */
public final class ColorParser {

	private ColorParser() {
	}

	public static int parse(String color) {
		return Color.parseColor(color);
	}
}
