/*
 * Fetches the text body of one URL on an AsyncTask worker thread and passes it to a Handler as
 * Message.obj, a String. Success delivers the body, and an IOException delivers an empty string.
 * what stays 0 in both cases, so receivers can tell them apart only by obj.
 */
package com.obretor.expressquery.thread;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JSONTask extends AsyncTask<Void,Void,Void>
{

    private String mURL;
    private Handler mHandler;

    public JSONTask(Handler handler,String URL){
        mHandler = handler;
        mURL = URL;
    }

    @Override
    public Void doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mURL).openConnection();
            InputStream paramIn = connection.getInputStream();

            ByteArrayOutputStream paramOut = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024*4];
            int length;
            // read returns -1 at end of stream, which ends the loop; the whole body is held in
            // memory before it is sent.
            while ((length = paramIn.read(buffer)) > 0) {
                paramOut.write(buffer, 0, length);
            }
            paramIn.close();
            Message message = new Message();
            // The bytes are decoded with the platform default charset.
            message.obj = new String(paramOut.toByteArray());
            mHandler.sendMessage(message);
            paramOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            // An empty answer, so the handler still hears that the request ended.
            Message message = new Message();
            message.obj = "";
            mHandler.sendMessage(message);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }
}
