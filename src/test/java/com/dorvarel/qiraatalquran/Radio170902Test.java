/*
 * Runs every ScreenTest check against the Radio170902 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170902Test extends ScreenTest {
	public Radio170902Test() {
		super(Radio170902.class);
	}
}
