/*
 * Feeds an indexed RecyclerView of courier companies: title rows show an index heading, and
 * content rows show a company's name, phone and cached logo. The adapter is also Filterable, so a
 * search box can pass it a query. The filter looks the query up in the express database off the
 * main thread, then replaces the adapter's inherited item list on the main thread. clearItems
 * empties that same list, so filtering and clearing both act on the list the indexed view renders.
 */
package com.obretor.expressquery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obretor.expressquery.R;
import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.entity.CompanyInfo;
import com.obretor.expressquery.util.LogoCacheUtil;

import java.util.List;

import me.yokeyword.indexablerv.IndexableAdapter;

public class CompanyAdapter extends IndexableAdapter<CompanyInfo> implements Filterable{

    /**
     * Shared by both holder kinds for inflation, and the filter's source of a Context for its
     * database lookup.
     */
    private LayoutInflater mLayoutInflater;

    public CompanyAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }
    @Override
    public RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.item_company_index, parent, false);
        return new IndexViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.item_company_info, parent, false);
        return new ContentViewHolder(view);
    }

    @Override
    public void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle) {
        IndexViewHolder indexViewHolder = (IndexViewHolder) holder;
        indexViewHolder.mTextView.setText(indexTitle);
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, CompanyInfo entity) {
        ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
        contentViewHolder.mNameTextView.setText(entity.getComName());
        contentViewHolder.mTelTextView.setText(entity.getTel());
        // The logo is chosen by the company's code, not by its display name.
        LogoCacheUtil.setLogoBitmap(contentViewHolder.mImageView, entity.getComCode());
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on every call, so each caller gets its own instance.
        Filter filter = new Filter() {
            //运行在子线程
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ExpressDBDAO dao = new ExpressDBDAO(mLayoutInflater.getContext());
                // The key is lower-cased before the lookup, so "ABC" is searched as "abc".
                List<CompanyInfo> companyInfoList = dao.getCompanyListByKey(constraint.toString().toLowerCase());
                FilterResults filterResults = new FilterResults();
                // count mirrors the list size; publishResults reads only values.
                filterResults.count = companyInfoList.size();
                filterResults.values = companyInfoList;
                return filterResults;
            }
            //运行在主线程
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<CompanyInfo> companyInfoList = (List<CompanyInfo>) results.values;
                // Clearing then adding replaces the contents in place rather than swapping in a
                // new list, so the adapter keeps the same list object; the notify call then
                // redraws every row.
                getItems().clear();
                getItems().addAll(companyInfoList);
                notifyDataSetChanged();
            }
        };

        return filter;
    }

    /**
     * Empties the displayed list in place and redraws, leaving no rows until a filter publishes
     * again.
     */
    public void clearItems() {
        getItems().clear();
        notifyDataSetChanged();
    }

    private class IndexViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView;

        public IndexViewHolder(View itemView) {
            super(itemView);
            // The index layout must contain a TextView with this id, or every title bind fails.
            mTextView = (TextView) itemView.findViewById(R.id.text_view_index);
        }
    }

    private class ContentViewHolder extends RecyclerView.ViewHolder {

        TextView mNameTextView;
        TextView mTelTextView;
        ImageView mImageView;

        public ContentViewHolder(View itemView) {
            super(itemView);
            // All three ids must exist in the company item layout for content binding to work.
            mNameTextView = (TextView) itemView.findViewById(R.id.com_name);
            mTelTextView = (TextView) itemView.findViewById(R.id.com_tel);
            mImageView = (ImageView) itemView.findViewById(R.id.company_logo);
        }
    }
}
