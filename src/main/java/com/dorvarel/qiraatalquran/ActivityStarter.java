/*
 * Defers an activity launch: run() calls startActivity with the context and intent captured at
 * construction, so it can be posted and run later.
 */
package com.dorvarel.qiraatalquran;

import android.content.Context;
import android.content.Intent;

public final class ActivityStarter implements Runnable {
    private final Context context;
    private final Intent intent;

    public ActivityStarter(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void run() {
        this.context.startActivity(this.intent);
    }
}
