/*
 * Inflates the Track tab and connects its ViewPager to an ExpressViewPagerAdapter. It then links
 * the TabLayout to the pager, so the tabs follow the adapter's pages and titles.
 */
package com.obretor.expressquery;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obretor.expressquery.adapter.ExpressViewPagerAdapter;

/**
 * The Track tab: the unsigned, signed and all pages of ExpressListFragment under their titles.
 */
public class TrackFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track, container, false);
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // The child fragment manager ties the nested page fragments to this fragment rather than
        // to the activity.
        viewPager.setAdapter(new ExpressViewPagerAdapter(getChildFragmentManager(), getContext()));
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }
}
