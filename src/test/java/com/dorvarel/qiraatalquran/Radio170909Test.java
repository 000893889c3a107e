/*
 * Runs every ScreenTest check against the Radio170909 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170909Test extends ScreenTest {
	public Radio170909Test() {
		super(Radio170909.class);
	}
}
