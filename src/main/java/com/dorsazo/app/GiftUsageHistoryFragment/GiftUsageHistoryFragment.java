/*
 * Shows the signed-in member's gift usage records one month at a time, loading each month on a
 * background thread and switching between a list panel and an empty-state text. onViewCreated
 * checks connectivity and, if online, shows a loading dialog and calls initListData for the
 * starting month, while the forward and backward buttons shift theChosenMonth and call
 * loadListData again. loadListData reads the card number and login password from preferences,
 * fetches records through GiftUsageHistoryAsync, turns each record into a row map and posts the
 * adapter to the ListView. The outcome reaches handler as message 1 (no rows or failure) or 2
 * (list set), which clears the dialog and toggles visibility. theChosenMonth, progressDialog and
 * isFragmentNotStop are shared by the UI thread, the worker threads and the handler.
 */
package com.dorsazo.app.GiftUsageHistoryFragment;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.GiftUsageHistoryListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.GiftUsageHistoryItem;
import com.dorsazo.app.PageFragmentReceiptDetail.PeriodType;
import com.dorsazo.app.PostAsync.GiftUsageHistoryAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class GiftUsageHistoryFragment extends BaseFragment {
    /**
     * Filled from getContext and getActivity in onViewCreated or onResume, and cleared in
     * onDestroy; the worker returns early when mContext is null.
     */
    private Context mContext;
    private Activity mActivity;

    private ListView mListView;
    private LinearLayout ll_have_info;
    private TextView tv_deadline;
    private TextView tv_none_info;
    private TextView tv_point;
    /**
     * Every path that creates the loading dialog first checks this is null, and every path that
     * dismisses it sets it back to null, so at most one dialog is tracked at a time.
     */
    private ProgressDialog progressDialog;

    private TextView tv_choose_month;
    /**
     * Display text of the selected month; it starts empty, initListData derives the first value
     * from it, and each button derives the next or previous value from the current one.
     */
    private String theChosenMonth = "";

    /**
     * False from onStop until the next onResume or button click; a worker thread that finds it
     * false at its start returns without loading.
     */
    private boolean isFragmentNotStop = true;

    public GiftUsageHistoryFragment() {
        //Required
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        View rootView = inflater.inflate(R.layout.fragment_gift_usage_history, null);

        mListView = rootView.findViewById(R.id.lv_gift_usage_history_separented);
        ll_have_info = rootView.findViewById(R.id.ll_gift_usage_history_have_info);
        tv_none_info = rootView.findViewById(R.id.tv_gift_usage_history_none_info);
        tv_choose_month = rootView.findViewById(R.id.tv_gift_usage_history_choose_month);

        // Both buttons share one listener class, which tells them apart by view id.
        Button bt_forward = rootView.findViewById(R.id.bt_gift_usage_history_forward_month);
        Button bt_backward = rootView.findViewById(R.id.bt_gift_usage_history_backward_month);
        bt_forward.setOnClickListener(new MyOnClickListener());
        bt_backward.setOnClickListener(new MyOnClickListener());
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared on destroy; the null checks in the worker's UI runnable and in handler keep a
        // late result from touching these fields once they are null.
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
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // Lets loads run again after onStop turned them off.
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissed on stop so no dialog stays over a stopped fragment; clearing the field lets
        // the next load create a fresh one.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // Starts in the list state; message 1 from a load switches to the empty state.
        if (ll_have_info.getVisibility() != View.VISIBLE)
            ll_have_info.setVisibility(View.VISIBLE);
        if (tv_none_info.getVisibility() != View.GONE)
            tv_none_info.setVisibility(View.GONE);

        // When offline no load starts; the non-cancelable dialog's only button pops the back stack
        // through GlobalData.fm, leaving this screen.
        if (CheckUtils.checkInternetConnection(mContext)) {
            // The cast requires the fragment's context to be an Activity; the isFinishing check
            // keeps a dialog from being shown for an activity that is finishing.
            if (progressDialog == null && !((Activity) mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);

            initListData();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void initListData() {
        // Uses PeriodType.DO_NOTHING, where the buttons pass the forward or backward values; the
        // result both labels the header and feeds the request month.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());

        // Without the view, returns before updating the label or starting a load.
        if (tv_choose_month == null)
            return;
        tv_choose_month.setText(theChosenMonth);

        // The shown text goes through getPureCurrentMonth and then transferMonthROCToDC, and that
        // converted string is the month sent with the request; both buttons use the same chain.
        String currentMonth = StringParser.getPureCurrentMonth(theChosenMonth);
        String _56FTCurrentMonth = StringParser.transferMonthROCToDC(currentMonth);
        loadListData(_56FTCurrentMonth);
    }

    private void loadListData(String _56FTChosenMonth) {
        // Each call starts its own thread and none cancels an earlier one, so the list shown comes
        // from whichever thread posts last.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isFragmentNotStop)
                    return;

                try {
                    if (mContext == null)
                        return;

                    // Dialog creation is only queued on the UI thread here; the fetch below goes
                    // on without waiting for it.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null && !((Activity) mContext).isFinishing())
                                progressDialog = ViewControl.setLoadingDialog(mContext);
                        }
                    });

                    // Credentials are read from shared preferences on every load, with the
                    // SharedFunctions fields passed as the second argument.
                    String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    GiftUsageHistoryAsync loadHistory = new GiftUsageHistoryAsync(mContext, cardNumber, loginPw, _56FTChosenMonth);
                    // get() waits on this worker thread; the unchecked cast expects an ArrayList
                    // of GiftUsageHistoryItem, and the InterruptedException or ExecutionException
                    // that get() can throw lands in the catch that sends message 1.
                    @SuppressWarnings("unchecked")
                            ArrayList<GiftUsageHistoryItem> infoList = (ArrayList<GiftUsageHistoryItem>) loadHistory.execute().get();

                    // A null or empty result goes to the else branch, which sends message 1 to
                    // show the empty state.
                    if (infoList != null && infoList.size() > 0) {
                        GiftUsageHistoryListAdapter adapter = new GiftUsageHistoryListAdapter(mContext);

                        if (infoList.size() > 0) {
                            List<Map<String, String>> theList = new ArrayList<>();

                            // Each record becomes one map whose four keys match theKey below, so
                            // SimpleAdapter can bind them.
                            for (int i = 0; i < infoList.size(); i++) {
                                Map<String, String> theMap = new HashMap<>();

                                String t557908 = infoList.get(i).getT557909();  //交易日期

                                // These zero defaults stay when the value is null, empty or under
                                // 14 characters; "12345678901234" gives date "12345678" and time
                                // "901234", while a 12-character value keeps the defaults.
                                String date = "00000000";
                                String time = "000000";
                                if (t557908 != null && !t557908.equals("") && t557908.length() >= 14) {
                                    date = t557908.substring(0, 8);
                                    time = t557908.substring(8, 14);
                                }

                                String trans_date = StringParser.getDateFormatOnlyMMDD(date);
                                String trans_time = StringParser.getTimeFormat(time);
                                String gift_name = infoList.get(i).getT557904();
                                // The name from getT557904 is used as is; the quantity from
                                // getT557903 is formatted through getThousandCount.
                                String gift_qty = StringParser.getThousandCount(infoList.get(i).getT557903());

                                theMap.put("trans_date", trans_date);
                                theMap.put("trans_time", trans_time);
                                theMap.put("gift_name", gift_name);
                                theMap.put("gift_qty", gift_qty);

                                theList.add(theMap);
                            }

                            // Keys and ids pair by position: the value under the i-th key is
                            // written into the TextView with the i-th id in
                            // item_gift_usage_history_content.
                            String[] theKey = new String[]{"trans_date", "trans_time", "gift_name", "gift_qty"};
                            int[] theID = new int[]{R.id.tv_gift_usage_history_trans_date,
                                    R.id.tv_gift_usage_history_trans_time, R.id.tv_gift_usage_history_gift_name, R.id.tv_gift_usage_history_gift_qty};

                            SimpleAdapter sa1 = new SimpleAdapter(mContext, theList, R.layout.item_gift_usage_history_content, theKey, theID);

                            // All rows go into one section with an empty title.
                            adapter.addSection("", sa1);
                            if (mActivity == null)
                                return;

                            // setAdapter runs on the UI thread, and message 2 is sent only after
                            // it, so the list panel is shown once it has content.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListView == null)
                                        return;
                                    mListView.setAdapter(adapter);
                                    handler.sendEmptyMessage(2);
                                }
                            });

                        } else if (infoList.size() == 0) {
                            handler.sendEmptyMessage(1);
                        }
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } else {
                        handler.sendEmptyMessage(1);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }
                // Set back to true when the worker finishes, whatever the outcome.
                isFragmentNotStop = true;
            }
        }).start();
    }

    public class MyOnClickListener implements View.OnClickListener {
        /**
         * The private constructor means only this fragment creates listeners.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bt_gift_usage_history_forward_month:
                    // Re-enables loading in case onStop cleared the flag, shifts the month by
                    // GET_FORWARD_PERIOD, then reloads through the same conversion chain as
                    // initListData.
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if (tv_choose_month == null)
                        return;
                    tv_choose_month.setText(theChosenMonth);
                    String choose_month = StringParser.getPureCurrentMonth(theChosenMonth);
                    String _56TF = StringParser.transferMonthROCToDC(choose_month);
                    loadListData(_56TF);
                    break;
                case R.id.bt_gift_usage_history_backward_month:
                    // Same steps as the forward case, but shifting by GET_BACKWARD_PERIOD.
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if (tv_choose_month == null)
                        return;
                    tv_choose_month.setText(theChosenMonth);
                    String _choose_month = StringParser.getPureCurrentMonth(theChosenMonth);
                    String _56TBF = StringParser.transferMonthROCToDC(_choose_month);
                    loadListData(_56TBF);
                    break;
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs after the posted task that creates the loading dialog, so it is always dismissed.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (msg.what) {
                // No rows or a failure: hide the list panel and show the none-info text.
                case 1:
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.GONE)
                        ll_have_info.setVisibility(View.GONE);
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE)
                        tv_none_info.setVisibility(View.VISIBLE);
                    break;
                // The adapter was set: hide the none-info text and show the list panel.
                case 2:
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.GONE)
                        tv_none_info.setVisibility(View.GONE);
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE)
                        ll_have_info.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
}
