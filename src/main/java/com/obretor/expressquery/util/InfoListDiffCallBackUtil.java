package com.obretor.expressquery.util;

import android.support.v7.util.DiffUtil;

import com.obretor.expressquery.entity.ExpressInfo;

import java.util.List;

/**
 * Diffs two parcel lists; a null list (the DAO's answer for no rows) counts as empty.
 */
public class InfoListDiffCallBackUtil extends DiffUtil.Callback {

    private List<ExpressInfo> mOldList;
    private List<ExpressInfo> mNewList;

    public InfoListDiffCallBackUtil(List<ExpressInfo> oldList, List<ExpressInfo> newList) {
        mOldList = oldList;
        mNewList = newList;
    }

    @Override
    public int getOldListSize() {
        return mOldList != null ? mOldList.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return mNewList != null ? mNewList.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return mOldList.get(oldItemPosition).getUID().equals(mNewList.get(newItemPosition).getUID());
    }

    /**
     * A row shows the stored JSON, the remark and the read flag.
     */
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ExpressInfo oldInfo = mOldList.get(oldItemPosition);
        ExpressInfo newInfo = mNewList.get(newItemPosition);
        return oldInfo.getJSONObject().toString().equals(newInfo.getJSONObject().toString())
                && String.valueOf(oldInfo.getRemark()).equals(String.valueOf(newInfo.getRemark()))
                && oldInfo.isRead() == newInfo.isRead();
    }
}
