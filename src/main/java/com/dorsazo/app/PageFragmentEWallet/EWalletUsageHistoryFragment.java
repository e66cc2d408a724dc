/*
 * Shows a member's e-wallet usage history for one chosen month and lets the user step between
 * months. When the view is created with a network connection, it works out the month label and
 * starts a load; the forward and backward buttons shift the month and start another load. Each
 * load runs on its own thread, fetches items through EWalletUsageHistoryAsync with the stored card
 * number and password, builds a sectioned list adapter and posts it to the UI thread. A generation
 * counter decides which load updates the display, and a Handler switches between the list layout
 * and the empty-info text.
 */
package com.dorsazo.app.PageFragmentEWallet;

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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.EWalletUsageHistoryListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.RedeemUsageHistoryItem;
import com.dorsazo.app.PageFragmentReceiptDetail.PeriodType;
import com.dorsazo.app.PostAsync.EWalletUsageHistoryAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class EWalletUsageHistoryFragment extends BaseFragment {

    /**
     * Container that holds the list; the handler shows either it or tv_none_info, never both.
     */
    private LinearLayout ll_have_info;
    private TextView tv_deadline;
    private TextView tv_none_info;
    private TextView tv_point;

    /**
     * Month label shown in tv_choose_month; it starts empty, StringParser.getChooseMonth derives
     * each new value from the previous one, and onDestroy sets it to null.
     */
    private String theChosenMonth = "";

    /**
     * Items behind the rows on screen; only the UI-thread step of the latest load replaces it, so
     * the row index used on click matches what is displayed.
     */
    private ArrayList<RedeemUsageHistoryItem> ewalletUsageHistoryData = new ArrayList<>();

    private TextView tv_choose_month;
    private Context mContext;
    private Activity mActivity;
    private ProgressDialog progressDialog;

    private ListView mListView;

    private boolean isFragmentNotStop = true;

    /**
     * Incremented on the UI thread by each loadListData call and read by the load threads, hence
     * volatile. Example: two quick month taps start loads 1 and 2; if load 1 finishes last it sees
     * 1 != 2 and leaves the display alone.
     */
    private volatile int loadGeneration = 0;

    /**
     * Bound to the Looper of the thread that creates the fragment, so load threads can post
     * visibility changes here; message 1 shows the empty text, message 2 shows the list.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // Views are nulled in onDestroy, and a message can still arrive after that, so
                    // each view is checked before use.
                    if (ll_have_info != null && ll_have_info.getVisibility()!= View.GONE)
                    {
                        ll_have_info.setVisibility(View.GONE);
                    }
                    if (tv_none_info != null && tv_none_info.getVisibility()!= View.VISIBLE)
                    {
                        tv_none_info.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    if (tv_none_info != null && tv_none_info.getVisibility()!= View.GONE)
                    {
                        tv_none_info.setVisibility(View.GONE);
                    }
                    if (ll_have_info != null && ll_have_info.getVisibility()!= View.VISIBLE)
                    {
                        ll_have_info.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ewallet_usage_history, null);
        mListView = (ListView) view.findViewById(R.id.lv_ewallet_usage_history_separented);
        ll_have_info = (LinearLayout) view.findViewById(R.id.ll_ewallet_usage_history_have_info);
        tv_none_info = (TextView) view.findViewById(R.id.tv_ewallet_usage_history_none_info);
        tv_choose_month = (TextView) view.findViewById(R.id.tv_ewallet_usage_history_choose_month);

        // Both month buttons share one listener class, which tells them apart by view id.
        LinearLayout bt_forward_month = (LinearLayout) view.findViewById(R.id.bt_ewallet_usage_history_forward_month);
        LinearLayout bt_backward_month = (LinearLayout) view.findViewById(R.id.bt_ewallet_usage_history_backward_month);
        bt_forward_month.setOnClickListener(new MyOnClickListener());
        bt_backward_month.setOnClickListener(new MyOnClickListener());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these references makes late callbacks from running loads find null and return
        // instead of touching a destroyed view.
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

        // The load thread reads mContext and mActivity from these fields, so they are cached here
        // as well as in onViewCreated.
        if (mContext==null)
        {
            mContext = getContext();
        }

        if (mActivity==null)
        {
            mActivity = getActivity();
        }

        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Setting the field to null after dismissing lets the next load create a fresh dialog.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext==null)
        {
            mContext = getContext();
        }

        if (mActivity==null)
        {
            mActivity = getActivity();
        }

        // The list layout is shown while loading; a load that returns nothing or fails switches to
        // the empty text.
        if (ll_have_info.getVisibility()!= View.VISIBLE)
        {
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if (tv_none_info.getVisibility()!= View.GONE)
        {
            tv_none_info.setVisibility(View.GONE);
        }

        if (CheckUtils.checkInternetConnection(mContext))
        {
            // The cast assumes the context is an Activity; no dialog is shown on an activity that
            // is finishing.
            if (progressDialog == null && !((Activity) mContext).isFinishing())
            {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            initListData();
        }
        else
        {
            // Without a connection no load starts; the dialog cannot be cancelled, so its only way
            // out is the button, which pops the back stack.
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

    private void initListData() {
        // DO_NOTHING derives the label from the current value without moving it to another month.
        theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.DO_NOTHING.getValue());

        if (tv_choose_month == null) {
            return;
        }

        tv_choose_month.setText(theChosenMonth);
        // The label is reduced to a pure month and converted before loading, the same two steps
        // the month buttons use.
        String plusMonth = StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(theChosenMonth));
        loadListData(plusMonth);
    }

    /**
     * MMDDYYYY is the converted month string. Every call starts a new thread, so rapid month
     * changes can run several loads at once. The most recently started one decides what is shown.
     */
    private void loadListData(final String MMDDYYYY) {
        // Pre-increment, so the first load gets generation 1 and every later load a higher number.
        final int generation = ++loadGeneration;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // After onDestroy mContext is null and the thread ends without touching the
                    // UI.
                    if (mContext == null)
                    {
                        return;
                    }

                    // The dialog has to be created on the UI thread, so creation is posted there
                    // while this thread goes on to fetch.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                                progressDialog = ViewControl.setLoadingDialog(mContext);
                            }
                        }
                    });

                    String password = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String cardNum = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    // get() blocks this background thread until the task returns; it can throw
                    // InterruptedException or ExecutionException, which the catch blocks below
                    // handle.
                    final ArrayList<RedeemUsageHistoryItem> ewalletUsageHistoryData = (ArrayList<RedeemUsageHistoryItem>) new EWalletUsageHistoryAsync(mContext, cardNum,
                            password, MMDDYYYY).execute(new String[0]).get();

                    // A null or empty result goes to the else branch, which shows the empty text.
                    if (ewalletUsageHistoryData != null && ewalletUsageHistoryData.size() > 0)
                    {
                        // The adapter is built on this thread but attached to the list only on the
                        // UI thread.
                        final EWalletUsageHistoryListAdapter adapter = new EWalletUsageHistoryListAdapter(mContext);

                        if (ewalletUsageHistoryData.size() > 0)
                        {
                            List<Map<String, String>> listData = null;
                            String[] from = null;
                            int[] to = null;

                            listData = new ArrayList<>();
                            // Keys in from map by position to view ids in to: trans_date to the
                            // date view, trans_time to the time view, counter_name to the shop
                            // name view, amount to the invoice amount view.
                            from = new String[]{"trans_date", "trans_time", "counter_name", "amount"};
                            to = new int[]{R.id.tv_ewallet_usage_history_trans_date,
                                    R.id.tv_ewallet_usage_history_trans_time,
                                    R.id.tv_ewallet_usage_history_shop_name,
                                    R.id.tv_ewallet_usage_history_invoice_amount};

                            for (int x = 0; x < ewalletUsageHistoryData.size(); x++) {
                                Map<String, String> map = new HashMap<>();
                                String transDate = StringParser.getDateFormatOnlyMMDD(
                                        ewalletUsageHistoryData.get(x).getT556702());
                                String transTime = StringParser.getTimeFormat(
                                        ewalletUsageHistoryData.get(x).getT556703());
                                String shopName = ewalletUsageHistoryData.get(x).getT556705();
                                String amount = StringParser.getThousandCount(
                                        ewalletUsageHistoryData.get(x).getT556708());

                                // The string formatted by getThousandCount gets a leading "$"
                                // before display.
                                amount = "$" + amount;

                                map.put("trans_date", transDate);
                                map.put("trans_time", transTime);
                                map.put("counter_name", shopName);
                                map.put("amount", amount);
                                listData.add(map);
                            }

                            // A single section with an empty title; the item click listener
                            // subtracts one from the position because this section's header sits
                            // at position 0.
                            adapter.addSection("", new SimpleAdapter(
                                    mContext, listData,
                                    R.layout.item_ewallet_usage_history_content,
                                    from, to));


                            // mActivity is null after onDestroy, in which case nothing is posted.
                            if (mActivity == null) {
                                return;
                            }
                            else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A newer load or a destroyed view makes this result
                                        // stale, and the field, adapter and click listener stay as
                                        // they were.
                                        if (mListView == null || generation != loadGeneration)
                                        {
                                            return;
                                        }
                                        EWalletUsageHistoryFragment.this.ewalletUsageHistoryData = ewalletUsageHistoryData;
                                        mListView.setAdapter(adapter);
                                        mListView.setOnItemClickListener(new MyOnItemClickListener());
                                        // Message 2 hides the empty text and shows the list
                                        // layout.
                                        handler.sendEmptyMessage(2);
                                    }
                                });
                            }

                        }
                        else if (ewalletUsageHistoryData.size() == 0)
                        {
                            handler.sendEmptyMessage(1);
                        }

                        // The dialog is dismissed here whether or not this load is still the
                        // latest one.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                    else {
                        // An empty or null result shows the empty text only if no newer load has
                        // started.
                        if (generation == loadGeneration) {
                            handler.sendEmptyMessage(1);
                        }

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }


                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Interrupted, failed and any other errors all end in onLoadFailed, which
                    // treats them like an empty result.
                    onLoadFailed(generation);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    onLoadFailed(generation);
                } catch (Exception e) {
                    e.printStackTrace();
                    onLoadFailed(generation);
                }
                isFragmentNotStop = true;
            }
        });

        thread.start();
    }

    private void onLoadFailed(int generation) {
        // Same handling as an empty result: only the latest load switches to the empty text, and
        // the dialog is closed in every case.
        if (generation == loadGeneration) {
            handler.sendEmptyMessage(1);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shifts theChosenMonth one period forward or back, updates the label and starts a new load
     * for that month.
     */
    public class MyOnClickListener implements View.OnClickListener {

        private MyOnClickListener() {
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_ewallet_usage_history_forward_month:
                    isFragmentNotStop = true;
                    // The month is shifted before the null check, so the state moves even when the
                    // label view has been destroyed.
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if (tv_choose_month == null) {
                        return;
                    }
                    tv_choose_month.setText(theChosenMonth);
                    String plusMonth = StringParser.getPureCurrentMonth(theChosenMonth);
                    // Each tap starts another thread; overlapping loads from rapid taps are
                    // resolved by loadGeneration.
                    loadListData(StringParser.transferMonthROCToDC(plusMonth));
                    break;
                case R.id.bt_ewallet_usage_history_backward_month:
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if (tv_choose_month == null) {
                        return;
                    }
                    tv_choose_month.setText(theChosenMonth);
                    String minusMonth = StringParser.getPureCurrentMonth(theChosenMonth);
                    // Same conversion as the forward case, applied to the earlier month.
                    loadListData(StringParser.transferMonthROCToDC(minusMonth));
                    break;
            }
        }
    }

    /**
     * Opens the detail screen for the tapped history row.
     */
    public class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        private MyOnItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The first list row is the section header, so item data starts at position 1
            RedeemUsageHistoryItem item = ewalletUsageHistoryData.get(position-1);
            // putSerializable requires the item type to be Serializable; the item travels under
            // the key "EWalletUsageItemBundle".
            Bundle bundle = new Bundle();
            bundle.putSerializable("EWalletUsageItemBundle", item);
            // The bundle goes along with a new detail fragment through BaseFragment's
            // changeFragment.
            changeFragment(new EWalletUsageHistoryDetailFragment(), bundle);
        }
    }
}
