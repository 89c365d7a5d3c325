/*
 * Starts ProgressSyncIntentService with the FirstBoot extra unless a static flag says it is
 * already running. The flag changes only through setIsServiceStarted, so startService starts the
 * service on every call until the flag is set true.
 */
package com.obretor.expressquery.util;

import android.content.Context;
import android.content.Intent;

import com.obretor.expressquery.service.ProgressSyncIntentService;

public class ServiceManagerUtil {

    private static boolean isServiceStarted;

    public static void startService(Context context){
        if (!isServiceStarted) {
            Intent serviceIntent = new Intent(context, ProgressSyncIntentService.class);
            serviceIntent.putExtra("FirstBoot",true);           //标注为启动时执行
            context.startService(serviceIntent);
        }
    }


    public static boolean isServiceStarted() {
        return isServiceStarted;
    }

    public static void setIsServiceStarted(boolean started) {
        isServiceStarted = started;
    }

}
