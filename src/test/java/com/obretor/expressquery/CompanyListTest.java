/*
 * Drives CompanyListUtil.initialize through each of its branches by setting the active network and
 * two preferences. It records the what of every message the handler receives. The steps depend on
 * their order. The first call leaves a downloaded list on disk that later calls find. Deleting the
 * served file creates the server-failure case, and deleting the local file creates the offline
 * case with no list.
 */
package com.obretor.expressquery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.util.CompanyListUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * CompanyListUtil.initialize's paths, each with the code MainActivity's handler is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyListTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Messages are handled on the main looper and collected here. The list is cleared before each
     * call, so each call is judged on its own messages.
     */
    private final List<Integer> mCodes = new ArrayList<>();
    private Context mContext;

    /**
     * A null networkType means no active network at all. The cycle preference is a string, as a
     * list preference stores it.
     */
    private int initialize(Integer networkType, String updateCycle, boolean updateViaData) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(networkType == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
        // commit writes synchronously, so initialize sees the new values.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("comListUpdateCycle", updateCycle)
                .putBoolean("updateViaData", updateViaData).commit();
        Thread.sleep(5);
        mCodes.clear();
        CompanyListUtil.initialize(mContext, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mCodes.add(msg.what);
            }
        });
        // The call must produce exactly one message, and its what is the code returned for the
        // branch.
        Stand.waitFor(() -> !mCodes.isEmpty());
        assertEquals(1, mCodes.size());
        return mCodes.get(0);
    }

    @Test
    public void eachPathReportsItsCode() throws Exception {
        File data = Stand.serve(mFolder.newFolder());
        mContext = RuntimeEnvironment.getApplication();
        int wifi = ConnectivityManager.TYPE_WIFI;
        int mobile = ConnectivityManager.TYPE_MOBILE;

        // first run: downloaded, stored and loaded
        assertEquals(1, initialize(mobile, "0", false));
        // The downloaded list is loaded into memory, and its names are stored with their codes in
        // the database.
        assertEquals(14, CompanyListUtil.getAvailableCompanyInfoList().size());
        assertEquals("guotongkuaidi", new ExpressDBDAO(mContext).getCompanyComCode("国通快递"));
        // a local list younger than the cycle is only loaded
        assertEquals(3, initialize(mobile, "30", false));
        // a stale list: mobile data skips the update unless updateViaData allows it; Wi-Fi updates
        assertEquals(2, initialize(mobile, "0", false));
        assertEquals(1, initialize(mobile, "0", true));
        assertEquals(1, initialize(wifi, "0", false));
        // the server failing
        new File(data, "companies.json").delete();
        // With Wi-Fi the update is attempted, but the served file is gone, so the code is 0.
        assertEquals(0, initialize(wifi, "0", false));
        // offline, with and without a local list
        assertEquals(-1, initialize(null, "0", false));
        // Offline with a list on disk, the code is -1, and the stored list is still loaded.
        assertEquals(14, CompanyListUtil.getAvailableCompanyInfoList().size());
        // The local copy lives in the app's files directory under this name. Without it, going
        // offline gives -2.
        new File(mContext.getFilesDir(), "CompanyList").delete();
        assertEquals(-2, initialize(null, "0", false));
    }
}
