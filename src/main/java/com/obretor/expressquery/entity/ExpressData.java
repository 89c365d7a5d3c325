/*
 * One progress entry of a parcel: the raw time text, its parsed epoch timestamp, that text split
 * into date and time parts, and the event description.
 */
package com.obretor.expressquery.entity;

import com.obretor.expressquery.util.TimeFormatUtil;

import java.text.ParseException;

public class ExpressData {
    private long mTimeStamp;
    private String mTimeStr;
    private String mContext;
    private String mDate;
    private String mTime;

    /**
     * If the time text fails to parse, the timestamp stays 0 and the entry is still built.
     */
    ExpressData(String time, String context){
        mTimeStr = time;
        try {
            mTimeStamp = TimeFormatUtil.dateToStamp(mTimeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int spacePosition = time.indexOf(" ");
        // With no space, the first ten characters become the date and the rest the time, so the
        // text must then be at least ten characters long.
        if(spacePosition == -1){
            mDate = time.substring(0,10);
            mTime = time.substring(10);
        } else {
            mDate = time.substring(0, spacePosition);
            mTime = time.substring(spacePosition+1);
        }
        mContext = context;
    }

    public long getTimeStamp(){
        return mTimeStamp;
    }

    public String getTimeStr() {
        return mTimeStr;
    }

    public String getDate(){
        return mDate;
    }

    public String getTime(){
        return mTime;
    }

    public String getContext() {
        return mContext;
    }
}
