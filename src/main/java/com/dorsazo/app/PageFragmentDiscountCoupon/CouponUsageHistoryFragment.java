/*
 * Shows a member's coupon usage records for one chosen month and lets the user step that month
 * forward or backward. Each load runs on a new worker thread: it reads the card number and
 * password from shared preferences, waits for CouponUsageHistoryAsync, turns each record into a
 * four-column row and posts the adapter to the UI thread. The outcome reaches the Handler as
 * message 1 (no data) or 2 (data), which closes the loading dialog and toggles between the list
 * container and the "no info" text. isFragmentNotStop and the lifecycle callbacks decide whether a
 * queued load may still run, and onDestroy clears the view and context fields that the worker
 * thread checks before using them.
 */
package com.dorsazo.app.PageFragmentDiscountCoupon;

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

import com.dorsazo.app.Adapter.CouponUsageHistoryListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.CouponUsageHistoryItem;
import com.dorsazo.app.PageFragmentReceiptDetail.PeriodType;
import com.dorsazo.app.PostAsync.CouponUsageHistoryAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class CouponUsageHistoryFragment extends BaseFragment {
    private ListView mListView;
    private Context mContext;
    private Activity mActivity;
    private LinearLayout ll_have_info;
    private TextView tv_deadline;
    private TextView tv_none_info;
    private TextView tv_point;
    private TextView tv_choose_month;
    /**
     * Starts empty; StringParser.getChooseMonth derives every later value from the previous one,
     * so this string is the only record of which month is shown.
     */
    private String theChosenMonth = "";
    /**
     * Created lazily on the UI thread and closed in onStop, in the Handler or by the worker; it is
     * set back to null after each dismiss so that a new dialog can be made.
     */
    private ProgressDialog progressDialog;
    /**
     * Cleared in onStop and checked once at the start of each worker run, so a load that starts
     * after the fragment has stopped does nothing.
     */
    private boolean isFragmentNotStop = true;
    /**
     * Handles both month buttons; the view id selects the period value passed to getChooseMonth.
     */
    public class MyOnClickListener implements View.OnClickListener{
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bt_coupon_usage_history_forward_month:
                    isFragmentNotStop = true;
                    // theChosenMonth is updated before the null check below, so the chosen month
                    // moves even when the label is gone and no load follows.
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if(tv_choose_month==null){
                        return;
                    }
                    tv_choose_month.setText(theChosenMonth);
                    // The label text is reduced by getPureCurrentMonth and converted by
                    // transferMonthROCToDC, and the result is the month argument sent with the
                    // request.
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;
                case R.id.bt_coupon_usage_history_backward_month:
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if(tv_choose_month==null){
                        return;
                    }
                    tv_choose_month.setText(theChosenMonth);
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the container's layout params are not
        // applied to the root view.
        View view = inflater.inflate(R.layout.fragment_coupon_usage_history, null);
        mListView = (ListView) (view.findViewById(R.id.lv_coupon_usage_history_separented));
        ll_have_info = (LinearLayout) (view.findViewById(R.id.ll_coupon_usage_history_have_info));
        tv_none_info = view.findViewById(R.id.tv_coupon_usage_history_none_info);
        tv_choose_month = view.findViewById(R.id.tv_coupon_usage_history_choose_month);
        LinearLayout bt_forward = view.findViewById(R.id.bt_coupon_usage_history_forward_month);
        LinearLayout bt_backward = view.findViewById(R.id.bt_coupon_usage_history_backward_month);
        // Each button gets its own listener instance; the private constructor keeps instances
        // inside this fragment.
        bt_forward.setOnClickListener(new MyOnClickListener());
        bt_backward.setOnClickListener(new MyOnClickListener());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These fields are nulled so a worker thread that finishes late stops at its mContext,
        // mActivity or mListView null checks.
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
        // The context and activity are filled only when missing, so the references taken in
        // onViewCreated are kept.
        if(mContext==null)
            mContext = getContext();
        if(mActivity==null)
            mActivity = getActivity();
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Any load thread started after this point returns at once until onResume or a month click
        // sets the flag again.
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext==null)
            mContext = getContext();
        if(mActivity==null)
            mActivity = getActivity();
        // Shows the list container before loading; the Handler hides it again if the result is
        // empty.
        if(ll_have_info.getVisibility()!=View.VISIBLE)
            ll_have_info.setVisibility(View.VISIBLE);
        if(tv_none_info.getVisibility()!=View.GONE)
            tv_none_info.setVisibility(View.GONE);
        if(CheckUtils.checkInternetConnection(mContext)){
            // The cast requires the context to be an Activity; no dialog is made while it is
            // finishing.
            if(progressDialog == null && !((Activity)mContext).isFinishing()){
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            initListData();
        }
        else{
            // Without a connection no load starts, and the dialog cannot be cancelled, so the user
            // must confirm it, which pops the back stack of GlobalData.fm.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }})
                    .setCancelable(false)
                    .show();
        }

    }

    private void initListData() {
        // DO_NOTHING keeps the period unchanged, so the first load uses whatever getChooseMonth
        // gives for the current theChosenMonth, which is the empty string on first entry.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());
        if(tv_choose_month==null){
            return;
        }
        tv_choose_month.setText(theChosenMonth);
        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth)));
    }
    /**
     * Runs the network call off the UI thread, because the call below waits for its result; every
     * UI change is posted back through runOnUiThread or the Handler.
     */
    private void loadListData(final String month) {

        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // When this is false the thread exits without touching isFragmentNotStop, so the
                // flag stays cleared.
                if(isFragmentNotStop){
                    try {
                        if(mContext==null)
                            return;
                        // A dialog is posted only if none exists, so the one made in onViewCreated
                        // is reused on the first load.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(progressDialog == null && !((Activity)mContext).isFinishing()){
                                    progressDialog = ViewControl.setLoadingDialog(mContext);
                                }
                            }
                        });

                        // The card number and password are sent with the month; get() on the call
                        // below blocks this thread until the list or an exception arrives.
                        String memberPW = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String membercard_No = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        //CouponUsageHistoryAsync
                        List<CouponUsageHistoryItem> couponUsageHistory = new CouponUsageHistoryAsync(mContext, membercard_No, memberPW, month).execute().get();
                        // Both a null list and an empty list fall through to message 1.
                        if (couponUsageHistory != null && couponUsageHistory.size() > 0) {
                            //Adapter
                            CouponUsageHistoryListAdapter adapter = new CouponUsageHistoryListAdapter(mContext);
                            if (couponUsageHistory.size() > 0) {
                                List<Map<String, String>> listData = new ArrayList<>();
                                for (int i = 0; i < couponUsageHistory.size(); i++) {
                                    Map<String, String> map = new HashMap<>();
                                    // getT554931 is split by position: characters 0–7 become
                                    // trans_date and 8–13 become trans_time. A 16-character value
                                    // keeps its first 14 characters, and a 13-character value
                                    // keeps the zero defaults.
                                    String tmpSrc = couponUsageHistory.get(i).getT554931();
                                    // The defaults have the same lengths as the two slices, so the
                                    // formatters always get 8 and 6 characters.
                                    String trans_date = "00000000";
                                    String trans_time = "000000";
                                    if(tmpSrc!=null && !tmpSrc.equals("") && tmpSrc.length()>=14){
                                        trans_date = tmpSrc.substring(0, 8);
                                        trans_time = tmpSrc.substring(8, 14);
                                    }
                                    trans_date = StringParser.getDateFormatOnlyMMDD(trans_date);
                                    trans_time = StringParser.getTimeFormat(trans_time);
                                    String position = couponUsageHistory.get(i).getT554937();
                                    String coupon_name = couponUsageHistory.get(i).getT554913();

                                    // These keys must match the from array below, because
                                    // SimpleAdapter finds the row values by key.
                                    map.put("trans_date", trans_date);
                                    map.put("trans_time", trans_time);
                                    map.put("position", position);
                                    map.put("coupon_name", coupon_name);
                                    listData.add(map);
                                }
                                // from and to are paired by index, so the first key fills the
                                // trans_date view, and so on for all four.
                                String[] from = {"trans_date", "trans_time", "position", "coupon_name"};
                                int[] to = {R.id.tv_coupon_usage_history_trans_date,
                                        R.id.tv_coupon_usage_history_trans_time,
                                        R.id.tv_coupon_usage_history_position,
                                        R.id.tv_coupon_usage_history_coupon_name};
                                SimpleAdapter sampleAdapterRight = new SimpleAdapter(mContext, listData, R.layout.item_coupon_usage_history_content, from, to);
                                // All rows go into one section with an empty header.
                                adapter.addSection("", sampleAdapterRight);
                                // Returns when the activity reference was cleared by onDestroy
                                // while the request was running; the dialog is then left as it is.
                                if(mActivity==null)
                                    return;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The list view may have been nulled by onDestroy between
                                        // posting and running.
                                        if(mListView == null)
                                            return;
                                        mListView.setAdapter(adapter);
                                        // Message 2 is sent only after the adapter is set, so the
                                        // list becomes visible already filled.
                                        handler.sendEmptyMessage(2);
                                    }
                                });

                            } else if (couponUsageHistory.size() == 0) {
                                handler.sendEmptyMessage(1);
                            }
                            if(progressDialog != null){
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } else {
                            handler.sendEmptyMessage(1);
                            if(progressDialog != null){
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        // Any failure, including an interrupted or failed wait, ends in message 1,
                        // and the Handler then closes the dialog and shows the "no info" text.
                        e.printStackTrace();
                        handler.sendEmptyMessage(1);
                    } catch (Exception e){
                        e.printStackTrace();
                        handler.sendEmptyMessage(1);
                    }
                    // Runs after both success and failure and re-arms the flag for the next load.
                    isFragmentNotStop = true;
                }
            }
        });
        myThread.start();
    }

    //顯示用
    private Handler handler = new Handler() {
        // Closes any open loading dialog before applying the result, so both outcomes end the
        // loading state.
        @Override
        public void handleMessage(Message msg) {
            // Runs on the UI thread after any posted dialog creation, so the dialog is found here.
            if(progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Each branch changes visibility only when it differs and skips views that onDestroy
            // has nulled.
            switch (msg.what) {
                case 1://無資訊
                    if(ll_have_info != null && ll_have_info.getVisibility()!=View.GONE){
                        ll_have_info.setVisibility(View.GONE);
                    }
                    if(tv_none_info!=null && tv_none_info.getVisibility()!=View.VISIBLE){
                        tv_none_info.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2://有資訊
                    if(tv_none_info!= null && tv_none_info.getVisibility()!= View.GONE){
                        tv_none_info.setVisibility(View.GONE);
                    }
                    if(ll_have_info!=null && ll_have_info.getVisibility()!=View.VISIBLE){
                        ll_have_info.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };
}
