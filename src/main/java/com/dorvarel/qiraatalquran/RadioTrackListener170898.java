/*
 * Receives the outcome of a track metadata fetch for one Radio170898 item. A loaded result goes to
 * postTrackMetadata with that item, and error codes -1 and -3 record the failing source in
 * lastBad7Html.
 */
package com.dorvarel.qiraatalquran;

final class RadioTrackListener170898 implements HtmlFetchListener {
    final Radio170898 radio;
    final AudioItem item;

    RadioTrackListener170898(final Radio170898 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metadata) {

        radio.postTrackMetadata(item, metadata);
    }

    @Override
    public final void onError(String source, int errorCode) {
        String str = "onError: " + errorCode + " for: " + source;

        switch (errorCode) {
            default:
                break;
            // Only -1 and -3 are recorded, and any other code leaves lastBad7Html unchanged.
            case -3:
            case -1:
                radio.lastBad7Html = source;
                break;
        }
    }
}
