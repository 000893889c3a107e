/*
 * Passes loaded metadata to postTrackInfo for its item, and records the failing URL in lastHtml
 * for error codes -1 and -3.
 */
package com.dorvarel.qiraatalquran;

final class Radio170906MediaListener implements HtmlFetchListener {
    final Radio170906 radio;
	final AudioItem item;

	Radio170906MediaListener(Radio170906 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    public final void onTrackLoaded(TrackMetadata metadata) {
    	radio.postTrackInfo(item, metadata);
    }

    public final void onError(String url, int error) {
    	String message = "onError: " + error + " for: " + url;
		
    	switch (error) {
    		default:
    			break;
    		// Every other error code leaves lastHtml unchanged.
    		case -3:
    		case -1:
    			radio.lastHtml = url;
    			break;
    	}  
    }
}
