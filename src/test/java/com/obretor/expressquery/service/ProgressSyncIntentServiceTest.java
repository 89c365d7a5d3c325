/*
 * Tests of ProgressSyncIntentService, run by hand with the same intents the system would deliver.
 * A start flagged FirstBoot only schedules the sync alarm. Firing that alarm goes through
 * AlarmReceiver, which starts the service. That run refreshes unsigned parcels, marks updated ones
 * unread and posts one notification per updated parcel. It then schedules the next alarm. The
 * orderListUpdateCycle preference sets the interval in hours, and "INF" cancels the alarm and
 * skips the refresh. With pushService off, parcels still update but nothing is posted.
 */
package com.obretor.expressquery.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.obretor.expressquery.DetailActivity;
import com.obretor.expressquery.Stand;
import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.receiver.AlarmReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgressSyncIntentServiceTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Application mContext;
    /**
     * UIDs take the form company code, underscore, parcel number.
     */
    private static final String UID = "shunfeng_SF1403782956041";

    @Before
    public void setUp() throws Exception {
        Stand.serve(mFolder.getRoot());
        mContext = RuntimeEnvironment.getApplication();
        Stand.loadCompanies(mContext);
        Stand.store(mContext, "shunfeng", "SF1403782956041");
        Stand.store(mContext, "zhongtong", "75312345678901");
    }

    /** Runs the service as the system would for the intent. */
    private void run(Intent intent) {
        // onHandleIntent is called directly on the test thread rather than on an IntentService
        // worker thread, so all of the service's work is done by the time run returns.
        Robolectric.buildService(ProgressSyncIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
    }

    /** The parcels' notifications, beside the service's own. */
    private List<Notification> notifications() {
        List<Notification> notifications = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Notifications on any other channel are dropped, so the counts below see only parcel
            // updates.
            if (notification.getChannelId().equals("Push Service")) {
                notifications.add(notification);
            }
        }
        return notifications;
    }

    @Test
    public void theAlarmRefreshesUnsignedParcelsAndNotifiesEachUpdate() throws Exception {
        // started with the app, the service schedules the alarm
        run(new Intent(mContext, ProgressSyncIntentService.class).putExtra("FirstBoot", true));
        Stand.advance();
        // Firing the alarm delivers its PendingIntent. The started service is only recorded, not
        // run, so the test takes that intent and passes it to run itself.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        Stand.waitFor(() -> true);
        Intent started = shadowOf(mContext).getNextStartedService();
        assertEquals(ProgressSyncIntentService.class.getName(), started.getComponent().getClassName());
        run(started);

        ExpressDBDAO dao = new ExpressDBDAO(mContext);
        // Only shunfeng gained a step, so it is unread, while zhongtong, which did not change,
        // stays read.
        assertFalse(dao.isRead(UID));
        assertTrue(dao.isRead("zhongtong_75312345678901"));
        assertTrue(dao.getExpInfoJSON(UID).toString().contains("快件已到达【杭州滨江营业点】"));
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        // The title is the courier name with the last four digits of the number: "SF1403782956041"
        // gives "6041".
        assertEquals("顺丰速运 6041", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("快件已到达【杭州滨江营业点】", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("shunfeng", open.getStringExtra("COM"));
        assertEquals("SF1403782956041", open.getStringExtra("ORDER NUM"));
        // and the next alarm, an hour on by default
        ShadowAlarmManager.ScheduledAlarm next = alarms().getNextScheduledAlarm();
        // One hour is 60 × 60 × 1000 = 3600000 ms on the elapsed-realtime clock. The expected
        // value is read at assert time, so the clock must not move between the service run and
        // this line.
        assertEquals(SystemClock.elapsedRealtime() + 3600000, next.getTriggerAtMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theCycleSetsTheNextAlarmAndInfStopsTheSync() throws Exception {
        // Each pair is a cycle in hours as the preference stores it and the expected interval in
        // ms, for example 0.25 × 3600000 = 900000 and 3 × 3600000 = 10800000.
        String[][] cycles = {{"0.25", "900000"}, {"0.5", "1800000"}, {"3", "10800000"}};
        for (String[] cycle : cycles) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("orderListUpdateCycle", cycle[0]).commit();
            run(new Intent(mContext, ProgressSyncIntentService.class).putExtra("FirstBoot", true));
            // The first argument is the assert's message, so a failure names the cycle that caused
            // it.
            assertEquals(cycle[0], SystemClock.elapsedRealtime() + Long.parseLong(cycle[1]),
                    alarms().getNextScheduledAlarm().getTriggerAtMs());
        }
        // started at boot, the service only schedules
        assertTrue(notifications().isEmpty());

        Stand.advance();
        // "INF" must cancel the alarm that the loop above scheduled; the refresh must not run
        // either, which is why the parcel stays read after Stand.advance.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("orderListUpdateCycle", "INF").commit();
        run(new Intent(mContext, ProgressSyncIntentService.class));
        assertNull(alarms().getNextScheduledAlarm());
        assertTrue(new ExpressDBDAO(mContext).isRead(UID));
    }

    @Test
    public void withPushServiceOffTheRefreshPostsNothing() throws Exception {
        Stand.advance();
        // With the preference off the parcel is still refreshed and marked unread, but no
        // notification is posted.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("pushService", false).commit();
        run(new Intent(mContext, ProgressSyncIntentService.class));
        assertFalse(new ExpressDBDAO(mContext).isRead(UID));
        assertTrue(notifications().isEmpty());
    }
}
