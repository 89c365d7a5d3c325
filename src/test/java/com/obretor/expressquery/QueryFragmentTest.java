/*
 * setUp serves data, builds MainActivity, waits for the company list, switches to the Query tab
 * and keeps the number field and the courier label. The tests type numbers or pick couriers, then
 * press the query button, which either opens DetailActivity or reports what is missing in a
 * snackbar.
 */
package com.obretor.expressquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Query tab: the courier guessed from a number, a courier picked by hand, and query's outcomes.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryFragmentTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private EditText mNumber;
    private TextView mCompany;

    @Before
    public void setUp() throws Exception {
        Stand.serve(mFolder.getRoot());
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // The courier guess needs the company list, so nothing is typed before it has loaded.
        Stand.waitFor(mActivity::isComListLoaded);
        mActivity.findViewById(R.id.navigation_query).performClick();
        Stand.waitFor(() -> true);
        mNumber = mActivity.findViewById(R.id.editText);
        mCompany = mActivity.findViewById(R.id.company_text);
    }

    @Test
    public void typingANumberGuessesTheCourierAndShowsItsLogo() throws Exception {
        mNumber.setText("SF1403782956041");
        // The guess arrives in the background, so the test waits for the label and then for the
        // logo. The delete icon shows once a courier is set.
        Stand.waitFor(() -> mCompany.getText().toString().equals("顺丰速运"));
        Stand.waitFor(() -> mActivity.<android.widget.ImageView>findViewById(R.id.logo_image).getDrawable() instanceof RoundedDrawable);
        assertEquals(android.view.View.VISIBLE, mActivity.findViewById(R.id.delete_com).getVisibility());

        // The detail screen receives the courier's name, not its code, along with the number.
        mActivity.findViewById(R.id.button).performClick();
        Intent detail = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("顺丰速运", detail.getStringExtra("COM"));
        assertEquals("SF1403782956041", detail.getStringExtra("ORDER NUM"));

        // a guess that comes back after the screen has gone is dropped
        mNumber.setText("75312345678901");
        // The screen is destroyed before the new guess returns. The test passes only if the late
        // result does not throw.
        mController.pause().stop().destroy();
        Thread.sleep(300);
        Stand.waitFor(() -> true);
    }

    @Test
    public void aCourierPickedByHandIsKeptWhileTheNumberChanges() throws Exception {
        mActivity.findViewById(R.id.select_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(SelectCompanyActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker returns a courier code, and the label shows that courier's name.
        shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("ComCode", "ems"));
        assertEquals("EMS", mCompany.getText().toString());

        mNumber.setText("SF1403782956041");
        // The pause gives a guess time to return. The label still shows the hand-picked courier,
        // so a pick overrides the guess.
        Thread.sleep(300);
        Stand.waitFor(() -> true);
        assertEquals("EMS", mCompany.getText().toString());
        // the delete icon clears the pick, and the guess works again
        mActivity.findViewById(R.id.delete_com).performClick();
        assertEquals("Select company", mCompany.getText().toString());
        // After the pick is cleared, a new number is guessed again and fills the label.
        mNumber.setText("75312345678901");
        Stand.waitFor(() -> mCompany.getText().toString().equals("中通快递"));
    }

    @Test
    public void queryReportsAMissingNumberOrCourier() throws Exception {
        // With no number at all, the query stops at the first check.
        mActivity.findViewById(R.id.button).performClick();
        assertEquals("Please enter the package number", Stand.snackbar(mActivity));

        // No courier is guessed for this number, so the query asks for a company and opens no
        // screen.
        mNumber.setText("123456789");
        Thread.sleep(300);
        Stand.waitFor(() -> true);
        mActivity.findViewById(R.id.button).performClick();
        assertEquals("Please select a company", Stand.snackbar(mActivity));
        assertTrue(shadowOf(mActivity).getNextStartedActivity() == null);
    }

    @Test
    public void aCourierNameWithoutItsCodeWaitsForTheList() throws Exception {
        mNumber.setText("123456789");
        mCompany.setText("顺丰速运");
        Context context = RuntimeEnvironment.getApplication();
        // The database file is removed and the helper's static field is nulled, so the typed
        // courier name cannot be looked up, and the query reports that the database is loading.
        context.deleteDatabase("express.db");
        Stand.setStatic(com.obretor.expressquery.database.ExpressDBHelper.class, "sExpressDBHelper", null);
        mActivity.findViewById(R.id.button).performClick();
        assertEquals("Loading database in the background, please wait", Stand.snackbar(mActivity));
    }
}
