/*
 * Shows the redeem usage history of one month for a wallet, and lets the user step between months.
 * onViewCreated checks connectivity, shows a loading dialog and calls initListData, which fixes
 * the month label and hands a converted date to loadListData. loadListData runs the query on a
 * worker thread, builds list rows and posts them to the UI thread. The handler then switches
 * between the list and the empty-state text, using code 1 for no data and 2 for data. The forward
 * and backward buttons shift theChosenMonth and reload. loadRequestId makes sure only the newest
 * request's result is shown.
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

import com.dorsazo.app.Adapter.RedeemUsageHistoryListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.RedeemUsageHistoryItem;
import com.dorsazo.app.PageFragmentReceiptDetail.PeriodType;
import com.dorsazo.app.PostAsync.RedeemUsageHistoryAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.custom_object.Wallet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * The arguments Bundle, when present, must carry a Wallet under the key "wallet", and its id
 * scopes the query. Without a bundle the query is sent with an empty wallet id.
 */
public class RedeemUsageHistoryFragment extends BaseFragment {

    private LinearLayout ll_have_info;
    private TextView tv_deadline;
    private TextView tv_point;
    private TextView tv_none_info;
    private TextView tv_choose_month;
    private ListView mListView;
    private ProgressDialog progressDialog;

    private Context mContext;
    private Activity mActivity;
    /**
     * Holds the month label shown in tv_choose_month. Each navigation step feeds it back into
     * StringParser.getChooseMonth, so it is the only record of which month is selected.
     */
    private String theChosenMonth = "";
    /**
     * onStop sets this to false, so a load thread that starts running afterwards returns before
     * fetching. onResume and each month button set it back to true.
     */
    private boolean isFragmentNotStop = true;
    /**
     * Incremented by every loadListData call on the UI thread and read by worker threads, hence
     * volatile. Example: two quick taps start requests 1 and 2. If request 1 finishes last, 1 !=
     * 2, so its stale month is discarded.
     */
    private volatile int loadRequestId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redeem_usage_history, null);

        mListView = (ListView) view.findViewById(R.id.lv_redeem_usage_history_separented);

        ll_have_info = (LinearLayout) view.findViewById(R.id.ll_redeem_usage_history_have_info);
        tv_none_info = (TextView) view.findViewById(R.id.tv_redeem_usage_history_none_info);

        tv_choose_month = view.findViewById(R.id.tv_redeem_usage_history_choose_month);
        LinearLayout bt_forward_month = view.findViewById(R.id.bt_redeem_usage_history_forward_month);
        LinearLayout bt_backward_month = view.findViewById(R.id.bt_redeem_usage_history_backward_month);
        // Each button gets its own listener instance, and onClick tells them apart by view id.
        bt_forward_month.setOnClickListener(new MyOnClickListener());
        bt_backward_month.setOnClickListener(new MyOnClickListener());

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The worker thread and its UI callbacks check mContext, mActivity and mListView for null
        // before use, so clearing them here stops late results from touching a destroyed view.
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
        // Refills the context and activity only when they are missing, then re-enables loading
        // that onStop turned off.
        if (mContext == null){
            mContext = getContext();
        }
        if (mActivity == null){
            mActivity = getActivity();
        }
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the loading dialog so it does not outlive the visible page.
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        isFragmentNotStop = false;
    }

    private void initListData(){
        // DO_NOTHING keeps the current month instead of stepping it, and turns the stored label
        // into the one to display.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());
        // If the view has not been created yet, nothing is shown and no load starts.
        if (tv_choose_month == null){
            return;
        }else {
            tv_choose_month.setText(theChosenMonth);
        }

        // The same two-step conversion is used by both month buttons: getPureCurrentMonth reduces
        // the label, then transferMonthROCToDC produces the date string sent in the request.
        String pureTempDate =StringParser.getPureCurrentMonth(theChosenMonth);
        String theTransferDate = StringParser.transferMonthROCToDC(pureTempDate);
        loadListData(theTransferDate);
    }

    private void loadListData(final String date){
        // Captured before the thread starts, so each thread knows which request it serves.
        final int requestId = ++loadRequestId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFragmentNotStop == false){
                    return;
                }
                try {
                    if (mContext == null){
                        return;
                    }
                    // Dialogs must be created on the UI thread, so creation is posted there. It
                    // may run after this thread has already continued to the query.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog == null && !((Activity)mContext).isFinishing()){
                                progressDialog = ViewControl.setLoadingDialog(mContext);
                            }
                        }
                    });
                    String u_id_password = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String rf_idno = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                    Wallet mWallet;
                    String wallet_id = "";
                    Bundle bundle = getArguments();
                    if (bundle != null){
                        mWallet = (Wallet) bundle.get("wallet");
                        wallet_id = mWallet.getId();
                        // A null wallet id is normalized to an empty string before the request.
                        if (wallet_id == null || wallet_id.equals("")){
                            wallet_id = "";
                        }
                    }
                    RedeemUsageHistoryAsync redeemUsageHistoryAsync = new RedeemUsageHistoryAsync(mContext,
                            rf_idno,
                            u_id_password,
                            date,
                            wallet_id);
                    // execute().get() blocks this worker thread until the async task finishes,
                    // which turns it into a synchronous call. An interrupt or a failure inside the
                    // task lands in the catch blocks, which show the no-data state.
                    ArrayList<RedeemUsageHistoryItem> mRedeemUsageHistoryItemArrayList = redeemUsageHistoryAsync.execute().get();
                    // Drops the result when a newer month was requested while this one was
                    // loading.
                    if (requestId != loadRequestId){
                        return;
                    }
                    if (mRedeemUsageHistoryItemArrayList != null){
                        if (mRedeemUsageHistoryItemArrayList.size() > 0){
                            // The section adapter receives a single section with an empty title
                            // that wraps the SimpleAdapter.
                            final RedeemUsageHistoryListAdapter adapter = new RedeemUsageHistoryListAdapter(mContext);
                            if (mRedeemUsageHistoryItemArrayList.size() > 0){
                                List<Map<String , Object>> data_first = new ArrayList<>();

                                // Each item becomes one row map: the date as MMDD, the formatted
                                // time, the shop name and a thousands-formatted amount. The keys
                                // match from_first.
                                for (int i = 0; i < mRedeemUsageHistoryItemArrayList.size(); i++){
                                    String date_str = "";
                                    String time_str = "";
                                    String shop_name = "";
                                    String invoice_amount = "";

                                    Map<String,Object> temp = new HashMap<>();
                                    date_str = StringParser.getDateFormatOnlyMMDD(mRedeemUsageHistoryItemArrayList.get(i).getT556702());
                                    time_str = StringParser.getTimeFormat (mRedeemUsageHistoryItemArrayList.get(i).getT556703());
                                    shop_name = mRedeemUsageHistoryItemArrayList.get(i).getT556705();
                                    invoice_amount = StringParser.getThousandCount(mRedeemUsageHistoryItemArrayList.get(i).getT556707());

                                    temp.put("trans_date", date_str);
                                    temp.put("trans_time", time_str);
                                    temp.put("counter_name", shop_name);
                                    temp.put("amount", invoice_amount);

                                    data_first.add(temp);
                                }

                                // from_first and to_first pair up by position: key i is bound to
                                // view id i in item_redeem_usage_history_content.
                                String[] from_first = new String[]{"trans_date", "trans_time", "counter_name", "amount"};
                                int [] to_first = new int[]{R.id.tv_redeem_usage_history_trans_date, R.id.tv_redeem_usage_history_trans_time, R.id.tv_redeem_usage_history_shop_name, R.id.tv_redeem_usage_history_invoice_amount};

                                SimpleAdapter firstAdapter = new SimpleAdapter(mContext, data_first, R.layout.item_redeem_usage_history_content, from_first, to_first);
                                adapter.addSection("", firstAdapter);

                                if (mActivity == null){
                                    return;
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread, because the view may
                                        // have been destroyed or a newer request started while the
                                        // task was being posted.
                                        if (mListView == null || requestId != loadRequestId){
                                            return;
                                        }
                                        mListView.setAdapter(adapter);
                                        // Code 2 reveals the list after the adapter is set.
                                        handler.sendEmptyMessage(2);
                                    }
                                });
                            }else if (mRedeemUsageHistoryItemArrayList.size() == 0){
                                handler.sendEmptyMessage(1);
                            }

                            if (progressDialog != null){
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }else { //No Data
                            // An empty result shows the no-data text through code 1.
                            handler.sendEmptyMessage(1);
                            if (progressDialog != null){
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    }else {
                        //Not Info
                        handler.sendEmptyMessage(1);
                        if (progressDialog != null){
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }


                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Every failure path maps to the same no-data view as an empty result.
                    handler.sendEmptyMessage(1);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }catch (Exception e){
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }
                isFragmentNotStop = true;
            }
        }).start();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * messages sent from worker threads are handled on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Runs on the UI thread after any posted dialog creation, so the dialog is found here.
            if (progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Only codes 1 and 2 change visibility; any other code just dismisses the dialog.
            switch (msg.what){
                case 1: //No Redeem Usage History
                    if (ll_have_info != null && ll_have_info.getVisibility()!= View.GONE){
                        ll_have_info.setVisibility(View.GONE);
                    }
                    if (tv_none_info != null && tv_none_info.getVisibility()!= View.VISIBLE){
                        tv_none_info.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2: //Have Amount Detail.
                    if (tv_none_info != null && tv_none_info.getVisibility()!= View.GONE){
                        tv_none_info.setVisibility(View.GONE);
                    }
                    if (ll_have_info != null && ll_have_info.getVisibility()!= View.VISIBLE){
                        ll_have_info.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null){
            mContext = getContext();
        }
        if (mActivity == null){
            mActivity = getActivity();
        }

        // The page starts with the list visible and the empty-state text hidden until the first
        // result arrives.
        if (ll_have_info.getVisibility() != View.VISIBLE){
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if (tv_none_info.getVisibility() != View.GONE){
            tv_none_info.setVisibility(View.GONE);
        }

        //Set Head-Page-Name
        ViewControl.setPageName_id(mContext, R.string.text_redeem_usage_history_title_name);

        //Check Internet connection
        if (CheckUtils.checkInternetConnection(mContext)){
            // The cast assumes mContext is an Activity. The dialog appears before loading starts,
            // and the handler dismisses it.
            if (progressDialog == null && !((Activity)mContext).isFinishing()){
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            initListData();
        }else {
            // When offline, a non-cancelable dialog is shown, and its only button pops the back
            // stack through GlobalData.fm to leave the page.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();

        }
    }

    public class MyOnClickListener implements View.OnClickListener{
        /**
         * The private constructor limits creation to the enclosing fragment.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bt_redeem_usage_history_forward_month:
                    // Re-enables loading so that a tap made after onStop can still fetch.
                    isFragmentNotStop = true;
                    // GET_FORWARD_PERIOD steps the label one period forward. The label is then
                    // converted exactly as in initListData.
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if (tv_choose_month == null){
                        return;
                    }else {
                        tv_choose_month.setText(theChosenMonth);
                    }
                    String tempDateF =StringParser.getPureCurrentMonth(theChosenMonth);
                    String transferDateF = StringParser.transferMonthROCToDC(tempDateF);
                    loadListData(transferDateF);
                    break;
                case R.id.bt_redeem_usage_history_backward_month:
                    isFragmentNotStop = true;
                    // GET_BACKWARD_PERIOD steps the label one period back before the same
                    // conversion and reload.
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if (tv_choose_month == null){
                        return;
                    }else {
                        tv_choose_month.setText(theChosenMonth);
                    }
                    String tempDateB =StringParser.getPureCurrentMonth(theChosenMonth);
                    String transferDateB = StringParser.transferMonthROCToDC(tempDateB);
                    loadListData(transferDateB);
                    break;
            }
        }
    }
}
