/*
 * Passes loaded metadata to showTrackInfo for its item, and records the failing URL in lastBadHtml
 * for error codes -1 and -3.
 */
package com.dorvarel.qiraatalquran;

final class Radio170905MediaListener implements HtmlFetchListener {
    final Radio170905 radio;
	final AudioItem item;

	Radio170905MediaListener(Radio170905 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    public final void onTrackLoaded(TrackMetadata metadata) {
    	radio.showTrackInfo(item, metadata);
    }

    public final void onError(String url, int error) {
    	String message = "onError: " + error + " for: " + url;
		
    	switch (error) {
    		default:
    			break;
    		// Every other error code leaves lastBadHtml unchanged.
    		case -3:
    		case -1:
    			radio.lastBadHtml = url;
    			break;
    	}  
    }
}
