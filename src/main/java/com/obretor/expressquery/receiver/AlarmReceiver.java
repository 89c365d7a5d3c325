package com.obretor.expressquery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.obretor.expressquery.service.ProgressSyncIntentService;

/**
 * Runs ProgressSyncIntentService on its alarm. Without the FirstBoot extra the service refreshes
 * the unsigned parcels and schedules the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, new Intent(context, ProgressSyncIntentService.class));
    }
}
