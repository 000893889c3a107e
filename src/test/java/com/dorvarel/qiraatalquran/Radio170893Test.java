/*
 * Runs every ScreenTest check against the Radio170893 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170893Test extends ScreenTest {
	public Radio170893Test() {
		super(Radio170893.class);
	}
}
