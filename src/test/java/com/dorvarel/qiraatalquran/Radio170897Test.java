/*
 * Runs every ScreenTest check against the Radio170897 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170897Test extends ScreenTest {
	public Radio170897Test() { super(Radio170897.class); }
}
