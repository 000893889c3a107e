/*
 * Runs every ScreenTest check against the Radio170905 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170905Test extends ScreenTest {
	public Radio170905Test() { super(Radio170905.class); }
}
