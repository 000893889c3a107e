/*
 * Runs every ScreenTest check against the Radio170904 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170904Test extends ScreenTest {
	public Radio170904Test() { super(Radio170904.class); }
}
