package com.dorvarel.qiraatalquran;

/**
 * Forwards playback callbacks for one track to the activity, keeping that track so its metadata is
 * shown against it.
 */
final class AudioEventListener implements HtmlFetchListener {
    final Radio170909 radio;
    final AudioItem track;

    AudioEventListener(Radio170909 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    /**
     * Passes the loaded metadata on to the activity.
     *
     * @param track The track metadata.
     */
    @Override
    public final void onTrackLoaded(TrackMetadata track) {
        radio.showTrackInfo(this.track, track);
    }

    /**
     * Remembers the failed address for error codes -1 and -3.
     */
    @Override
    public final void onError(String artwork, int description) {
        final String message = "onError: " + description + " for: " + artwork;
        // Any other error code leaves lastHtml unchanged.
        switch (description) {
            case -1:
                radio.lastHtml = artwork;
                break;
            case -3:
                radio.lastHtml = artwork;
                break;
            default:
                break;
        }

    }
}
