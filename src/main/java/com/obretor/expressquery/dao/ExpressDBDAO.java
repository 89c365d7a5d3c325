/*
 * Stores parcel-tracking orders and a courier directory in a local SQLite database, and refreshes
 * open orders by fetching JSON from a remote query endpoint. Each order is one ExpressOrder row
 * keyed by UID, holding the raw JSON, read flag, remark and timestamps; its progress entries are
 * ExpressData rows sharing that UID, and CompanyList holds courier code, name, availability and
 * phone. Methods that touch the database get their handle from
 * ExpressDBHelper.getWritableInstance, and the only shared state is the context and the endpoint
 * URL. The refresh methods read the unsigned list, fetch each order, and call getLatestProgress
 * and isRead before insertExpressInfo, because that insert overwrites both values. Changes are
 * announced through AppWidgetProvider and local broadcasts.
 */
package com.obretor.expressquery.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.obretor.expressquery.database.ExpressDBHelper;
import com.obretor.expressquery.entity.CompanyInfo;
import com.obretor.expressquery.entity.ExpressInfo;
import com.obretor.expressquery.provider.AppWidgetProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.indexablerv.PinyinUtil;

import org.json.JSONObject;

/**
 * 实现数据库功能性接口
 */

public class ExpressDBDAO {

    private ExpressDBHelper mExpressDBHelper;
    /**
     * Query endpoint: the expressquery.server system property, or the default host when it is
     * unset, followed by /query; type and postid parameters are appended for each request.
     */
    private final String mJSONURL;
    /**
     * Context used for the database handle, widget notifications and local broadcasts.
     */
    private Context mContext;

    public ExpressDBDAO(Context context) {
        mJSONURL = System.getProperty("expressquery.server", "https://www.kuaidi100.com") + "/query";
        mContext = context;
    }

    /**
     * Sets up the same two fields as the one-argument constructor.
     */
    public ExpressDBDAO(Context context, int mode) {
        mJSONURL = System.getProperty("expressquery.server", "https://www.kuaidi100.com") + "/query";
        mContext = context;
    }

    /**
     * 插入或更新一笔新的运单数据
     *
     * @param info
     */
    public void insertExpressInfo(ExpressInfo info) {
        // Upserts one order: the ExpressOrder row is updated if its UID exists, otherwise inserted
        // with a default remark and addTime, and then each progress entry is written to
        // ExpressData.
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);

        ContentValues cv = new ContentValues();
        //向ExpressOrder表内插入速递运单基本资料，或当原有资料时更新
        cv.put("UID", info.getUID());
        cv.put("com", info.getCom());
        // Chinese name fallback order: the name carried by info, then a CompanyList lookup by com
        // (matching code or name), then an empty string, so the remark built below never contains
        // the text "null".
        if (info.getComCNName()!=null && !info.getComCNName().equals("")){
            cv.put("comCNName", info.getComCNName());
        }else{
            // getCompanyCNName runs a query each time; it is called twice here, once to test and
            // once to store.
            if (getCompanyCNName(info.getCom())!=null){
                cv.put("comCNName", getCompanyCNName(info.getCom()));
            }else{
                cv.put("comCNName","");
            }
        }
        cv.put("num", info.getNu());
        cv.put("ischeck", info.getIscheck());
        cv.put("state", info.getState());
        cv.put("status", info.getStatus());
        cv.put("JSON",info.getJSONObject().toString());
        // Every write through this method marks the order as read; refresh code captures the old
        // flag with isRead beforehand and calls setUnread afterwards when needed.
        cv.put("isRead",1);

        //更新最新进度时间
        if (info.getExpressDataList().size() == 0) {
            // latestProgress is the timestamp of the first progress entry, or 0 with no entries;
            // refresh code compares this value before and after an insert to detect new progress.
            cv.put("latestProgress", 0);
        } else {
            cv.put("latestProgress", info.getExpressDataList().get(0).getTimeStamp());
        }
        // lastUpdate records when the row was last written, in epoch milliseconds.
        cv.put("lastUpdate", System.currentTimeMillis());

        // The existence check by UID chooses update or insert; on update, remark and addTime keep
        // their old values because they are only put in the insert branch.
        Cursor cursor = db.query("ExpressOrder", null, "UID=?", new String[]{info.getUID()}, null,null,null);
        if (cursor.moveToFirst()) {
            db.update("ExpressOrder", cv, "UID=?", new String[]{info.getUID()});
        } else {
            //根据备注格式设置默认备注
            if (info.getNu().length()>=4) {
                // Default remark is the company name, a space, and the last four characters of the
                // number: name "Acme" with number "SF1234567890" gives "Acme 7890".
                cv.put("remark", cv.getAsString("comCNName") + " " + info.getNu().substring(info.getNu().length() - 4, info.getNu().length()));
            }else{
                // Numbers shorter than four characters are used whole, e.g. "Acme" and "12" give
                // "Acme 12"; an empty company name still leaves the leading space.
                cv.put("remark",cv.getAsString("comCNName")+" "+info.getNu());
            }
            //设置添加运单时间
            cv.put("addTime",System.currentTimeMillis());

            // addTime is set only here, so list ordering by addTime DESC reflects when an order
            // was first stored.
            db.insert("ExpressOrder", null, cv);
        }
        cursor.close();
        // The same ContentValues is reused for ExpressData rows, so it must be cleared to drop the
        // ExpressOrder columns.
        cv.clear();


        // Entries are only added or replaced here; an entry missing from the new data stays in
        // ExpressData.
        for (int i = 0; i < info.getExpressDataList().size(); i++) {
            // 向ExpressData表内插入速递运单物流进度信息
            cv.put("UID", info.getUID());
            cv.put("time", info.getExpressDataList().get(i).getTimeStamp());
            cv.put("context", info.getExpressDataList().get(i).getContext());

            String timeStamp = String.valueOf(info.getExpressDataList().get(i).getTimeStamp());
            String context = info.getExpressDataList().get(i).getContext();
            // Rows with the same UID, time and context are deleted before the insert, so storing
            // the same progress twice leaves one row; the time is matched as its string form.
            cursor = db.query("ExpressData", null, "UID=? and time=? and context=?", new String[]{info.getUID(), timeStamp, context}, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    // One delete removes every matching row; the loop repeats it once per cursor
                    // row, and later passes delete nothing.
                    db.delete("ExpressData", "UID=? and time=? and context=?", new String[]{info.getUID(), timeStamp, context});
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.insert("ExpressData", null, cv);
            cv.clear();
        }

        // Tells the widget that stored data changed; the non-refresh writers pass 0, while refresh
        // completion passes 1.
        AppWidgetProvider.notifyDataChanged(mContext,0);
    }

    /**
     * 更新了最后运单的最后更新时间
     *
     * @param UID 物流单ID
     */
    public void updateLastUpdateTimeStamp(String UID) {
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);

        ContentValues cv = new ContentValues();
        // Only lastUpdate changes; UID is written back with its own value.
        cv.put("UID", UID);
        cv.put("lastUpdate", System.currentTimeMillis());
        db.update("ExpressOrder", cv, "UID=?", new String[]{UID});
    }

    /**
     * 获取物流单JSON
     *
     * @param UID
     * @return
     */
    public JSONObject getExpInfoJSON(String UID) {
        // Returns the order's stored JSON parsed into a JSONObject, or null when no row has this
        // UID or the text cannot be parsed; the cursor is closed on each path.
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);

        Cursor cursor = db.query("ExpressOrder", null, "UID=?", new String[]{UID}, null, null, null);
        if (cursor.moveToFirst()){
            try{
                JSONObject json =  new JSONObject(cursor.getString(cursor.getColumnIndex("JSON")));
                cursor.close();
                return json;
            }catch(Exception e){
                e.printStackTrace();
                cursor.close();
                return null;
            }
        }else{
            cursor.close();
            return null;
        }
    }

    /**
     * 修改备注信息
     * @param UID 物流单ID
     * @param remark 需更改的备注信息
     */
    public void updateExpRemark(String UID, String remark){
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);

        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put("UID",UID);
        // With a null remark only the UID is written back, so the row keeps its old remark, yet
        // the widget is still notified below.
        if (remark!=null) {
            cv.put("remark", remark);
        }
        db.update("ExpressOrder",cv,"UID=?",new String[]{UID});
        AppWidgetProvider.notifyDataChanged(mContext,0);
    }

    /**
     * 获取备注信息
     * @param UID 物流单ID
     */
    public String getExpRemark(String UID){
        // Returns the remark column of the first row with this UID, or null if none.
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);
        Cursor cursor = db.query("ExpressOrder",null,"UID=?",new String[]{UID},null,null,null);
        if (cursor.moveToFirst()){
            String remark = cursor.getString(cursor.getColumnIndex("remark"));
            cursor.close();
            return remark;
        }
        cursor.close();
        return null;
    }

    /**
     * 获取已签收运单的列表(按照添加时间降序顺序排列)
     *
     * @return 物流单实体类的列表
     */
    public List<ExpressInfo> getSignedInfoList(){
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);

        // Signed orders are rows whose state is "3", newest addTime first; with no such row the
        // method returns null rather than an empty list.
        Cursor cursor = db.query("ExpressOrder", null, "state=?", new String[]{"3"},null,null,"addTime DESC");
        if (cursor.moveToFirst()) {
            List<ExpressInfo> Infolist = new ArrayList<>();
            do {
                String UID = cursor.getString(cursor.getColumnIndex("UID"));
                String comName = cursor.getString(cursor.getColumnIndex("comCNName"));
                int isRead = cursor.getInt(cursor.getColumnIndex("isRead"));

                // Each row costs a second query, since the entity is rebuilt from the JSON column
                // through getExpInfoJSON.
                ExpressInfo info = new ExpressInfo(getExpInfoJSON(UID));
                if (info.getCom().equals("") || info.getNu().equals("")) {//只有UID
                    info.setUID(UID);//直接手工设置info的UID代表只有UID
                }
                // A non-empty stored comCNName replaces the entity's name; an empty column keeps
                // the entity's own value.
                if (!comName.equals("")) {
                    info.setComCNName(comName);
                }

                // isRead 1 maps to true; any other value, including 0, maps to false.
                info.setRead((isRead == 1));
                info.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
                Infolist.add(info);
            } while (cursor.moveToNext());
            cursor.close();
            return Infolist;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * 获取未签收或被退件的运单列表
     * @return 物流单实体列表
     */
    public List<ExpressInfo> getUnsignedInfoList(){
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);
        // Selects rows whose ischeck is "0", newest addTime first, mapped as in getSignedInfoList;
        // an empty result is null, which refreshDatabase and refreshForService test before
        // fetching.
        Cursor cursor = db.query("ExpressOrder",null,"ischeck=?",new String[]{"0"},null,null,"addTime DESC");
        if (cursor.moveToFirst()){
            List<ExpressInfo> Infolist = new ArrayList<>();
            do{
                String UID = cursor.getString(cursor.getColumnIndex("UID"));
                String comName = cursor.getString(cursor.getColumnIndex("comCNName"));
                int isRead = cursor.getInt(cursor.getColumnIndex("isRead"));//0代表未读，1代表已读
                ExpressInfo info = new ExpressInfo(getExpInfoJSON(UID));
                if (info.getCom().equals("")||info.getNu().equals("")){//只有UID
                    info.setUID(UID);//直接手工设置info的UID代表只有UID
                }
                if (!comName.equals("")){
                    info.setComCNName(comName);
                }
                info.setRead((isRead == 1));
                info.setRemark(cursor.getString(cursor.getColumnIndex("remark")));

                Infolist.add(info);
            }while (cursor.moveToNext());
            cursor.close();
            return Infolist;
        }else{
            cursor.close();
            return null;
        }
    }

    /**
     * 获取全部运单的列表
     * @return 物流单实体类的列表
     */
    public List<ExpressInfo> getAllInfoList() {

        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);
        // All orders, newest addTime first, mapped the same way as the filtered lists; null when
        // the table is empty.
        Cursor cursor = db.query("ExpressOrder",null,null,null,null,null,"addTime DESC");
        if (cursor.moveToFirst()){
            List<ExpressInfo> Infolist = new ArrayList<ExpressInfo>();
            do{
                String UID = cursor.getString(cursor.getColumnIndex("UID"));
                String comName = cursor.getString(cursor.getColumnIndex("comCNName"));
                int isRead = cursor.getInt(cursor.getColumnIndex("isRead"));

                ExpressInfo info = new ExpressInfo(getExpInfoJSON(UID));
                if (info.getCom().equals("")||info.getNu().equals("")){//只有UID
                    info.setUID(UID);//直接手工设置info的UID代表只有UID
                }
                if (!comName.equals("")){
                    info.setComCNName(comName);
                }
                info.setRead((isRead==1));
                info.setRemark(cursor.getString(cursor.getColumnIndex("remark")));

                Infolist.add(info);
            }while (cursor.moveToNext());
            cursor.close();
            return Infolist;
        }else{
            cursor.close();
            return null;
        }
    }

    /**
     * 删除物流记录
     * @param UID 物流单ID
     */
    public void delExpInfo(String UID){
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);
        // Deletes the order row and then all progress rows for this UID; the queries only decide
        // whether a delete runs, and one delete call already removes every matching row.
        Cursor cursor = db.query("ExpressOrder",null,"UID=?",new String[]{UID},null,null,null);
        if (cursor.moveToFirst()){
            do{
                db.delete("ExpressOrder","UID=?",new String[]{UID});
            }while (cursor.moveToNext());
        }
        cursor.close();

        cursor = db.query("ExpressData",null,"UID=?",new String[]{UID},null,null,null);
        if (cursor.moveToFirst()){
            do{
                db.delete("ExpressData","UID=?",new String[]{UID});
            }while (cursor.moveToNext());
        }
        cursor.close();
        AppWidgetProvider.notifyDataChanged(mContext,0);
    }

    /**
     * 将物流单状态设置为未读
     * @param UID 物流单ID
     */
    public void setUnread(String UID){
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);

        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put("UID",UID);
        // Only isRead changes; refresh code calls this after insertExpressInfo, which would
        // otherwise leave the flag at 1.
        cv.put("isRead",0);
        db.update("ExpressOrder",cv,"UID=?",new String[]{UID});
    }

    /**
     * 将物流单状态设置为已读
     * @param UID 物流单ID
     */
    public void setRead(String UID){
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);

        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put("UID",UID);
        // Sets isRead to 1 without any widget notification.
        cv.put("isRead",1);
        db.update("ExpressOrder",cv,"UID=?",new String[]{UID});
    }

    /**
     * 判断对应物流单是否已读
     * @param UID 物流单ID
     * @return true则已读
     */
    public boolean isRead(String UID){
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);
        Cursor cursor = db.query("ExpressOrder",null,"UID=?",new String[]{UID},null,null,null);
        if (cursor.moveToFirst()){
            if (cursor.getInt(cursor.getColumnIndex("isRead")) == 0){
                cursor.close();
                return false;
            }else{
                cursor.close();
                return true;
            }
        }else{
            // An unknown UID is reported as read, so a missing row alone never makes refresh flag
            // an order as unread.
            cursor.close();
            return true;
        }
    }

    /**
     * 获取运单记录中最新物流状态（时间戳）
     * @param UID
     * @return
     */
    public long getLatestProgress(String UID){

        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);
        // Returns the stored latestProgress, or 0 when no row has this UID; 0 is also what
        // insertExpressInfo stores for an order without entries, so those two cases compare equal.
        Cursor cursor = db.query("ExpressOrder",null,"UID=?",new String[]{UID},null,null,null);
        if (cursor.moveToFirst()){
            long latestProgress = cursor.getLong(cursor.getColumnIndex("latestProgress"));
            cursor.close();
            return latestProgress;
        }else{
            cursor.close();
            return 0;
        }
    }

    /**
     * 刷新所有列表
     */
    public void refreshDatabase(){
        /**
         * 发送广播更新组件显示
         */
        Intent intent = new Intent("com.obretor.expressquery.DB_ON_REFRESH");
        // DB_ON_REFRESH goes out first; the unsigned list is then read on the calling thread, and
        // the network work runs on a new thread.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        // A null list means no unsigned rows; the else branch then runs the same completion steps
        // without starting a thread.
        final List<ExpressInfo> expressInfoList = getUnsignedInfoList();
        if (expressInfoList!=null){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection urlConnection = null;
                    try{
                        // Any exception leaves this loop, so orders after a failing one are not
                        // fetched in this pass; the completion steps below still run.
                        for (ExpressInfo info : expressInfoList){
                            // Orders whose state is "3" are skipped even though their ischeck is
                            // still 0.
                            if (!info.getState().equals("3")) {//运单未签收
                                // The URL is the endpoint with type=com and postid=nu, built
                                // through Uri so both values are percent-encoded.
                                URL queryJSON = new URL(Uri.parse(mJSONURL).buildUpon().appendQueryParameter("type", info.getCom()).appendQueryParameter("postid", info.getNu()).build().toString());
                                urlConnection = (HttpURLConnection)queryJSON.openConnection();
                                InputStream inputStream = urlConnection.getInputStream();
                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                                int length;
                                byte [] buffer = new byte[1024*4];
                                // Reads the whole body in 4 KiB chunks until read returns -1 at
                                // the end of the stream.
                                while ((length = inputStream.read(buffer))>0){
                                    outputStream.write(buffer,0,length);
                                }
                                inputStream.close();
                                outputStream.close();
                                // The body is decoded with the platform default charset and parsed
                                // as one JSON object; a non-JSON reply throws and ends the loop.
                                ExpressInfo reFreshInfo = new ExpressInfo(new JSONObject(new String(outputStream.toByteArray())));

                                // A reply without company or number is not stored.
                                if (!reFreshInfo.getCom().equals("")
                                        && !reFreshInfo.getNu().equals("")){

                                    // The old progress and read flag are read before
                                    // insertExpressInfo, because that call overwrites
                                    // latestProgress and sets isRead to 1.
                                    ExpressDBDAO dao = new ExpressDBDAO(mContext);
                                    long oldProgress = dao.getLatestProgress(reFreshInfo.getUID());
                                    long newProgress;
                                    if (reFreshInfo.getExpressDataList().size() == 0) {
                                        newProgress = 0;
                                    }else{
                                        newProgress = reFreshInfo.getExpressDataList().get(0).getTimeStamp();
                                    }
                                    boolean isRead = dao.isRead(reFreshInfo.getUID());
                                    dao.insertExpressInfo(reFreshInfo);
                                    // The order is flagged unread and ITEM_UPDATED is sent when
                                    // the first entry's timestamp changed, e.g. stored 1000 and
                                    // fetched 2000, or when it was already unread; equal
                                    // timestamps on a read order change nothing.
                                    if ((oldProgress!=newProgress)||(!isRead)){
                                        dao.setUnread(reFreshInfo.getUID());
                                        //发送广播通知已更新
                                        Intent intent = new Intent("com.obretor.expressquery.ITEM_UPDATED");
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                    }
                                }
                                // Waits 100 ms after each fetched order before closing its
                                // connection, spacing the requests.
                                Thread.sleep(100);
                                urlConnection.disconnect();
                            }
                        }
                    }catch(Exception e){
                        // urlConnection still refers to the last opened connection, or is null if
                        // none was opened.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        AppWidgetProvider.setRefreshingDB(false);
                        e.printStackTrace();
                    }

                    // Completion runs after success and after a caught exception: clear the
                    // widget's refreshing flag, notify it with 1, then broadcast REFRESH_COMPLETE.
                    AppWidgetProvider.setRefreshingDB(false);
                    AppWidgetProvider.notifyDataChanged(mContext,1);
                    //发送广播更新主页面刷新状态
                    Intent intent = new Intent("com.obretor.expressquery.REFRESH_COMPLETE");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            });
            thread.start();
        }else {
            // With nothing to fetch, the completion steps run at once on the calling thread.
            AppWidgetProvider.setRefreshingDB(false);
            AppWidgetProvider.notifyDataChanged(mContext,1);

            //发送广播更新主页面刷新状态
            Intent completeIntent = new Intent("com.obretor.expressquery.REFRESH_COMPLETE");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(completeIntent);
        }
    }

    /**
     * 后台更新
     * @return
     */
    public List<ExpressInfo> refreshForService(){
        // Synchronous form of refreshDatabase: network I/O runs on the calling thread, so it
        // belongs on a background thread, and the changed orders are returned as well as
        // broadcast.
        Intent intent = new Intent("com.obretor.expressquery.DB_ON_REFRESH");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        // Collects orders that gained progress or were unread; stays empty, never null, when
        // nothing changed.
        List<ExpressInfo> expressInfoList = new ArrayList<>();
        List<ExpressInfo> infoList = getUnsignedInfoList();
        if (infoList!=null){
            for (ExpressInfo info:infoList){
                HttpURLConnection urlConnection = null;
                // The try sits inside the loop, so a failure on one order is printed and the next
                // order is still fetched.
                try{
                    if (!info.getState().equals("3")){
                        URL queryJSON = new URL(Uri.parse(mJSONURL).buildUpon().appendQueryParameter("type",info.getCom()).appendQueryParameter("postid",info.getNu()).build().toString());
                        urlConnection = (HttpURLConnection)queryJSON.openConnection();
                        InputStream inputStream = urlConnection.getInputStream();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                        int length;
                        byte [] buffer = new byte[1024*4];
                        while ((length = inputStream.read(buffer))>0){
                            outputStream.write(buffer,0,length);
                        }
                        inputStream.close();
                        outputStream.close();
                        ExpressInfo reFreshInfo = new ExpressInfo(new JSONObject(new String(outputStream.toByteArray())));

                        if (!reFreshInfo.getCom().equals("")&&!reFreshInfo.getNu().equals("")){
                            ExpressDBDAO dao = new ExpressDBDAO(mContext);
                            long oldProgress = dao.getLatestProgress(reFreshInfo.getUID());
                            long newProgress;
                            if (reFreshInfo.getExpressDataList().size() == 0) {
                                newProgress = 0;
                            }else{
                                newProgress = reFreshInfo.getExpressDataList().get(0).getTimeStamp();
                            }
                            boolean isRead = dao.isRead(reFreshInfo.getUID());
                            dao.insertExpressInfo(reFreshInfo);
                            if (oldProgress!=newProgress||!isRead){
                                // The remark is read back from the database, where the insert left
                                // it unchanged, and attached to the returned entity.
                                reFreshInfo.setRemark(dao.getExpRemark(reFreshInfo.getUID()));
                                expressInfoList.add(reFreshInfo);
                                dao.setUnread(reFreshInfo.getUID());

                                //发送广播通知已更新
                                intent = new Intent("com.obretor.expressquery.ITEM_UPDATED");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }
                        }
                        Thread.sleep(100);
                        urlConnection.disconnect();
                    }
                }catch(Exception e){
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    // The refreshing flag is cleared after each failure and again after the loop.
                    AppWidgetProvider.setRefreshingDB(false);
                    e.printStackTrace();
                }
            }
            AppWidgetProvider.setRefreshingDB(false);
            AppWidgetProvider.notifyDataChanged(mContext,1);
            //发送广播更新主页面刷新状态
            intent = new Intent("com.obretor.expressquery.REFRESH_COMPLETE");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            return expressInfoList;
        }else{
            // With no unsigned rows the refreshing flag is cleared, REFRESH_COMPLETE is sent and
            // the empty list is returned.
            AppWidgetProvider.setRefreshingDB(false);

            //发送广播更新主页面刷新状态
            intent = new Intent("com.obretor.expressquery.REFRESH_COMPLETE");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            return expressInfoList;
        }
    }

    /**
     * 更新公司列表数据库
     * @param companyInfoList 公司列表实体类列表
     */
    public void updateCompanyList(List<CompanyInfo> companyInfoList){
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);
        ContentValues cv = new ContentValues();
        // Upserts each company by comCode, writing code, name, availability and tel; one
        // ContentValues is reused and cleared per entry, and an empty list writes nothing.
        for (CompanyInfo info:companyInfoList){
            cv.put("comCode",info.getComCode());
            cv.put("comName",info.getComName());
            cv.put("available",info.getAvailable());
            cv.put("tel",info.getTel());
            Cursor cursor = db.query("CompanyList",null,"comCode=?",new String[]{info.getComCode()},null,null,null);
            if (cursor.moveToFirst()){
                db.update("CompanyList",cv,"comCode=?",new String[]{info.getComCode()});
            }else{
                db.insert("CompanyList",null,cv);
            }
            cv.clear();
            cursor.close();
        }
    }

    /**
     * 获取完整的公司信息
     * @param comCode
     * @return
     */
    public CompanyInfo getCompanyInfo(String comCode){
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);
        // Builds the entity from the row's JSON column; no row or a parse failure yields null.
        Cursor cursor = db.query("CompanyList",null,"comCode=?",new String[]{comCode}, null, null, null);
        try{
            if (cursor.moveToFirst()){
                return new CompanyInfo(new JSONObject(cursor.getString(cursor.getColumnIndex("JSON"))));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 取得kuaidi100的公司中文名称
     * @param key 公司ID
     * @return 公司中文名
     */
    public String getCompanyCNName(String key){
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);
        // key may be a company code or a name, since both columns are tested; the first matching
        // row wins, and null means no match.
        Cursor cursor = db.query("CompanyList",null,"comCode=? or comName=?",new String[]{key,key}, null, null, null);
        if (cursor.moveToFirst()){
            String comName = cursor.getString(cursor.getColumnIndex("comName"));
            cursor.close();
            return comName;
        }
        cursor.close();
        return null;
    }

    /**
     * 取得快递100公司的comCode字符串代码
     * @param key 公司中文名
     * @return Code字符串代码
     */
    public String getCompanyComCode(String key) {
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);

        // Same lookup as getCompanyCNName but returns the code, so a name or a code both map to
        // the code.
        Cursor cursor = db.query("CompanyList",null,"comCode=? or comName=?",new String[]{key,key}, null, null, null);
        if (cursor.moveToFirst()){
            String comCode = cursor.getString(cursor.getColumnIndex("comCode"));
            cursor.close();
            return comCode;
        }
        cursor.close();
        return null;
    }

    /**
     * 筛选物流公司列表
     * @param key 关键字
     * @return 公司实体列表
     */
    public List<CompanyInfo> getCompanyListByKey(String key){
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);
        // Loads every company and filters in memory; the result is an empty list, never null, when
        // nothing matches.
        Cursor cursor = db.query("CompanyList",null,null,null,null,null,null);
        List<CompanyInfo> list = new ArrayList<>();
        if (cursor.moveToFirst()){
            do{
                String comCode = cursor.getString(cursor.getColumnIndex("comCode"));
                String comName = cursor.getString(cursor.getColumnIndex("comName"));
                String comTel = cursor.getString(cursor.getColumnIndex("tel"));
                String pinyinKey = PinyinUtil.getPingYin(comName);
                // A company matches when key occurs in its code, its name, the pinyin of its name
                // from PinyinUtil, or its phone with dashes and spaces removed: tel "123-45 67"
                // becomes "1234567", so key "4567" matches. contains is case-sensitive, and an
                // empty key matches every row.
                if (comCode.contains(key)||comName.contains(key)||pinyinKey.contains(key)||comTel.replaceAll("-","").replaceAll(" ","").contains(key)){
                    CompanyInfo info = new CompanyInfo();
                    info.setComCode(comCode);
                    info.setComName(comName);
                    info.setAvailable(cursor.getString(cursor.getColumnIndex("available")));
                    info.setTel(comTel);
                    info.setPinyinKey(pinyinKey);
                    list.add(info);
                }
            }while(cursor.moveToNext());
            cursor.close();
            return list;
        }
        cursor.close();
        return list;
    }

    /**
     * 取得常用物流公司列表
     * @return 公司信息列表
     */
    public List<CompanyInfo> getFavouriteCompanyList(){
        // Twelve fixed codes fill the twelve placeholders below; codes absent from CompanyList
        // produce no entry, and with no ORDER BY the rows come in the database's order.
        String shunFeng = "shunfeng";
        String shenTong = "shentong";
        String yuanTong = "yuantong";
        String zhongTong = "zhongtong";
        String huiTongKuaidi = "huitongkuaidi";
        String yunDa = "yunda";
        String tianTian = "tiantian";
        String youZheng = "youzhengguonei";
        String ems = "ems";
        String zhaiJiSong = "zhaijisong";
        String debangwuliu = "debangwuliu";
        String quanFeng = "quanfengkuaidi";
        SQLiteDatabase db = ExpressDBHelper.getWritableInstance(mContext);
        Cursor cursor = db.query("CompanyList",null,"comCode=? or comCode=? or comCode=? or comCode=? or comCode=? or comCode=? or comCode=? or comCode=? or comCode=? or comCode=? or comCode=? or comCode=?",
                new String[]{shunFeng,shenTong,yuanTong,zhongTong,huiTongKuaidi,yunDa,tianTian,youZheng,ems,zhaiJiSong,debangwuliu,quanFeng},null,null,null);
        List<CompanyInfo> list = new ArrayList<>();
        if (cursor.moveToFirst()){
            do{
                String comCode = cursor.getString(cursor.getColumnIndex("comCode"));
                String comName = cursor.getString(cursor.getColumnIndex("comName"));
                String comTel = cursor.getString(cursor.getColumnIndex("tel"));
                String pinyinKey = PinyinUtil.getPingYin(comName);
                // Entities are built as in getCompanyListByKey, with the pinyin key computed per
                // row, but no filter is applied.
                CompanyInfo info = new CompanyInfo();
                info.setComCode(comCode);
                info.setComName(comName);
                info.setAvailable(cursor.getString(cursor.getColumnIndex("available")));
                info.setTel(comTel);
                info.setPinyinKey(pinyinKey);
                list.add(info);
            }while(cursor.moveToNext());
            cursor.close();
            return list;
        }
        cursor.close();
        return list;
    }
}
