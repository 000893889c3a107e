/*
 * Runs every ScreenTest check against the Radio170896 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170896Test extends ScreenTest {
	public Radio170896Test() {
		super(Radio170896.class);
	}
}
