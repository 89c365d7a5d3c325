/*
 * Shows one page of stored parcel-tracking records as a list and keeps it in step with the
 * database through local broadcasts. Each reload queries the database on a worker thread, then
 * posts the list to a main-thread handler that diffs it into the adapter and may show a snackbar.
 * A broadcast always sets a pending flag. The page reloads at once only while it is visible;
 * otherwise it reloads when it next becomes visible or resumes. The visibility flag also decides
 * which page acts on context-menu choices.
 */
package com.obretor.expressquery;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obretor.expressquery.adapter.ExpressListAdapter;
import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.entity.ExpressInfo;
import com.obretor.expressquery.util.InfoListDiffCallBackUtil;
import com.obretor.expressquery.util.StateMappingUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance exists per page, and the page number picks which database query fills the list.
 */
public class ExpressListFragment extends Fragment {

    /**
     * Argument key for the page number; onCreate reads it back, so instances must be made through
     * newInstance.
     */
    public static final String ARG_PAGE = "ARG_PAGE";
    public final String TAG = "ExpressListFragment";

    /**
     * Message codes passed through the handler's what field; -1 shows a yellow deleted snackbar.
     */
    private final int MESSAGE_DATA_DELETED = -1;
    /**
     * Reload after a sync, data add or remark change; the handler may show the update-count
     * snackbar.
     */
    private final int MESSAGE_DATA_UPDATED = 2;
    /**
     * A plain reload with no snackbar; any other code, such as the 10 used on resume, behaves the
     * same way through the default branch.
     */
    private final int MESSAGE_COMMON = 0;

    private MainActivity mMainActivity;
    private RecyclerView mRecyclerView;
    private TextView mTextView;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ExpressListAdapter mExpressListAdapter;

    /**
     * Gates both the receiver's immediate reloads and context-menu handling; it is false while
     * paused or off screen.
     */
    private boolean mIsVisibleToUser;
    /**
     * Set by every received broadcast and cleared when a reload thread starts, so it marks changes
     * not yet shown.
     */
    private boolean mDatabaseUpdateTag;
    /**
     * Set only by REFRESH_COMPLETE while visible, and consumed by showSnackbar so one sync yields
     * at most one snackbar.
     */
    private boolean mRefreshTag;
    /**
     * Counts ITEM_UPDATED broadcasts since the last DB_ON_REFRESH or the last shown snackbar.
     */
    private int mItemUpdateCounter;
    private boolean mIsComListLoaded;

    /**
     * 1 selects unsigned parcels, 2 signed and 3 all, as mapped in getLatestExpInfoList.
     */
    private int mPage;

    private LocalBroadcastManager mLocalBroadcastManager;
    private IntentFilter mIntentFilter;
    private LocalReceiver mLocalReceiver;

    public static ExpressListFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        ExpressListFragment fragment = new ExpressListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPage = getArguments().getInt(ARG_PAGE);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        mIntentFilter = new IntentFilter();
        // receiver that receives " data updated " broadcast
        mIntentFilter.addAction("com.obretor.expressquery.REFRESH_COMPLETE");
        mIntentFilter.addAction("com.obretor.expressquery.DATA_ADDED");
        mIntentFilter.addAction("com.obretor.expressquery.REMARK_CHANGED");
        mIntentFilter.addAction("com.obretor.expressquery.ITEM_UPDATED");
        mIntentFilter.addAction("com.obretor.expressquery.DATA_DELETED");
        mIntentFilter.addAction("com.obretor.expressquery.READ_STATE_CHANGED");
        mIntentFilter.addAction("com.obretor.expressquery.COMPANY_LIST_LOADED");
        mIntentFilter.addAction("com.obretor.expressquery.DB_ON_REFRESH");

        mLocalReceiver = new LocalReceiver();
        // The receiver is registered for the whole fragment lifetime rather than the view's, so
        // broadcasts still set the pending flag while the page is hidden.
        mLocalBroadcastManager.registerReceiver(mLocalReceiver, mIntentFilter);

        mDatabaseUpdateTag = false;
        mItemUpdateCounter = 0;
        mIsComListLoaded = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_express_list, container, false);

        mTextView = view.findViewById(R.id.text_view_no_result);
        // Kept hidden until the first reload lets updateResultText decide.
        mTextView.setVisibility(View.GONE);
        mRecyclerView = view.findViewById(R.id.recycler_view_track);
        mSwipeRefreshLayout = view.findViewById(R.id.list_refresh);
        mMainActivity = (MainActivity) getActivity();

        mProgressBar = view.findViewById(R.id.progressBar);

        // Stays visible until the handler processes the first reload message.
        mProgressBar.setVisibility(View.VISIBLE);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only starts the sync; the spinner is stopped when REFRESH_COMPLETE, DATA_ADDED
                // or REMARK_CHANGED arrives or a reload message is handled.
                new ExpressDBDAO(getContext()).refreshDatabase();
            }
        });

        mIsVisibleToUser = false;

        // Starts empty, so the first diff in the handler reports every row as inserted.
        List<ExpressInfo> infoList = new ArrayList<>();
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(llm);

        mExpressListAdapter = new ExpressListAdapter(infoList, mPage, getContext());
        mRecyclerView.setAdapter(mExpressListAdapter);

        registerForContextMenu(mRecyclerView);

        mExpressListAdapter.setOnItemClickListener(new ExpressListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent;
                // The position indexes the list the adapter currently holds, which the handler
                // replaces on each reload.
                final ExpressInfo expressInfo = mExpressListAdapter.getExpressInfoList().get(position);
                intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtra("COM", expressInfo.getCom());
                intent.putExtra("ORDER NUM", expressInfo.getNu());
                intent.putExtra("FROM ACTIVITY", true);
                intent.putExtra("FROM PAGE", mPage);

                // The transition name joins the parcel number and the page, so the same parcel on
                // two pages gets distinct names; for example number 123 on page 2 gives
                // shared_logo1232.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptions activityOptions = ActivityOptions.
                            makeSceneTransitionAnimation(
                                    getActivity(),
                                    view.findViewById(R.id.image_view_company_logo),
                                    "shared_logo" + expressInfo.getNu() + Integer.toString(mPage));

                    startActivity(intent, activityOptions.toBundle());
                } else {
                    startActivity(intent);
                }

                // Marks the item read off the main thread and then reloads without a snackbar.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new ExpressDBDAO(getContext()).setRead(expressInfo.getUID());
                        sendDBUpdateMessage(MESSAGE_COMMON);
                    }
                }).start();
            }
        });

        // If the company list is not loaded yet, the first load depends on a later broadcast
        // instead.
        if (mMainActivity.isComListLoaded()) {
            sendDBUpdateMessage(MESSAGE_COMMON);
        }

        return view;
    }


    /**
     * Acts only after a REFRESH_COMPLETE seen while visible, with the activity not in the
     * background and the page still visible. A count of 0 gives the no-updates text; a count of 3
     * formats 3 into the updates string. It then resets both the flag and the count.
     */
    private void showSnackbar(boolean isBackground) {
        if (mRefreshTag == true && !isBackground && mIsVisibleToUser) {
            if (mItemUpdateCounter == 0) {
                Snackbar snackbar = Snackbar.make(((MainActivity) getActivity()).getCoordinatorLayout(),
                        getResources().getString(R.string.data_synced_no_updates), Snackbar.LENGTH_LONG).setAction("Action", null);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_GREEN));
                snackbar.show();
            } else {
                Snackbar snackbar = Snackbar.make(((MainActivity) getActivity()).getCoordinatorLayout(),
                        String.format(getResources().getString(R.string.updates), mItemUpdateCounter), Snackbar.LENGTH_LONG).setAction("Action", null);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_GREEN));
                snackbar.show();
            }
            mRefreshTag = false;
            mItemUpdateCounter = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections reach every fragment until one returns true, so only the
        // visible page acts on them and consumes them; otherwise the menu starts the item's intent.
        if (mIsVisibleToUser == true) {
            Log.d(TAG, "Page " + Integer.toString(mPage));
            final Intent intent = item.getIntent();

            switch (item.getItemId()) {
                // Item ids 0, 1 and 2 select edit remark, copy number and delete. Each reads the
                // COM, ORDER NUM and remark extras carried by the item's intent.
                case 0:
                    EditRemarkDialogFragment dialogFragment = new EditRemarkDialogFragment();

                    final Bundle bundle = new Bundle();

                    // The record key is company and number joined by an underscore, so COM abc
                    // with number 123 gives abc_123; the delete branch uses the same form.
                    bundle.putString("UID", intent.getStringExtra("COM") + "_" + intent.getStringExtra("ORDER NUM"));
                    bundle.putString("OrderNum", intent.getStringExtra("ORDER NUM"));
                    bundle.putString("remark", intent.getStringExtra("remark"));

                    dialogFragment.setArguments(bundle);

                    dialogFragment.show(getChildFragmentManager(), "EditRemarkDialogFragment");

                    break;

                case 1:
                    ClipboardManager manager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    manager.setText(intent.getStringExtra("ORDER NUM"));

                    Snackbar snackbar = Snackbar.make(((MainActivity) getActivity()).getCoordinatorLayout(),
                            getResources().getString(R.string.package_number_copied), Snackbar.LENGTH_LONG).setAction("Action", null);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_GREEN));
                    snackbar.show();
                    break;

                case 2:

                    // Deletes off the main thread and then broadcasts DATA_DELETED, which the
                    // receiver turns into a reload with the yellow snackbar if the page is still
                    // visible.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            new ExpressDBDAO(getContext()).delExpInfo(intent.getStringExtra("COM") + "_" + intent.getStringExtra("ORDER NUM"));
                            Intent intent = new Intent("com.obretor.expressquery.DATA_DELETED");
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        }
                    }).start();

                    break;

                default:
                    break;
            }
        }
        // Returning false on hidden pages lets the selection pass on to the next fragment.
        return mIsVisibleToUser;
    }


    /**
     * Runs on the reload worker thread. Page numbers other than 1 to 3 yield null, which the
     * handler stores, and updateResultText then shows the no-result text.
     */
    private List<ExpressInfo> getLatestExpInfoList() {
        ExpressDBDAO expressDBDAO = new ExpressDBDAO(getContext());

        switch (mPage) {
            case 1:
                return expressDBDAO.getUnsignedInfoList();
            case 2:
                return expressDBDAO.getSignedInfoList();
            case 3:
                return expressDBDAO.getAllInfoList();
            default:
                return null;
        }
    }


    /**
     * Every reload lands here on the main thread. The diff is taken from the list the adapter
     * holds now to the list in the message, applied, and the adapter list replaced in the same
     * message, so views bound on the next layout pass read the new list.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The cast relies on sendDBUpdateMessage being the only place that posts to this
            // handler.
            List<ExpressInfo> list = (List<ExpressInfo>) msg.obj;
            DiffUtil.DiffResult result = DiffUtil.calculateDiff
                    (new InfoListDiffCallBackUtil(mExpressListAdapter.getExpressInfoList(), list), true);
            result.dispatchUpdatesTo(mExpressListAdapter);

            // Replacing the list only after the dispatch keeps the diff computed against the old
            // list.
            mExpressListAdapter.setExpressInfoList(list);

            updateResultText();

            // Hidden on every reload, so it only shows before the first load.
            mProgressBar.setVisibility(View.GONE);

            switch (msg.what) {
                case MESSAGE_DATA_UPDATED:
                    // Passes whether the activity is in the background, so no snackbar is shown
                    // while it is.
                    showSnackbar(mMainActivity.isBackground());
                    mSwipeRefreshLayout.setRefreshing(false);
                    break;
                case MESSAGE_DATA_DELETED:
                    Snackbar snackbar = Snackbar.make(((MainActivity) getActivity()).getCoordinatorLayout(),
                            getResources().getString(R.string.package_deleted), Snackbar.LENGTH_LONG).setAction("Action", null);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_YELLOW));
                    snackbar.show();

                    mSwipeRefreshLayout.setRefreshing(false);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Queries the list off the main thread and hands it to mHandler, which diffs it, with move
     * detection on, against the adapter's list. Clearing the pending flag first means a broadcast
     * arriving during the query sets it again and is not lost.
     */
    private void sendDBUpdateMessage(final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mDatabaseUpdateTag = false;
                Message message = new Message();
                message.obj = getLatestExpInfoList();

                message.what = what;
                mHandler.sendMessage(message);
            }
        }).start();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Reads the hint back from the superclass rather than using the parameter directly.
            mIsVisibleToUser = getUserVisibleHint();

            // Catches up on broadcasts that arrived while another page was shown.
            if (mDatabaseUpdateTag) {
                // pending changes: reload the list without any snackbar
                sendDBUpdateMessage(10);
            }

        } else {
            mIsVisibleToUser = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Ensures broadcasts during pause only set the pending flag and context-menu items are not
        // consumed here.
        mIsVisibleToUser = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads changes that arrived while paused.
        if (mDatabaseUpdateTag) {
            // pending changes: reload the list without any snackbar
            sendDBUpdateMessage(10);
        }

        // Restored after the reload request, from the hint the pager last set.
        mIsVisibleToUser = getUserVisibleHint();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        mLocalBroadcastManager.unregisterReceiver(mLocalReceiver);
    }

    /**
     * A null or empty adapter list shows the no-result text; any rows hide it.
     */
    private void updateResultText() {
        if (mExpressListAdapter != null) {
            if (mExpressListAdapter.getExpressInfoList() != null) {
                if (mExpressListAdapter.getExpressInfoList().size() != 0) {
                    mTextView.setVisibility(View.GONE);
                } else {
                    mTextView.setVisibility(View.VISIBLE);
                }
            } else {
                mTextView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Runs on the main thread for the local broadcasts registered in onCreate.
     */
    class LocalReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            // Marked for every action before the visibility check, so a hidden page still knows it
            // must reload.
            mDatabaseUpdateTag = true;

            if (intent.getAction().equals("com.obretor.expressquery.ITEM_UPDATED")) {
                mItemUpdateCounter += 1;
                Log.d(TAG, "ITEM_UPDATED " + mItemUpdateCounter);
            } else if (intent.getAction().equals("com.obretor.expressquery.DB_ON_REFRESH")){
                // A new sync starts the update count from zero, so the snackbar reports only that
                // sync's items.
                mItemUpdateCounter=0;
            }


            // Hidden pages stop here and catch up later through onResume or setUserVisibleHint.
            if (mIsVisibleToUser == true) {
                switch (intent.getAction()) {
                    case "com.obretor.expressquery.REFRESH_COMPLETE":

                        // Lets the next MESSAGE_DATA_UPDATED handling show the sync snackbar.
                        mRefreshTag = true;

                        mSwipeRefreshLayout.setRefreshing(false);

                        sendDBUpdateMessage(MESSAGE_DATA_UPDATED);
                        break;

                    // Falls through, so an added record is handled like a remark change.
                    case "com.obretor.expressquery.DATA_ADDED":

                    case "com.obretor.expressquery.REMARK_CHANGED":

                        mSwipeRefreshLayout.setRefreshing(false);
                        sendDBUpdateMessage(MESSAGE_DATA_UPDATED);
                        break;

                    case "com.obretor.expressquery.READ_STATE_CHANGED":

                        sendDBUpdateMessage(MESSAGE_COMMON);
                        break;

                    case "com.obretor.expressquery.DATA_DELETED":

                        sendDBUpdateMessage(MESSAGE_DATA_DELETED);
                        break;

                    case "com.obretor.expressquery.COMPANY_LIST_LOADED":
                        // Reloads on this broadcast only when the activity reports the company
                        // list as not loaded.
                        if (!mMainActivity.isComListLoaded()) {
                            sendDBUpdateMessage(MESSAGE_COMMON);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
