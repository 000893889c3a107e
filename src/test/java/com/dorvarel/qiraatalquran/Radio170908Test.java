/*
 * Runs every ScreenTest check against the Radio170908 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170908Test extends ScreenTest {
	public Radio170908Test() { super(Radio170908.class); }
}
