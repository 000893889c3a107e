/*
 * Runs every ScreenTest check against the Radio170898 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170898Test extends ScreenTest {
	public Radio170898Test() {
		super(Radio170898.class);
	}
}
