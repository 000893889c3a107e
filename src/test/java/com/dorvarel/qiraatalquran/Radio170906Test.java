/*
 * Runs every ScreenTest check against the Radio170906 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170906Test extends ScreenTest {
	public Radio170906Test() {
		super(Radio170906.class);
	}
}
