/*
 * Lists earlier cash-coupon wallets passed in through the fragment arguments, with a loading
 * dialog and an empty-state view. onViewCreated resets the page to its content state. When a
 * network connection is found, it queues handler message 2 for the dialog and starts initExpList.
 * The worker waits one second and reads the list stored under "historyWalletArrayList". It then
 * either binds a ListView on the UI thread or posts message 1 to show the empty-state text.
 * Tapping a row opens the coupon detail page with a flag marking it as coming from history.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.CashCouponListViewAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;
import com.dorsazo.app.custom_object.Wallet;

import java.util.ArrayList;

public class CashCouponHistoryFragment extends BaseFragment {
    /**
     * Set true in onResume and false in onStop.
     */
    private boolean isFragmentNotStop = true;
    private ListView listView;
    private CashCouponListViewAdapter listAdapter;
    private LinearLayout ll_have_info;
    private TextView tv_info_null;
    private TextView tv_obtain;
    private TextView tv_usage;
    /**
     * Cached host references, filled in onViewCreated or onResume and cleared in onDestroy; the
     * worker stops when they are null.
     */
    private Context mContext = null;
    private Activity mActivity = null;
    private ProgressDialog progressDialog = null;

    private final static int IMAGE_TAG_ARROW_DOWN = 0;
    private final static int IMAGE_TAG_ARROW_UP = 1;

    /**
     * Runs messages on the thread that created the fragment. Message 1 hides the content layout
     * and shows the empty text; message 2 opens the loading dialog unless one is held or the
     * Activity is finishing.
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
                    // The cast requires mContext to be an Activity.
                    if(null == progressDialog && !((Activity)mContext).isFinishing()) {
                        progressDialog = ViewControl.setLoadingDialog(mContext);
                    }
                    break;
            }
        }
    };

    /**
     * Sends taps on the obtain and usage labels to their history pages.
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
     * Each call starts a new thread; view work is sent back through runOnUiThread or the handler.
     */
    private void initExpList(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Waits one second before reading the arguments; an interrupt lands in the
                    // catch below.
                    Thread.sleep(1000);

                    if (null == mContext) {
                        return;
                    }
                    ArrayList<Wallet> walletList = new ArrayList<>();
                    Bundle bundle = getArguments();
                    if ( null != bundle) {
                        // walletList becomes whatever the arguments hold under this key, which is
                        // null when the key is absent; the check below treats null like an empty
                        // list.
                        walletList = null != (walletList = (ArrayList<Wallet>) bundle.get("historyWalletArrayList")) ? walletList : walletList;
                    }

                    // A final copy, because the anonymous runnables below can only capture final
                    // locals.
                    final ArrayList<Wallet> wallets = walletList;

                    if (null != walletList && walletList.size() > 0) {
                        if (null == mActivity) {
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter is built before the listView check, so a view
                                // cleared by onDestroy is simply not bound.
                                listAdapter = new CashCouponListViewAdapter(mContext, wallets);
                                if (null == listView) {
                                    return;
                                }
                                listView.setAdapter(listAdapter);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Bundle bundle = new Bundle();
                                        // Rows map one-to-one onto the wallets list, so the tapped
                                        // position selects the Wallet passed on under "wallet".
                                        bundle.putSerializable("wallet", wallets.get(position));
                                        // Passes "isFromHistory" as the string "1" so the detail
                                        // page can tell it was opened from this list.
                                        bundle.putString("isFromHistory", "1");
                                        changeFragment(new CashCouponItemFragment(), bundle);
                                    }
                                });
                                if (null != progressDialog) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                        });

                    } else {
                        // Posted to the handler because this code runs on the worker thread.
                        handler.sendEmptyMessage(1);
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including the interrupted sleep, is only printed.
                    e.printStackTrace();
                }
                // Runs after every path that does not return early, so a dialog still held here is
                // closed, including after an exception.
                final ProgressDialog dialog = progressDialog;
                if (null != dialog) {
                    dialog.dismiss();
                    progressDialog = null;
                }
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the layout's root are not applied.
        View view = inflater.inflate(R.layout.fragment_cash_coupon_history, null);
        listView = view.findViewById(R.id.lv_cash_coupon);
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

        // Clearing these makes the worker's null checks stop it if it finishes after teardown.
        this.mContext = null;
        this.mActivity = null;
        this.listAdapter = null;
        this.listView = null;
        this.tv_info_null = null;
        this.ll_have_info = null;
        this.tv_obtain = null;
        this.tv_usage = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the cached references only when unset, so values already held are kept.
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
        // Closes the loading dialog when the page stops, so it does not stay over the next page.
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

        ViewControl.setPageName_id(mContext, R.string.page_cash_coupon_history);

        // Every new view starts in the content state; message 1 switches it only when the list is
        // empty or missing.
        if (null != ll_have_info && ll_have_info.getVisibility() != View.VISIBLE) {
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if (null != tv_info_null && tv_info_null.getVisibility() != View.GONE) {
            tv_info_null.setVisibility(View.GONE);
        }

        if (CheckUtils.checkInternetConnection(mContext)) {
            // The dialog message is queued before the worker starts, so the dialog opens on a
            // later main-loop turn.
            handler.sendEmptyMessage(2);
            initExpList();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With no connection, confirming the dialog pops the shared fragment
                            // manager's back stack.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(true)
                    .show();
        }
    }

}
