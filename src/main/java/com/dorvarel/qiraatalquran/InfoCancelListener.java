/*
 * Clears showingTrackInfo on Radio170892 when the dialog is cancelled; InfoOkListener does the
 * same for the button.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class InfoCancelListener implements DialogInterface.OnCancelListener
{
	final Radio170892 radio;
	
	InfoCancelListener(Radio170892 radio) { this.radio = radio; }

	public final void onCancel(DialogInterface dialog)
	{
		radio.showingTrackInfo = false;
	}
}
