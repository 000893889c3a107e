/*
 * Replaces dialog 3 with dialog 2 filled only from the audio item. Title and description come from
 * the item and every other track info field is empty, with clearTrackInfo, releaseTrackInfoTask
 * and refreshTrackInfo run on the activity around the field writes.
 */
package com.dorvarel.qiraatalquran;

final class ShowTrackInfoTask170887 implements Runnable {
	ShowTrackInfoTask170887(Radio170887 r, AudioItem a) {
		radio = r;
		audioItem = a;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio170887.clearTrackInfo(radio);
		// Released before filling the fields. MetadataResultHandler170887 releases it after.
		Radio170887.releaseTrackInfoTask(radio);
		radio.trackInfoTitle = audioItem.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.getDescription();
		Radio170887.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final AudioItem audioItem;
	final Radio170887 radio;
}
