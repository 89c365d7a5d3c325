/*
 * Opens DetailActivity with courier and number extras against served data. It checks what the
 * activity fetches, stores and shows, and how its buttons and menu behave. setUp serves a fresh
 * folder and loads the company list before each test. open rebuilds the activity fully set up and
 * keeps its controller, so a test can pause or destroy it later.
 */
package com.obretor.expressquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DetailActivityTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Context mContext;
    private DetailActivity mActivity;
    private ActivityController<DetailActivity> mController;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own temporary folder, so a file deleted in one test does not affect
        // the others.
        Stand.serve(mFolder.getRoot());
        mContext = RuntimeEnvironment.getApplication();
        // The company list must be loaded first, so a courier given by name can be matched to its
        // code.
        Stand.loadCompanies(mContext);
    }

    /**
     * The courier may be passed either as its name or as its code, and both forms are used below.
     */
    private DetailActivity open(String com, String number) {
        Intent intent = new Intent(mContext, DetailActivity.class).putExtra("COM", com).putExtra("ORDER NUM", number);
        mController = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        mActivity = mController.get();
        return mActivity;
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void aParcelIsFetchedStoredAndShown() throws Exception {
        open("顺丰速运", "SF1403782956041");
        RecyclerView timeline = mActivity.findViewById(R.id.recycler_view);
        // The sample parcel has three entries, so this waits until all three rows are laid out.
        Stand.waitFor(() -> timeline.getChildCount() == 3);
        assertEquals("在途", text(R.id.order_state_brief));
        assertEquals("处于运输过程中", text(R.id.order_state_detail));
        assertEquals("顺丰速运", text(R.id.order_com));
        assertEquals("SF1403782956041", text(R.id.order_num));
        assertTrue(text(R.id.time_cost).startsWith("耗时"));
        List<String> rows = Stand.texts(timeline);
        // The first text in the list is a date line, not an entry.
        assertEquals("2026-12-15", rows.get(0));
        assertTrue(rows.contains("快件到达 【杭州萧山集散中心】"));
        assertTrue(rows.contains("顺丰速运 已收取快件"));
        // the timeline's ends: no line above the newest node or below the oldest
        assertTrue(timeline.getChildAt(0).findViewById(R.id.view_up).isSelected());
        assertTrue(timeline.getChildAt(2).findViewById(R.id.view_down).isSelected());

        ExpressDBDAO dao = new ExpressDBDAO(mContext);
        // The record is stored in the background under the courier code, an underscore and the
        // number, so the test waits for it.
        Stand.waitFor(() -> dao.getExpInfoJSON("shunfeng_SF1403782956041") != null);
        // The default remark is the courier name plus the last four digits of the number, so the
        // number ending in 6041 gives "6041".
        assertEquals("顺丰速运 6041", dao.getExpRemark("shunfeng_SF1403782956041"));

        // a second visit shows the stored record before the network answers
        open("shunfeng", "SF1403782956041");
        // The title comes from the stored remark and is shown before the network answers.
        assertEquals("顺丰速运 6041", ((CollapsingToolbarLayout) mActivity.findViewById(R.id.toolbar_layout)).getTitle());
        assertEquals("在途", text(R.id.order_state_brief));
    }

    @Test
    public void aSignedParcelTakesItsTimeFromFirstToLastEntry() throws Exception {
        open("yuantong", "YT9876543210987");
        Stand.waitFor(() -> text(R.id.order_state_brief).equals("签收"));
        // 2026-12-10 18:12:09 to 2026-12-12 14:20:00
        assertEquals("耗时1天20小时", text(R.id.time_cost));
    }

    @Test
    public void errorsAreShown() throws Exception {
        // An unknown number shows a snackbar that repeats the number. The state falls back to
        // unknown, and the elapsed time is hidden.
        open("shunfeng", "SF0000000000000");
        assertEquals("没有找到单号 SF0000000000000 的物流信息，请检查单号与快递公司", Stand.snackbar(mActivity));
        Stand.waitFor(() -> text(R.id.order_state_brief).equals("未知"));
        assertEquals(View.GONE, mActivity.findViewById(R.id.time_cost).getVisibility());

        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the active network to null makes the next open report no network.
        shadowOf(manager).setActiveNetworkInfo(null);
        open("shunfeng", "SF1403782956041");
        assertEquals("No network", Stand.snackbar(mActivity));

        // the service failing: a pull to refresh still ends
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With the served parcel file gone, the tracking request fails.
        new File(mFolder.getRoot(), "parcels.json").delete();
        SwipeRefreshLayout refresh = mActivity.findViewById(R.id.swipe_refresh);
        // The spinner is switched on by hand before refreshInfo, and the wait passes only if the
        // failed request switches it off again.
        refresh.setRefreshing(true);
        mActivity.refreshInfo();
        Stand.waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void detailActionsMaskCopyShareEditAndDelete() throws Exception {
        open("shunfeng", "SF1403782956041");
        ExpressDBDAO dao = new ExpressDBDAO(mContext);
        Stand.waitFor(() -> dao.getExpInfoJSON("shunfeng_SF1403782956041") != null);

        // Tapping the number masks all but its last four digits. The 15-character number becomes
        // 11 asterisks plus 6041. Tapping the courier name shows the full number again.
        mActivity.findViewById(R.id.order_num).performClick();
        assertEquals("***********6041", text(R.id.order_num));
        mActivity.findViewById(R.id.order_com).performClick();
        assertEquals("SF1403782956041", text(R.id.order_num));

        // The number is masked again before copying, yet the clipboard gets the full number.
        mActivity.findViewById(R.id.order_num).performClick();
        shadowOf(mActivity).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SF1403782956041", clipboard.getText().toString());
        assertEquals("Package number copied", Stand.snackbar(mActivity));

        shadowOf(mActivity).clickMenuItem(R.id.action_share);
        // Share goes through a chooser, whose EXTRA_INTENT holds the actual share intent. Its text
        // quotes the newest entry with its time.
        Intent share = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("订单 SF1403782956041 的最新进展：【2026-12-15 21:40:12】快件到达 【杭州萧山集散中心】\n——来自【迅知快递】",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // The button opens a dialog with a text field. Confirming it saves the remark in the
        // database and puts it in the toolbar title.
        mActivity.findViewById(R.id.fab).performClick();
        Stand.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Stand.find(dialog.getWindow().getDecorView(), EditText.class).setText("给妈妈的围巾");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.waitFor(() -> true);
        assertEquals("给妈妈的围巾", dao.getExpRemark("shunfeng_SF1403782956041"));
        assertEquals("给妈妈的围巾", ((CollapsingToolbarLayout) mActivity.findViewById(R.id.toolbar_layout)).getTitle());

        shadowOf(mActivity).clickMenuItem(R.id.action_delete);
        // Deleting finishes the activity and removes the stored record at once.
        assertTrue(mActivity.isFinishing());
        assertNull(dao.getExpInfoJSON("shunfeng_SF1403782956041"));
        // the closed page no longer follows remark changes
        mController.pause().stop().destroy();
        // sendBroadcastSync delivers the broadcast right away, so the next line would see a title
        // change if the destroyed activity still listened.
        LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(new Intent("com.obretor.expressquery.REMARK_CHANGED"));
        assertEquals("给妈妈的围巾", ((CollapsingToolbarLayout) mActivity.findViewById(R.id.toolbar_layout)).getTitle());
    }
}
