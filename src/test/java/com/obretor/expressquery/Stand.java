package com.obretor.expressquery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.database.ExpressDBHelper;
import com.obretor.expressquery.entity.ExpressInfo;
import com.obretor.expressquery.stub.StubServer;
import com.obretor.expressquery.util.CompanyListUtil;
import com.obretor.expressquery.util.FrequencyUtil;
import com.obretor.expressquery.util.ServiceManagerUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests and the start share: the stand-in server from stubs/ on 127.0.0.1, which the
 * expressquery.server setting points the app at, and a wait on the app's background work.
 */
public final class Stand {

    private static StubServer sServer;
    private static File sData;

    /** Serves a fresh copy of stubs/data from dir, starting the server on first use. */
    public static File serve(File dir) throws IOException {
        for (String name : new String[]{"companies.json", "parcels.json"}) {
            Files.copy(new File("stubs/data", name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (sServer == null) {
            sServer = new StubServer(0, dir);
            System.setProperty("expressquery.server", sServer.getAddress());
        }
        sServer.setDataDir(dir);
        sData = dir;
        // The app keeps this state for the process; each test starts as a new install.
        setStatic(ExpressDBHelper.class, "sExpressDBHelper", null);
        setStatic(MainActivity.class, "mFirstBoot", true);
        setStatic(MainActivity.class, "mOrderNum", "");
        setStatic(MainActivity.class, "mCom", "");
        setStatic(QueryFragment.class, "mCompanySelected", false);
        setStatic(ServiceManagerUtil.class, "isServiceStarted", false);
        setStatic(FrequencyUtil.class, "lastUpdateTime", Long.MIN_VALUE / 2);
        // and so do the libraries' singletons, which would hold on to an earlier test's views
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        try {
            setStatic(Class.forName("android.support.design.widget.SnackbarManager"), "snackbarManager", null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return dir;
    }

    /** The company list, downloaded from the stand-in as the first start does. */
    public static void loadCompanies(Context context) {
        CompanyListUtil.initialize(context, new Handler(Looper.getMainLooper()));
    }

    /** The SF parcel's next step reaches the tracking service. */
    public static void advance() throws IOException {
        File parcels = new File(sData, "parcels.json");
        String data = new String(Files.readAllBytes(parcels.toPath()), StandardCharsets.UTF_8);
        Files.write(parcels.toPath(), data.replace("[\n {\"time\":\"2026-12-15 21:40:12\"",
                "[\n {\"time\":\"2026-12-16 07:00:00\",\"context\":\"快件已到达【杭州滨江营业点】\"},\n {\"time\":\"2026-12-15 21:40:12\"")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Queries the stand-in for a parcel and stores the answer, as DetailActivity does. */
    public static ExpressInfo store(Context context, String com, String number) throws Exception {
        URL url = new URL(System.getProperty("expressquery.server") + "/query?type=" + com + "&postid=" + number);
        try (InputStream in = url.openStream()) {
            ExpressInfo info = new ExpressInfo(new JSONObject(new String(in.readAllBytes(), "UTF-8")));
            ExpressDBDAO dao = new ExpressDBDAO(context);
            info.setComCNName(dao.getCompanyCNName(com));
            dao.insertExpressInfo(info);
            return info;
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts that the visible views under root show, in drawing order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView) {
                texts.add(((TextView) root).getText().toString());
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** The first view of the type under root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of the snackbar that the activity shows, once it shows one. */
    public static String snackbar(Activity activity) throws Exception {
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** Lets the time pass in which the shown snackbars go away. */
    public static void dismissSnackbars() throws Exception {
        waitFor(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Runs the main looper until the condition holds, as background threads post their results. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
