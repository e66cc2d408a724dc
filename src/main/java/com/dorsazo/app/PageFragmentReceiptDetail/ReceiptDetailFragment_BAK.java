/*
 * Shows a member's receipt list for one period and lets the user step between periods, reload,
 * open a scanner or switch to a returns page. Views are bound in onCreateView; onViewCreated
 * checks the network and either starts the first load or shows a blocking dialog that pops the
 * back stack. Each load runs on a worker thread that reads stored credentials, waits on
 * ReceiptDetailAsync and posts the list adapter back to the UI thread, or sends a handler message
 * that swaps the list for the empty view. The fragment fields (the chosen period, the views and
 * the progress dialog) are shared by the click handlers, the worker thread and the lifecycle
 * methods, which null them on teardown.
 */
package com.dorsazo.app.PageFragmentReceiptDetail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.ReceiptDetailListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.ListenerUtils.ReceiptDetailOnItemClickListener;
import com.dorsazo.app.PageFragmentInvoiceReturn.InvoiceReturnFragment;
import com.dorsazo.app.PostAsync.ReceiptDetailAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.ScannerUtils.ScannerActivity;

import java.util.ArrayList;

public class ReceiptDetailFragment_BAK extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private Button bt_left, bt_right;
    private TextView tv_choose_period;
    private ListView lv_receipt_detail;
    private LinearLayout ll_none;
    private ProgressDialog progressDialog;
    private String theChosenPeriod = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent, so root layout params are not resolved against a
        // container.
        View v = inflater.inflate(R.layout.fragment_receipt_detail_bak, null);

        bt_left = v.findViewById(R.id.bt_left);
        bt_right = v.findViewById(R.id.bt_right);
        Button bt_update = v.findViewById(R.id.bt_receipt_detail_update);
        LinearLayout bt_forward_period = v.findViewById(R.id.bt_receipt_detail_forward_period);
        LinearLayout bt_backward_period = v.findViewById(R.id.bt_receipt_detail_backward_period);
        tv_choose_period = v.findViewById(R.id.tv_receipt_detail_choose_month);
        lv_receipt_detail = v.findViewById(R.id.lv_receipt_detail);
        ll_none = v.findViewById(R.id.ll_receipt_detail_none);

        // Every clickable view gets its own listener instance, and each one dispatches on the
        // clicked view id.
        bt_update.setOnClickListener(new MyOnClickListener());
        bt_forward_period.setOnClickListener(new MyOnClickListener());
        bt_backward_period.setOnClickListener(new MyOnClickListener());
        bt_left.setOnClickListener(new MyOnClickListener());
        bt_right.setOnClickListener(new MyOnClickListener());

        // The left tab starts selected because this page is the left one of the two tabs.
        bt_left.setSelected(true);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These views are nulled on destroy, which is why later UI code and the worker thread
        // check them for null before use.
        tv_choose_period = null;
        lv_receipt_detail = null;
        ll_none = null;
        theChosenPeriod = null;
        bt_left = null;
        bt_right = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Context and activity are cached only once, so a value already set in onViewCreated is
        // kept.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog is dismissed on stop and cleared, so the next load builds a new one instead
        // of reusing a dialog from a hidden screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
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
        // 設定頁面名稱
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_receipt));
        // 載入資料
        if (CheckUtils.checkInternetConnection(mContext)) {
            // Data loads only when a connection is present; otherwise nothing is loaded and the
            // user can only leave the page.
            initListview();
        } else {
            // 顯示未連網路請前往網路設定
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // go back to the previous fragment
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Recomputes the period with DO_NOTHING, which keeps the current period rather than moving it,
     * shows that period and starts a load for it.
     */
    private void initListview() {
        // 取得"現在"資料
        theChosenPeriod = StringParser.getChoosePeriod(theChosenPeriod, PeriodType.DO_NOTHING.getValue());
        // 設定顯示期別
        if (tv_choose_period == null) {
            // Without the label, the method returns before anything is loaded.
            return;
        }
        tv_choose_period.setText(theChosenPeriod);
        // 載入發票資料
        loadingData(theChosenPeriod);
    }

    private void loadingData(String period) {
        // clear lv data
        lv_receipt_detail.setAdapter(null);
        // hide none
        if (ll_none != null && ll_none.getVisibility() != View.GONE) {
            ll_none.setVisibility(View.GONE);
        }
        // show lv
        if (lv_receipt_detail != null && lv_receipt_detail.getVisibility() != View.VISIBLE) {
            lv_receipt_detail.setVisibility(View.VISIBLE);
        }
        // 取得period的 invoice_api type
        final String apiType = StringParser.getApiTypeCurrentPeriod(period);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stops the worker early if the fragment never cached a context, so nothing
                    // below runs.
                    if (mContext == null)
                        return;
                    // show loading dialog
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null) {
                                // The dialog is created only if none exists and the activity is
                                // not finishing, since a dialog cannot be shown on a finishing
                                // activity.
                                if(!((Activity) mContext).isFinishing())
                                    progressDialog = ViewControl.setLoadingDialog(mContext);
                            }
                        }
                    });
                    // 取得會員登入password
                    String user_password = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    // 取得會員卡號
                    String user_id = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                    // 取得發票資料
                    ArrayList<ArrayList<String>> data = new ReceiptDetailAsync(mContext, user_id, user_password, apiType, "", "").execute().get();
                    // Both a null and an empty result fall through to the empty view.
                    if (data != null && data.size() > 0) {
                        if (mActivity == null)
                            return;
                        final ArrayList<ArrayList<String>> finalData = data;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // show data
                                if (lv_receipt_detail == null)
                                    return;
                                // The adapter and the item click listener get the same row list,
                                // so a clicked position indexes the rows that are shown.
                                lv_receipt_detail.setAdapter(new ReceiptDetailListAdapter(mContext, finalData));
                                lv_receipt_detail.setOnItemClickListener(new ReceiptDetailOnItemClickListener(finalData));
                            }
                        });
                    } else {
                        // show none table
                        handler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    // Any failure, including an interrupted or failed get(), shows the empty view
                    // in the same way as having no data.
                    e.printStackTrace();
                    // show none table
                    handler.sendEmptyMessage(1);
                }
                // dismiss loading dialog on the UI thread, after the posted show task has run
                if (mActivity != null) {
                    // Both dismiss and show are posted from this same worker thread, and the UI
                    // queue runs them in order, so the dismiss cannot run before the dialog is
                    // created.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The handler is bound to the looper of the thread that constructs the fragment, and it
     * performs the empty-state view change for the worker thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 means the load found no rows or failed: the empty view is shown and
                // the list is hidden, each only if not already in that state.
                case 1:
                    if (ll_none != null && ll_none.getVisibility() != View.VISIBLE)
                        ll_none.setVisibility(View.VISIBLE);
                    if (lv_receipt_detail != null && lv_receipt_detail.getVisibility() != View.GONE)
                        lv_receipt_detail.setVisibility(View.GONE);
                    break;
            }
        }
    };

    public class MyOnClickListener implements View.OnClickListener {
        /**
         * The constructor is private, so only this fragment can create these listeners.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_right:
                    // do replace fragment to right page
                    changeFragment(new InvoiceReturnFragment(), null);
                    break;
                case R.id.bt_left:
                    // Click every time, do "refresh" this page
                    changeFragment(new ReceiptDetailFragment_BAK(), null);
                    break;
                case R.id.bt_receipt_detail_backward_period:
                    // 向前期別按鈕
                    theChosenPeriod = StringParser.getChoosePeriod(theChosenPeriod, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    // set tv_choose_period
                    if (tv_choose_period == null)
                        return;
                    // The label is updated first, then the list is reloaded for the same period
                    // string.
                    tv_choose_period.setText(theChosenPeriod);
                    loadingData(theChosenPeriod);
                    break;
                case R.id.bt_receipt_detail_forward_period:
                    // 回覆本期期別按鈕
                    theChosenPeriod = StringParser.getChoosePeriod(theChosenPeriod, PeriodType.GET_FORWARD_PERIOD.getValue());
                    // set tv_choose_period
                    if (tv_choose_period == null)
                        return;
                    tv_choose_period.setText(theChosenPeriod);
                    loadingData(theChosenPeriod);
                    break;
                case R.id.bt_receipt_detail_update:
                    // 開啟QR code掃描頁面
                    ViewControl.scanComeFromChequeWriteOff = ViewControl.scanComeFromQRcodeOrNot = false;
                    // scan mode
                    if (mContext == null)
                        return;
                    // The scanner is started as a separate activity, and no result is requested
                    // back.
                    Intent intent = new Intent();
                    intent.setClass(mContext, ScannerActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    }
}
