/*
 * Runs the app's launcher entry against the local stub server and dumps what the first screen
 * shows, for looking at rather than asserting. After Stand.serve resets state, it waits for the
 * company list plus one more idle. It then prints each non-empty text in drawing order and draws
 * the decor view with native graphics into a PNG under target. The 360x640 dp qualifiers fix the
 * drawing's size.
 */
package com.obretor.expressquery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under its host: the launcher intent opens MainActivity with the stand-in
 * server running, the company list loads, and the screen's texts are printed and drawn to
 * target/start.png. It checks nothing. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        Stand.serve(mFolder.getRoot());
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so the manifest's launcher entry is what gets
        // started.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Stand.waitFor(activity::isComListLoaded);
        // One more idle runs what loading the list posted, so the printed texts are settled.
        Stand.waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        for (String text : Stand.texts(root)) {
            if (!text.isEmpty()) {
                System.out.println(text);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or the FileOutputStream throws and the test
        // fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen drawn to target/start.png");
    }
}
