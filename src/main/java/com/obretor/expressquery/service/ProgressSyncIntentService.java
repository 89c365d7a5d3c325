/*
 * Runs one sync pass each time it is started: it reads the refresh interval from the default
 * shared preferences, schedules a one-shot wakeup alarm aimed at AlarmReceiver after that
 * interval, and refreshes parcel progress through ExpressDBDAO.refreshForService. Each entry that
 * call returns becomes a notification that opens DetailActivity with the company code and tracking
 * number. On Android 8.0 and later it first registers two notification channels and runs in the
 * foreground. IntentService handles intents one at a time on a worker thread, which is where the
 * sleeps between notifications block.
 */
package com.obretor.expressquery.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obretor.expressquery.DetailActivity;
import com.obretor.expressquery.R;
import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.entity.ExpressInfo;
import com.obretor.expressquery.receiver.AlarmReceiver;
import com.obretor.expressquery.util.LogoCacheUtil;
import com.obretor.expressquery.util.ServiceManagerUtil;
import com.makeramen.roundedimageview.RoundedDrawable;

import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ProgressSyncIntentService extends IntentService {
    /**
     * Log tag for the interval message in onHandleIntent.
     */
    public final String TAG = "ProgressSyncService";

    /**
     * Channel for progress notifications; its user-visible name is the same text as its ID.
     */
    private static final String CHANNEL_ID = "Push Service";
    private static final String CHANNEL_NAME = CHANNEL_ID;
    private static final String CHANNEL_DESCRIPTION = "Push the latest progresses of the packages";
    /**
     * Silent channel used only by the foreground notification posted at the start of each run on
     * Android 8.0 and later.
     */
    private static final String SERVICE_CHANNEL_ID = "Service Status Notification";
    private static final String SERVICE_CHANNEL_NAME = SERVICE_CHANNEL_ID;
    private static final String SERVICE_CHANNEL_DESCRIPTION = "Notify that the push service is running";

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    public final long MILLIS_PER_HOUR = 3600000;

    public ProgressSyncIntentService() {
        super("ProgressSyncIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // For Android 8.0+, creates the notification channel
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            // SDK_INT > N_MR1 is the same test as >= O used in refresh, so the API 26 requirement
            // of createChannel is met here.
            createChannel();
            // The foreground notification has no title, text or icon and goes to the silent
            // service channel; startForeground with ID 1 keeps the service in foreground state
            // while onHandleIntent runs.
            Notification notification = new Notification.Builder(this, SERVICE_CHANNEL_ID).build();
            startForeground(1, notification);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Start ALARM every MILLIS PER HOUR / using SharedPreferences' value
        // stopSelf() if "INF" is set. It means this CycleInterval is Infinite. No more updates.
        String CycleInterval = preferences.getString("orderListUpdateCycle", "1");
        long loopTime;
        // Maps the interval text to milliseconds: "0.25" gives 900,000 (15 minutes), "0.5" gives
        // 1,800,000, the default "1" gives 3,600,000 and "3" gives 10,800,000. Any value not
        // matched here must be a whole number of hours for parseLong, and "0" gives a loopTime of
        // 0.
        switch (CycleInterval) {
            case "INF":
                loopTime = 0;
                // stopSelf is a plain call, so the method still runs to its end; with loopTime 0
                // and "INF" set, no alarm is scheduled and no refresh happens.
                stopSelf();
                break;
            case "0.25":
                loopTime = MILLIS_PER_HOUR / 4;
                break;
            case "0.5":
                loopTime = MILLIS_PER_HOUR / 2;
                break;
            default:
                loopTime = Long.parseLong(CycleInterval) * MILLIS_PER_HOUR;
                break;
        }
        // Logs the interval in milliseconds, 0 for "INF" or "0".
        Log.d(TAG, "Started with interval: " + loopTime);

        // A zero interval covers both "INF" and "0"; only "0" still refreshes once, in the else
        // branch, without scheduling another alarm.
        if (loopTime != 0) {
            // Start the Alarm to refresh periodically
            // Set ServiceStarted Value at the beginning
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The trigger is measured on the elapsed-realtime clock, which counts time since boot
            // including sleep, so wall-clock changes do not move it; the WAKEUP type wakes the
            // device to deliver the broadcast.
            long triggerAtTime = SystemClock.elapsedRealtime() + loopTime;
            Intent AlarmIntent = new Intent(this, AlarmReceiver.class);
            // Request code 0 and the same explicit intent give an equal PendingIntent on every
            // run, so each set call replaces the alarm scheduled before it rather than adding a
            // second one.
            PendingIntent RefreshAlarm = PendingIntent.getBroadcast(this, 0, AlarmIntent, 0);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, RefreshAlarm);
            // The started flag is recorded only on the path that schedules an alarm.
            ServiceManagerUtil.setIsServiceStarted(true);

            // A start whose intent carries FirstBoot set to true only schedules the alarm; any
            // other start also refreshes right away.
            if (!intent.getBooleanExtra("FirstBoot", false)) {
                // Refresh once, unless started at boot
                refresh();
            }
        } else {
            // Refresh once, unless "INF" is set
            if (!CycleInterval.equals("INF")) {
                refresh();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel() {
        // For "Normal" Priority Notification Channel
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription(CHANNEL_DESCRIPTION);

        notificationChannel.enableLights(true);
        // Passes the channel's current sound and audio attributes back to it, leaving the default
        // notification sound in place.
        notificationChannel.setSound(notificationChannel.getSound(), notificationChannel.getAudioAttributes());
        notificationChannel.enableVibration(true);
        // The pattern alternates off and on durations starting with a wait: 0 ms wait, then 128 ms
        // of vibration.
        notificationChannel.setVibrationPattern(new long[]{0, 128});

        notificationManager.createNotificationChannel(notificationChannel);

        // For the service status Notification Channel, with no importance
        NotificationManager serviceStatusNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // IMPORTANCE_NONE blocks notifications on this channel, so the foreground status
        // notification stays out of the notification shade.
        NotificationChannel serviceStatusNotificationChannel = new NotificationChannel(SERVICE_CHANNEL_ID, SERVICE_CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
        serviceStatusNotificationChannel.setDescription(SERVICE_CHANNEL_DESCRIPTION);

        serviceStatusNotificationChannel.enableLights(false);
        serviceStatusNotificationChannel.enableVibration(false);

        serviceStatusNotificationManager.createNotificationChannel(serviceStatusNotificationChannel);

    }

    /**
     * Asks the DAO for the entries to report, then posts one notification per entry when the list
     * is not empty and the "pushService" preference, true by default, is on. Each notification
     * takes the entry's remark as title, the text of its first progress entry as content, that
     * entry's timestamp as time, and the company logo rounded to a circle. Every returned entry
     * must have at least one progress entry, because index 0 is read without a check.
     */
    private void refresh() {
        ExpressDBDAO expressDBDAO = new ExpressDBDAO(getBaseContext());
        List<ExpressInfo> notificationInfoList = expressDBDAO.refreshForService();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean pushService = preferences.getBoolean("pushService", true);
        if (notificationInfoList.size() != 0 && pushService) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                for (int i = 0; i < notificationInfoList.size(); i++) {
                    // When tap on notifications, link to the Detail Activity
                    Intent intent = new Intent(this, DetailActivity.class);
                    intent.putExtra("COM", notificationInfoList.get(i).getCom());
                    intent.putExtra("ORDER NUM", notificationInfoList.get(i).getNu());

                    // Get notification ID by Removing Alphabets from Express ID
                    // Parsed as Long because the digits can exceed the int range
                    String notificationID = notificationInfoList.get(i).getNu().replaceAll("[a-zA-Z]", "");
                    // The digits left after removing letters serve as both the PendingIntent
                    // request code and the notification ID. For example, "AB123456" becomes
                    // "123456" and ID 123456. The (int) cast keeps only the low 32 bits of the
                    // parsed value. FLAG_UPDATE_CURRENT updates the extras of an existing
                    // PendingIntent with the same code.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) Long.parseLong(notificationID), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // On 8.0 and later, sound, lights and vibration come from the settings of
                    // CHANNEL_ID rather than from the builder; setShowWhen makes the timestamp
                    // visible.
                    Notification notification = new Notification.Builder(this, CHANNEL_ID)
                            .setContentTitle(notificationInfoList.get(i).getRemark())
                            .setContentText(notificationInfoList.get(i).getExpressDataList().get(0).getContext())
                            .setWhen(notificationInfoList.get(i).getExpressDataList().get(0).getTimeStamp())
                            .setShowWhen(true)
                            .setSmallIcon(R.drawable.ic_package_notification)
                            .setLargeIcon(new RoundedDrawable(LogoCacheUtil.getLogoBitmap(this, notificationInfoList.get(i).getCom())).setOval(true).toBitmap())
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setChannelId(CHANNEL_ID)
                            .build();
                    // The first notification posts right away and each later one waits 1.5 s on
                    // the worker thread, so n entries add 1.5 × (n − 1) s; for example, 4 entries
                    // add 4.5 s.
                    if (i != 0) {
                        try {
                            Thread.sleep(1500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Posting with an ID already in use replaces that notification, so a new
                    // update for the same parcel takes the place of the earlier one instead of
                    // stacking.
                    notificationManager.notify((int) Long.parseLong(notificationID), notification);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (int i = 0; i < notificationInfoList.size(); i++) {
                    // When tap on notifications, link to the Detail Activity
                    Intent intent = new Intent(this, DetailActivity.class);
                    intent.putExtra("COM", notificationInfoList.get(i).getCom());
                    intent.putExtra("ORDER NUM", notificationInfoList.get(i).getNu());

                    // Get notification ID by Removing Alphabets from Express ID
                    // Parsed as Long because the digits can exceed the int range
                    String notificationID = notificationInfoList.get(i).getNu().replaceAll("[a-zA-Z]", "");
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) Long.parseLong(notificationID), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Only the first notification of a run carries the default lights and sound and
                    // the 0/128 ms vibration. The rest post silently.
                    if (i == 0) {
                        // The defaults flags cover lights and sound only; vibration comes from the
                        // explicit setVibrate pattern.
                        Notification notification = new NotificationCompat.Builder(this)
                                .setContentTitle(notificationInfoList.get(i).getRemark())
                                .setContentText(notificationInfoList.get(i).getExpressDataList().get(0).getContext())
                                .setWhen(notificationInfoList.get(i).getExpressDataList().get(0).getTimeStamp())
                                .setSmallIcon(R.drawable.ic_package_notification)
                                .setLargeIcon(new RoundedDrawable(LogoCacheUtil.getLogoBitmap(this, notificationInfoList.get(i).getCom())).setOval(true).toBitmap())
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                .setVibrate(new long[]{0, 128})
                                .build();
                        notificationManager.notify((int) Long.parseLong(notificationID), notification);
                    } else {
                        // With no defaults and no vibration set, later notifications in the run
                        // appear silently.
                        Notification notification = new NotificationCompat.Builder(this)
                                .setContentTitle(notificationInfoList.get(i).getRemark())
                                .setContentText(notificationInfoList.get(i).getExpressDataList().get(0).getContext())
                                .setWhen(notificationInfoList.get(i).getExpressDataList().get(0).getTimeStamp())
                                .setSmallIcon(R.drawable.ic_package_notification)
                                .setLargeIcon(new RoundedDrawable(LogoCacheUtil.getLogoBitmap(this, notificationInfoList.get(i).getCom())).setOval(true).toBitmap())
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .build();
                        notificationManager.notify((int) Long.parseLong(notificationID), notification);
                    }
                }
            } else {
                // Below Android 5.0: the same flow as the previous branch, but the small icon is
                // the launcher icon instead of ic_package_notification, and the posts are not
                // spaced apart.
                for (int i = 0; i < notificationInfoList.size(); i++) {
                    // When tap on notifications, link to the Detail Activity
                    Intent intent = new Intent(this, DetailActivity.class);
                    intent.putExtra("COM", notificationInfoList.get(i).getCom());
                    intent.putExtra("ORDER NUM", notificationInfoList.get(i).getNu());

                    // Get notification ID by Removing Alphabets from Express ID
                    // Parsed as Long because the digits can exceed the int range
                    String notificationID = notificationInfoList.get(i).getNu().replaceAll("[a-zA-Z]", "");
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) Long.parseLong(notificationID), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // As in the 5.0 branch, only the first notification of the run gets lights,
                    // sound and the 0/128 ms vibration.
                    if (i == 0) {
                        Notification notification = new NotificationCompat.Builder(this)
                                .setContentTitle(notificationInfoList.get(i).getRemark())
                                .setContentText(notificationInfoList.get(i).getExpressDataList().get(0).getContext())
                                .setWhen(notificationInfoList.get(i).getExpressDataList().get(0).getTimeStamp())
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setLargeIcon(new RoundedDrawable(LogoCacheUtil.getLogoBitmap(this, notificationInfoList.get(i).getCom())).setOval(true).toBitmap())
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                .setVibrate(new long[]{0, 128})
                                .build();
                        // Uses the same derived ID as the request code of its PendingIntent, so a
                        // tap opens the details for this parcel.
                        notificationManager.notify((int) Long.parseLong(notificationID), notification);
                    } else {
                        // Later notifications carry no defaults or vibration and post silently.
                        Notification notification = new NotificationCompat.Builder(this)
                                .setContentTitle(notificationInfoList.get(i).getRemark())
                                .setContentText(notificationInfoList.get(i).getExpressDataList().get(0).getContext())
                                .setWhen(notificationInfoList.get(i).getExpressDataList().get(0).getTimeStamp())
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setLargeIcon(new RoundedDrawable(LogoCacheUtil.getLogoBitmap(this, notificationInfoList.get(i).getCom())).setOval(true).toBitmap())
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .build();
                        notificationManager.notify((int) Long.parseLong(notificationID), notification);
                    }
                }
            }
        }
    }

}
