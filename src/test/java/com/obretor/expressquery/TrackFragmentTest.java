/*
 * Tests the Track tab, whose ViewPager holds three pages of stored parcels: unsigned, signed and
 * all. setUp serves fresh stub data, loads the companies and queries and stores three parcels
 * before MainActivity starts, then clears its snackbars. page switches the pager and finds the
 * page fragment by the tag its adapter gives it. The tests cover page contents, a deletion during
 * a reload, the tap that opens the detail, the long-press menu and pull-to-refresh counting.
 */
package com.obretor.expressquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.obretor.expressquery.dao.ExpressDBDAO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The Track tab's three pages of stored parcels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TrackFragmentTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Context mContext;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Stand.serve(mFolder.getRoot());
        mContext = RuntimeEnvironment.getApplication();
        Stand.loadCompanies(mContext);
        // Storing the parcels before the activity starts lets the pages list them on creation; the
        // first test shows one of the three is signed.
        Stand.store(mContext, "shunfeng", "SF1403782956041");
        Stand.store(mContext, "yuantong", "YT9876543210987");
        Stand.store(mContext, "zhongtong", "75312345678901");
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stand.waitFor(mActivity::isComListLoaded);
        Stand.dismissSnackbars();
    }

    private Fragment page(int position) throws Exception {
        ViewPager pager = mActivity.findViewById(R.id.view_pager);
        pager.setCurrentItem(position);
        Stand.waitFor(() -> true);
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TrackFragment) {
                // Page fragments are children of TrackFragment, tagged android:switcher:<pager
                // id>:<position>; the first TrackFragment found decides, and null comes back when
                // none is attached.
                return fragment.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
            }
        }
        return null;
    }

    private static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.recycler_view_track);
    }

    @Test
    public void thePagesListUnsignedSignedAndAllParcels() throws Exception {
        List<String> unsigned = Stand.texts(list(page(0)));
        // Each row shows the remark, which defaults to the company name plus the number's last
        // four digits, then company and full number, the latest time, the latest step and the
        // state.
        assertEquals(Arrays.asList("中通快递 8901", "中通快递 75312345678901", "2026-12-16 09:15:30",
                "【上海徐汇】的派件员正在派件", "派件"), unsigned.subList(0, 5));
        assertTrue(unsigned.contains("顺丰速运 6041") && !unsigned.contains("圆通速递 0987"));
        assertEquals(Arrays.asList("圆通速递 0987", "圆通速递 YT9876543210987", "2026-12-12 14:20:00",
                "快件已签收，签收人：本人", "签收"), Stand.texts(list(page(1))));
        List<String> all = Stand.texts(list(page(2)));
        assertTrue(all.containsAll(Arrays.asList("中通快递 8901", "顺丰速运 6041", "圆通速递 0987")));
    }

    @Test
    public void aDeletionDuringAReloadLeavesTheListInStep() throws Exception {
        RecyclerView list = list(page(2));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(mContext);
        broadcasts.sendBroadcastSync(new Intent("com.obretor.expressquery.READ_STATE_CHANGED"));
        // The broadcast starts a reload, and the sleep gives its query time to run, so the delete
        // below happens while that result is still waiting for the main thread.
        Thread.sleep(300);
        // deleted as the long-press menu does, while that reload waits for the main thread
        new ExpressDBDAO(mContext).delExpInfo("yuantong_YT9876543210987");
        Stand.waitFor(() -> true);
        // The broadcast the menu would send after deleting starts a second reload; the list must
        // end without the deleted parcel, though the first reload read it.
        broadcasts.sendBroadcastSync(new Intent("com.obretor.expressquery.DATA_DELETED"));
        Thread.sleep(300);
        Stand.waitFor(() -> true);
        List<String> all = Stand.texts(list);
        assertTrue(all.contains("中通快递 8901") && all.contains("顺丰速运 6041") && !all.contains("圆通速递 0987"));
    }

    @Test
    public void aTapOpensTheDetailAndMarksTheParcelRead() throws Exception {
        ExpressDBDAO dao = new ExpressDBDAO(mContext);
        // Marking the parcel unread first makes the read flag set by the tap observable.
        dao.setUnread("shunfeng_SF1403782956041");
        list(page(0)).getChildAt(1).performClick();
        Intent detail = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the company code under COM and the number under ORDER NUM.
        assertEquals("shunfeng", detail.getStringExtra("COM"));
        assertEquals("SF1403782956041", detail.getStringExtra("ORDER NUM"));
        Stand.waitFor(() -> dao.isRead("shunfeng_SF1403782956041"));
    }

    /**
     * Long-presses a row, takes the latest dialog as its menu and clicks the item at that
     * position; the test uses 0 to edit the remark, 1 to copy and 2 to delete.
     */
    private void contextMenu(RecyclerView list, int row, int item) throws Exception {
        list.getChildAt(row).performLongClick();
        Stand.waitFor(() -> true);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, item);
        Stand.waitFor(() -> true);
    }

    @Test
    public void theLongPressMenuEditsCopiesAndDeletes() throws Exception {
        RecyclerView list = list(page(0));
        ExpressDBDAO dao = new ExpressDBDAO(mContext);

        contextMenu(list, 0, 0);
        android.support.v7.app.AlertDialog edit = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText remark = Stand.find(edit.getWindow().getDecorView(), EditText.class);
        assertEquals("中通快递 8901", remark.getText().toString());
        remark.setText("");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // an empty remark stores the number
        Stand.waitFor(() -> Stand.texts(list).contains("75312345678901"));
        assertEquals("75312345678901", dao.getExpRemark("zhongtong_75312345678901"));

        contextMenu(list, 0, 1);
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the bare number on the clipboard.
        assertEquals("75312345678901", clipboard.getText().toString());

        contextMenu(list, 0, 2);
        Stand.waitFor(() -> !Stand.texts(list).contains("中通快递 75312345678901"));
        // Deleting removes the stored JSON, so the lookup by the company_number key returns null.
        assertNull(dao.getExpInfoJSON("zhongtong_75312345678901"));
        assertEquals("Package deleted", Stand.snackbar(mActivity));
    }

    private void pull(Fragment page) throws Exception {
        SwipeRefreshLayout refresh = page.getView().findViewById(R.id.list_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Stand.waitFor(() -> !refresh.isRefreshing() && mActivity.findViewById(android.support.design.R.id.snackbar_text) != null);
    }

    @Test
    public void pullToRefreshCountsChangedOrUnreadParcels() throws Exception {
        Fragment page = page(0);
        // advance adds a new step to one parcel in the stub's data, so this refresh finds a
        // change.
        Stand.advance();
        pull(page);
        // The one changed parcel gives a count of 1, turns unread, and its new step shows in the
        // list.
        assertEquals("1 updates", Stand.snackbar(mActivity));
        ExpressDBDAO dao = new ExpressDBDAO(mContext);
        assertFalse(dao.isRead("shunfeng_SF1403782956041"));
        assertTrue(Stand.texts(list(page)).contains("快件已到达【杭州滨江营业点】"));

        // still unread, so it counts again until it is read
        Stand.dismissSnackbars();
        pull(page);
        assertEquals("1 updates", Stand.snackbar(mActivity));
        // Once the parcel is read and unchanged, nothing counts and the refresh reports no
        // updates.
        dao.setRead("shunfeng_SF1403782956041");
        Stand.dismissSnackbars();
        pull(page);
        assertEquals("Data synced, no updates", Stand.snackbar(mActivity));
    }
}
