/*
 * Supplies the main pager's three tabs, unsigned, signed and all, in that order; each tab is an
 * ExpressListFragment and takes its title from string resources.
 */
package com.obretor.expressquery.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obretor.expressquery.ExpressListFragment;
import com.obretor.expressquery.R;

public class ExpressViewPagerAdapter extends FragmentPagerAdapter {

    private final int PAGE_COUNT = 3;
    private String[] mTabTitles;
    private Context mContext;

    public ExpressViewPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
        mTabTitles = new String[]{context.getString(R.string.tab_title_unsigned),
                context.getString(R.string.tab_title_signed),
                context.getString(R.string.tab_title_all)};
    }

    @Override
    public Fragment getItem(int position) {
        // Fragment page numbers start at 1: position 0 becomes page 1, so page 2 is the signed
        // tab.
        return ExpressListFragment.newInstance(position + 1);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must be 0 to 2, matching PAGE_COUNT.
        return mTabTitles[position];
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
