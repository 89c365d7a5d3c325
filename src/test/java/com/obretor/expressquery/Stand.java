package com.obretor.expressquery;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obretor.expressquery.database.ExpressDBHelper;
import com.obretor.expressquery.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/**
 * What the tests and the start share: the stand-in server from stubs/ on 127.0.0.1, which the
 * expressquery.server setting points the app at, and a wait on the app's background work.
 */
final class Stand {

    private static StubServer sServer;

    /** Serves a fresh copy of stubs/data from dir, starting the server on first use. */
    static File serve(File dir) throws IOException {
        for (String name : new String[]{"companies.json", "parcels.json"}) {
            Files.copy(new File("stubs/data", name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (sServer == null) {
            sServer = new StubServer(0, dir);
            System.setProperty("expressquery.server", sServer.getAddress());
        }
        sServer.setDataDir(dir);
        resetDatabase();
        return dir;
    }

    /** The app keeps one database helper for the process; each test starts with its own. */
    static void resetDatabase() {
        try {
            Field helper = ExpressDBHelper.class.getDeclaredField("sExpressDBHelper");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, as background threads post their results. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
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
