/*
 * Runs every ScreenTest check against the Radio170895 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170895Test extends ScreenTest {
	public Radio170895Test() { super(Radio170895.class); }
}
