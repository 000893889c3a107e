/*
 * Runs every ScreenTest check against the Radio170887 screen.
 */
package com.dorvarel.qiraatalquran;
public class Radio170887Test extends ScreenTest {
    public Radio170887Test() { super(Radio170887.class); }
}
