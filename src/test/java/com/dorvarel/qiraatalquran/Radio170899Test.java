/*
 * Runs every ScreenTest check against the Radio170899 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170899Test extends ScreenTest {
	public Radio170899Test() { super(Radio170899.class); }
}
