/*
 * Lists tracked parcels as cards showing the company logo, remark, company name with tracking
 * number, the newest tracking entry and a state badge; unread parcels are drawn in fake bold.
 * Clicks go through an optional OnItemClickListener. A long press builds a context menu whose
 * items all carry an Intent with the parcel's company code, number and remark, read back from the
 * database. On API 21 and later, each row's logo gets a transition name built from the tracking
 * number and the page number passed in.
 */
package com.obretor.expressquery.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obretor.expressquery.R;
import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.entity.ExpressInfo;
import com.obretor.expressquery.util.LogoCacheUtil;
import com.obretor.expressquery.util.StateMappingUtil;

import java.util.List;

public class ExpressListAdapter extends RecyclerView.Adapter<ExpressListAdapter.ViewHolder> {

    private List<ExpressInfo> mExpressInfoList;

    private OnItemClickListener mOnItemClickListener;

    private Context mContext;

    /**
     * Page number of the owning tab, mixed into transition names so the same parcel shown on two
     * tabs gets two distinct names.
     */
    private int mFragmentPage;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener{
         void onItemClick(View view, int position);
    }

    public ExpressListAdapter(List<ExpressInfo> expressInfoList, int fragmentPage, Context context) {
        mExpressInfoList = expressInfoList;
        mContext = context;
        mFragmentPage = fragmentPage;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_express_list, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The listener is read at bind time, so rows bound before it was set get no click handler
        // until they are bound again.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not captured at bind time, so a
                    // row that has moved since binding reports where it is now.
                    int position = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            });
        }
        LogoCacheUtil.setLogoBitmap(holder.mLogoImageView, mExpressInfoList.get(position).getCom());
        holder.mRemarkTextView.setText(mExpressInfoList.get(position).getRemark());
        holder.mUIDTextView.setText(mExpressInfoList.get(position).getComCNName() + " " +
                mExpressInfoList.get(position).getNu());
        // Index 0 is taken as the newest entry. Both branches write the fields because holders are
        // recycled; without the else, an empty parcel would show text left over from the row that
        // last used the holder.
        if (mExpressInfoList.get(position).getExpressDataList().size() != 0) {
            holder.mTimeTextView.setText(mExpressInfoList.get(position).getExpressDataList().get(0).getTimeStr());
            holder.mProgressTextView.setText(mExpressInfoList.get(position).getExpressDataList().get(0).getContext());
        } else {
            holder.mTimeTextView.setText("");
            holder.mProgressTextView.setText("");
        }
        // Only status "200" uses the parcel's own state for the badge; any other status shows the
        // "RED" image here and the text 未知 below.
        if (mExpressInfoList.get(position).getStatus().equals("200")) {
            StateMappingUtil.setStateImage(holder.mStateImageView, mExpressInfoList.get(position).getState());
        } else {
            StateMappingUtil.setStateImage(holder.mStateImageView, "RED");
        }
        // Both branches set the bold flag, for the same recycling reason as the text fields above.
        if (mExpressInfoList.get(position).isRead() == false) {
            holder.mTimeTextView.getPaint().setFakeBoldText(true);
            holder.mProgressTextView.getPaint().setFakeBoldText(true);
            holder.mUIDTextView.getPaint().setFakeBoldText(true);
        } else {
            holder.mTimeTextView.getPaint().setFakeBoldText(false);
            holder.mProgressTextView.getPaint().setFakeBoldText(false);
            holder.mUIDTextView.getPaint().setFakeBoldText(false);
        }
        if (mExpressInfoList.get(position).getStatus().equals("200")) {
            holder.mStateTextView.setText(StateMappingUtil.getBriefState(mExpressInfoList.get(position).getState()));
        } else {
            holder.mStateTextView.setText("未知");
        }
        // setTransitionName exists only from API 21; for example, number 12345 on page 2 gives
        // "shared_logo123452".
        if (Build.VERSION.SDK_INT >= 21) {
            holder.mLogoImageView.setTransitionName("shared_logo" + mExpressInfoList.get(position).getNu() + mFragmentPage);
        }
    }

    @Override
    public int getItemCount() {
        return mExpressInfoList != null ? mExpressInfoList.size() : 0;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{

        ImageView mLogoImageView;
        TextView mRemarkTextView;
        TextView mUIDTextView;
        TextView mTimeTextView;
        TextView mProgressTextView;
        ImageView mStateImageView;
        TextView mStateTextView;
        /**
         * One DAO per holder, created from the row's context and used only while building the
         * context menu.
         */
        ExpressDBDAO dao;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnCreateContextMenuListener(this);
            mLogoImageView = (ImageView) itemView.findViewById(R.id.image_view_company_logo);
            mRemarkTextView = (TextView) itemView.findViewById(R.id.text_view_remark);
            mUIDTextView = (TextView) itemView.findViewById(R.id.text_view_UID);
            mTimeTextView = (TextView) itemView.findViewById(R.id.text_view_time);
            mProgressTextView = (TextView) itemView.findViewById(R.id.text_view_progress);
            mStateImageView = (ImageView) itemView.findViewById(R.id.round_image_state);
            mStateTextView = (TextView) itemView.findViewById(R.id.text_view_state);
            dao = new ExpressDBDAO(itemView.getContext());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The UID text was written as the company name, a space, then the number, so splitting
            // at the last space recovers both: "Foo Express 12345" yields "Foo Express" and
            // "12345". The name may contain spaces; the number may not.
            String UID = ((TextView) v.findViewById(R.id.text_view_UID)).getText().toString();
            int pos = UID.lastIndexOf(" ");
            String comName = UID.substring(0, pos);
            String nu = UID.substring(pos + 1);
            Intent intent = new Intent();
            // The display name is mapped back to a company code, and the remark is looked up under
            // the key code, underscore, number.
            intent.putExtra("COM", dao.getCompanyComCode(comName));
            intent.putExtra("ORDER NUM", nu);
            intent.putExtra("remark", dao.getExpRemark(dao.getCompanyComCode(comName) + "_" +nu));
            menu.setHeaderTitle(v.getResources().getString(R.string.keyword_options));
            // Items 0, 1 and 2 share one Intent, so the selection handler tells them apart by item
            // id and reads the parcel from the Intent's extras.
            menu.add(0, 0, 0, v.getResources().getString(R.string.detail_menu_edit_remark)).setIntent(intent);
            menu.add(0, 1, 0, v.getResources().getString(R.string.detail_menu_copy_num)).setIntent(intent);
            menu.add(0, 2, 0, v.getResources().getString(R.string.detail_menu_delete)).setIntent(intent);
        }
    }

    public List<ExpressInfo> getExpressInfoList() {
        return mExpressInfoList;
    }

    /**
     * Replaces the reference without notifying; the caller must trigger the redraw.
     */
    public void setExpressInfoList(List<ExpressInfo> expressInfoList) {
        mExpressInfoList = expressInfoList;
    }
}
