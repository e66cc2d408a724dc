/*
 * Shows the member's cash-coupon wallets in an expandable list that is fetched on a worker thread
 * once the view exists. onViewCreated resets the page to its content state. When a network
 * connection is found, it queues handler message 2 to show a loading dialog and starts
 * initExpList. The worker reads the saved card number and password, requests the wallet list, and
 * then either binds the list on the UI thread or posts message 1 to show the empty-state text. It
 * checks mContext, mActivity and expListView before using them because onDestroy nulls them, so a
 * fetch that ends after teardown stops early.
 */
package com.dorsazo.app.PageFragmentCashCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.CashCouponExpandableAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.CheckBalanceAmountAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.custom_object.Wallet;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class CashCouponFragment_BAK extends BaseFragment {
    /**
     * Set true in onResume and set false in onStop and when the worker thread reaches its end.
     */
    private boolean isFragmentNotStop = true;
    private ExpandableListView expListView;
    private CashCouponExpandableAdapter listAdapter;
    private LinearLayout ll_have_info;
    private TextView tv_info_null;
    private TextView tv_obtain;
    private TextView tv_usage;
    /**
     * Host references are filled in onViewCreated or onResume and cleared in onDestroy; the worker
     * reads them to decide whether to continue.
     */
    private Context mContext = null;
    private Activity mActivity = null;
    /**
     * Holds the loading dialog, or null when none is held; each dismiss checks for null and then
     * clears it, so it is dismissed at most once.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Tags stored on a group row's arrow ImageView to record which arrow icon it currently shows.
     */
    private final static int IMAGE_TAG_ARROW_DOWN = 0;
    private final static int IMAGE_TAG_ARROW_UP = 1;

    /**
     * Built without a Looper, so messages run on the thread that creates the fragment; the worker
     * posts here to change views. Message 1 switches to the empty state, message 2 opens the
     * loading dialog, and other codes are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    if (null != ll_have_info && ll_have_info.getVisibility() != View.GONE) {
                        ll_have_info.setVisibility(View.GONE);
                    }
                    if (null != tv_info_null && tv_info_null.getVisibility() != View.VISIBLE) {
                        tv_info_null.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    if (null == mContext) {
                        return;
                    }
                    // Skips creating a second dialog when one is already held, and skips when the
                    // host is finishing; the cast requires mContext to be an Activity.
                    if(null == progressDialog && !((Activity)mContext).isFinishing()) {
                        progressDialog = ViewControl.setLoadingDialog(mContext);
                    }
                    break;
            }
        }
    };

    /**
     * Sends taps on the obtain and usage labels to their history pages; any other view id does
     * nothing.
     */
    public class MyOnClickListener implements View.OnClickListener {

        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.tv_obtain:
                    changeFragment(new RedeemObtainHistoryFragment(), null);
                    break;
                case R.id.tv_usage:
                    changeFragment(new RedeemUsageHistoryFragment(), null);
                    break;
            }
        }
    }

    /**
     * Each call starts a new thread for the request and its result; view changes go back through
     * runOnUiThread or the handler.
     */
    private void initExpList(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null == mContext) {
                        return;
                    }
                    // The password and card number saved for the member are read from shared
                    // preferences and passed to the balance request.
                    String pw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String id = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                    // The result is cast unchecked to ArrayList<Wallet>; a null or empty list
                    // takes the else branch and shows the empty state.
                    final ArrayList<Wallet> walletList = (ArrayList<Wallet>) new CheckBalanceAmountAsync(mContext, id, pw, true, "").execute().get();

                    if (null != walletList && walletList.size() > 0) {
                        if (null == mActivity) {
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter is built first, so if onDestroy has already cleared
                                // expListView, the check below returns without binding it.
                                listAdapter = new CashCouponExpandableAdapter(mContext, walletList);
                                if (null == expListView) {
                                    return;
                                }
                                expListView.setAdapter(listAdapter);
                                // Each tap on a group header flips its arrow, and returning false
                                // lets the list still expand or collapse the group. For example,
                                // the first tap finds no tag, treats it as down, shows the up
                                // arrow and stores 1; the next tap reads 1, shows the down arrow
                                // and stores 0.
                                expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                    @Override
                                    public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                                        ImageView iv_arrow = (ImageView) view.findViewById(R.id.iv_cash_coupon_item_arrow);
                                        int currentTag = IMAGE_TAG_ARROW_DOWN;
                                        try {
                                            // Unboxing a missing tag throws NullPointerException,
                                            // which leaves currentTag at the down value.
                                            currentTag = (int) iv_arrow.getTag();
                                        } catch (NullPointerException e) {
                                            // no tag set yet: treated as arrow down
                                        }
                                        if (currentTag == IMAGE_TAG_ARROW_DOWN) {
                                            iv_arrow.setImageResource(R.drawable.ic_arrow_up);
                                            iv_arrow.setTag(IMAGE_TAG_ARROW_UP);
                                        } else if (currentTag == IMAGE_TAG_ARROW_UP) {
                                            iv_arrow.setImageResource(R.drawable.ic_arrow_down);
                                            iv_arrow.setTag(IMAGE_TAG_ARROW_DOWN);
                                        } else {
                                            iv_arrow.setImageResource(R.drawable.ic_arrow_up);
                                            iv_arrow.setTag(IMAGE_TAG_ARROW_UP);
                                        }

                                        return false;
                                    }
                                });

                                // Opens the detail page for the tapped coupon and passes the
                                // adapter's child Wallet under the key "wallet".
                                expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                    @Override
                                    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("wallet", (Wallet) listAdapter.getChild(groupPosition, childPosition));
                                        changeFragment(new CashCouponItemFragment(), bundle);
                                        return false;
                                    }
                                });

                                // On success the dialog is closed on the UI thread after the list
                                // has been bound.
                                if (null != progressDialog) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                        });

                    } else {
                        // This branch runs on the worker thread, so the switch to the empty state
                        // is posted to the handler.
                        handler.sendEmptyMessage(1);
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                } catch (InterruptedException | ExecutionException e) {
                    // Failures are only printed; the page keeps whatever views and dialog it had.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isFragmentNotStop = false;

            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the layout's root are not applied.
        View view = inflater.inflate(R.layout.fragment_cash_coupon_bak, null);
        expListView = view.findViewById(R.id.lv_cash_coupon_exp);
        ll_have_info = view.findViewById(R.id.ll_cash_coupon_have_info);
        tv_info_null = view.findViewById(R.id.tv_cash_coupon_null);
        tv_obtain = view.findViewById(R.id.tv_obtain);
        tv_usage = view.findViewById(R.id.tv_usage);

        tv_obtain.setOnClickListener(new MyOnClickListener());
        tv_usage.setOnClickListener(new MyOnClickListener());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing these makes the worker's null checks end it quietly if it finishes after
        // teardown.
        this.mContext = null;
        this.mActivity = null;
        this.listAdapter = null;
        this.expListView = null;
        this.tv_info_null = null;
        this.ll_have_info = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the cached host references only when they are unset, so values already held are
        // kept.
        if (null == mContext) {
            mContext = getContext();
        }
        if (null == mActivity) {
            mActivity = getActivity();
        }
        isFragmentNotStop = true;

    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the loading dialog when the page stops, so it does not remain over whatever is
        // shown next.
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        if (null == mContext) {
            mContext = getContext();
        }
        if (null == mActivity) {
            mActivity = getActivity();
        }

        ViewControl.setPageName_id(mContext, R.string.page_cash_coupon_1);

        // Every new view starts in the content state; message 1 switches it only when no wallets
        // come back.
        if (null != ll_have_info && ll_have_info.getVisibility() != View.VISIBLE) {
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if (null != tv_info_null && tv_info_null.getVisibility() != View.GONE) {
            tv_info_null.setVisibility(View.GONE);
        }

        if (CheckUtils.checkInternetConnection(mContext)) {
            // The dialog message is queued before the thread starts, so the dialog opens on a
            // later main-loop turn while the fetch may already be running.
            handler.sendEmptyMessage(2);
            initExpList();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With no connection, confirming the dialog pops the shared fragment
                            // manager's back stack and returns to the previous page.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(true)
                    .show();
        }
    }

}
