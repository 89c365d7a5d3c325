/*
 * Downloads one image URL on its own thread and posts the decoded Bitmap to a Handler as
 * Message.obj; LogoCacheUtil uses it to fill its logo cache.
 */
package com.obretor.expressquery.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PicFetchTask extends Thread {

    private Handler mHandler;
    private String mURL;

    public PicFetchTask(Handler handler, String URL){
        mHandler = handler;
        mURL = URL;
    }

    @Override
    public void run() {
        super.run();
        // An IOException is swallowed and sends no message, so the Handler hears nothing when a
        // fetch fails.
        try {
            URL myFileURL = new URL(mURL);
            //获得连接
            URLConnection conn=myFileURL.openConnection();
            //连接设置获得数据流
            conn.connect();//连接
            //获得输入流
            InputStream in = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(in);
            //转换位图
            Bitmap bitmap = BitmapFactory.decodeStream(bis);

            Message message = new Message();
            message.obj = bitmap;
            mHandler.sendMessage(message);
            //关闭
            in.close();
            bis.close();

        } catch (IOException e) {

        }

    }
}
