/*
 * Shows, one month at a time, a list of redeem/obtain history records for the wallet in the
 * fragment arguments, and lets the user step the month forward or back. onViewCreated checks the
 * network and calls initListData, and each month button calls loadListData with the newly chosen
 * month. loadListData fetches records on a new thread through RedeemObtainHistoryAsync, wraps them
 * in a RedeemObtainHistoryListAdapter and sets it on the UI thread. The handler then closes the
 * loading dialog and switches between the list layout and the no-data text. State shared across
 * threads is the chosen month, the loading dialog, the stop flag and a request counter that lets
 * only the newest load update the list.
 */
package com.dorsazo.app.PageFragmentCashCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.RedeemObtainHistoryListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.RedeemObtainHistoryItem;
import com.dorsazo.app.PageFragmentReceiptDetail.PeriodType;
import com.dorsazo.app.PostAsync.RedeemObtainHistoryAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.custom_object.Wallet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class RedeemObtainHistoryFragment extends BaseFragment
{
    // View
    private LinearLayout ll_have_info;
    private TextView tv_none_info;
    private TextView tv_choose_month;

    private TextView tv_deadline;
    private TextView tv_point;

    private ListView mListView;

    /**
     * Filled lazily in onViewCreated or onResume and cleared in onDestroy; the worker thread reads
     * it, so code after destruction must expect null.
     */
    private Context mContext;       // 本Fragment的Context
    private Activity mActivity;     // 本Fragment的Activity
    private ProgressDialog progressDialog;

    /**
     * Label text shown in tv_choose_month; it stays empty until initListData first passes it
     * through StringParser.getChooseMonth, and each month button replaces it.
     */
    private String theChosenMonth = "";  //使用者所選擇的List所要顯示的月份

    /**
     * Cleared in onStop and set again in onResume, on each month click and at the end of each load
     * thread; a load thread checks it only once, before it does any work.
     */
    private boolean isFragmentNotStop = true;   // 該Fragment是否尚未Stop
    /**
     * Incremented once per load; each load keeps its own value and applies its result only if no
     * later load has started in the meantime.
     */
    private volatile int loadRequestId = 0;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating with a null parent means the root's layout_* attributes from the XML are not
        // applied.
        View rootView = inflater.inflate(R.layout.fragment_redeem_obtain_history, null);

        // 找出相對應的View
        mListView = (ListView) rootView.findViewById(R.id.lv_redeem_obtain_history_separented);
        ll_have_info = (LinearLayout) rootView.findViewById(R.id.ll_redeem_obtain_history_have_info);
        tv_none_info = (TextView) rootView.findViewById(R.id.tv_redeem_obtain_history_none_info);
        tv_choose_month = (TextView) rootView.findViewById(R.id.tv_redeem_obtain_history_choose_month);

        LinearLayout bt_forward_month = (LinearLayout) rootView.findViewById(R.id.bt_redeem_obtain_history_forward_month);
        LinearLayout bt_backward_month = (LinearLayout) rootView.findViewById(R.id.bt_redeem_obtain_history_backward_month);

        // Both buttons share one listener class, which branches on the clicked view's id.
        bt_forward_month.setOnClickListener(new MyOnClickListener());
        bt_backward_month.setOnClickListener(new MyOnClickListener());

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Nulling views lets a late worker result find null and skip, since the UI runnable and
        // the handler both check these fields before use.
        ll_have_info = null;
        tv_deadline = null;
        tv_none_info = null;
        tv_point = null;
        mListView = null;
        mContext = null;
        mActivity = null;
        theChosenMonth = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mContext == null)
            mContext = this.getContext();

        if (mActivity == null)
            mActivity = this.getActivity();

        // Re-enables loads that onStop blocked.
        isFragmentNotStop = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Only a load thread that has not yet reached its first check will return early; one
        // already running still finishes.
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
            mContext = this.getContext();

        if (mActivity == null)
            mActivity = this.getActivity();

        // Starts in the "has data" state; the handler switches to the no-data text only if the
        // load reports nothing.
        if (ll_have_info.getVisibility() != View.VISIBLE)
            ll_have_info.setVisibility(View.VISIBLE);

        if (tv_none_info.getVisibility() != View.GONE)
            tv_none_info.setVisibility(View.GONE);

        ViewControl.setPageName_id(mContext, R.string.text_redeem_obtain_history_title_name);

        if (CheckUtils.checkInternetConnection(mContext))
        {
            // mContext is cast to Activity here, so this fragment must be hosted directly in an
            // Activity.
            if (progressDialog == null && !((Activity) mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);

            // 載入List資料
            initListData();
        }
        else
        {
            // Without a connection no load is started; the dialog cannot be dismissed and its only
            // button pops the fragment back stack through GlobalData.fm.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 返回上一頁
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * 初始化List
     */
    private void initListData()
    {
        // PeriodType.DO_NOTHING is passed instead of the forward/backward values the buttons use,
        // so the month is normalized without being moved.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());

        if (tv_choose_month == null) return;

        tv_choose_month.setText(theChosenMonth);

        // The label keeps the full theChosenMonth text, while the request gets only
        // getPureCurrentMonth of it, converted by transferMonthROCToDC.
        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
    }

    /**
     * 載入List資料
     */
    private void loadListData(final String which_month)
    {
        // Example: opening the page starts load 1; a forward click before it returns starts load
        // 2, so when load 1's result arrives loadRequestId is 2 and load 1 returns without
        // touching the list.
        final int requestId = ++loadRequestId;
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                if (!isFragmentNotStop)
                    return;

                try
                {
                    if (mContext == null) return;

                    // The dialog must be created on the UI thread, so creation is posted; it may
                    // run after this thread has moved on.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null && !((Activity) mContext).isFinishing())
                                progressDialog = ViewControl.setLoadingDialog(mContext);
                        }
                    });

                    // The stored login password and card number are sent with the request.
                    String memPwd = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);

                    String cardNum = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    // 取得所選擇錢包的 id
                    String which_id = "";
                    // The wallet id stays empty when there are no arguments or the wallet's id is
                    // null or empty.
                    Bundle bundle = getArguments();
                    if (bundle != null)
                    {
                        Wallet wa = (Wallet) bundle.get("wallet");
                        String select_dialog_id = wa.getId();
                        if (select_dialog_id != null && !select_dialog_id.equals(""))
                            which_id = select_dialog_id;
                    }

                    // get() blocks this worker thread until the task returns; its
                    // InterruptedException and ExecutionException are caught below.
                    ArrayList<RedeemObtainHistoryItem> RedeemObtainHistoryList = (ArrayList<RedeemObtainHistoryItem>) new RedeemObtainHistoryAsync(mContext, cardNum, memPwd, which_month, which_id)
                            .execute().get();
                    // A stale result returns here without dismissing the dialog or resetting the
                    // stop flag; the newer load is left to do both.
                    if (requestId != loadRequestId) return;

                    // 取得回傳值即可更新UI及ListView
                    if (RedeemObtainHistoryList != null && RedeemObtainHistoryList.size() > 0)
                    {
                        RedeemObtainHistoryListAdapter adapter = new RedeemObtainHistoryListAdapter(mContext, false);

                        if (RedeemObtainHistoryList.size() > 0)
                        {
                            // Each record becomes one map whose five keys name the values bound to
                            // the row layout below.
                            List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();

                            for (int i = 0; i < RedeemObtainHistoryList.size(); i++)
                            {
                                Map<String, String> listItem = new HashMap<String, String>();

                                // 日期時間格式處理
                                String RedeemObtainHistoryTransDate = StringParser.getDateFormatOnlyMMDD(RedeemObtainHistoryList.get(i).getT556702());

                                String RedeemObtainHistoryTransTime = StringParser.getTimeFormat(RedeemObtainHistoryList.get(i).getT556703());

                                String RedeemObtainHistoryCounterName = RedeemObtainHistoryList.get(i).getT556705();

                                String RedeemObtainHistoryAmount = RedeemObtainHistoryList.get(i).getT556708();

                                String RedeemObtainHistoryBankName = RedeemObtainHistoryList.get(i).getT556720();

                                // The raw amount string is replaced with the
                                // StringParser.getThousandCount form before it is put in the map.
                                RedeemObtainHistoryAmount = StringParser.getThousandCount(RedeemObtainHistoryAmount);

                                listItem.put("trans_date", RedeemObtainHistoryTransDate);
                                listItem.put("trans_time", RedeemObtainHistoryTransTime);
                                listItem.put("counter_name", RedeemObtainHistoryCounterName);
                                listItem.put("amount", RedeemObtainHistoryAmount);
                                listItem.put("bank_name", RedeemObtainHistoryBankName);

                                listItems.add(listItem);
                            }
                            // froms and tos pair by index, e.g. "counter_name" fills
                            // tv_redeem_obtain_history_shop_name and "amount" fills
                            // tv_redeem_obtain_history_invoice_amount.
                            String[] froms = new String[]{"trans_date", "trans_time",
                                    "counter_name", "bank_name", "amount"};
                            int[] tos = new int[]{R.id.tv_redeem_obtain_history_trans_date, R.id.tv_redeem_obtain_history_trans_time, R.id.tv_redeem_obtain_history_shop_name,
                                    R.id.tv_redeem_obtain_history_bank_name, R.id.tv_redeem_obtain_history_invoice_amount};

                            SimpleAdapter mAdapter = new SimpleAdapter(mContext, listItems, R.layout.item_redeem_obtain_history_content, froms, tos);

                            // All rows go into a single section with an empty title.
                            adapter.addSection("", mAdapter);

                            // mActivity is null after onDestroy, so a result arriving then is
                            // dropped.
                            if (mActivity == null) return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Set Adapter
                                    if (mListView == null || requestId != loadRequestId) return;
                                    mListView.setAdapter(adapter);
                                    // 更新UI
                                    handler.sendEmptyMessage(2);
                                }
                            });
                        }
                        // 沒資料
                        else if (RedeemObtainHistoryList.size() == 0)
                            handler.sendEmptyMessage(1);

                        // 關閉ProgressDialog
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                    else
                    {
                        // 沒資料
                        handler.sendEmptyMessage(1);

                        // 關閉ProgressDialog
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                }
                catch (InterruptedException | ExecutionException e)
                {
                    e.printStackTrace();

                    // 沒資料
                    handler.sendEmptyMessage(1);

                    // 關閉ProgressDialog
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    // 沒資料
                    handler.sendEmptyMessage(1);

                    // 關閉ProgressDialog
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }

                // Resets the flag so the next load is not blocked by an onStop that happened
                // during this one.
                isFragmentNotStop = true;
            }
        }).start();
    }

    /**
     * Moves the chosen month by one period and reloads the list; rapid clicks each start a load,
     * and only the last one's result is shown.
     */
    public class MyOnClickListener implements View.OnClickListener
    {
        private MyOnClickListener() {}

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.bt_redeem_obtain_history_forward_month:       // 選擇的月份往後一個月
                    // Set before loading so the new thread passes its stop check.
                    isFragmentNotStop = true;

                    // GET_FORWARD_PERIOD moves the chosen month one month later; the returned text
                    // replaces theChosenMonth and the label.
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());

                    if (tv_choose_month == null) return;

                    tv_choose_month.setText(theChosenMonth);

                    // 載入List資料
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));

                    break;
                case R.id.bt_redeem_obtain_history_backward_month:      // 選擇的月份往前一個月
                    isFragmentNotStop = true;

                    // GET_BACKWARD_PERIOD moves the chosen month one month earlier, mirroring the
                    // forward case.
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());

                    if (tv_choose_month == null) return;

                    tv_choose_month.setText(theChosenMonth);

                    // 載入List資料
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));

                    break;
            }
        }
    }

    /**
     * Created with no Looper, so messages are handled on the thread that constructs the fragment.
     * Message 1 means no data and 2 means data; both close the loading dialog and switch
     * ll_have_info and tv_none_info.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Runs on the UI thread after any posted dialog creation, so the dialog is found here.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Any value other than 1 or 2 only closes the dialog and leaves the visibility
            // unchanged.
            switch (msg.what)
            {
                case 1: // 沒資料

                    // Null checks cover messages that arrive after onDestroy cleared the views.
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.GONE)  // 將 ll_have_info 設隱形
                        ll_have_info.setVisibility(View.GONE);

                    if (tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE)
                        tv_none_info.setVisibility(View.VISIBLE);
                    break;

                case 2: // 有資料

                    if (tv_none_info != null && tv_none_info.getVisibility() != View.GONE)
                        tv_none_info.setVisibility(View.GONE);

                    if (ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE)  // 將 ll_have_info 設可見
                        ll_have_info.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
}
