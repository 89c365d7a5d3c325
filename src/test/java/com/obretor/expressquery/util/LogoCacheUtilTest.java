/*
 * Tests of LogoCacheUtil.setLogoBitmap, which shows the launcher icon at once and then a courier
 * logo fetched in the background. Each logo is saved in LogoCacheUtil.mFilePath under the MD5 of
 * its URL and shown as an oval RoundedDrawable. Later calls show the saved file straight away,
 * even with the server's data gone. Each courier gets a logo of its own. With showLogo off and the
 * device on mobile data, no logo is fetched; on Wi-Fi one is fetched all the same.
 */
package com.obretor.expressquery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.obretor.expressquery.R;
import com.obretor.expressquery.Stand;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LogoCacheUtilTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Context mContext;
    private File mData;

    @Before
    public void setUp() throws Exception {
        // Stand.serve returns the folder the server data lives in; the first test deletes
        // companies.json from it and later serves the folder again.
        mData = Stand.serve(mFolder.getRoot());
        mContext = RuntimeEnvironment.getApplication();
        for (String code : new String[]{"shunfeng", "yunda", "zhongtong"}) {
            // These are the three couriers the tests use. Their cached logos are deleted so that
            // no test starts with a logo left behind by an earlier one.
            cacheFile(code).delete();
        }
    }

    private static File cacheFile(String code) {
        // Rebuilds the cache path that the tests expect: for "shunfeng", the URL is the server
        // property followed by "/images/all/144/shunfeng.png", and the file name is MD5Util.encode
        // of that URL.
        String url = System.getProperty("expressquery.server") + "/images/all/144/" + code + ".png";
        return new File(LogoCacheUtil.mFilePath, MD5Util.encode(url));
    }

    @Test
    public void aLogoIsDownloadedCachedAndShownRound() throws Exception {
        ImageView image = new ImageView(mContext);
        LogoCacheUtil.setLogoBitmap(image, "shunfeng");
        // The placeholder is set on the calling thread, before any download.
        assertEquals(R.mipmap.ic_launcher, shadowOf(image.getDrawable()).getCreatedFromResId());
        Stand.waitFor(() -> image.getDrawable() instanceof RoundedDrawable);
        assertTrue(((RoundedDrawable) image.getDrawable()).isOval());
        assertTrue(cacheFile("shunfeng").exists());
        Bitmap shunfeng = LogoCacheUtil.getLogoBitmap(mContext, "shunfeng");
        assertEquals(144, shunfeng.getWidth());

        // from the cache, with the server gone
        new File(mData, "companies.json").delete();
        ImageView again = new ImageView(mContext);
        LogoCacheUtil.setLogoBitmap(again, "shunfeng");
        // This is checked right after the call with no wait, so a cached logo is shown on the
        // calling thread.
        assertTrue(again.getDrawable() instanceof RoundedDrawable);

        // each courier its own colour
        Stand.serve(mData);
        LogoCacheUtil.setLogoBitmap(again, "zhongtong");
        Stand.waitFor(() -> cacheFile("zhongtong").exists() && again.getDrawable() instanceof RoundedDrawable);
        // The top-left pixels of the two logos must differ.
        assertFalse(shunfeng.getPixel(0, 0) == LogoCacheUtil.getLogoBitmap(mContext, "zhongtong").getPixel(0, 0));
    }

    @Test
    public void onMobileDataWithoutShowLogoNoLogoIsFetched() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("showLogo", false).commit();
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the network type, subtype 0, available true and
        // the connected state.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ImageView image = new ImageView(mContext);
        LogoCacheUtil.setLogoBitmap(image, "yunda");
        Thread.sleep(300);
        // The sleep and the wait pass give a background fetch time to finish if one were started.
        // The placeholder BitmapDrawable must remain, since RoundedDrawable is not a
        // BitmapDrawable.
        Stand.waitFor(() -> true);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertFalse(cacheFile("yunda").exists());

        // on Wi-Fi it is fetched all the same
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // showLogo is still false here, so on Wi-Fi that setting does not stop the fetch.
        LogoCacheUtil.setLogoBitmap(image, "yunda");
        Stand.waitFor(() -> image.getDrawable() instanceof RoundedDrawable);
    }
}
