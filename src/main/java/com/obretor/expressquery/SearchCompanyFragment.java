/*
 * Shows the company search results inside SelectCompanyActivity. The host hides and shows it and
 * passes each query to updateItems, which filters the adapter. It starts with an empty list. A tap
 * returns the company code through the host and closes it, and a long press opens the dialer for
 * the company's phone number.
 */
package com.obretor.expressquery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obretor.expressquery.adapter.CompanyAdapter;
import com.obretor.expressquery.entity.CompanyInfo;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.indexablerv.IndexableAdapter;
import me.yokeyword.indexablerv.IndexableLayout;

public class SearchCompanyFragment extends Fragment {
    private IndexableLayout mIndexableLayout;
    private CompanyAdapter mCompanyAdapter;
    private TextView mNoResultTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_company, container, false);
        mNoResultTextView = (TextView) view.findViewById(R.id.search_no_result);
        mNoResultTextView.setVisibility(View.INVISIBLE);

        mIndexableLayout = (IndexableLayout) view.findViewById(R.id.search_indexableLayout);
        mCompanyAdapter = new CompanyAdapter(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mIndexableLayout.setLayoutManager(layoutManager);
        mIndexableLayout.setAdapter(mCompanyAdapter);
        List<CompanyInfo> companyInfoList = new ArrayList<>();
        // Starts with no items; rows appear only after updateItems runs the adapter's filter.
        mCompanyAdapter.setDatas(companyInfoList);
        mIndexableLayout.setOverlayStyle_MaterialDesign(getResources().getColor(R.color.colorAccent));
        mIndexableLayout.setCompareMode(0);
        mCompanyAdapter.setOnItemContentClickListener(new IndexableAdapter.OnItemContentClickListener<CompanyInfo>() {
            @Override
            public void onItemClick(View v, int originalPosition, int currentPosition, CompanyInfo entity) {
                // Only entries with a non-negative original position act on a tap; others are
                // ignored.
                if (originalPosition >= 0) {
                    // Assumes the host is SelectCompanyActivity, whose setIntent stores the code
                    // as the result before finish closes it.
                    SelectCompanyActivity activity = (SelectCompanyActivity) getActivity();
                    activity.setIntent(entity.getComCode());
                    activity.finish();
                }
            }
        });
        mCompanyAdapter.setOnItemContentLongClickListener(new IndexableAdapter.OnItemContentLongClickListener<CompanyInfo>() {
            @Override
            public boolean onItemLongClick(View v, int originalPosition, int currentPosition, CompanyInfo entity) {
                if (originalPosition >= 0) {
                    // Companies with an empty phone string do nothing on long press.
                    if (!entity.getTel().equals("")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + entity.getTel()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                // Returning true consumes the long press whether or not a dial screen opened.
                return true;
            }
        });
        return view;
    }

    public void updateItems(String searchKey) {
        // Filtering is handed to the adapter's Filter with the raw search text.
        mCompanyAdapter.getFilter().filter(searchKey);
    }

    /**
     * Lets the host clear the results when the search box is emptied.
     */
    public CompanyAdapter getCompanyAdapter() {
        return mCompanyAdapter;
    }
}
