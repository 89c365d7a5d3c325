/*
 * Holds one courier company entry built from a JSON object with name, number, available and
 * contact keys, and exposes it to the indexable list library through IndexableEntity. The library
 * reads the company name as the index text through getFieldIndexBy and may overwrite it through
 * setFieldIndexBy, so the display name and the index field are one value. The logo URL and pinyin
 * key are set only through their setters.
 */
package com.obretor.expressquery.entity;

import android.util.Log;

import me.yokeyword.indexablerv.IndexableEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyInfo implements IndexableEntity {
    private String mComName;
    private String mComCode;
    private String mTel;
    private String mAvailable;
    private String mLogoURL;
    private String mPinyinKey;
    private JSONObject mJSONObject;

    public CompanyInfo() {
    }

    /**
     * Keys are read in order. If one is missing, getString throws, the fields after it stay null
     * while earlier ones keep their values, and the object is still created.
     */
    public CompanyInfo(JSONObject jsonObject) {
        mJSONObject = jsonObject;
        try {
            mComName = mJSONObject.getString("name");
            mComCode = mJSONObject.getString("number");
            mAvailable = mJSONObject.getString("available");
            // org.json returns a JSON null as the text "null", so that text is turned into an
            // empty phone number rather than kept.
            if (!mJSONObject.getString("contact").equals("null")) {
                mTel = mJSONObject.getString("contact");
            } else {
                mTel = "";
            }
        } catch (JSONException e) {
            Log.e("JSON Error", "Parsing JSON Failed!");
            e.printStackTrace();
        }
    }

    public String getComName() {
        return mComName;
    }

    public void setComName(String comName) {
        mComName = comName;
    }

    public String getComCode() {
        return mComCode;
    }

    public void setComCode(String comCode) {
        mComCode = comCode;
    }

    public String getAvailable() {
        return mAvailable;
    }

    public void setAvailable(String available) {
        mAvailable = available;
    }

    public String getLogoURL() {
        return mLogoURL;
    }

    public void setLogoURL(String logoURL) {
        mLogoURL = logoURL;
    }

    public String getTel() {
        return mTel;
    }

    public void setTel(String tel) {
        mTel = tel;
    }

    public String getPinyinKey() {
        return mPinyinKey;
    }

    public void setPinyinKey(String pinyinKey) {
        mPinyinKey = pinyinKey;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    public void setJSONObject(JSONObject JSONObject) {
        mJSONObject = JSONObject;
    }

    @Override
    public void setFieldPinyinIndexBy(String s) {
        //library usage required, do nothing
    }

    @Override
    public String getFieldIndexBy() {
        return mComName;
    }

    @Override
    public void setFieldIndexBy(String s) {
        // Writes through to the company name, which is also what getComName returns.
        mComName = s;
    }
}
