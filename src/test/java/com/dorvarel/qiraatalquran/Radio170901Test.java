/*
 * Runs every ScreenTest check against the Radio170901 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170901Test extends ScreenTest {
	public Radio170901Test() { super(Radio170901.class); }
}
