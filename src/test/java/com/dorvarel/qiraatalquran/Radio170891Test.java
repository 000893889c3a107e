/*
 * Runs every ScreenTest check against the Radio170891 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170891Test extends ScreenTest {
	public Radio170891Test() {
		super(Radio170891.class);
	}
}
