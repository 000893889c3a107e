/*
 * Runs every ScreenTest check against the Radio170889 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170889Test extends ScreenTest {
	public Radio170889Test() { super(Radio170889.class); }
}
