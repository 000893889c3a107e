/*
 * Runs every ScreenTest check against the Radio170886 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170886Test extends ScreenTest {
	public Radio170886Test() {
		super(Radio170886.class);
	}
}
