/*
 * Shows the tracking history of one parcel, keyed by a company code and an order number taken from
 * the launching intent. onCreate first draws whatever record the DAO already holds for that key,
 * marks it read and broadcasts that change, then starts a network query through refreshInfo. The
 * query's handler reports the outcome in a snackbar, writes the response back to the database on a
 * worker thread and passes it to refreshUI, which swaps the list contents through DiffUtil. Remark
 * edits come from EditRemarkDialogFragment, which saves to the database and broadcasts
 * REMARK_CHANGED; the inner receiver then rereads the remark into the toolbar title.
 */
package com.obretor.expressquery;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obretor.expressquery.adapter.ExpressDataAdapter;
import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.entity.ExpressData;
import com.obretor.expressquery.entity.ExpressInfo;
import com.obretor.expressquery.thread.JSONTask;
import com.obretor.expressquery.util.DataListDiffCallBackUtil;
import com.obretor.expressquery.util.LogoCacheUtil;
import com.obretor.expressquery.util.NetworkUtil;
import com.obretor.expressquery.util.StateMappingUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {

    private ImageView mLogoImageView;
    /**
     * mUID joins the company code and order number as com_ordernum; it is the key for every DAO
     * read and write here and is also handed to the remark dialog.
     */
    private String mCom, mOrderNum, mUID;
    private TextView mBriefStateTextView, mDetailStateTextView, mComTextView, mNumTextView, mTimeCostTextView;
    private RecyclerView mRecyclerView;
    private ImageView mStateImageView;
    /**
     * True from onCreate until the first response is handled, so the automatic query on opening
     * shows no success snackbar and only later pulls do; an error response also clears it.
     */
    private boolean mFirstRefresh;
    private ExpressDBDAO mExpressDBDAO;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ExpressDataAdapter mExpressDataAdapter;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private FloatingActionButton mFloatingActionButton;
    private LocalReceiver mLocalReceiver;
    private IntentFilter mIntentFilter;
    private LocalBroadcastManager mLocalBroadcastManager;
    private JSONObject mJSONObject;
    /**
     * Whether the order number is shown masked; refreshUI checks it so a redraw keeps the chosen
     * form.
     */
    private boolean numHide;
    /**
     * Both products are computed in int before widening to long and fit: 24 * 3600 * 1000 is
     * 86,400,000.
     */
    private static final long MILLIS_PER_DAY = 24 * 3600 * 1000;
    private static final long MILLIS_PER_HOUR = 3600 * 1000;
    /**
     * Query endpoint; the server part can be overridden with the expressquery.server system
     * property, and refreshInfo appends the type and postid parameters.
     */
    private static final String mJSONURL = System.getProperty("expressquery.server", "http://www.kuaidi100.com") + "/query";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        //初始化标题栏
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //界面初始化
        numHide = false;
        mBriefStateTextView = (TextView)findViewById(R.id.order_state_brief);
        mDetailStateTextView = (TextView)findViewById(R.id.order_state_detail);
        mComTextView = (TextView)findViewById(R.id.order_com);
        mNumTextView = (TextView)findViewById(R.id.order_num);
        mTimeCostTextView = (TextView)findViewById(R.id.time_cost);
        mLogoImageView = (ImageView)findViewById(R.id.image_view);
        mStateImageView = (ImageView)findViewById(R.id.state_image);
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.toolbar_layout);
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        mFloatingActionButton = (FloatingActionButton)findViewById(R.id.fab);

        //本地广播接收初始化
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.obretor.expressquery.REMARK_CHANGED");
        mLocalReceiver = new LocalReceiver();
        mLocalBroadcastManager.registerReceiver(mLocalReceiver,mIntentFilter);

        //初始化编辑备注的FAB
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditRemarkDialogFragment editRemarkDialogFragment = new EditRemarkDialogFragment();
                Bundle bundle = new Bundle();
                // These keys must match the ones EditRemarkDialogFragment reads; the remark is
                // fetched from the database on each click, so the dialog starts from the latest
                // saved value.
                bundle.putString("UID",mUID);
                bundle.putString("OrderNum",mOrderNum);
                bundle.putString("remark",mExpressDBDAO.getExpRemark(mUID));
                editRemarkDialogFragment.setArguments(bundle);
                editRemarkDialogFragment.show(getSupportFragmentManager(),"EditRemarkDialogFragment");
            }
        });

        //设置SwipeRefresh样式
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        //将标题栏设为空格
        mCollapsingToolbarLayout.setTitle(" ");

        //初始化相关数据
        mExpressDBDAO = new ExpressDBDAO(getBaseContext());
        // The COM extra is turned into a company code through the DAO, and that code, not the
        // extra, forms the key and the query's type parameter.
        mCom = mExpressDBDAO.getCompanyComCode(getIntent().getStringExtra("COM"));
        mOrderNum = getIntent().getStringExtra("ORDER NUM");
        mUID = mCom + "_" + mOrderNum;

        //Material Design 特性：Transition动画
        if(Build.VERSION.SDK_INT >= 21) {
            // Shared-element transitions pair views by equal transition names, so the launching
            // screen's logo must carry this same string; the FROM PAGE extra falls back to 8710
            // when absent.
            mLogoImageView.setTransitionName("shared_logo" + mOrderNum + getIntent().getIntExtra("FROM PAGE",8710));
        }

        //下拉刷新事件监听
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshInfo();
                    }
                }
        );

        // Starts with a null list; refreshUI diffs against whatever list the adapter holds.
        mExpressDataAdapter = new ExpressDataAdapter(null);
        mRecyclerView.setAdapter(mExpressDataAdapter);
        mComTextView.setText(mExpressDBDAO.getCompanyCNName(mCom));
        mNumTextView.setText(mOrderNum);
        //转换标题，若数字小于4位则全部显示
        if (mOrderNum.length() >= 4 ) {
            mCollapsingToolbarLayout.setTitle(getIntent().getStringExtra("COM") + " " + mOrderNum.substring(mOrderNum.length() - 4, mOrderNum.length()));
        } else {
            mCollapsingToolbarLayout.setTitle(getIntent().getStringExtra("COM") + " " + mOrderNum);
        }

        //设置快递公司Logo
        LogoCacheUtil.setLogoBitmap(mLogoImageView, mCom);

        //自动刷新数据---读取本地数据
        JSONObject jsonObject = mExpressDBDAO.getExpInfoJSON(mUID);
        mExpressDBDAO.setRead(mUID);
        Intent readStateChanged = new Intent("com.obretor.expressquery.READ_STATE_CHANGED");
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(readStateChanged);

        if(jsonObject != null) {
            ExpressInfo expressInfo = new ExpressInfo(jsonObject);
            expressInfo.setRemark(mExpressDBDAO.getExpRemark(mUID));
            expressInfo.setComCNName(mExpressDBDAO.getCompanyCNName(mCom));
            refreshUI(expressInfo);
            // Whenever a stored record exists, the stored remark replaces the order-number title
            // chosen above.
            mCollapsingToolbarLayout.setTitle(mExpressDBDAO.getExpRemark(mUID));
        }

        mFirstRefresh = true;
        //联网刷新
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if(NetworkUtil.isNetworkConnected(getBaseContext())) {
                    refreshInfo();
                } else {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator
                    ), getResources().getString(R.string.no_network), Snackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(
                            StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_RED));
                    snackbar.show();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        //让点击订单号在隐藏与显示状态之间切换
        mNumTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchHidden();
            }
        });
        //点击快递公司名称也可替代隐藏功能
        mComTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchHidden();
            }
        });
    }

    /**
     * Flips numHide and redraws the number text; bound to taps on both the number and the company
     * name.
     */
    private void switchHidden(){
        numHide = !numHide;
        if(numHide){
            mNumTextView.setText(getHiddenString());
        }
        else{
            mNumTextView.setText(mOrderNum);
        }
    }

    /**
     * Masks all but the last four characters. Five characters or fewer give just five stars.
     * Longer numbers get five stars, one more per character past the ninth, then the last four: a
     * 12-character number gives eight stars plus its last four, and lengths 6 to 9 all give five
     * stars plus the last four.
     */
    private String getHiddenString(){
        String s = "*****";    //定义为5位'*'号
        if(mOrderNum.length() <= 5)
            return s;
        String rs = "";
        rs += s;
        for(int i = 6; i <= mOrderNum.length()-4; i++)
            rs += "*";
        rs += mOrderNum.substring(mOrderNum.length() - 4, mOrderNum.length());
        return rs;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }

    /**
     * Calls setOptionalIconsVisible on the support MenuBuilder by reflection so overflow items
     * show their icons; any reflection failure is only printed and the menu opens without icons.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if(menu != null){
            //通过反射让菜单显示图标
            if(menu.getClass().getSimpleName().equalsIgnoreCase("MenuBuilder")){
                try{
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible",Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            // Copies the full order number even while it is shown masked.
            case R.id.action_copy:
                ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(mOrderNum);
                Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator
                ), getResources().getString(R.string.package_number_copied), Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(
                        StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_GREEN));
                snackbar.show();
                return true;
            case R.id.action_share:
                //按系统支持的方式分享
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                if(getShareContent() != null) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getShareContent());
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                } else {
                    snackbar = Snackbar.make(findViewById(R.id.coordinator
                    ), getResources().getString(R.string.failed_to_generate_share_content), Snackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(
                            StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_RED));
                    snackbar.show();
                }
                return true;
            // Removes the stored record for this key, then closes the screen.
            case R.id.action_delete:
                mExpressDBDAO.delExpInfo(mUID);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when nothing is stored for mUID or the stored history is empty; otherwise uses
     * entry 0, which this class treats as the newest (getTimeCost takes it as the finish time).
     */
    private String getShareContent() {
        String str;
        JSONObject jsonObject = mExpressDBDAO.getExpInfoJSON(mUID);
        if(jsonObject != null){
            ExpressInfo expressInfo = new ExpressInfo(jsonObject);
            if(expressInfo.getExpressDataList() != null && expressInfo.getExpressDataList().size() != 0){
                str = "订单 " + mOrderNum + " 的最新进展：【" + expressInfo.getExpressDataList().get(0).getTimeStr() + "】" +
                        expressInfo.getExpressDataList().get(0).getContext() + "\n——来自【迅知快递】";
            }
            else
                str = null;
        }
        else
            str = null;

        return str;
    }

    /**
     * Builds the query URL with type set to mCom and postid to mOrderNum and runs JSONTask, whose
     * result arrives in the handler below; the handler stops the refresh indicator and treats an
     * empty com, an empty nu or a status other than 200 as failure.
     */
    public void refreshInfo() {
        // Receives the JSONTask result on the thread that called refreshInfo. msg.obj is the raw
        // response string, empty when the request failed.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                String str = (String)msg.obj;
                try {
                    mJSONObject = new JSONObject(str);
                    final ExpressInfo expressInfo = new ExpressInfo(mJSONObject);

                    // On failure the info is given this screen's company code, number and UID, so
                    // the database write below lands under this parcel's key; the server's message
                    // is shown in a red snackbar.
                    if(expressInfo.getCom().equals("") || expressInfo.getNu().equals("") || !expressInfo.getStatus().equals("200")){
                        expressInfo.setCom(mCom);
                        expressInfo.setNu(mOrderNum);
                        expressInfo.setUID(mUID);
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator), expressInfo.getMessage(), Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(
                                StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_RED));
                        snackbar.show();
                        mFirstRefresh = false;
                    } else {
                        if(!mFirstRefresh) {
                            Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator
                            ), getResources().getString(R.string.refresh_success), Snackbar.LENGTH_SHORT);
                            snackbar.getView().setBackgroundColor(
                                    StateMappingUtil.getColor(StateMappingUtil.SNACKBAR_GREEN));
                            snackbar.show();
                        }
                        else
                            mFirstRefresh = false;
                    }

                    // Database work runs off the main thread and runs for failed responses too. No
                    // stored record: insert. Stored JSON differs as text: insert with the new
                    // data. Same text: only the last-update timestamp changes. All three paths
                    // broadcast DATA_ADDED.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(mExpressDBDAO.getExpInfoJSON(expressInfo.getUID()) == null){
                                expressInfo.setComCNName(mExpressDBDAO.getCompanyCNName(expressInfo.getCom()));
                                mExpressDBDAO.insertExpressInfo(expressInfo);
                                Intent dataAdded = new Intent("com.obretor.expressquery.DATA_ADDED");
                                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(dataAdded);
                            } else if(!expressInfo.getJSONObject().toString().equals(mExpressDBDAO.getExpInfoJSON(expressInfo.getUID()).toString())) {
                                expressInfo.setComCNName(mExpressDBDAO.getCompanyCNName(expressInfo.getCom()));
                                mExpressDBDAO.insertExpressInfo(expressInfo);
                                Intent dataAdded = new Intent("com.obretor.expressquery.DATA_ADDED");
                                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(dataAdded);
                            } else {
                                mExpressDBDAO.updateLastUpdateTimeStamp(expressInfo.getUID());
                                Intent dataAdded = new Intent("com.obretor.expressquery.DATA_ADDED");
                                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(dataAdded);
                            }
                        }
                    }).start();

                    // The list is redrawn when the new history is empty, the adapter holds nothing
                    // yet, or the newest timestamps differ; an unchanged newest entry skips the
                    // redraw and its animation.
                    if(expressInfo.getExpressDataList() == null || expressInfo.getExpressDataList().size() == 0) {
                        refreshUI(expressInfo);
                    } else {
                        if(mExpressDataAdapter == null || mExpressDataAdapter.getExpressDataList() == null || mExpressDataAdapter.getExpressDataList().size() == 0) {
                            refreshUI(expressInfo);
                        } else {
                            if(mExpressDataAdapter.getExpressDataList().get(0).getTimeStamp() != expressInfo.getExpressDataList().get(0).getTimeStamp()) {
                                refreshUI(expressInfo);
                            }
                        }
                    }

                } catch (JSONException e) {
                    // A body that is not JSON, such as the empty string from a failed request,
                    // lands here: only a log line, and the screen keeps its previous content.
                    Log.e("JSON Error", "Parsing JSON Failed!");
                    e.printStackTrace();
                }
            }
        };

        Uri uri = Uri.parse(mJSONURL).buildUpon()
                .appendQueryParameter("type",mCom)
                .appendQueryParameter("postid",mOrderNum)
                .build();
        String url = uri.toString();
        JSONTask jsonTask = new JSONTask(handler, url);
        jsonTask.execute();
    }

    /**
     * First diffs the adapter to an empty list on the main thread, so the later diff runs from
     * empty to the new history and animates every entry in. For status 200 it fills the header
     * views and computes that second diff on a worker thread; UIHandler, created on the calling
     * main thread, applies it and then sets the list and info on the adapter. Any other status
     * shows the red state, hides the time cost and leaves the list empty.
     */
    private void refreshUI(final ExpressInfo expressInfo) {
        ArrayList<ExpressData> emptyList = new ArrayList<>();
        DiffUtil.calculateDiff(new DataListDiffCallBackUtil(mExpressDataAdapter.getExpressDataList(),emptyList), true).dispatchUpdatesTo(mExpressDataAdapter);
        mExpressDataAdapter.setExpressDataList(emptyList);
        final Handler UIHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                DiffUtil.DiffResult diffResult = (DiffUtil.DiffResult)msg.obj;
                diffResult.dispatchUpdatesTo(mExpressDataAdapter);
                // The adapter's list is replaced after the updates are dispatched; the diff was
                // computed against the empty list set at the top of this method.
                mExpressDataAdapter.setExpressDataList(expressInfo.getExpressDataList());
                mExpressDataAdapter.setExpressInfo(expressInfo);
            }
        };
        if (expressInfo.getStatus().equals("200")){
            mComTextView.setText(mExpressDBDAO.getCompanyCNName(mCom));
            if(numHide)
                mNumTextView.setText(getHiddenString());
            else
                mNumTextView.setText(mOrderNum);
            // A null remark leaves the current title unchanged.
            if(expressInfo.getRemark() != null)
                mCollapsingToolbarLayout.setTitle(expressInfo.getRemark());
            StateMappingUtil.setStateImage(mStateImageView, expressInfo.getState());
            mBriefStateTextView.setText(StateMappingUtil.getBriefState(expressInfo.getState()));
            mDetailStateTextView.setText(StateMappingUtil.getDetailState(expressInfo.getState()));
            mTimeCostTextView.setVisibility(View.VISIBLE);
            mTimeCostTextView.setText(getTimeCost(expressInfo));
            LogoCacheUtil.setLogoBitmap(mLogoImageView, mCom);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
            mRecyclerView.setLayoutManager(layoutManager);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DataListDiffCallBackUtil(mExpressDataAdapter.getExpressDataList(),expressInfo.getExpressDataList()), true);
                    Message msg = new Message();
                    msg.obj = diffResult;
                    UIHandler.sendMessage(msg);
                }
            }).start();
        }
        else {
            mComTextView.setText(mExpressDBDAO.getCompanyCNName(mCom));
            if(numHide)
                mNumTextView.setText(getHiddenString());
            else
                mNumTextView.setText(mOrderNum);
            if(expressInfo.getRemark() != null)
                mCollapsingToolbarLayout.setTitle(expressInfo.getRemark());
            // The state icon and texts are forced to the red and empty-string mappings, whatever
            // state the response carries.
            StateMappingUtil.setStateImage(mStateImageView, StateMappingUtil.RED);
            mBriefStateTextView.setText(StateMappingUtil.getBriefState(""));
            mDetailStateTextView.setText(StateMappingUtil.getDetailState(""));
            mTimeCostTextView.setVisibility(View.GONE);
            LogoCacheUtil.setLogoBitmap(mLogoImageView, mCom);
        }
    }

    /**
     * Returns null when there is no history. State "3" measures from the oldest entry (last in the
     * list) to the newest (index 0); any other state measures from the oldest entry to now.
     */
    private String getTimeCost(ExpressInfo expressInfo){
        String str;
        if(expressInfo == null || expressInfo.getExpressDataList() == null || expressInfo.getExpressDataList().size() == 0)
            str = null;
        else {
            if (expressInfo.getState().equals("3")) {
                long startTimeStamp = expressInfo.getExpressDataList().get(expressInfo.getExpressDataList().size() - 1).getTimeStamp();
                long finishTimeStamp = expressInfo.getExpressDataList().get(0).getTimeStamp();
                str = getCostString(finishTimeStamp - startTimeStamp);
            }
            else {
                long startTimeStamp = expressInfo.getExpressDataList().get(expressInfo.getExpressDataList().size() - 1).getTimeStamp();
                long nowTimeStamp = System.currentTimeMillis();
                str = getCostString(nowTimeStamp - startTimeStamp);
            }
        }
        return str;
    }

    /**
     * Splits into whole days and leftover whole hours, dropping minutes: 100 hours (360,000,000
     * ms) gives 4 days 4 hours; under one day only hours appear, so 45 minutes shows as 0 hours.
     */
    private String getCostString(long costMillis){
        String str;
        int days = (int)(costMillis / MILLIS_PER_DAY);
        int hours = (int)((costMillis - days * MILLIS_PER_DAY) / MILLIS_PER_HOUR);
        if(days != 0)
            str = "耗时" + days + "天" + hours + "小时";
        else
            str = "耗时" + hours + "小时";
        return str;
    }

    @Override
    public void onBackPressed() {
        // FROM ACTIVITY defaults to false; only when the extra is true is the edit button hidden
        // before the normal back handling.
        if(getIntent().getBooleanExtra("FROM ACTIVITY", false))
            mFloatingActionButton.setVisibility(View.GONE);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver registered in onCreate.
        mLocalBroadcastManager.unregisterReceiver(mLocalReceiver);
        super.onDestroy();
    }

    /**
     * Rereads the remark from the database rather than the intent, which carries no extras, and
     * falls back to the order number as title when none is stored.
     */
    class LocalReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String remark = mExpressDBDAO.getExpRemark(mUID);
            if(remark != null) {
                mCollapsingToolbarLayout.setTitle(remark);
            }
            else
                mCollapsingToolbarLayout.setTitle(mOrderNum);
        }
    }
}
