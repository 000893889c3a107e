/*
 * Passes a loaded track's metadata for its item to the activity through postMetadata. On error
 * codes -3 or -1 it stores the HTML in lastHtml, and other codes change nothing.
 */
package com.dorvarel.qiraatalquran;

/**
 * Receives the outcome of a track lookup for an item in {@link Radio170894}.
 */
final class PlaybackListener implements HtmlFetchListener {
    final Radio170894 radio;
    final AudioItem item;

    PlaybackListener(final Radio170894 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackLoaded(final TrackMetadata metadata) {
        radio.postMetadata(item, metadata);
    }

    @Override
    public void onError(final String html, final int errorCode) {
        final String msg = "onError: " + errorCode + " for: " + html;
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastHtml = html;
                break;
            default:
                break;
        }
    }
}
