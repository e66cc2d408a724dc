/*
 * Shows the logged-in member's receipt details for one period, with a title for the chosen period,
 * arrows to step between periods, a scan button and two tab buttons. onViewCreated captures the
 * context and activity, then either starts the first load through initListview or, with no
 * connection, shows a dialog that pops the back stack. loadingData runs ReceiptDetailAsync on a
 * worker thread and waits for its result. It then posts adapter setup to the UI thread, or sends
 * message 1 to handler to show the empty panel. Further batches come through
 * ReceiptDetailBatchListListener.loadData, which compares CountItem's total and sent counts. The
 * fields theChosenPeriod, receiptDetailItemArrayList and progressDialog are written from both
 * worker and UI threads.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.ReceiptDetailBatchListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.BaseView.BatchListView;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.CountItem;
import com.dorsazo.app.InfoItem.ReceiptDetailItem;
import com.dorsazo.app.ListenerUtils.ReceiptDetailOnItemClickListener;
import com.dorsazo.app.PageFragmentInvoiceReturn.InvoiceReturnFragment;
import com.dorsazo.app.PostAsync.ReceiptDetailAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.ScannerUtils.ScannerActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * A simple {@link Fragment} subclass.
 */
public class ReceiptDetailFragment extends BaseFragment {
    /**
     * Title view for the chosen period; the load paths below return early while it is null, so no
     * fetch starts before onCreateView or after onDestroy.
     */
    private TextView tv_choose_period;
    //---listview相關宣告
    private BatchListView lv_receipt_detail;
    private Context mContext;
    private ProgressDialog progressDialog;
    private Activity mActivity;
    /**
     * Holds the latest batch from ReceiptDetailAsync. The first load hands it to the adapter and
     * click listener, while each paging load overwrites it with only the next batch before passing
     * it to addNewData.
     */
    private ArrayList<ReceiptDetailItem> receiptDetailItemArrayList;
    private ReceiptDetailBatchListAdapter adapter;
    private LinearLayout ll_none;
    /**
     * Starts empty and is fed back into StringParser.getChoosePeriod on every navigation, so each
     * period string is derived from the previous one; onDestroy sets it to null.
     */
    private String theChosenPeriod = "";
    private Button bt_left, bt_right;


    public ReceiptDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Called from onViewCreated once the network check passes; it derives the period with code 0
     * (DO_NOTHING) and loads nothing if the title view is not yet bound.
     */
    private void initListview() {
        //---宣告選單Title
        theChosenPeriod = StringParser.getChoosePeriod(theChosenPeriod, PeriodType.DO_NOTHING.getValue());
        //---選單要初始化才能顯示
        if (tv_choose_period == null)
            return;
        tv_choose_period.setText(theChosenPeriod);
        //---Title顯示之後,就開始讀列表內容出來
        loadingData(theChosenPeriod);
    }

    /**
     * Resets the panels to list-visible first, so a previous empty result does not stay on screen
     * while a new period loads.
     */
    private void loadingData(String theChosenPeriod2) {
        //---先把listview可見、none不可見
        if (ll_none != null) {
            if (ll_none.getVisibility() != View.GONE)
                ll_none.setVisibility(View.GONE);
        }
        if (lv_receipt_detail != null) {
            if (lv_receipt_detail.getVisibility() != View.VISIBLE)
                lv_receipt_detail.setVisibility(View.VISIBLE);
        }

        //---由傳入的title來判斷要做當月api呼叫,還是之前紀錄api呼叫
        final String choose_period_api_type = StringParser.getApiTypeCurrentPeriod(theChosenPeriod2);

        //---傳入api參數 讓async post去拿資料,放在thread中
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // mContext is only set in onViewCreated or onResume; without it there is
                    // nothing to read credentials from, so the load is abandoned before any dialog
                    // appears.
                    if (mContext == null)
                        return;

                    // The dialog must be created on the UI thread. The null check keeps
                    // overlapping loads from stacking a second dialog, and the cast requires
                    // mContext to be an Activity context.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                                progressDialog = ViewControl.setLoadingDialog(mContext);
                            }
                        }
                    });


                    // Credentials come from shared preferences on every load, so a change of login
                    // is picked up on the next fetch.
                    String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    // execute().get() blocks this worker thread until the task finishes. The two
                    // empty strings are where loadData instead passes the CountItem total and sent
                    // counts.
                    receiptDetailItemArrayList = new ReceiptDetailAsync(mContext, memberCardNumber, memberLoginPw, choose_period_api_type, "", "").execute().get();
                    // A null result and an empty list are treated alike: both go to the else
                    // branch and show the empty panel.
                    if (receiptDetailItemArrayList != null && receiptDetailItemArrayList.size() > 0) {
                        if (mActivity == null)
                            return;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (lv_receipt_detail == null)
                                    return;

                                // Cleared on each fresh load because the same list view instance
                                // is reused when the period changes.
                                lv_receipt_detail.isloading = false;
                                //---宣告receipy detail list專用的adapter
                                adapter = new ReceiptDetailBatchListAdapter(mContext, receiptDetailItemArrayList, R.layout.item_receipt_detail_row);
                                //---listview連接adapter
                                lv_receipt_detail.setAdapter(adapter);
                                // Attaches the paging callback only after a non-empty first load;
                                // an empty period never gets one.
                                lv_receipt_detail.setListener(new ReceiptDetailBatchListListener());
                                //---觸發listview某一行的點擊事件
                                lv_receipt_detail.setOnItemClickListener(new ReceiptDetailOnItemClickListener(receiptDetailItemArrayList));
                            }
                        });

                    } else {
                        // handler is built in a field initializer with the no-argument Handler
                        // constructor, so it uses the Looper of the thread that constructed the
                        // fragment, and the view changes run there.
                        handler.sendEmptyMessage(1);
                    }

                } catch (Exception e) {
                    // Failures are logged and show the empty panel. Execution still falls through
                    // so the dialog below is dismissed.
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }

                // This runs after success, empty result or exception. onStop may already have
                // dismissed and cleared it, hence the null check.
                // It is posted to the UI thread so it runs after the runnable that creates the
                // dialog.
                if (mActivity == null)
                    return;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss(); //關閉等待畫面
                            progressDialog = null;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reacts only to what == 1, the signal for a failed or empty load; it swaps the list out for
     * the "none" panel, with null checks for views already cleared by onDestroy.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (ll_none != null) {
                    if (ll_none.getVisibility() != View.VISIBLE) {
                        ll_none.setVisibility(View.VISIBLE);
                    }
                }

                if (lv_receipt_detail != null) {
                    if (lv_receipt_detail.getVisibility() != View.GONE) {
                        lv_receipt_detail.setVisibility(View.GONE);
                    }
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout parameters from XML are not
        // applied.
        View rootView = inflater.inflate(R.layout.fragment_receipt_detail, null);

        bt_left = (Button) rootView.findViewById(R.id.bt_left);
        bt_right = (Button) rootView.findViewById(R.id.bt_right);
        Button bt_receipt_detail_update = (Button) rootView.findViewById(R.id.bt_receipt_detail_update);
        // This forward_period view is named previous_month and the backward_period view
        // later_month; the click switch goes by the ids, not these local names.
        LinearLayout bt_receipt_detail_previous_month = (LinearLayout) rootView.findViewById(R.id.bt_receipt_detail_forward_period);
        LinearLayout bt_receipt_detail_later_month = (LinearLayout) rootView.findViewById(R.id.bt_receipt_detail_backward_period);
        tv_choose_period = (TextView) rootView.findViewById(R.id.tv_receipt_detail_choose_month);
        lv_receipt_detail = (BatchListView) rootView.findViewById(R.id.lv_receipt_detail);
        ll_none = (LinearLayout) rootView.findViewById(R.id.ll_receipt_detail_none);

        // Every control gets its own MyOnClickListener instance, and onClick routes on the view
        // id.
        bt_receipt_detail_update.setOnClickListener(new MyOnClickListener());
        bt_receipt_detail_previous_month.setOnClickListener(new MyOnClickListener());
        bt_receipt_detail_later_month.setOnClickListener(new MyOnClickListener());
        bt_left.setOnClickListener(new MyOnClickListener());
        bt_right.setOnClickListener(new MyOnClickListener());

        // Marks the left tab (this receipt page) as selected; the right tab opens
        // InvoiceReturnFragment.
        bt_left.setSelected(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these views makes pending worker callbacks hit their null checks and drop late
        // results instead of touching a destroyed layout.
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
        // Fills mContext and mActivity in case onViewCreated has not set them; neither method
        // replaces a value already set.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the dialog when the page stops; the worker's own dismissal then finds it null
        // and does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
        // Requires a non-null mContext, which getContext provides while the fragment is attached.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_receipt));

        // Without a connection no load starts, and the only way out of the non-cancelable dialog
        // is its button, which pops the back stack.
        if (CheckUtils.checkInternetConnection(mContext)) {
            initListview();
        } else {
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

    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_receipt_detail_update:
                    //---開啟掃描前先重設掃描來源的flag
                    ViewControl.scanComeFromQRcodeOrNot = false;
                    ViewControl.scanComeFromChequeWriteOff = false;

                    if (mContext == null)
                        return;
                    // Opens the scanner as a separate activity; this page is not reloaded from
                    // here, but onResume runs again on return.
                    Intent intent = new Intent();
                    intent.setClass(mContext, ScannerActivity.class);
                    startActivity(intent);
                    break;
                case R.id.bt_receipt_detail_forward_period:
                    // Code 1 steps forward from the current period; the title updates before the
                    // fetch so it matches the data requested.
                    theChosenPeriod = StringParser.getChoosePeriod(theChosenPeriod, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if (tv_choose_period == null)
                        return;
                    tv_choose_period.setText(theChosenPeriod);
                    loadingData(theChosenPeriod);
                    break;
                case R.id.bt_receipt_detail_backward_period:
                    // Code 2 steps backward, following the same title-then-load order as the
                    // forward branch.
                    theChosenPeriod = StringParser.getChoosePeriod(theChosenPeriod, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if (tv_choose_period == null)
                        return;
                    tv_choose_period.setText(theChosenPeriod);
                    loadingData(theChosenPeriod);
                    break;
                case R.id.bt_left:
                    // A new instance starts with an empty period, so tapping this tab reloads from
                    // the initial period rather than the one being viewed.
                    changeFragment(new ReceiptDetailFragment(), null);
                    break;
                case R.id.bt_right:
                    changeFragment(new InvoiceReturnFragment(), null);
                    break;
            }
        }
    }

    /**
     * Called by BatchListView for the next batch; its constructor is private, so it is only
     * created inside this fragment, when a first load succeeds.
     */
    public class ReceiptDetailBatchListListener implements BatchListView.BatchListListener {
        private ReceiptDetailBatchListListener() {
        }

        @Override
        public void loadData() {

            // Re-derives the period with code 0 and rewrites the title before fetching, so a
            // paging request uses the same period the title shows.
            theChosenPeriod = StringParser.getChoosePeriod(theChosenPeriod, PeriodType.DO_NOTHING.getValue());
            if (tv_choose_period == null)
                return;
            tv_choose_period.setText(theChosenPeriod);

            //---要更新receipt item前,判斷年月
            final String choose_period_api_type = StringParser.getApiTypeCurrentPeriod(theChosenPeriod);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both counts come from static CountItem getters and are compared as
                        // strings; equal values end paging.
                        final String total_count = String.valueOf(CountItem.getTotal_count());
                        final String sent_count = String.valueOf(CountItem.getSent_count());

                        if (!total_count.equals(sent_count)) {
                            if (mContext == null) {
                                return;
                            }
                            // Unlike the first load, these credentials go out together with the
                            // two counts, so the task can tell which batch to return.
                            String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                            String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                            //---抓下一批明細資料
                            receiptDetailItemArrayList = new ReceiptDetailAsync(mContext, memberCardNumber, memberLoginPw, choose_period_api_type, total_count, sent_count).execute().get();
                            // receiptDetailItemArrayList now holds only the new batch, which
                            // addNewData appends to what the list already shows.
                            if (mActivity == null)
                                return;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (lv_receipt_detail == null)
                                        return;
                                    lv_receipt_detail.addNewData(receiptDetailItemArrayList);
                                }
                            });
                        } else {
                            if (mActivity == null)
                                return;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (lv_receipt_detail == null)
                                        return;
                                    // Reached when the counts match, meaning every record has been
                                    // delivered; the loading footer is removed instead of fetching
                                    // again.
                                    lv_receipt_detail.removeLastFooter();
                                }
                            });
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        // Interruption or a task failure is only logged, so the footer stays and
                        // no empty panel is shown.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
