/*
 * Refreshes the owner's player state and then its display, in that order, each time it runs.
 */
package com.dorvarel.qiraatalquran;

/**
 * Refreshes the player's state and display.
 */
final class PlayerRefreshTask implements Runnable {
    final PlayerHolder owner;

    PlayerRefreshTask(final PlayerHolder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.player.refreshState();
        owner.player.refreshDisplay();
    }
}
