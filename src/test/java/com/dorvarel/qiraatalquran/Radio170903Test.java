/*
 * Runs every ScreenTest check against the Radio170903 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170903Test extends ScreenTest {
	public Radio170903Test() { super(Radio170903.class); }
}
