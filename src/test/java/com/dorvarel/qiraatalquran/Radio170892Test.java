/*
 * Runs every ScreenTest check against the Radio170892 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170892Test extends ScreenTest {
	public Radio170892Test() {
		super(Radio170892.class);
	}
}
