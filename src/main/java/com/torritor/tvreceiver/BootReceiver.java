/*
 * Reacts to any broadcast delivered to it, without checking the action, by starting RelayService,
 * but only when Prefs reports the device as paired. On API 26 (Android 8.0) and later the service
 * is started as a foreground service; earlier versions use a plain startService.
 */
package com.torritor.tvreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.checks.NullChecks;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NullChecks.checkNotNullParameter("context", context);
        NullChecks.checkNotNullParameter("intent", intent);
        if (new Prefs(context).isPaired()) {
            Intent serviceIntent = new Intent(context, RelayService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
