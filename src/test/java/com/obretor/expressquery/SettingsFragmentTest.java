/*
 * Opens MainActivity's Settings tab, finds the SettingsFragment's preference list and checks that
 * its titles and summaries show. It also checks that clicking the first row writes the
 * clipboardDetect preference. Last, choosing an entry in the sync-cycle dialog must store its
 * value and update the summary. The clicks go by child index, so they rely on the rows laid out at
 * the screen size set by @Config.
 */
package com.obretor.expressquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SettingsFragmentTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void theSettingsTabEditsThePreferencesTheCodeReads() throws Exception {
        Stand.serve(mFolder.getRoot());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stand.waitFor(activity::isComListLoaded);
        activity.findViewById(R.id.navigation_settings).performClick();
        Stand.waitFor(() -> true);
        RecyclerView list = null;
        // If several SettingsFragments are attached, the last one found is used; with none, list
        // stays null and texts fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                list = ((SettingsFragment) fragment).getListView();
            }
        }
        List<String> texts = Stand.texts(list);
        assertTrue(texts.containsAll(Arrays.asList("Detect package numbers in the clipboard",
                "Update the company list over cellular data", "Company list update cycle", "Show company logos",
                "Package sync cycle", "Notify of new progress", "Every hour", "Every start")));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        list.getChildAt(0).performClick();
        assertTrue(preferences.getBoolean("clipboardDetect", false));

        // Child 4 is the package sync cycle preference, and clicking it opens its list of choices.
        list.getChildAt(4).performClick();
        Stand.waitFor(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 6 is the Never choice, stored as INF in place of the default 1.
        dialog.getListView().performItemClick(null, 6, 6);
        Stand.waitFor(() -> true);
        assertEquals("INF", preferences.getString("orderListUpdateCycle", "1"));
        assertTrue(Stand.texts(list).contains("Never"));
    }
}
