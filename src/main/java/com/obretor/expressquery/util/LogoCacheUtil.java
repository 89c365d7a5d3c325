/*
 * Shows a company logo in an ImageView, reading it from a file cache when one exists. Otherwise it
 * downloads the logo with PicFetchTask, saves it as a PNG and then shows it. The cache file name
 * is MD5Util.encode of the full logo URL, built the same way in setLogoBitmap and getLogoBitmap so
 * both find the same file. getLogoBitmap only reads the cache and falls back to the launcher icon.
 */
package com.obretor.expressquery.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.obretor.expressquery.R;
import com.obretor.expressquery.thread.PicFetchTask;
import com.makeramen.roundedimageview.RoundedDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogoCacheUtil {

    /**
     * Each logo URL is this base plus the company code and ".png"; for example, code "abc" gives
     * the base + "abc.png". The expressquery.server system property overrides the host.
     */
    private static final String mPicURL = System.getProperty("expressquery.server", "http://cdn.kuaidi100.com") + "/images/all/144/";
    /**
     * The app's cache directory under the data directory, with the path built by hand; the
     * download handler creates it when it is missing.
     */
    public static final String mFilePath = Environment.getDataDirectory().getAbsolutePath() + "/data/com.obretor.expressquery/cache/image_cache";

    /**
     * Returns the bitmap only when it was shown from the cache; every other path returns null,
     * including one that starts a download.
     */
    public static Bitmap setLogoBitmap(ImageView imageView, String comCode){            //加载bitmap至imageView
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(imageView.getContext());

        // A null comCode returns at once and leaves the ImageView unchanged.
        if (comCode == null){
            return null;
        }

        final String filename = MD5Util.encode(mPicURL + comCode + ".png");
        final File file = new File(mFilePath,filename);
        try {
                if (file.exists()) {                                                    //读取本地缓存
                    FileInputStream in = new FileInputStream(file);
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();

                    // Cached logos are shown as an oval RoundedDrawable.
                    RoundedDrawable drawable = new RoundedDrawable(bitmap);
                    drawable.setOval(true);

                    imageView.setImageDrawable(drawable);
                    return bitmap;
                } else {
                    if (NetworkUtil.isWifiConnected(imageView.getContext()) || pref.getBoolean("showLogo", true)) {                //WIFI下或允许显示图标时下载
                        // The launcher icon stands in while the download runs.
                        imageView.setImageResource(R.mipmap.ic_launcher);

                        // new Handler() binds to the calling thread's Looper, so setLogoBitmap
                        // must be called on a thread that has one, normally the main thread.
                        // handleMessage, including the file write, then runs on that thread.
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                Bitmap bitmap = (Bitmap) msg.obj;

                                File dir = file.getParentFile();
                                try {
                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }
                                    FileOutputStream fos = new FileOutputStream(file);
                                    // The quality value has no effect for PNG, which is lossless.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();

                                    // The second call now finds the saved file and shows it
                                    // through the cached path, rounding included.
                                    setLogoBitmap(imageView, comCode);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        PicFetchTask t = new PicFetchTask(handler, mPicURL + comCode + ".png");
                        t.start();

                    } else {
                        // With neither Wi-Fi nor the showLogo preference, the launcher drawable is
                        // shown and nothing is downloaded.
                        imageView.setImageBitmap(BitmapFactory.decodeResource(imageView.getResources(), R.drawable.ic_launcher));
                        return null;
                    }
                }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a cached logo without using the network; a null comCode, a missing file or a read
     * failure all yield the launcher icon bitmap.
     */
    public static Bitmap getLogoBitmap(Context context, String comCode){            // 已经加载过，直接请求获取具体图片
        Bitmap bufferedImage = null;

        final String filename = MD5Util.encode(mPicURL + comCode + ".png");
        final File file = new File(mFilePath,filename);
        try {
            // A null comCode concatenates as "null", so building the file name above does not
            // throw; this check then routes it to the fallback.
            if (file.exists() && comCode != null) {
                FileInputStream in = new FileInputStream(file);
                bufferedImage = BitmapFactory.decodeStream(in);
                in.close();
            } else {
                bufferedImage = BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bufferedImage = BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher);
        }

        return bufferedImage;
    }

    public static void setLauncherLogo(ImageView imageView){
        imageView.setImageResource(R.mipmap.ic_launcher);
    }

}
