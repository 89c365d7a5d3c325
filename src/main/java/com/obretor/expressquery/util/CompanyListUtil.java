/*
 * Keeps the express company list in two static lists, one with all companies and one with the
 * available ones, loading it from the encrypted local file or from the server. initialize must run
 * first because it stores the Handler that receives every status message. It chooses a path from
 * connectivity, the local file, the updateViaData and comListUpdateCycle preferences and the
 * stored timeStamp. The paths report through message.what: 1 downloaded, 0 download failed, 3
 * local list still fresh, 2 stale but no Wi-Fi, -1 offline with a local list, -2 offline with
 * none.
 */
package com.obretor.expressquery.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.entity.CompanyInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyListUtil {
    private final static long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
    /**
     * Set by initialize and used by updateList to report its result, so calling updateList before
     * any initialize leaves it no Handler to send to.
     */
    private static Handler sHandler;

    /**
     * The server base comes from the expressquery.server system property when it is set, otherwise
     * from the fallback, with the company list path appended.
     */
    private final static String INIT_URL = System.getProperty("expressquery.server", "http://203.0.113.10:8710") + "/express_query/get_company_list";

    /**
     * Both lists are replaced rather than cleared on every loadToRAM, and they stay null until the
     * first load.
     */
    private static List<CompanyInfo> AvailableCompanyInfoList;
    private static List<CompanyInfo> AllCompanyInfoList;

    //此方法需要另起一个线程来运行
    public static void initialize(Context context, Handler handler){
        sHandler = handler;
        Message message = new Message();

        long currentTimeStamp = System.currentTimeMillis();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference holds a whole number of days and defaults to "0"; "7" gives 7 ×
        // 86,400,000 = 604,800,000 ms. With 0, any elapsed time counts as stale. A non-numeric
        // value throws NumberFormatException here, before the try, and out of initialize.
        long updateCycle = Long.parseLong(pref.getString("comListUpdateCycle","0")) * MILLIS_PER_DAY;

        try {
            if (NetworkUtil.isNetworkConnected(context)) {
                // A missing file and one that fails to decrypt or parse both read as null, and
                // both lead to a fresh download.
                if (CompanyJSONRWUtil.readCompanyList(context) == null) {
                    //数据文件不存在，则从服务器获取数据
                    updateList(context);

                    //在updateList方法中会加载到内存中，所以下面可不用管
                }
                else{
                    if (pref.getBoolean("updateViaData", false)) {             //允许数据更新
                        // The local list is loaded before the staleness check, so the lists are
                        // filled even if the download that follows fails.
                        loadToRAM(context);

                        // timeStamp was stored as a long; getString returns its decimal text and
                        // parseLong restores it. If now minus the stamp is 90,000,000 ms and the
                        // cycle is one day (86,400,000 ms), the list is stale and updateList runs.
                        if ((currentTimeStamp - Long.parseLong(CompanyJSONRWUtil.readCompanyList(context).getString("timeStamp"))) > updateCycle) {
                            updateList(context);

                            //经更新处理，总是加载到内存的，所以此处不用管
                        } else {
                            loadToRAM(context);

                            message.what = 3;
                            sHandler.sendMessage(message);

                        }
                    } else {                                    //仅允许WI-FI更新
                        loadToRAM(context);

                        if ((currentTimeStamp - Long.parseLong(CompanyJSONRWUtil.readCompanyList(context).getString("timeStamp"))) > updateCycle) {

                            // Without Wi-Fi a stale list is kept and reported with what = 2.
                            if (NetworkUtil.isWifiConnected(context)) {         //用WIFI更新
                                updateList(context);
                            } else {
                                //加载本地信息，不更新
                                loadToRAM(context);

                                message.what = 2;
                                sHandler.sendMessage(message);

                            }
                        } else {

                            loadToRAM(context);

                            message.what = 3;
                            sHandler.sendMessage(message);

                        }
                    }
                }
            } else {

                if (CompanyJSONRWUtil.readCompanyList(context) != null) {
                    loadToRAM(context);

                    message.what = -1;
                    sHandler.sendMessage(message);
                }
                else{
                    message.what = -2;
                    sHandler.sendMessage(message);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Downloads the company list, which the server sends in the same encoded form as the local
     * file, then loads it into the static lists, writes it to disk with a new timeStamp, and
     * stores the parsed entries through ExpressDBDAO. Any exception along the way is reported as
     * what = 0, and success as what = 1.
     */
    public static void updateList(Context context){
        HttpURLConnection connection = null;
        try{
            URL url = new URL(INIT_URL);

            connection = (HttpURLConnection) url.openConnection();
            InputStream paramIn = connection.getInputStream();
            ByteArrayOutputStream paramOut = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024*4];
            int length;
            while ((length = paramIn.read(buffer)) > 0) {
                paramOut.write(buffer, 0, length);
            }
            paramIn.close();

            JSONObject jsonObject =new JSONObject(new String(EncryptUtil.decrypt(paramOut.toByteArray(),CompanyJSONRWUtil.KEY)));
            loadToRAM(jsonObject,context);

            // writeCompanyList adds timeStamp to this same jsonObject before saving it.
            CompanyJSONRWUtil.writeCompanyList(context,jsonObject);                         //写入本地

            List<CompanyInfo> companyInfoList = new ArrayList<>();

            // The list is parsed a second time into fresh CompanyInfo objects for the database,
            // separate from the objects held in memory.
            JSONArray companyInfoListTemp = new JSONArray(jsonObject.getString("companyList"));
            for (int i = 0; i < companyInfoListTemp.length(); i++) {
                JSONObject rawObject = companyInfoListTemp.getJSONObject(i);
                companyInfoList.add((new CompanyInfo(rawObject)));
            }

            ExpressDBDAO expressDBDAO = new ExpressDBDAO(context);
            expressDBDAO.updateCompanyList(companyInfoList);

            Message message = new Message();
            message.what = 1;
            sHandler.sendMessage(message);

            paramOut.close();
        }
        catch (final Exception e) {
            e.printStackTrace();
            sHandler.sendEmptyMessage(0);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void loadToRAM(JSONObject rawData, Context context) {            //将数据加载到RAM内
        try {                                                                       //加载完成后发送本地广播通知其他活动
            // The lists are reassigned before parsing, so a failure midway leaves them partly
            // filled and skips the broadcast; errors are only printed.
            AvailableCompanyInfoList = new ArrayList<>();
            AllCompanyInfoList = new ArrayList<>();

            JSONArray companyInfoListTemp = new JSONArray(rawData.getString("companyList"));
            for (int i = 0; i < companyInfoListTemp.length(); i++) {
                JSONObject rawObject = companyInfoListTemp.getJSONObject(i);
                CompanyInfo companyInfo = new CompanyInfo(rawObject);
                AllCompanyInfoList.add(companyInfo);
                // Only a value equal to the exact string "true" marks an entry available; any
                // other value, "True" included, leaves it out of the available list.
                if (companyInfo.getAvailable().equals("true")){
                    AvailableCompanyInfoList.add(companyInfo);
                }
            }

            Intent intent = new Intent("com.obretor.expressquery.COMPANY_LIST_LOADED");

            // LocalBroadcastManager delivers the intent only to receivers inside this app's
            // process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void loadToRAM(Context context){                                 //加载数据到RAM
        try {                                                                       //加载完成后发送本地广播通知其他活动
            AvailableCompanyInfoList = new ArrayList<>();
            AllCompanyInfoList = new ArrayList<>();

            JSONObject rawData;
            // With no readable file rawData is null, so the next line throws and both lists are
            // left empty, with no broadcast.
            rawData = CompanyJSONRWUtil.readCompanyList(context);
            JSONArray companyInfoListTemp = new JSONArray(rawData.getString("companyList"));
            for (int i = 0; i < companyInfoListTemp.length(); i++) {
                JSONObject rawObject = companyInfoListTemp.getJSONObject(i);
                CompanyInfo companyInfo = new CompanyInfo(rawObject);
                AllCompanyInfoList.add(companyInfo);
                if (companyInfo.getAvailable().equals("true")){
                    AvailableCompanyInfoList.add(companyInfo);
                }
            }

            Intent intent = new Intent("com.obretor.expressquery.COMPANY_LIST_LOADED");

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list, not a copy, and returns null until some loadToRAM has run.
     */
    public static List<CompanyInfo> getAvailableCompanyInfoList(){
        return AvailableCompanyInfoList;
    }
}
