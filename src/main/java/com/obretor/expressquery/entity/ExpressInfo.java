/*
 * Parses one tracking response into fields, keeps the original JSON object, and turns each element
 * of its data array into an ExpressData entry in array order. A parcel is identified by UID, the
 * company code and tracking number joined by an underscore; setUID splits that key back into the
 * two parts. Remark, mComCNName and the read flag are not read from the JSON and are filled in
 * through setters.
 */
package com.obretor.expressquery.entity;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressInfo {
    private String message;
    private String nu;
    private String ischeck;
    private String condition;
    private String com;
    private String status;
    private String state;
    private JSONArray data;
    private JSONObject mJSONObject;
    private String UID;
    private String mComCNName;
    private List<ExpressData> mExpressDataList;
    private String remark;
    private boolean isRead;

    public ExpressInfo(JSONObject jsonObject) {
        mJSONObject = jsonObject;
        try {
            message = mJSONObject.getString("message");
            nu = mJSONObject.getString("nu");
            ischeck = mJSONObject.getString("ischeck");
            condition = mJSONObject.getString("condition");
            com = mJSONObject.getString("com");
            status = mJSONObject.getString("status");
            state = mJSONObject.getString("state");
            // Example: com "abc" and nu "123" give UID "abc_123".
            UID = com + "_" + nu;

            // The data value is read as text and parsed again, which works whether the JSON holds
            // an array or its string form.
            data = new JSONArray(mJSONObject.getString("data"));

            mExpressDataList = new ArrayList<>();
            // On a JSONException inside this loop, the list keeps the entries added so far; if an
            // earlier key was missing, the list stays null.
            for (int i = 0; i < data.length(); i++) {
                JSONObject tempJSONObject = data.getJSONObject(i);
                mExpressDataList.add(new ExpressData(tempJSONObject.getString("time"), tempJSONObject.getString("context")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("JSON Error", "JSON preAnalyze Failed!");
        }
    }

    public String getMessage() {
        return message;
    }

    public String getNu() {
        return nu;
    }

    public String getIscheck() {
        return ischeck;
    }

    public String getCondition() {
        return condition;
    }

    public String getCom() {
        return com;
    }

    public String getStatus() {
        return status;
    }

    public String getState() {
        return state;
    }

    public JSONArray getData() {
        return data;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    public void setNu(String nu) {
        this.nu = nu;
    }

    public void setCom(String com) {
        this.com = com;
    }

    /**
     * Splits at the first underscore: "abc_12_3" gives com "abc" and nu "12_3". The UID must
     * contain an underscore; otherwise substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    public void setUID(String UID) {
        this.UID = UID;
        int underscorePosition = UID.indexOf("_");
        com = UID.substring(0, underscorePosition);
        nu = UID.substring(underscorePosition + 1);
    }

    public String getUID() {
        return UID;
    }

    public String getComCNName() {
        return mComCNName;
    }

    public void setComCNName(String comCNName) {
        this.mComCNName = comCNName;
    }

    public List<ExpressData> getExpressDataList() {
        return mExpressDataList;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }
}
