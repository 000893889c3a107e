/*
 * Runs every ScreenTest check against the Radio170894 screen.
 */
package com.dorvarel.qiraatalquran;

public class Radio170894Test extends ScreenTest {
    public Radio170894Test() { super(Radio170894.class); }
}
