/*
 * Builds the widget's views: a list filled by AppWidgetService, a click template that opens
 * DetailActivity, and a refresh button. The button's label depends on a static refreshing flag. A
 * tap on refresh sets that flag, redraws the widget so the label changes, and starts a database
 * refresh through ExpressDBDAO. While the flag stays set, further taps are ignored. The flag is
 * cleared only through setRefreshingDB.
 */
package com.obretor.expressquery.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.obretor.expressquery.DetailActivity;
import com.obretor.expressquery.R;
import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.service.AppWidgetService;

/**
 * Home-screen widget listing the unsigned parcels through AppWidgetService, with a refresh button.
 */
public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {

    private static final String ACTION_REFRESH = "com.obretor.expressquery.WIDGET_REFRESH";
    /**
     * It is static because the system may use a new provider instance for each broadcast. It is
     * volatile so a write from one thread is seen by onReceive on another.
     */
    private static volatile boolean sRefreshingDB;

    public static void setRefreshingDB(boolean refreshing) {
        sRefreshingDB = refreshing;
    }

    /**
     * 0 reloads the widget's list; 1 (a refresh has ended) also redraws the refresh button.
     */
    public static void notifyDataChanged(Context context, int what) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The IDs cover every placed instance of this widget, so all of them are updated together.
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, AppWidgetProvider.class));
        manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
        // Any value other than 1 only reloads the list rows and leaves the button's label as it
        // was drawn.
        if (what == 1) {
            manager.updateAppWidget(appWidgetIds, buildViews(context));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super.onReceive still dispatches the system's own widget broadcasts. Only the refresh
        // action, and only while no refresh is running, continues here.
        if (ACTION_REFRESH.equals(intent.getAction()) && !sRefreshingDB) {
            setRefreshingDB(true);
            // The widget is redrawn before the refresh starts, so the button already reads as
            // refreshing.
            notifyDataChanged(context, 1);
            new ExpressDBDAO(context).refreshDatabase();
        }
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_express);
        views.setRemoteAdapter(R.id.widget_list, new Intent(context, AppWidgetService.class));
        // The rows' fill-in intents add COM and ORDER NUM to this template.
        views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, 0,
                new Intent(context, DetailActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // The label is fixed when the views are built, so it changes only when the views are
        // rebuilt: in onUpdate, or in notifyDataChanged with 1.
        views.setTextViewText(R.id.widget_refresh,
                context.getString(sRefreshingDB ? R.string.refreshing : R.string.refresh));
        // The explicit component makes the broadcast come back to this provider, and the custom
        // action tells it apart from update broadcasts.
        Intent refreshIntent = new Intent(context, AppWidgetProvider.class).setAction(ACTION_REFRESH);
        views.setOnClickPendingIntent(R.id.widget_refresh,
                PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }
}
