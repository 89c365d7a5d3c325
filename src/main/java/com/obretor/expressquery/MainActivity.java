/*
 * Hosts three tab fragments (track, query, settings) under a bottom navigation bar, switching
 * between them by hiding every existing fragment and then adding or showing the chosen one. On
 * create it loads the company list on a background thread, which reports back through a
 * main-thread handler; the handler starts a service and shows a colored snackbar for the result
 * code. On each resume it may read the clipboard and offer a digit-only number, which it exposes
 * through a getter and announces with a local broadcast. Fragments read shared state through the
 * public getters and setters; the order number, company and first-boot flag are static, so they
 * outlive any single activity instance.
 */
package com.obretor.expressquery;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.obretor.expressquery.util.CompanyListUtil;
import com.obretor.expressquery.util.FrequencyUtil;
import com.obretor.expressquery.util.MD5Util;
import com.obretor.expressquery.util.ServiceManagerUtil;
import com.obretor.expressquery.util.StateMappingUtil;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so every MainActivity instance in the process shares one order number and company,
     * and the values survive activity recreation; the setters write them through the class name.
     */
    private static String mOrderNum = "";
    private static String mCom = "";
    private String mProbableOrderNum;
    /**
     * Starts true once per process and changes only through setFirstBoot, so a recreated activity
     * sees whatever the last instance set.
     */
    private static boolean mFirstBoot = true;
    /**
     * False between onResume and onPause, true after onPause.
     */
    private boolean isBackground;
    /**
     * Set true by the handler on any message, whatever its code, so it means "the load finished",
     * not "the load succeeded".
     */
    private boolean mComListLoaded;
    /**
     * Raised when the user accepts the clipboard snackbar; only a caller of setHasNewProbableNum
     * clears it.
     */
    private boolean mHasNewProbableNum;
    private boolean hasScanAction;
    /**
     * Compared against the launching intent's action in onCreate, only on a fresh start.
     */
    public static final String ACTION_SCAN = "com.obretor.expressquery.ACTION_SCAN";
    public static final String ACTION_NEW = "com.obretor.expressquery.ACTION_NEW";

    private TrackFragment mTrackFragment;
    private QueryFragment mQueryFragment;
    private SettingsFragment mSettingsFragment;
    private FragmentTransaction mFragmentTransaction;
    private BottomNavigationView mBottomNavigationView;
    private CoordinatorLayout mCoordinatorLayout;
    /**
     * Written on every tab switch and saved in onSaveInstanceState, so the same tab can be
     * restored after recreation.
     */
    private int mNavigationItemId;

    /**
     * Returning true lets the bar mark the tapped item as selected; setFragment also checks it,
     * which keeps programmatic switches in sync.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            mNavigationItemId = item.getItemId();
            setFragment(mNavigationItemId);
            return true;
        }
    };

    /**
     * Created on the main thread during construction, so messages posted from the loader thread
     * run here on the UI thread. Codes 0 and -2 show red snackbars, 1 shows green, and 2 and -1
     * show yellow, each with its own string; any other code only sets the flag and starts the
     * service.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs before the switch, so the service is started even for failure codes or unknown
            // codes.
            mComListLoaded = true;
            ServiceManagerUtil.startService(getBaseContext());
            Snackbar snackbar;
            switch (msg.what) {
                case 0:
                    snackbar = Snackbar.make(findViewById(R.id.placeSnackBar),
                                    getResources().getString(R.string.database_update_failed),
                                    Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_RED));
                    snackbar.show();
                    break;
                case 1:
                    snackbar = Snackbar.make(findViewById(R.id.placeSnackBar),
                                    getResources().getString(R.string.database_update_success),
                                    Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_GREEN));
                    snackbar.show();
                    break;
                case 2:
                    snackbar = Snackbar.make(findViewById(R.id.placeSnackBar),
                                    getResources().getString(R.string.you_are_using_cellular_data_database_update_skipped),
                                    Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_YELLOW));
                    snackbar.show();
                    break;
                case -1:
                    snackbar = Snackbar.make(findViewById(R.id.placeSnackBar),
                                    getResources().getString(R.string.no_network_local_data_loaded),
                                    Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_YELLOW));
                    snackbar.show();
                    break;
                case -2:
                    snackbar = Snackbar.make(findViewById(R.id.placeSnackBar),
                                    getResources().getString(R.string.no_network_unable_to_fetch_database),
                                    Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_RED));
                    snackbar.show();
                    break;
                default:
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // The company-list load runs off the UI thread, and all UI work for its outcome happens in
        // mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CompanyListUtil.initialize(getBaseContext(), mHandler);
            }
        }).start();

        mCoordinatorLayout = findViewById(R.id.placeSnackBar);
        mBottomNavigationView = findViewById(R.id.navigation);
        mBottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Resetting mComListLoaded after starting the thread loses no result, because
        // handleMessage cannot run on the main thread until onCreate returns.
        isBackground = false;
        mHasNewProbableNum = false;
        mComListLoaded = false;

        // When the activity is recreated, super.onCreate has already reattached the saved
        // fragments through onAttachFragment, so setFragment shows those instances instead of
        // adding duplicates.
        if (savedInstanceState != null) {
            mNavigationItemId = savedInstanceState.getInt("NavigationItemID");
            setFragment(mNavigationItemId);
        } else {
            mNavigationItemId = R.id.navigation_track;
            setFragment(mNavigationItemId);
        }
        // Cleared on every create, so only a fresh launch with ACTION_SCAN reports a scan request.
        hasScanAction = false;
        // A scan or new-query intent overrides the first tab. The earlier transaction is still
        // committed, and this second one hides it again. A recreated activity keeps its tab.
        if (savedInstanceState == null && getIntent().getAction() != null) {
            if (getIntent().getAction().equals(ACTION_SCAN)) {
                hasScanAction = true;
                setFragment(R.id.navigation_query);
            } else if (getIntent().getAction().equals(ACTION_NEW)) {
                setFragment(R.id.navigation_query);
            }
        }
    }

    /**
     * Does nothing unless the "clipboardDetect" default preference is on. A clip qualifies only
     * when its encoded form differs from the stored one, it differs from the current probable
     * number, it is 8 to 64 characters long, and every character is an ASCII digit. For example,
     * "12345678" passes the first time, "1234-5678" fails at '-', and "1234567" is too short.
     */
    private void checkClipboard() {
        SharedPreferences detectPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (detectPref.getBoolean("clipboardDetect", false)) {
            // ClipData.Item.getText returns null for non-text items, so toString can throw here;
            // the catch absorbs that and any other failure.
            try {
                SharedPreferences lastClipperPreferences = getSharedPreferences("last_clipboard_preferences",
                        MODE_PRIVATE);
                String lastOrderNum = lastClipperPreferences.getString("lastProbableOrderNum", "");

                final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = clipboard.getPrimaryClip();
                if (clipData != null) {
                    if (clipData.getItemCount() != 0) {
                        final String clipText = clipData.getItemAt(0).getText().toString();
                        // The stored value is the encoded text, so the current clip is encoded
                        // before comparing rather than compared raw.
                        boolean valid = !lastOrderNum.equals(MD5Util.encode(clipText))
                                && ((mProbableOrderNum == null) || !mProbableOrderNum.equals(clipText))
                                && clipText.length() >= 8 && clipText.length() <= 64;
                        if (valid) {
                            for (int i = 0; i < clipText.length(); i++) {
                                if (clipText.charAt(i) < '0' || clipText.charAt(i) > '9') {
                                    valid = false;
                                    break;
                                }
                            }
                        }

                        // Stored even when the clip is invalid, so the same clip text fails the
                        // first check on every later resume until the clipboard changes.
                        SharedPreferences.Editor detectPrefEditor = lastClipperPreferences.edit();
                        detectPrefEditor.putString("lastProbableOrderNum", MD5Util.encode(clipText));
                        detectPrefEditor.apply();

                        if (valid) {
                            Snackbar snackbar = Snackbar.make(findViewById(R.id.placeSnackBar),
                                    getResources().getString(R.string.clipboard_detected),
                                    Snackbar.LENGTH_LONG).setAction(getResources().getString(R.string.clipboard_detected_action),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The number and flag are set before the tab switch
                                            // and the broadcast, so anything reacting to either
                                            // can already read them.
                                            mProbableOrderNum = clipText;
                                            mHasNewProbableNum = true;
                                            setFragment(R.id.navigation_query);
                                            Intent intent = new Intent("com.obretor.expressquery.CLIPBOARD_DETECTED");
                                            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                                        }
                                    });
                            snackbar.getView().setBackgroundColor(StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_GREEN));
                            snackbar.setActionTextColor(Color.WHITE);
                            snackbar.show();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides all existing fragments, then adds the chosen one on first use or shows the instance
     * already held. For an unknown id everything stays hidden and the empty transaction is still
     * committed. commit schedules the change, so it takes effect asynchronously.
     */
    private void setFragment(int id) {
        mNavigationItemId = id;
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        hideFragment(mFragmentTransaction);

        switch (id) {
            case R.id.navigation_track:
                mBottomNavigationView.getMenu().findItem(R.id.navigation_track).setChecked(true);
                if (mTrackFragment == null) {
                    mTrackFragment = new TrackFragment();
                    mFragmentTransaction.add(R.id.content_frameLayout, mTrackFragment);
                } else {
                    mFragmentTransaction.show(mTrackFragment);
                }
                break;
            case R.id.navigation_query:
                mBottomNavigationView.getMenu().findItem(R.id.navigation_query).setChecked(true);
                if (mQueryFragment == null) {
                    mQueryFragment = new QueryFragment();
                    mFragmentTransaction.add(R.id.content_frameLayout, mQueryFragment);
                } else {
                    mFragmentTransaction.show(mQueryFragment);
                }
                break;
            case R.id.navigation_settings:
                mBottomNavigationView.getMenu().findItem(R.id.navigation_settings).setChecked(true);
                if (mSettingsFragment == null) {
                    mSettingsFragment = new SettingsFragment();
                    mFragmentTransaction.add(R.id.content_frameLayout, mSettingsFragment);
                } else {
                    mFragmentTransaction.show(mSettingsFragment);
                }
                break;
            default:
                break;
        }
        mFragmentTransaction.commit();
    }

    /**
     * The fragments are created lazily, so any of them may still be null and is skipped.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (mQueryFragment != null) {
            transaction.hide(mQueryFragment);
        }

        if (mTrackFragment != null) {
            transaction.hide(mTrackFragment);
        }

        if (mSettingsFragment != null) {
            transaction.hide(mSettingsFragment);
        }
    }

    /**
     * Reads the static field, so the value set by one instance is visible to later instances.
     */
    public String getOrderNum() {
        return mOrderNum;
    }

    public void setOrderNum(String orderNum) {
        MainActivity.mOrderNum = orderNum;
    }

    public String getCom() {
        return mCom;
    }

    public void setCom(String com) {
        MainActivity.mCom = com;
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return mCoordinatorLayout;
    }

    public boolean isFirstBoot() {
        return mFirstBoot;
    }

    public void setFirstBoot(boolean status) {
        mFirstBoot = status;
    }

    public boolean isBackground() {
        return isBackground;
    }

    public boolean isComListLoaded() {
        return mComListLoaded;
    }

    public String getProbableOrderNum() {
        return mProbableOrderNum;
    }

    public boolean hasScanAction() {
        return hasScanAction;
    }

    public void setScanAction(boolean hasScanAction) {
        this.hasScanAction = hasScanAction;
    }

    /**
     * The clipboard is checked on every resume, including the first one after onCreate, before
     * super.onResume runs.
     */
    public void onResume() {
        isBackground = false;
        checkClipboard();
        super.onResume();
    }

    public void onPause() {
        isBackground = true;
        super.onPause();
    }

    /**
     * When FrequencyUtil.isDoubleClick(1800L) is false, the back press only shows a yellow
     * snackbar whose action finishes the activity; when it is true, the default back handling
     * runs.
     */
    public void onBackPressed() {
        if (!FrequencyUtil.isDoubleClick(1800L)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.placeSnackBar),
                            getResources().getString(R.string.press_again_to_exit),
                            Snackbar.LENGTH_SHORT).setAction(getResources().getString(R.string.exit),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    MainActivity.this.finish();
                                }
                            });
            snackbar.getView().setBackgroundColor(StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_YELLOW));
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fills a field only while it is still null, so the first attached instance of each fragment
     * type is the one that is kept.
     */
    public void onAttachFragment(Fragment fragment) {
        if (mTrackFragment == null && fragment instanceof TrackFragment) {
            mTrackFragment = (TrackFragment) fragment;
        } else if (mQueryFragment == null && fragment instanceof QueryFragment) {
            mQueryFragment = (QueryFragment) fragment;
        } else if (mSettingsFragment == null && fragment instanceof SettingsFragment) {
            mSettingsFragment = (SettingsFragment) fragment;
        }
    }

    public void setHasNewProbableNum(boolean status) {
        this.mHasNewProbableNum = status;
    }

    /**
     * Read by callers that then reset the flag through setHasNewProbableNum.
     */
    public boolean isHasNewProbableNum () {
        return mHasNewProbableNum;
    }

    /**
     * Saved under the same "NavigationItemID" key that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("NavigationItemID", mNavigationItemId);
    }
}
