/*
 * Loads the member's wallets through a balance check, splits them into valid and history lists,
 * and shows the valid ones in a list whose rows open a per-wallet fragment. onViewCreated first
 * checks the network. With a connection, it asks the handler for a loading dialog and starts a
 * worker thread. The worker reads the stored card number and password, fetches the wallets and
 * sorts each one by balance and date. Without a connection, it shows an alert whose button pops
 * the back stack. Results come back either through runOnUiThread when valid wallets exist, or
 * through handler message 1, which shows the empty placeholder. Three text links open the obtain,
 * usage and history fragments, the last one carrying the history list.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.CashCouponListViewAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ConnectData;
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

public class CashCouponFragment extends BaseFragment {
    private Context mContext = null;
    private boolean isFragmentNotStop = true;

    private LinearLayout ll_have_info;
    private TextView tv_info_null;
    /**
     * The total list holds every fetched wallet. The valid list holds those with a positive
     * balance and a date not before today, and the history list holds the rest. The worker thread
     * writes all three, and the history link reads the history list on the UI thread.
     */
    private ArrayList<Wallet> totalWalletArrayList;
    private ArrayList<Wallet> validWalletArrayList;
    private ArrayList<Wallet> historyWalletArrayList;

    private CashCouponListViewAdapter listAdapter;
    private Activity mActivity;
    private ListView listView;
    private TextView tv_history;
    private TextView tv_obtain;
    private TextView tv_usage;

    private static final int IMAGE_TAG_ARROW_DOWN = 0;
    private static final int IMAGE_TAG_ARROW_UP = 1;
    /**
     * Created by message 2 and set back to null every time it is dismissed, so the null check
     * before creation decides whether a new dialog is needed.
     */
    private ProgressDialog progressDialog;

    /**
     * Runs on the thread that created the fragment, so the worker posts messages here instead of
     * touching views. Message 1 shows the empty placeholder and closes the loading dialog, and
     * message 2 opens the loading dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only this class sends these codes: 2 comes from onViewCreated before loading, and 1
            // comes from the worker when no valid wallet exists or loading fails.
            switch (msg.what) {
                case 1:
//                  no cash coupon
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.GONE) {
                        ll_have_info.setVisibility(View.GONE);
                    }
                    if (tv_info_null != null && tv_info_null.getVisibility() != View.VISIBLE) {
                        tv_info_null.setVisibility(View.VISIBLE);
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
                case 2:
                    // Returns without a dialog once onDestroy has cleared the context.
                    if (mContext == null) {
                        return;
                    }
                    if (progressDialog == null) {
                        if (!((Activity) mContext).isFinishing()) {
                            progressDialog = ViewControl.setLoadingDialog(mContext);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_coupon, null);
        listView = view.findViewById(R.id.lv_cash_coupon);
        ll_have_info = view.findViewById(R.id.ll_cash_coupon_have_info);
        tv_info_null = view.findViewById(R.id.tv_cash_coupon_null);
        tv_history = view.findViewById(R.id.tv_history);
        tv_obtain = view.findViewById(R.id.tv_obtain);
        tv_usage = view.findViewById(R.id.tv_usage);

        // onClick tells the three links apart by view id, so a single listener class serves all of
        // them.
        tv_history.setOnClickListener(new MyOnClickListener());
        tv_obtain.setOnClickListener(new MyOnClickListener());
        tv_usage.setOnClickListener(new MyOnClickListener());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After these are cleared, the null checks in the handler and in the posted runnable skip
        // their work for a destroyed fragment.
        mContext = null;
        mActivity = null;
        listAdapter = null;
        listView = null;
        tv_info_null = null;
        ll_have_info = null;
        tv_history = null;
        tv_obtain = null;
        tv_usage = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Nulling the field after dismissal means a later message 2 builds a fresh dialog rather
        // than reusing a dismissed one.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        ViewControl.setPageName_id(mContext, R.string.page_cash_coupon_1);

        // Resets to the has-info state before each load, so a placeholder shown by an earlier
        // empty load does not stay visible.
        if (ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE) {
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if (tv_info_null != null && tv_info_null.getVisibility() != View.GONE) {
            tv_info_null.setVisibility(View.GONE);
        }
        if (CheckUtils.checkInternetConnection(mContext)) {
            // The dialog request is queued on the handler, so the dialog is created after this
            // callback returns, on the handler's thread, while the worker may already be running.
            handler.sendEmptyMessage(2);
            initExpList();
        } else {
            // Without a connection no load is attempted; the button pops the back stack through
            // GlobalData.fm, and cancelling the dialog instead leaves this fragment on screen.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(true).show();
        }
    }

    private void initExpList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The context may already be cleared if the fragment was destroyed before this
                    // thread ran.
                    if (mContext == null) return;
                    String cardPwd = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String cardNo = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    totalWalletArrayList = new ArrayList<>();
                    validWalletArrayList = new ArrayList<>();
                    historyWalletArrayList = new ArrayList<>();

                    // Calling get() on the result of execute() makes this worker thread wait for
                    // the wallet list. A failure while waiting, or a null list (which throws at
                    // size()), ends in the catch blocks and message 1.
                    totalWalletArrayList = new CheckBalanceAmountAsync(mContext, cardNo, cardPwd, true, "").execute().get();

                    String currentDateOfInt = ConnectData.getCurrentDateString();

                    // Worked example: a balance of "50" whose date parses to a value at least
                    // today's goes to the valid list. A balance of "0" goes to history whatever
                    // its date, and so does a positive balance whose date parses lower than
                    // today's.
                    for (int i = 0; i < totalWalletArrayList.size(); i++) {
                        Wallet wallet = totalWalletArrayList.get(i);
                        String date = wallet.getDate();
                        // A non-numeric balance or date throws NumberFormatException. The catch
                        // below then shows the placeholder.
                        int balance = Integer.valueOf(wallet.getBalance());

                        if (balance > 0 && (Integer.valueOf(date) >= Integer.valueOf(currentDateOfInt))) {
//                            balance > 0 and date not before today
                            validWalletArrayList.add(wallet);
                        } else {
                            historyWalletArrayList.add(wallet);
                        }
                    }

                    // A final local is needed so the anonymous runnable and click listener can
                    // capture the list.
                    final ArrayList<Wallet> walletList = validWalletArrayList;
                    if (walletList != null && walletList.size() > 0) {
                        if (mActivity == null){
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter and the click listener both use walletList, so a row
                                // position indexes the same wallet that was tapped.
                                listAdapter = new CashCouponListViewAdapter(mContext, walletList);
                                // Returns before binding when onDestroy has already cleared the
                                // list view.
                                if (listView == null){
                                    return;
                                }
                                listView.setAdapter(listAdapter);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Bundle bundle = new Bundle();
                                        Wallet wallet = walletList.get(position);
                                        bundle.putSerializable("wallet", wallet);
                                        changeFragment(new CashCouponItemFragment(), bundle);
                                    }
                                });
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                        });
                    } else {
                        // The valid list is empty. The placeholder change and the dialog dismissal
                        // go through the handler because this code is still on the worker thread.
                        handler.sendEmptyMessage(1);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }
                // Cleared once the worker has finished, whatever the outcome.
                isFragmentNotStop = false;
            }
        }).start();
    }

    public class MyOnClickListener implements View.OnClickListener {
        /**
         * The private constructor limits creation to this fragment, which builds one instance per
         * link.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_obtain:
                    changeFragment(new RedeemObtainHistoryFragment(), null);
                    break;
                case R.id.tv_usage:
                    changeFragment(new RedeemUsageHistoryFragment(), null);
                    break;
                case R.id.tv_history:
                    Bundle bundle = new Bundle();
                    // Hands the history list that the worker filled to the history fragment as a
                    // serializable ArrayList.
                    bundle.putSerializable("historyWalletArrayList", historyWalletArrayList);
                    changeFragment(new CashCouponHistoryFragment(), bundle);
                    break;
                default:
                    break;
            }
        }
    }
}
