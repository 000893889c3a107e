/*
 * Closes dialog 3, hands the track and its loaded metadata to setTrackInfo, refreshes the track UI
 * and marks track info as showing. It then opens dialog 2 and finally sets the title from the
 * track's URI.
 */
package com.dorvarel.qiraatalquran;

final class TrackPreparedRunnable implements Runnable {
    final Radio170910 radio;
    final AudioItem track;
    final TrackMetadata loadResult;

    TrackPreparedRunnable(Radio170910 radio, AudioItem track, TrackMetadata trackMetadata) {
        this.radio = radio;
        this.track = track;
        this.loadResult = trackMetadata;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.setTrackInfo(track, loadResult);

        Radio170910.updateTrackUi(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);

        radio.setTrackTitle(track.getUri());
    }
}
