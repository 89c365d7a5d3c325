/*
 * Launches MainActivity through the launcher intent against served data. It checks startup: the
 * company list is downloaded and stored, a green result snackbar appears, the sync service starts,
 * and the Track tab shows. It also checks clipboard detection with its length rule and repeat
 * rule, and the double-back exit. setUp serves a fresh folder for each test, and launch returns
 * only once the company list has loaded.
 */
package com.obretor.expressquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;

import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.service.ProgressSyncIntentService;
import com.obretor.expressquery.util.CompanyJSONRWUtil;
import com.obretor.expressquery.util.StateMappingUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        Stand.serve(mFolder.getRoot());
        mContext = RuntimeEnvironment.getApplication();
    }

    private ActivityController<MainActivity> launch() throws Exception {
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Stand.waitFor(controller.get()::isComListLoaded);
        Stand.waitFor(() -> true);
        return controller;
    }

    @Test
    public void startLoadsTheCompanyListShowsTheResultAndStartsTheSyncService() throws Exception {
        MainActivity activity = launch().get();
        // The snackbar's background color is checked as well, and it must be the green taken from
        // StateMappingUtil.
        assertTrue(Stand.texts(activity.getWindow().getDecorView()).contains("Database updated"));
        android.view.View snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_GREEN),
                ((ColorDrawable) ((android.view.View) snackbar.getParent().getParent()).getBackground()).getColor());
        // stored encrypted in the file and in the table
        assertEquals(15, CompanyJSONRWUtil.readCompanyList(activity).getJSONArray("companyList").length());
        assertEquals("顺丰速运", new ExpressDBDAO(activity).getCompanyCNName("shunfeng"));
        // At launch the service gets FirstBoot set to true. The alarm's intent carries no such
        // extra.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ProgressSyncIntentService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("FirstBoot", false));
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertEquals(R.id.navigation_track, navigation.getSelectedItemId());
        // The Track tab is selected by default, and its three page titles are in the content area.
        assertTrue(Stand.texts(activity.findViewById(R.id.content_frameLayout)).containsAll(
                java.util.Arrays.asList("Unsigned", "Signed", "All")));
    }

    private ClipboardManager clip(String text) {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("number", text));
        return clipboard;
    }

    @Test
    public void aCopiedNumberIsOfferedAndFillsTheQueryTab() throws Exception {
        // Clipboard detection is off unless this preference is set. The preference is committed
        // before launch so the first resume reads it.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("clipboardDetect", true).commit();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // copied in another app, then back
        controller.pause();
        clip("75312345678901");
        controller.resume();
        Stand.waitFor(() -> true);
        assertTrue(Stand.texts(activity.getWindow().getDecorView()).contains("Package number detected in the clipboard"));

        // The snackbar's action switches to the Query tab and fills in the detected number.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Stand.waitFor(() -> true);
        assertEquals(R.id.navigation_query, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());
        assertEquals("75312345678901", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void onlyANewClipOf8To64DigitsIsOffered() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("clipboardDetect", true).commit();
        ActivityController<MainActivity> controller = launch();
        Stand.dismissSnackbars();
        String digits64 = "1234567890123456789012345678901234567890123456789012345678901234";
        // Each row pairs a clip with whether it should be offered. Letters are refused. Seven
        // digits is too short, and 65 digits is too long. Eight digits is offered the first time
        // but not when the same clip is seen again. Exactly 64 digits is offered.
        String[][] clips = {{"SF1234567890", "false"}, {"1234567", "false"}, {digits64 + "5", "false"},
                {"12345678", "true"}, {"12345678", "false"}, {digits64, "true"}};
        for (String[] clip : clips) {
            clip(clip[0]);
            // Each pause and resume pair runs one clipboard check.
            controller.pause().resume();
            Stand.waitFor(() -> true);
            boolean offered = Stand.texts(controller.get().getWindow().getDecorView())
                    .contains("Package number detected in the clipboard");
            // The clip text is the assertion message, so a failure names the row.
            assertEquals(clip[0], Boolean.parseBoolean(clip[1]), offered);
            Stand.dismissSnackbars();
        }
    }

    @Test
    public void backTwiceWithin1800MillisecondsLeaves() throws Exception {
        MainActivity activity = launch().get();
        activity.onBackPressed();
        Stand.waitFor(() -> true);
        assertFalse(activity.isFinishing());
        assertTrue(Stand.texts(activity.getWindow().getDecorView()).contains("Press again to exit"));

        // 1900 ms is past the 1800 ms window, so the earlier press has expired. The next press
        // only shows the prompt again, and the press after it, within the window, exits.
        Thread.sleep(1900);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
