package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;

/**
 * The task that fetches the info of one track for the track-info dialog. The screens hold the
 * running one and cancel it when the dialog goes; a cancelled task calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
