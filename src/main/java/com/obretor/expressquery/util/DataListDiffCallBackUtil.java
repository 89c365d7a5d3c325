/*
 * Lets DiffUtil compare two timelines of ExpressData. Two entries count as the same when both
 * their timestamps and their texts match.
 */
package com.obretor.expressquery.util;

import android.support.v7.util.DiffUtil;

import com.obretor.expressquery.entity.ExpressData;

import java.util.List;

/**
 * Diffs two timelines; a null list (the adapter's first one) counts as empty.
 */
public class DataListDiffCallBackUtil extends DiffUtil.Callback {

    private List<ExpressData> mOldList;
    private List<ExpressData> mNewList;

    public DataListDiffCallBackUtil(List<ExpressData> oldList, List<ExpressData> newList) {
        mOldList = oldList;
        mNewList = newList;
    }

    @Override
    public int getOldListSize() {
        // A null list reports size 0, so DiffUtil never asks for items from it.
        return mOldList != null ? mOldList.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return mNewList != null ? mNewList.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        ExpressData oldData = mOldList.get(oldItemPosition);
        ExpressData newData = mNewList.get(newItemPosition);
        // An entry whose getContext is null makes this comparison throw.
        return oldData.getTimeStamp() == newData.getTimeStamp()
                && oldData.getContext().equals(newData.getContext());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity already compares every field that is checked, so an entry found in both lists
        // is never reported as changed, only as kept, moved, inserted or removed.
        return areItemsTheSame(oldItemPosition, newItemPosition);
    }
}
