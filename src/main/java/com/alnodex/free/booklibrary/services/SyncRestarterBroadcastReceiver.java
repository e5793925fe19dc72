/*
 * Starts SyncService with an explicit intent whenever any broadcast reaches this receiver,
 * whatever the intent's action or extras.
 */
package com.alnodex.free.booklibrary.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncRestarterBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, SyncService.class));
    }
}
