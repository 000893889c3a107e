/*
 * Runs every ScreenTest check against the Radio170910 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170910Test extends ScreenTest {
	public Radio170910Test() { super(Radio170910.class); }
}
