/*
 * Saves and loads the company list JSON as the private file "CompanyList", stamped with the write
 * time and passed through EncryptUtil with KEY. readCompanyList returns null both when the file is
 * absent and when it cannot be read, decrypted or parsed, and CompanyListUtil treats that null as
 * having no local list.
 */
package com.obretor.expressquery.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class CompanyJSONRWUtil {

    /**
     * CompanyListUtil also decrypts the server response with this key, so changing it affects both
     * the download and reading files already on disk.
     */
    public static final String KEY = "201807101205";

    /**
     *  写入公司列表
     * @param context 上下文
     * @param json 待操作数据
     */
    public static void writeCompanyList(Context context, JSONObject json){
        try {
            FileOutputStream paramOut;
            //加入时间戳，毫秒纪元时 /3600000 为小时戳
            json.put("timeStamp", System.currentTimeMillis());

            //此为私有文件，不为多进程访问
            paramOut = context.openFileOutput("CompanyList", Context.MODE_PRIVATE);
            //写入文件
            String rawContent = json.toString().replace("\\/","/");
            // The JSON text has its escaped slashes turned back into plain ones before it is
            // encoded and written; any exception is only printed and the method returns normally.
            paramOut.write(EncryptUtil.encrypt(rawContent.getBytes(),KEY));

            //关闭文件流
            paramOut.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     *  读取本地公司列表
     * @param context 上下文
     * @return 获取的数据
     */
    public static JSONObject readCompanyList(Context context){
        // The existence check looks in getFilesDir, the same directory that openFileInput reads
        // from.
        File file = new File(context.getFilesDir().toString(),"CompanyList");

        JSONObject json = null;
        if(file.exists()) {
            try {
                FileInputStream paramIn;

                paramIn = context.openFileInput("CompanyList");

                ByteArrayOutputStream paramOut = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024*4];
                int length;
                while ((length = paramIn.read(buffer)) != -1)
                {
                    paramOut.write(buffer,0,length);
                }
                paramIn.close();
                // Decryption uses the same KEY; bytes that do not decode to valid JSON throw at
                // the next step and make the method return null.
                String res = new String(EncryptUtil.decrypt(paramOut.toByteArray(),KEY));

                json = new JSONObject(res);
                paramOut.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return json;
    }

}
