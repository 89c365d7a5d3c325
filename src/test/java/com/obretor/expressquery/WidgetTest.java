/*
 * Robolectric tests of the home-screen widget and the launcher shortcuts, run against three stored
 * parcels. setUp points Stand at a fresh temporary folder, loads the couriers and stores the
 * parcels. fill builds the widget's row views from AppWidgetService's factory and hands them to
 * the widget's ListView. The list is filled once, clicked and then refreshed, and filled again to
 * read the new state. The last test reads the shortcut intents from the shortcuts XML and launches
 * MainActivity with each one.
 */
package com.obretor.expressquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.provider.AppWidgetProvider;
import com.obretor.expressquery.service.AppWidgetService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home-screen widget and the launcher shortcuts.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * JUnit makes a new folder before each test and deletes it after, and setUp passes its root to
     * Stand.serve.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Application mContext;

    @Before
    public void setUp() throws Exception {
        Stand.serve(mFolder.getRoot());
        mContext = RuntimeEnvironment.getApplication();
        Stand.loadCompanies(mContext);
        // The first widget test expects two rows, zhongtong's and then shunfeng's, so of these
        // three parcels only the yuantong one is left out of the widget's unsigned list.
        Stand.store(mContext, "shunfeng", "SF1403782956041");
        Stand.store(mContext, "yuantong", "YT9876543210987");
        Stand.store(mContext, "zhongtong", "75312345678901");
    }

    /** Fills the widget's list from AppWidgetService, as the home screen does. */
    private List<View> fill(ListView list) {
        // The same intent both builds the service and asks it for a factory; create() runs the
        // service's onCreate first, as the system would.
        Intent intent = new Intent(mContext, AppWidgetService.class);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(AppWidgetService.class, intent)
                .create().get().onGetViewFactory(intent);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // RemoteViews applies a row's fill-in click intent only to rows flagged as collection
            // children, as a launcher flags them, and the item click in the first test relies on
            // that intent.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            // Each row is inflated against its own FrameLayout so that apply has a parent to build
            // layout params from, and the frame becomes the row view.
            FrameLayout frame = new FrameLayout(mContext);
            frame.addView(row.apply(mContext, frame));
            rows.add(frame);
        }
        // A resource id of 0 does no harm here, because getView is overridden to return the
        // ready-made row and never inflates anything.
        list.setAdapter(new ArrayAdapter<View>(mContext, 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rows.get(position);
            }
        });
        // Measuring and laying the list out at a fixed 480×800 px attaches the row views as
        // children of the list, as on a real screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return rows;
    }

    @Test
    public void theWidgetListsUnsignedParcelsOpensOneAndRefreshes() throws Exception {
        // createWidget adds a widget backed by AppWidgetProvider and runs its onUpdate, and
        // getViewFor returns the view built from the RemoteViews that the provider set.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mContext));
        View widget = widgets.getViewFor(widgets.createWidget(AppWidgetProvider.class, R.layout.widget_express));
        ListView list = widget.findViewById(R.id.widget_list);
        List<View> rows = fill(list);
        // Each row's texts are the courier name with the last four digits of the number
        // ("75312345678901" gives "8901"), the time of the latest step, its text and a state
        // label.
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("中通快递 8901", "2026-12-16 09:15:30", "【上海徐汇】的派件员正在派件", "派件"),
                Stand.texts(rows.get(0)));

        // Position 1 is the shunfeng row, so the click must start DetailActivity with that
        // parcel's company code and number as extras.
        list.performItemClick(rows.get(1), 1, 1);
        Intent detail = shadowOf(mContext).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("shunfeng", detail.getStringExtra("COM"));
        assertEquals("SF1403782956041", detail.getStringExtra("ORDER NUM"));

        Stand.advance();
        TextView refresh = widget.findViewById(R.id.widget_refresh);
        refresh.performClick();
        // After a single Stand.waitFor pass the label must still read "Refreshing…", so the
        // refresh has not finished yet. The next wait polls until the label is back to "Refresh".
        Stand.waitFor(() -> true);
        assertEquals("Refreshing…", refresh.getText().toString());
        Stand.waitFor(() -> refresh.getText().toString().equals("Refresh"));
        // A refresh that brings a new step marks the parcel unread, and the list filled again
        // shows that step on the shunfeng row.
        assertFalse(new ExpressDBDAO(mContext).isRead("shunfeng_SF1403782956041"));
        assertTrue(Stand.texts(fill(list).get(1)).contains("快件已到达【杭州滨江营业点】"));
    }

    @Test
    public void aRefreshWithNothingUnsignedEndsAtOnce() throws Exception {
        // With shunfeng and zhongtong deleted, only yuantong remains, and the widget does not list
        // it.
        ExpressDBDAO dao = new ExpressDBDAO(mContext);
        dao.delExpInfo("shunfeng_SF1403782956041");
        dao.delExpInfo("zhongtong_75312345678901");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mContext));
        View widget = widgets.getViewFor(widgets.createWidget(AppWidgetProvider.class, R.layout.widget_express));
        TextView refresh = widget.findViewById(R.id.widget_refresh);
        refresh.performClick();
        Stand.waitFor(() -> true);
        // Unlike the first test, the label already reads "Refresh" after one wait pass, because
        // there was nothing to refresh.
        assertEquals("Refresh", refresh.getText().toString());
        assertTrue(fill((ListView) widget.findViewById(R.id.widget_list)).isEmpty());
    }

    @Test
    public void theShortcutsOpenTheQueryTab() throws Exception {
        // Each <intent> tag becomes an Intent built from the android-namespace attributes action,
        // targetPackage and targetClass. The file order matters, since the assert below expects
        // the new-query action first and the scan action second.
        XmlResourceParser parser = mContext.getResources().getXml(R.xml.shortcuts);
        List<Intent> shortcuts = new ArrayList<>();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("intent")) {
                String android = "http://schemas.android.com/apk/res/android";
                shortcuts.add(new Intent(parser.getAttributeValue(android, "action")).setClassName(
                        parser.getAttributeValue(android, "targetPackage"), parser.getAttributeValue(android, "targetClass")));
            }
        }
        assertEquals(Arrays.asList(MainActivity.ACTION_NEW, MainActivity.ACTION_SCAN),
                Arrays.asList(shortcuts.get(0).getAction(), shortcuts.get(1).getAction()));
        for (Intent shortcut : shortcuts) {
            // setup() takes the activity through create, start, resume and visible with the
            // shortcut as its launch intent.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
            Stand.waitFor(() -> true);
            assertEquals(R.id.navigation_query, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());
            assertTrue(activity.findViewById(R.id.editText).isShown());
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only the scan shortcut may go on to start ScanActivity; after the new-query
            // shortcut, either no activity is started or some other one is.
            assertEquals(shortcut.getAction().equals(MainActivity.ACTION_SCAN),
                    next != null && next.getComponent().getClassName().equals(ScanActivity.class.getName()));
        }
    }
}
