/*
 * Shows a month-by-month list of e-wallet obtain records and lets the user step to the next or
 * previous month or open one record's detail page. onViewCreated checks connectivity and calls
 * initListData, which sets the month label and calls loadListData. Forward/back clicks in
 * MyOnClickListener also call loadListData. loadListData runs the blocking request on a worker
 * thread, builds a sectioned adapter, and hands visibility changes to the UI thread through the
 * handler. loadGeneration is shared between these threads so that only the newest request may
 * update the list; progressDialog is also shared and is shown and dismissed from several threads
 * and lifecycle callbacks.
 */
package com.dorsazo.app.PageFragmentEWallet;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.EWalletObtainHistoryListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.RedeemUsageHistoryItem;
import com.dorsazo.app.PageFragmentReceiptDetail.PeriodType;
import com.dorsazo.app.PostAsync.EWalletObtainHistoryAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * A simple {@link Fragment} subclass.
 */
public class EWalletObtainHistoryFragment extends BaseFragment {
    private LinearLayout ll_have_info;
    private ProgressDialog progressDialog;
    private TextView tv_deadline, tv_none_info, tv_point, tv_choose_month;
    private ListView mListView;
    private Context mContext;
    private Activity mActivity;
    private String theChosenMonth = "";
    /**
     * Set to false in onStop and back to true on resume, on each month click, and at the end of a
     * load that runs to completion.
     */
    private boolean isFragmentNotStop = true;
    /**
     * Replaced as a whole by each accepted load result. MyOnItemClickListener reads items from it,
     * so it has to match the adapter currently on the list.
     */
    private ArrayList<RedeemUsageHistoryItem> ewalletObtainHistoryData = new ArrayList<>();
    /**
     * Each loadListData call increments this counter and keeps its own copy. A result is applied
     * only while the copy still equals the counter. Example: two quick forward clicks start loads
     * 1 and 2; if load 1 returns last, the counter is already 2, so its result is dropped. The
     * field is volatile so worker threads and the UI thread see the latest value.
     */
    private volatile int loadGeneration = 0;

    // handler, checking if there is no data.
    private Handler handler = new Handler() {
        // A Handler built with no Looper argument attaches to the thread that creates the
        // fragment, so worker threads can send messages here to change visibility on that thread.
        // Message 1 hides the list area and shows the empty text; message 2 does the reverse. Each
        // view is changed only when it is non-null and not already in the target state.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.GONE) {
                        ll_have_info.setVisibility(View.GONE);
                    }

                    if (tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE) {
                        tv_none_info.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.GONE) {
                        tv_none_info.setVisibility(View.GONE);
                    }

                    if (ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE) {
                        ll_have_info.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    public EWalletObtainHistoryFragment() {
        // Required empty public constructor
    }


    /*******************************************************************************************************************
     * View.OnClickListener
     *******************************************************************************************************************/
    // regist OnClickListener.
    public class MyOnClickListener implements View.OnClickListener {

        /**
         * Private, so only the enclosing fragment creates these listeners; the same class serves
         * both month buttons and onClick tells them apart by view id.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // 前往下一個月
                case R.id.bt_ewallet_obtain_history_forward_month:
                    isFragmentNotStop = true;
                    // Shifts the displayed month forward one period and stores it before the label
                    // check, so the stored month advances even when the method returns early.
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());

                    if (tv_choose_month == null) return;

                    tv_choose_month.setText(theChosenMonth);

                    // The label text goes through getPureCurrentMonth and then
                    // transferMonthROCToDC to produce the month argument the request expects.
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;

                // 後退上一個月
                case R.id.bt_ewallet_obtain_history_backward_month:
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());

                    if (tv_choose_month == null) return;

                    tv_choose_month.setText(theChosenMonth);

                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;
            }
        }

    }


    /*******************************************************************************************************************
     * AdapterView.OnItemClickListener
     *******************************************************************************************************************/
    public class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        private MyOnItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Subtracts one from the list position to get the data index, so list position 1 opens
            // item 0.
            RedeemUsageHistoryItem item = ewalletObtainHistoryData.get(position - 1);
            Bundle bundle = new Bundle();
            bundle.putSerializable("EWalletObtainItemBundle", item);

            // The selected record goes to the detail fragment as a Serializable under the key that
            // fragment reads.
            changeFragment(new EWalletObtainHistoryDetailFragment(), bundle);
        }

    }



    /*******************************************************************************************************************
     * Override Methods
     *******************************************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ewallet_obtain_history, null);

        mListView = (ListView) root.findViewById(R.id.lv_ewallet_obtain_history_separented);
        ll_have_info = (LinearLayout) root.findViewById(R.id.ll_ewallet_obtain_history_have_info);
        tv_none_info = (TextView) root.findViewById(R.id.tv_ewallet_obtain_history_none_info);
        tv_choose_month = (TextView) root.findViewById(R.id.tv_ewallet_obtain_history_choose_month);

        LinearLayout bt_forward = (LinearLayout) root.findViewById(R.id.bt_ewallet_obtain_history_forward_month);
        LinearLayout bt_backward = (LinearLayout) root.findViewById(R.id.bt_ewallet_obtain_history_backward_month);

        // The two month buttons are LinearLayouts with separate listener instances; onClick tells
        // them apart by view id.
        bt_forward.setOnClickListener(new MyOnClickListener());
        bt_backward.setOnClickListener(new MyOnClickListener());

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling these lets the worker thread notice teardown: it checks mContext before
        // starting, mActivity before posting, and mListView before setting the adapter.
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
    public void onResume() {
        super.onResume();
        // Context and activity are captured here and in onViewCreated only when null, so a worker
        // thread keeps using the same references.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Copies the field to a local before dismissing, because worker threads also write
        // progressDialog.
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
            progressDialog = null;
        }

        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        // Resets to the list-area state before each initial load, so the empty text appears only
        // after a load reports no data or fails.
        if(ll_have_info.getVisibility() != View.VISIBLE) {
            ll_have_info.setVisibility(View.VISIBLE);
        }

        if(tv_none_info.getVisibility() != View.GONE) {
            tv_none_info.setVisibility(View.GONE);
        }

        // The load starts only when CheckUtils reports a connection. Otherwise a non-cancelable
        // dialog appears whose only button pops the shared fragment manager's back stack and
        // leaves this page.
        if (CheckUtils.checkInternetConnection(mContext)) {
            // The loading dialog is created only when none exists and the host activity is not
            // finishing. loadListData reuses it instead of opening a second one.
            if (progressDialog == null && !((Activity) mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);

            initListData();
        } else {
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }

    }


    /*******************************************************************************************************************
     * Private Methods
     *******************************************************************************************************************/
    private void initListData() {
        // 取得選擇月份
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());

        // The label is set before loading, so a failed load still shows which month was requested.
        if (tv_choose_month == null) return;

        tv_choose_month.setText(theChosenMonth);

        // 西元年與月
        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
    }

    private void loadListData(final String month) {
        // Taken on the calling thread before the worker starts, so the order of clicks sets the
        // order of generations.
        final int generation = ++loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns if onDestroy has already cleared the context. This return, like the
                    // ones after it, also skips the flag reset at the end of run.
                    if (mContext == null) return;

                    // 顯示Loading
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dialog creation is posted to the UI thread because dialogs must be
                            // built there; the existing-dialog check avoids a second dialog.
                            if (progressDialog==null && !((Activity) mContext).isFinishing()) progressDialog = ViewControl.setLoadingDialog(mContext);
                        }
                    });

                    // The card number and login password come from shared preferences, with the
                    // SharedFunctions values passed to the two lookup methods.
                    String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    // URL連接
                    EWalletObtainHistoryAsync pa = new EWalletObtainHistoryAsync(mContext, cardNumber, memberLoginPw, month);

                    // get() blocks until the AsyncTask finishes, which is why this runs on its own
                    // Thread rather than on the UI thread. Any exception from the request lands in
                    // the catch blocks below, which close the dialog and show the "no data" text.
                    ArrayList<RedeemUsageHistoryItem> result = pa.execute().get();
                    // Drops this result if a newer load has started since, so a slow earlier month
                    // cannot overwrite a later one.
                    if (generation != loadGeneration) return;
                    ewalletObtainHistoryData = result;

                    if (ewalletObtainHistoryData != null && ewalletObtainHistoryData.size() > 0) {
                        EWalletObtainHistoryListAdapter mAdapter = new EWalletObtainHistoryListAdapter(mContext);

                        String theTitle = "";

                        int dataSize = ewalletObtainHistoryData.size();

                        if (dataSize > 0) {
                            List<Map<String, String>> dataList = new ArrayList<>();


                            // Turns each record into a map of four display strings: date as
                            // month/day, formatted time, name, and amount prefixed with a dollar
                            // sign.
                            for (int i = 0; i < dataSize; i++) {
                                Map<String, String> item = new HashMap<>();

                                String date = StringParser.getDateFormatOnlyMMDD(ewalletObtainHistoryData.get(i).getT556702());
                                String time = StringParser.getTimeFormat(ewalletObtainHistoryData.get(i).getT556703());

                                String name = ewalletObtainHistoryData.get(i).getT556705();
                                String amount = "$" + StringParser.getThousandCount(ewalletObtainHistoryData.get(i).getT556707());

                                item.put("trans_date", date);
                                item.put("trans_time", time);
                                item.put("counter_name", name);
                                item.put("amount", amount);
                                dataList.add(item);
                            }


                            String[] from = {"trans_date", "trans_time", "counter_name", "amount"};

                            // Matched to the keys in from by position, so the counter name is
                            // shown in the bank-type TextView and the amount in the invoice-amount
                            // TextView.
                            int[] to = {R.id.tv_ewallet_obtain_history_trans_date,
                                    R.id.tv_ewallet_obtain_history_trans_time,
                                    R.id.tv_ewallet_obtain_history_bank_type,
                                    R.id.tv_ewallet_obtain_history_invoice_amount};

                            SimpleAdapter mTSAdapter = new SimpleAdapter(
                                    mContext,
                                    dataList,
                                    R.layout.item_ewallet_obtain_history_content,
                                    from,
                                    to
                            );

                            // All rows go into one section with an empty title.
                            mAdapter.addSection(theTitle, mTSAdapter);

                            if(mActivity == null) return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The generation is checked again on the UI thread, since a
                                    // newer load may have started while this runnable was queued.
                                    if (mListView == null || generation != loadGeneration) return;

                                    mListView.setAdapter(mAdapter);
                                    mListView.setOnItemClickListener(new MyOnItemClickListener());

                                    // Message 2 switches the page from the empty text to the list
                                    // area once the adapter is set.
                                    handler.sendEmptyMessage(2);
                                }
                            });

                        } else if (ewalletObtainHistoryData.size() == 0) {
                            handler.sendEmptyMessage(1);
                        }


                        // Dismisses the loading dialog for a non-empty result after the UI update
                        // has been posted.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                    } else {
                        // A null or empty result shows the empty text and closes the dialog, the
                        // same as a failure.
                        handler.sendEmptyMessage(1);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    onLoadFailed();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    onLoadFailed();
                } catch (Exception e) {
                    e.printStackTrace();
                    onLoadFailed();
                }

                // Reached only after a completed load or a caught exception, not after the early
                // returns in the try block.
                isFragmentNotStop = true;
            }
        }).start();
    }

    /**
     * Called from the worker thread: the empty-text change goes through the handler, and the
     * dialog is dismissed through a local copy of the shared field.
     */
    private void onLoadFailed() {
        handler.sendEmptyMessage(1);
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
            progressDialog = null;
        }
    }

}
