/*
 * Lets the user pick a courier company and returns its code to the caller under the "ComCode"
 * extra with RESULT_OK. The full list is an indexed list with favourite companies in a header
 * marked "☆". A search view switches to SearchCompanyFragment while it holds non-blank text and
 * switches back when it is cleared. A tap on either list sets the result and finishes, and a long
 * press opens the dialer.
 */
package com.obretor.expressquery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;

import com.obretor.expressquery.adapter.CompanyAdapter;
import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.entity.CompanyInfo;
import com.obretor.expressquery.util.CompanyListUtil;

import java.util.List;

import me.yokeyword.indexablerv.IndexableAdapter;
import me.yokeyword.indexablerv.IndexableLayout;
import me.yokeyword.indexablerv.SimpleHeaderAdapter;

public class SelectCompanyActivity extends AppCompatActivity {
    private IndexableLayout mIndexableLayout;
    private CompanyAdapter mCompanyAdapter;
    private SearchView mSearchView;
    private SearchCompanyFragment mSearchCompanyFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_company);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.select_a_company));
        actionBar.setDisplayHomeAsUpEnabled(true);
        mSearchCompanyFragment = (SearchCompanyFragment) getSupportFragmentManager()
                .findFragmentById(R.id.search_fragment);

        mSearchView = (SearchView) findViewById(R.id.searchview);
        mIndexableLayout = (IndexableLayout) findViewById(R.id.indexableLayout);
        mCompanyAdapter = new CompanyAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mIndexableLayout.setLayoutManager(layoutManager);
        mIndexableLayout.setAdapter(mCompanyAdapter);
        List<CompanyInfo> companyInfoList = CompanyListUtil.getAvailableCompanyInfoList();
        mCompanyAdapter.setDatas(companyInfoList);
        mIndexableLayout.setOverlayStyle_MaterialDesign(getResources().getColor(R.color.colorAccent));
        mIndexableLayout.setCompareMode(0);
        SimpleHeaderAdapter<CompanyInfo> headerAdapter = new SimpleHeaderAdapter<>(mCompanyAdapter,
                "☆", getResources().getString(R.string.keyword_favourite),
                new ExpressDBDAO(this).getFavouriteCompanyList());
        mIndexableLayout.addHeaderAdapter(headerAdapter);
        mCompanyAdapter.setOnItemContentClickListener(new IndexableAdapter.OnItemContentClickListener<CompanyInfo>() {
            @Override
            public void onItemClick(View v, int originalPosition, int currentPosition, CompanyInfo entity) {
                // Sets the result before finish, so the caller's onActivityResult receives the
                // code.
                setIntent(entity.getComCode());
                finish();
            }
        });
        mCompanyAdapter.setOnItemContentLongClickListener(new IndexableAdapter.OnItemContentLongClickListener<CompanyInfo>() {
            @Override
            public boolean onItemLongClick(View v, int originalPosition, int currentPosition, CompanyInfo entity) {
                // Companies with no phone number do nothing on long press; returning true consumes
                // the press either way.
                if (!entity.getTel().equals("")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + entity.getTel()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                return true;
            }
        });
        initSearch();
    }

    /**
     * A String overload that sets the activity result rather than replacing the launch intent;
     * QueryFragment reads the "ComCode" extra when it gets RESULT_OK.
     */
    public void setIntent(String comCode) {
        Intent intent = new Intent();
        intent.putExtra("ComCode", comCode);
        setResult(RESULT_OK, intent);
    }

    private void initSearch() {
        // The search fragment starts hidden so the full list shows first.
        getSupportFragmentManager().beginTransaction().hide(mSearchCompanyFragment).commit();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text that is blank after trimming, such as "  ", counts as a cleared search.
                // Otherwise the results are filtered and, if hidden, the fragment is shown while
                // the full list is made invisible.
                if (newText.trim().length() > 0) {
                    mSearchCompanyFragment.updateItems(newText);
                    if (mSearchCompanyFragment.isHidden()) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .show(mSearchCompanyFragment)
                                .commit();
                        mIndexableLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Clears the results, hides the fragment and shows the full list again;
                    // isHidden guards against repeated hide transactions.
                    mSearchCompanyFragment.getCompanyAdapter().clearItems();
                    if (!mSearchCompanyFragment.isHidden()) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .hide(mSearchCompanyFragment)
                                .commit();
                        mIndexableLayout.setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes without setting a result, so the caller gets a cancelled result and
        // ignores it.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
