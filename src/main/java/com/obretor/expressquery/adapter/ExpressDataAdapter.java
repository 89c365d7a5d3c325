/*
 * Renders one parcel's tracking history as a vertical timeline, with one row per ExpressData entry
 * showing its date, time and description. Entry 0 sits at the top and gets a node icon chosen from
 * the parcel's overall state; later rows get an arrow. The line segment above the first row and
 * the one below the last row are marked selected. The list and the info object can be swapped
 * through setters, which do not notify the view themselves.
 */
package com.obretor.expressquery.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obretor.expressquery.R;
import com.obretor.expressquery.entity.ExpressData;
import com.obretor.expressquery.entity.ExpressInfo;

import java.util.List;

public class ExpressDataAdapter extends RecyclerView.Adapter<ExpressDataAdapter.ViewHolder> {

    /**
     * Null means no history; getItemCount then reports 0, so onBindViewHolder is never reached.
     */
    private List<ExpressData> mExpressDataList;

    /**
     * Read only when binding row 0, to pick its node icon.
     */
    private ExpressInfo mExpressInfo;

    public ExpressDataAdapter(ExpressInfo expressInfo) {
        if (expressInfo != null) {
            mExpressInfo = expressInfo;
            mExpressDataList = expressInfo.getExpressDataList();
        } else {
            mExpressInfo = null;
            mExpressDataList = null;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_express_data, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ExpressData expressData = mExpressDataList.get(position);
        //设置标记线
        holder.mUpLineView.setSelected(position == 0);
        holder.mDownLineView.setSelected(position == getItemCount() - 1);
        //设置节点图标
        if (position == 0) {
            // State "3" or "4" gets the done icon, and any other value gets the location icon;
            // equals is called on the state, so it has to be non-null here.
            if (mExpressInfo.getState().equals("3") || mExpressInfo.getState().equals("4")) {
                holder.mImageView.setImageResource(R.drawable.ic_done_white_24px);
            } else {
                holder.mImageView.setImageResource(R.drawable.ic_location_white_24px);
            }
        } else {
            holder.mImageView.setImageResource(R.drawable.ic_arrow_up_white_24px);
        }
        //设置文本
        holder.mDateTextView.setText(expressData.getDate());
        holder.mTimeTextView.setText(expressData.getTime());
        holder.mContextTextView.setText(expressData.getContext());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return mExpressDataList != null ? mExpressDataList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView mDateTextView;
        TextView mTimeTextView;
        TextView mContextTextView;
        View mUpLineView;
        View mDownLineView;
        ImageView mImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            mDateTextView = (TextView) itemView.findViewById(R.id.time_date);
            mTimeTextView = (TextView) itemView.findViewById(R.id.time_text);
            mContextTextView = (TextView) itemView.findViewById(R.id.context_text);
            mUpLineView = itemView.findViewById(R.id.view_up);
            mDownLineView = itemView.findViewById(R.id.view_down);
            mImageView = (ImageView) itemView.findViewById(R.id.image_view_state);
        }
    }

    public List<ExpressData> getExpressDataList() {
        return mExpressDataList;
    }

    /**
     * Only replaces the reference; the caller must notify the adapter for the change to appear.
     */
    public void setExpressDataList(List<ExpressData> expressDataList) {
        mExpressDataList = expressDataList;
    }

    /**
     * Like the list setter, this does not redraw; it only affects rows bound afterwards.
     */
    public void setExpressInfo(ExpressInfo expressInfo) {
        mExpressInfo = expressInfo;
    }
}
