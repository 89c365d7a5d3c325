/*
 * Tests of ExpressDBDAO on parcels stored through Stand. The first test checks that storing a
 * parcel a second time replaces it rather than adding a copy: the remark, the add time and the
 * count of progress rows all survive. It also checks how the DAO splits parcels into signed and
 * unsigned. The second checks that deleting a parcel also removes its rows in ExpressData. It also
 * checks that the DAO's lists come back null, not empty, once no parcel is left.
 */
package com.obretor.expressquery.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import com.obretor.expressquery.Stand;
import com.obretor.expressquery.database.ExpressDBHelper;
import com.obretor.expressquery.entity.ExpressInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpressDBDAOTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Context mContext;
    private ExpressDBDAO mDao;

    @Before
    public void setUp() throws Exception {
        Stand.serve(mFolder.getRoot());
        mContext = RuntimeEnvironment.getApplication();
        Stand.loadCompanies(mContext);
        mDao = new ExpressDBDAO(mContext);
    }

    /**
     * Keeps the list order, so the asserts compare order as well as content.
     */
    private static List<String> uids(List<ExpressInfo> infos) {
        List<String> uids = new ArrayList<>();
        for (ExpressInfo info : infos) {
            uids.add(info.getUID());
        }
        return uids;
    }

    /**
     * Reads the ExpressData table directly through the helper, without going through the DAO.
     * count(*) always yields exactly one row, so moveToFirst cannot come up empty.
     */
    private int progressRows(String uid) {
        Cursor cursor = ExpressDBHelper.getWritableInstance(mContext)
                .rawQuery("select count(*) from ExpressData where UID=?", new String[]{uid});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void anUpdateKeepsTheRemarkAndTheAddTimeAndOneRowPerStep() throws Exception {
        Stand.store(mContext, "shunfeng", "SF1403782956041");
        // The pauses make the three stores happen at different times, so that the add times can be
        // told apart.
        Thread.sleep(5);
        Stand.store(mContext, "yuantong", "YT9876543210987");
        Thread.sleep(5);
        mDao.updateExpRemark("shunfeng_SF1403782956041", "书");
        Stand.store(mContext, "shunfeng", "SF1403782956041");

        // Shunfeng was added first and yuantong about 5 ms later, so with newest-first ordering
        // the list is yuantong then shunfeng. That order only holds if storing shunfeng again kept
        // its first add time.
        assertEquals(Arrays.asList("yuantong_YT9876543210987", "shunfeng_SF1403782956041"), uids(mDao.getAllInfoList()));
        assertEquals("书", mDao.getExpRemark("shunfeng_SF1403782956041"));
        // Shunfeng has been stored twice and still has three progress rows, so an update replaces
        // the parcel's steps instead of adding them a second time.
        assertEquals(3, progressRows("shunfeng_SF1403782956041"));
        assertEquals(Arrays.asList("shunfeng_SF1403782956041"), uids(mDao.getUnsignedInfoList()));
        assertEquals(Arrays.asList("yuantong_YT9876543210987"), uids(mDao.getSignedInfoList()));
    }

    @Test
    public void deletingAParcelRemovesItsProgress() throws Exception {
        Stand.store(mContext, "shunfeng", "SF1403782956041");
        mDao.delExpInfo("shunfeng_SF1403782956041");
        assertNull(mDao.getExpInfoJSON("shunfeng_SF1403782956041"));
        assertEquals(0, progressRows("shunfeng_SF1403782956041"));
        // With nothing stored, both lists come back null rather than empty.
        assertNull(mDao.getAllInfoList());
        assertNull(mDao.getUnsignedInfoList());
    }
}
