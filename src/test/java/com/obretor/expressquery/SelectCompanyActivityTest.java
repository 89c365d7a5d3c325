/*
 * Checks the courier picker built from the company list on the local stub server. It covers the
 * indexed list with its favourites section and letter side bar, the search by code, name, pinyin
 * or phone, and what a tap or a long press on a result does. setUp serves fresh data, loads the
 * companies and builds the activity before each test. search sets the query, waits, idles the main
 * looper and reads the visible texts of the search results list.
 */
package com.obretor.expressquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectCompanyActivityTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private SelectCompanyActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Stand.serve(mFolder.getRoot());
        Context context = RuntimeEnvironment.getApplication();
        Stand.loadCompanies(context);
        mActivity = Robolectric.buildActivity(SelectCompanyActivity.class).setup().get();
        Stand.waitFor(() -> true);
    }

    /**
     * The indexable layout keeps its RecyclerView as child 0; the tests use child 1 as the side
     * bar and child 2 as the floating letter.
     */
    private static RecyclerView list(View indexableLayout) {
        return (RecyclerView) ((ViewGroup) indexableLayout).getChildAt(0);
    }

    private List<String> search(String key) throws Exception {
        ((SearchView) mActivity.findViewById(R.id.searchview)).setQuery(key, false);
        // Waits 200 ms of real time before idling, so work that is delayed or runs off the main
        // thread has time to post its results.
        Thread.sleep(200);
        Stand.waitFor(() -> true);
        return Stand.texts(list(mActivity.findViewById(R.id.search_indexableLayout)));
    }

    @Test
    public void couriersAreGroupedByPinyinInitialUnderTheFavourites() throws Exception {
        ViewGroup layout = mActivity.findViewById(R.id.indexableLayout);
        List<String> rows = Stand.texts(list(layout));
        // The favourites header comes first, then each company shows as a name row followed by a
        // phone row.
        assertEquals(Arrays.asList("Favourite", "顺丰速运", "95338", "申通快递", "95543"), rows.subList(0, 5));
        ViewGroup sideBar = (ViewGroup) layout.getChildAt(1);
        // The side bar holds the star for favourites and then only the initials that have
        // companies, so child indexes line up with this list.
        assertEquals(Arrays.asList("☆", "B", "D", "E", "G", "J", "Q", "S", "T", "Y", "Z"), Stand.texts(sideBar));

        // touching J on the side bar brings its section to the top and shows the letter
        View j = sideBar.getChildAt(5);
        // Child 5 of the side bar is J; the down event lands on the vertical middle of that child,
        // at x=1 inside the bar.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, j.getTop() + j.getHeight() / 2, 0));
        Stand.waitFor(() -> true);
        assertEquals("J", ((TextView) layout.getChildAt(2)).getText().toString());
        assertEquals(View.VISIBLE, layout.getChildAt(2).getVisibility());
        assertEquals(Arrays.asList("J", "京东物流", "950616", "Q", "全峰快递"), Stand.texts(list(layout)).subList(0, 5));
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, j.getTop() + j.getHeight() / 2, 0));
        // Releasing the touch hides the floating letter again.
        assertEquals(View.GONE, layout.getChildAt(2).getVisibility());
        // unavailable couriers are not offered
        assertTrue(!rows.contains("快捷速递"));
    }

    @Test
    public void searchFindsByCodeNamePinyinOrPhone() throws Exception {
        // A non-blank search hides the full list, so only the search results show.
        assertTrue(search("ems").contains("EMS"));
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.indexableLayout).getVisibility());
        assertTrue(search("顺丰").contains("顺丰速运"));
        List<String> pinyin = search("ZHONG");
        assertTrue(pinyin.contains("中通快递") && !pinyin.contains("顺丰速运"));
        // Digits match phone numbers without their dashes: 4006789 finds 400-678-9000, and the
        // result keeps its section header row.
        assertEquals(Arrays.asList("Z", "宅急送", "400-678-9000"), search("4006789"));
        // a blank search brings the whole list back
        search("  ");
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.indexableLayout).getVisibility());
    }

    @Test
    public void aTapReturnsTheCodeAndALongPressDials() throws Exception {
        RecyclerView results = list(mActivity.findViewById(R.id.search_indexableLayout));
        search("zhaijisong");
        // Child 0 of the results is the section header and child 1 the company row.
        results.getChildAt(1).performLongClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // A long press opens the dialer with the company's phone number instead of choosing the
        // company.
        assertEquals("tel:400-678-9000", dial.getDataString());

        results.getChildAt(1).performClick();
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        // A tap chooses the company and returns its code in the ComCode extra.
        assertEquals("zhaijisong", shadowOf(mActivity).getResultIntent().getStringExtra("ComCode"));
    }
}
