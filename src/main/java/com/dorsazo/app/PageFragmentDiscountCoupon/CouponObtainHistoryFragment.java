/*
 * Shows, month by month, the coupons a member has obtained. On view creation it checks
 * connectivity, shows a loading dialog and loads the starting month, and the backward and forward
 * buttons shift the chosen month and load again. Each load runs on its own thread, which blocks on
 * CouponObtainHistoryAsync, turns the items into rows of a SimpleAdapter held as one section of
 * CouponObtainHistoryListAdapter, and posts that adapter to the list on the UI thread.
 * loadRequestId drops results from loads overtaken by a newer one, and the handler swaps between
 * the list and the empty hint while closing the dialog.
 */
package com.dorsazo.app.PageFragmentDiscountCoupon;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.CouponObtainHistoryListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.CouponObtainHistoryItem;
import com.dorsazo.app.PageFragmentReceiptDetail.PeriodType;
import com.dorsazo.app.PostAsync.CouponObtainHistoryAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class CouponObtainHistoryFragment extends BaseFragment {

    /**
     * Starts empty and is replaced by StringParser.getChooseMonth on every load, which takes the
     * previous value plus a period type to produce the month to show.
     */
    private String theChosenMonth = "";

    private LinearLayout ll_have_info;
    private TextView tv_deadline;
    private TextView tv_point;
    private TextView tv_choose_month;
    private TextView tv_none_info;
    private ListView mListView;

    private Context mContext;
    private Activity mActivity;
    private ProgressDialog progressDialog;
    /**
     * Cleared in onStop and set again in onResume and by each month click; a load thread does its
     * work only if this is true when the thread starts.
     */
    private boolean isFragmentNotStop = true;
    /**
     * Each loadListData increments this and keeps its own copy, so only the newest load may touch
     * the list. Example: two quick backward clicks start loads 1 and 2; if load 1 returns last, 1
     * != 2 and its items are dropped.
     */
    private volatile int loadRequestId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both month buttons share one listener below, which tells them apart by view id.
        View inflate_view = inflater.inflate(R.layout.fragment_coupon_obtain_history, null);
        mListView = inflate_view.findViewById(R.id.lv_coupon_obtain_history_separented);
        ll_have_info = inflate_view.findViewById(R.id.ll_coupon_obtain_history_have_info);
        tv_none_info = inflate_view.findViewById(R.id.tv_coupon_obtain_history_none_info);
        tv_choose_month = inflate_view.findViewById(R.id.tv_coupon_obtain_history_choose_month);

        LinearLayout bt_forward_month = inflate_view.findViewById(R.id.bt_coupon_obtain_history_forward_month);
        LinearLayout bt_backward_month = inflate_view.findViewById(R.id.bt_coupon_obtain_history_backward_month);

        MyOnClickListener myOnClickListener = new MyOnClickListener();
        bt_forward_month.setOnClickListener(myOnClickListener);
        bt_backward_month.setOnClickListener(myOnClickListener);

        return inflate_view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Background work and the handler null-check these references before use, so a load that
        // finishes after destruction returns early instead of touching released views.
        ll_have_info = null;
        tv_deadline = null;
        tv_none_info = null;
        tv_point = null;
        mListView = null;
        mContext = null;
        mActivity = null;
        theChosenMonth = null;
        progressDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only fills the references when they are missing, such as on first resume; existing ones
        // are kept.
        if(mContext == null) {
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }

        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes the dialog so it does not outlive the visible fragment. A load thread that starts
        // after this skips its work, but one already past its check keeps running.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null) {
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }

        // Resets to the list layout with the empty hint hidden until a result decides which one
        // stays.
        if(ll_have_info.getVisibility() != View.VISIBLE)
            ll_have_info.setVisibility(View.VISIBLE);
        if(tv_none_info.getVisibility() != View.GONE)
            tv_none_info.setVisibility(View.GONE);

        // The cast requires the host context to be an Activity. A dialog made here stops the load
        // thread's posted runnable from making a second one, since it only creates one when the
        // field is null.
        if(CheckUtils.checkInternetConnection(mContext)){
            if(progressDialog == null && !((Activity) mContext).isFinishing()){
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            initListData();
        }else{
            // Offline case: the dialog cannot be dismissed without its button, which pops the back
            // stack through GlobalData.fm and leaves this screen without loading.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false)
                    .show();
        }
    }

    private void initListData() {
        // Uses the DO_NOTHING period type, where the click handlers use backward or forward, to
        // get the month shown on first load.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth,
                PeriodType.DO_NOTHING.getValue());
        // If the month view is gone, the month is still updated but no load starts.
        if(tv_choose_month == null) return;
        tv_choose_month.setText(theChosenMonth);

        // The displayed month is reduced by getPureCurrentMonth and converted by
        // transferMonthROCToDC to form the year-month sent with the request.
        loadListData( StringParser.transferMonthROCToDC(
                StringParser.getPureCurrentMonth(theChosenMonth)));
    }

    public class MyOnClickListener implements View.OnClickListener{

        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_coupon_obtain_history_backward_month:
                    // Sets the flag again so the load started below is not skipped by its thread.
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth,
                            PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if(tv_choose_month == null) return;
                    tv_choose_month.setText(theChosenMonth);
                    loadListData( StringParser.transferMonthROCToDC(
                            StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;

                case R.id.bt_coupon_obtain_history_forward_month:
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth,
                            PeriodType.GET_FORWARD_PERIOD.getValue());
                    if(tv_choose_month == null) return;
                    tv_choose_month.setText(theChosenMonth);
                    loadListData( StringParser.transferMonthROCToDC(
                            StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;
            }
        }
    }

    private void loadListData(String yearMonth){
        // Taken on the calling thread before the worker starts, so the worker compares against the
        // id of its own request.
        final int requestId = ++loadRequestId;
        Thread getCouponObtainHistoryListDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(isFragmentNotStop == true){
                    try{
                        if(mContext == null) return;
                        // Dialog creation is posted to the UI thread and runs later, while this
                        // thread goes on to read the credentials and send the request.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(progressDialog == null && !((Activity) mContext).isFinishing()){
                                    progressDialog = ViewControl.setLoadingDialog(mContext);
                                }
                            }
                        });
                        String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String cardNum = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        CouponObtainHistoryAsync lastReceiptAsync = new CouponObtainHistoryAsync(mContext, cardNum, loginPw, yearMonth);
                        // get() blocks this worker thread until the task ends; failures inside the
                        // task come back as ExecutionException and reach the catch blocks.
                        List<CouponObtainHistoryItem> receiptItems = lastReceiptAsync.execute().get();
                        // A newer load has started, so this result is discarded before any row is
                        // built.
                        if(requestId != loadRequestId) return;
                        if(receiptItems != null && receiptItems.size() > 0){
                            CouponObtainHistoryListAdapter adapter = new CouponObtainHistoryListAdapter(mContext);

                            if(receiptItems.size() > 0){
                                List<Map<String,String>> childData = new ArrayList<>();
                                Map<String,String> map ;
                                for(int g = 0; g < receiptItems.size(); g++ ) {
                                    map = new HashMap<String, String>();
                                    CouponObtainHistoryItem item = receiptItems.get(g);
                                    String t554930 = item.getT554930();
                                    // Zero-filled placeholders are used when the timestamp is
                                    // null, empty or shorter than 14 characters; otherwise
                                    // characters 0 to 7 form the date and 8 to 13 the time, and
                                    // anything past 14 is ignored.
                                    String date_temp = "00000000";
                                    String time_temp = "000000";
                                    if(t554930 != null && !t554930.equals("") && t554930.length() >= 14){
                                        date_temp = t554930.substring(0,8);
                                        time_temp = t554930.substring(8,14);
                                    }

                                    String trans_date = StringParser.getDateFormatOnlyMMDD(date_temp);
                                    String trans_time = StringParser.getTimeFormat(time_temp);
                                    String trans_pos = item.getT554937();
                                    String coupon_name = item.getT554913();
                                    map.put("trans_date", trans_date);
                                    map.put("trans_time", trans_time);
                                    map.put("position", trans_pos);
                                    map.put("coupon_name", coupon_name);
                                    childData.add(map);
                                }

                                // Keys and view ids pair up by position, so both arrays must keep
                                // the same order and length.
                                String[] from = new String[]{"trans_date", "trans_time", "position", "coupon_name"};
                                int[] to = new int[]{R.id.tv_coupon_obtain_history_trans_date,
                                        R.id.tv_coupon_obtain_history_trans_time, R.id.tv_coupon_obtain_history_position,
                                        R.id.tv_coupon_obtain_history_coupon_name};
                                SimpleAdapter gadapter = new SimpleAdapter(mContext, childData,
                                        R.layout.item_coupon_obtain_history_content, from, to);
                                // All rows go into one section with an empty header.
                                adapter.addSection("", gadapter);

                                // Null after onDestroy; returning here leaves the list untouched.
                                if(mActivity == null) return;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread because destruction or a
                                        // newer load may happen between posting and running.
                                        if(mListView == null || requestId != loadRequestId) return;
                                        mListView.setAdapter(adapter);
                                        // Message 2 makes the list visible and closes any dialog
                                        // created by the earlier posted runnable.
                                        handler.sendEmptyMessage(2);
                                    }
                                });
                            }else{
                                if(receiptItems.size() == 0){
                                    handler.sendEmptyMessage(1);
                                }
                            }
                            if(progressDialog != null){
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }else{
                            // A null or empty result is shown as the empty hint.
                            handler.sendEmptyMessage(1);
                            if(progressDialog != null){
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    }catch(InterruptedException e1){
                        e1.printStackTrace();
                        onLoadFailed();
                    }catch(ExecutionException e2) {
                        e2.printStackTrace();
                        onLoadFailed();
                    }catch (Exception e3){
                        e3.printStackTrace();
                        onLoadFailed();
                    }
                    isFragmentNotStop = true;
                }
            }
        });

        getCouponObtainHistoryListDataThread.start();
    }

    /**
     * Called from the worker thread; the message moves the layout change to the handler's thread,
     * and the dialog field is also cleared here.
     */
    private void onLoadFailed() {
        handler.sendEmptyMessage(1);
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // 1: no data, show the empty hint; 2: data loaded, show the list
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){

        // The handler is created with the fragment and its no-argument constructor binds it to
        // that thread's looper, so view changes happen there.
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Runs on the UI thread after any posted dialog creation, so the dialog is found here.
            if(progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Any what value other than 1 or 2 only closes the dialog and leaves the layout as it
            // is.
            switch(msg.what){
                // Empty result or failure: hide the list and show the hint. The null checks cover
                // messages that arrive after onDestroy.
                case 1:
                    if(ll_have_info != null && ll_have_info.getVisibility() != View.GONE)
                        ll_have_info.setVisibility(View.GONE);
                    if(tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE)
                        tv_none_info.setVisibility(View.VISIBLE);
                    break;

                // Rows are loaded: hide the hint and show the list.
                case 2:
                    if(tv_none_info != null && tv_none_info.getVisibility() != View.GONE)
                        tv_none_info.setVisibility(View.GONE);
                    if(ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE)
                        ll_have_info.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
}
