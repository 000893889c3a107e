/*
 * Runs every ScreenTest check against the Radio170890 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170890Test extends ScreenTest {
	public Radio170890Test() {
		super(Radio170890.class);
	}
}
