/*
 * Runs the parcel-lookup form: the user enters an order number (typed, scanned, or taken from a
 * clipboard broadcast) and a company (picked by hand or guessed by the server from the number),
 * then opens the detail screen. Two text watchers drive most of the behaviour: the number watcher
 * asks the server for a company guess, and the company watcher updates the logo and mirrors the
 * choice into MainActivity. saveFragmentState and restoreFragmentState copy the fields to and from
 * MainActivity, so the form survives view recreation. The child screens are started for results,
 * and onActivityResult tells them apart by request code 0 or 1.
 */
package com.obretor.expressquery;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.thread.JSONTask;
import com.obretor.expressquery.util.LogoCacheUtil;
import com.obretor.expressquery.util.StateMappingUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryFragment extends Fragment {

    /**
     * Goes into the shared-element transition name and into the "FROM PAGE" extra; for order "123"
     * the name is "shared_logo1238710".
     */
    private static final int PAGE = 8710;
    private View mView;
    private Button mButton;
    private EditText mEditText;
    private ExpressDBDAO dao;
    private ImageView mLogoImageView;
    private ImageView mDelNumImageView;
    private ImageView mDelComImageView;
    private TextView mCompanyText;
    private ImageView mSelectImageView;
    private ImageView mScanImageView;
    private String mCom, mOrderNum;
    private MainActivity mMainActivity;

    /**
     * Static, so it is shared by every instance and outlives view recreation; once a company is
     * picked from the list, it stops automatic guesses until the delete-company icon resets it.
     */
    private static boolean mCompanySelected = false;
    private LocalBroadcastManager mLocalBroadcastManager;
    private LocalReceiver mLocalReceiver;
    private IntentFilter mIntentFilter;
    /**
     * Defaults to the public server unless the expressquery.server system property overrides it;
     * the "text" query parameter is appended per lookup.
     */
    private static final String mURL = System.getProperty("expressquery.server", "https://www.kuaidi100.com") + "/autonumber/autoComNum";
    /**
     * Set in onAttach, which runs before onCreateView, so it is ready when the broadcast manager
     * is obtained.
     */
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_query, container, false);
        mButton = (Button) mView.findViewById(R.id.button);
        mEditText = (EditText) mView.findViewById(R.id.editText);
        mLogoImageView = (ImageView) mView.findViewById(R.id.logo_image);
        mDelNumImageView = (ImageView) mView.findViewById(R.id.delete_num);
        mDelComImageView = (ImageView) mView.findViewById(R.id.delete_com);
        mCompanyText = (TextView) mView.findViewById(R.id.company_text);
        mSelectImageView = (ImageView) mView.findViewById(R.id.select_image);
        mScanImageView = (ImageView) mView.findViewById(R.id.scan_image);
        mMainActivity = (MainActivity) getActivity();
        dao = new ExpressDBDAO(getContext());

        mScanImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanActivity();
            }
        });

        mSelectImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFragmentState();
                Intent intent = new Intent(getActivity(), SelectCompanyActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        mCompanyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFragmentState();
                Intent intent = new Intent(getActivity(), SelectCompanyActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        mCompanyText.addTextChangedListener(new TextWatcher() {
            // Holds the label as it was before the edit, so afterTextChanged can put it back if
            // the text is cleared.
            String bak;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                bak = mCompanyText.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The placeholder shows in light gray with no delete icon, and a real company name
                // shows in black; isAdded guards getResources, which needs an attached fragment.
                if (mCompanyText.getText().toString().equals(mCompanyText.getContext().getString(R.string.select_company))) {
                    if (isAdded()) {
                        mCompanyText.setTextColor(getResources().getColor(R.color.lightGray));
                    }
                    mDelComImageView.setVisibility(View.GONE);
                } else {
                    if (isAdded()) {
                        mCompanyText.setTextColor(getResources().getColor(R.color.pureBlack));
                    }
                    mDelComImageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Never leaves the label empty. Restoring bak calls this watcher again, and that
                // second pass sees non-empty text.
                if (s.toString().equals("")) {
                    mCompanyText.setText(bak);
                }
                mCom = mCompanyText.getText().toString();
                mMainActivity.setCom(mCom);
                // With no real company chosen, the launcher logo is shown; otherwise the logo is
                // looked up by the company's code from the database.
                if (mCompanyText.getText().toString().equals(mCompanyText.getContext().getString(R.string.select_company))) {
                    LogoCacheUtil.setLauncherLogo(mLogoImageView);
                } else {
                    LogoCacheUtil.setLogoBitmap(mLogoImageView,
                            dao.getCompanyComCode(mCom));
                }
            }
        });
        mDelComImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the manual choice lets typing in the number field guess a company
                // again.
                mCompanySelected = false;
                mCompanyText.setText(getString(R.string.select_company));
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mEditText.getText().toString().equals("")) {
                    mDelNumImageView.setVisibility(View.GONE);
                } else {
                    mDelNumImageView.setVisibility(View.VISIBLE);
                }
                // guess the company from the order number unless one was picked by hand
                if (!mCompanySelected) {
                    final String number = mEditText.getText().toString();
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // msg.obj must hold the reply text; an empty "auto" array or a missing
                            // key throws JSONException, which is only logged, so the label stays
                            // unchanged.
                            String result = (String) msg.obj;
                            try {
                                JSONObject json = new JSONObject(result);
                                JSONArray auto = new JSONArray(json.getString("auto"));
                                String comCode = auto.getJSONObject(0).getString("comCode");
                                // If the number was cleared or changed before the reply arrived,
                                // the old guess is not shown.
                                if (!number.equals("") && number.equals(mEditText.getText().toString())) {
                                    mCompanyText.setText(dao.getCompanyCNName(comCode));
                                }
                            } catch (JSONException e) {
                                Log.e("JSON Error", "Parsing JSON Failed!");
                            }
                        }
                    };
                    Uri uri = Uri.parse(mURL).buildUpon()
                            .appendQueryParameter("text", number)
                            .build();
                    String url = uri.toString();
                    new JSONTask(handler, url).execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps MainActivity's copy of the number current after each keystroke.
                saveFragmentState();
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    query(v);
                }
                // Returning false leaves the keyboard's own handling of the action in place.
                return false;
            }
        });
        mDelNumImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setText("");
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 21) {
                    // Set before query so the logo view carries a name on this click path; query
                    // sets the same name again before the transition.
                    mLogoImageView.setTransitionName("shared_logo" + mOrderNum + PAGE);
                }
                query(v);
            }
        });
        // On the first creation the fields stay at their layout defaults and the flag is cleared;
        // on later creations the saved company and number are restored.
        if (!mMainActivity.isFirstBoot()) {
            restoreFragmentState();
        } else {
            mMainActivity.setFirstBoot(false);
        }
        // Runs after the restore so a newly detected order number wins over the restored one; the
        // flag is cleared so the number is applied only once.
        if (mMainActivity.isHasNewProbableNum() && (mMainActivity.getProbableOrderNum() != null)) {
            mEditText.setText(mMainActivity.getProbableOrderNum());
            mMainActivity.setHasNewProbableNum(false);
        }
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.obretor.expressquery.CLIPBOARD_DETECTED");
        mLocalReceiver = new LocalReceiver();
        // register the LocalReceiver
        mLocalBroadcastManager.registerReceiver(mLocalReceiver, mIntentFilter);

        // A pending scan request from MainActivity opens the scanner once, and the flag is then
        // cleared.
        if (mMainActivity.hasScanAction()) {
            startScanActivity();
            mMainActivity.setScanAction(false);
        }

        return mView;
    }

    public void startScanActivity() {
        Intent intent = new Intent(getContext(), ScanActivity.class);
        // Request code 1 marks scanner results in onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void query(View view) {
        // The fields are saved first so mCom and mOrderNum match what is on screen in every branch
        // below.
        hideKeyboard(view);
        saveFragmentState();
        // Cases, checked in order: no number gives a red hint; a company name with a known code
        // opens the detail screen; the placeholder label gives a red "select a company" hint; any
        // other name without a code gives a yellow "database loading" notice.
        if ((mEditText.getText() == null) || (mEditText.getText().toString().equals(""))) {
            Snackbar snackbar = Snackbar.make(((MainActivity) getActivity()).getCoordinatorLayout(),
                    getResources().getString(R.string.please_enter_the_package_number),
                    Snackbar.LENGTH_LONG).setAction("Action", null);
            snackbar.getView().setBackgroundColor(
                    StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_RED));
            snackbar.show();
        } else if (dao.getCompanyComCode(mCom) != null) {
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            intent.putExtra("COM", mCom);
            intent.putExtra("ORDER NUM", mOrderNum);
            intent.putExtra("FROM ACTIVITY", true);
            intent.putExtra("FROM PAGE", PAGE);
            // On API 21 and above the logo is shared with the detail screen under a name built
            // from the order number and PAGE.
            if (Build.VERSION.SDK_INT >= 21) {
                mLogoImageView.setTransitionName("shared_logo" + mOrderNum + PAGE);
                startActivity(intent, ActivityOptions.
                        makeSceneTransitionAnimation(getActivity(), mLogoImageView,
                                "shared_logo" + mOrderNum + PAGE).toBundle());
            } else {
                startActivity(intent);
            }
        } else if (mCompanyText.getText().toString().equals(getString(R.string.select_company))) {
            Snackbar snackbar = Snackbar.make(((MainActivity) getActivity()).getCoordinatorLayout(),
                    getResources().getString(R.string.please_select_a_company),
                    Snackbar.LENGTH_LONG).setAction("Action", null);
            snackbar.getView().setBackgroundColor(
                    StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_RED));
            snackbar.show();
        } else {
            Snackbar snackbar = Snackbar.make(((MainActivity) getActivity()).getCoordinatorLayout(),
                    getResources().getString(R.string.loading_database_in_the_background_please_wait),
                    Snackbar.LENGTH_LONG).setAction("Action", null);
            snackbar.getView().setBackgroundColor(
                    StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_YELLOW));
            snackbar.show();
        }
    }

    private void saveFragmentState() {
        // Copies both fields into this fragment and into MainActivity, which outlives the view and
        // feeds restoreFragmentState.
        mCom = mCompanyText.getText().toString();
        mOrderNum = mEditText.getText().toString();
        mMainActivity.setCom(mCom);
        mMainActivity.setOrderNum(mOrderNum);
    }

    private void restoreFragmentState() {
        mCompanyText.setText(mMainActivity.getCom());
        mEditText.setText(mMainActivity.getOrderNum());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDestroyView() {
        // Saves the fields before the view goes away, so the next onCreateView can restore them.
        saveFragmentState();
        mLocalBroadcastManager.unregisterReceiver(mLocalReceiver);
        super.onDestroyView();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the soft keyboard only while the input method is active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 0 is company selection. The returned code is turned into the company
            // name, and the company watcher then updates mCom and the logo; marking the choice as
            // manual stops later guesses from overwriting it.
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    mCompanySelected = true;
                    mCompanyText.setText(dao.getCompanyCNName(data.getStringExtra("ComCode")));
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // The scanned text fires the number watcher like typing would, and the cursor
                    // is then moved to the end of the text.
                    mEditText.setText(data.getStringExtra("ScanResult"));
                    mEditText.setSelection(mEditText.getText().length());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the number field from MainActivity's probable order number whenever the
     * clipboard-detected broadcast arrives; other actions are ignored.
     */
    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.obretor.expressquery.CLIPBOARD_DETECTED":
                    mEditText.setText(mMainActivity.getProbableOrderNum());
                    break;
                default:
                    break;
            }
        }
    }
}
