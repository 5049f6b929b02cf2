package com.torritor.tvreceiver;

import C.ContextHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import p0.NullChecks;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NullChecks.checkNotNullParameter("context", context);
        NullChecks.checkNotNullParameter("intent", intent);
        if (new Prefs(context).isPaired()) {
            Intent serviceIntent = new Intent(context, RelayService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                ContextHelper.startForegroundService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
