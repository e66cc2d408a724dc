/*
 * Shows a member's birthday gift list in a paged BatchListView. When the view is created and the
 * device is online, initListView fetches the first page on a worker thread. Results reach the main
 * thread either through the handler, for the empty and visible states, or through runOnUiThread,
 * for the adapter setup. Later pages come from MyBatchListListener.loadData, which sends
 * CountItem's total and sent counts with the same request and appends the results until the two
 * counts match. Tapping a row passes either the accumulated list or the single item to
 * changeFragment.
 */
package com.dorsazo.app.PageFragmentBirthdayGift;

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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.BirthdayBatchListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.BaseView.BatchListView;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.BirthdayItem;
import com.dorsazo.app.InfoItem.BirthdayItemFilter;
import com.dorsazo.app.InfoItem.CountItem;
import com.dorsazo.app.PostAsync.GetBirthdayGiftListAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * 生日禮券
 */
public class BirthdayGiftFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;

    /**
     * Gate read by the first-page worker thread. It is set true in onResume and initListView, and
     * false in onStop and when that thread finishes.
     */
    private boolean isFragmentNotStop = true;
    /**
     * While set, loadData does not fetch. It is set when CountItem's total and sent counts match,
     * and cleared when initListView loads the first page again.
     */
    private boolean isBirthdayThreadStop = false;

    private TextView tv_page_not_show;
    private BatchListView lv_birthday;

    /**
     * Message codes for the handler. LISTVIEW_VISIT shows the list. The other two codes hide the
     * list and show tv_page_not_show with the same text; NOT_BORN_THIS_MONTH is sent for an empty
     * first page, and LISTVIEW_NONE_INFO for a null result or an exception.
     */
    private static final int LISTVIEW_VISIT = 1;
    private static final int LISTVIEW_NONE_INFO = 2;
    private static final int NOT_BORN_THIS_MONTH = 3;

    private ProgressDialog progressDialog;

    /**
     * Holds only the page most recently fetched, and each background fetch overwrites it.
     */
    private ArrayList<BirthdayItem> birthdayItemArrayList;
    /**
     * Accumulates every fetched item. It starts as the same list object as the first page and gets
     * each later page appended in loadData. It is handed whole to BirthdayMultipleFragment.
     */
    private ArrayList<BirthdayItem> allBirthdayItemArrayList;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * worker threads post visibility changes through it. Each case null-checks the views because
     * onDestroy clears them.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LISTVIEW_VISIT :
                    if (tv_page_not_show != null && tv_page_not_show.getVisibility() != View.GONE) {
                        tv_page_not_show.setVisibility(View.GONE);
                    }
                    if (lv_birthday != null && lv_birthday.getVisibility() != View.VISIBLE) {
                        lv_birthday.setVisibility(View.VISIBLE);
                    }
                    break;
                case LISTVIEW_NONE_INFO :
                    if (lv_birthday != null && lv_birthday.getVisibility() != View.GONE) {
                        lv_birthday.setVisibility(View.GONE);
                    }
                    if (tv_page_not_show != null && tv_page_not_show.getVisibility() != View.VISIBLE) {
                        tv_page_not_show.setVisibility(View.VISIBLE);
                    }
                    if (tv_page_not_show != null) {
                        tv_page_not_show.setText(R.string.text_nothing_to_show);
                    }
                    break;
                case NOT_BORN_THIS_MONTH :
                    if (lv_birthday != null && lv_birthday.getVisibility() != View.GONE) {
                        lv_birthday.setVisibility(View.GONE);
                    }
                    if (tv_page_not_show != null && tv_page_not_show.getVisibility() != View.VISIBLE) {
                        tv_page_not_show.setVisibility(View.VISIBLE);
                    }
                    if (tv_page_not_show != null) {
                        tv_page_not_show.setText(R.string.text_nothing_to_show);
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so nothing is attached here; the returned view is attached by
        // the fragment system.
        View root = inflater.inflate(R.layout.fragment_birthday_gift_new, null);

        tv_page_not_show = root.findViewById(R.id.tv_birthday_gift);
        lv_birthday = root.findViewById(R.id.lv_birthday_gift);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these makes pending worker threads and UI runnables hit their null checks and
        // return, instead of touching a destroyed fragment.
        mContext = null;
        mActivity = null;
        tv_page_not_show = null;
        lv_birthday = null;
        birthdayItemArrayList = null;
        allBirthdayItemArrayList = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both references are also filled in onViewCreated, which runs before onResume, so they
        // are usually already set here.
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
        // The dialog must be dismissed before the view stops. Setting the flag false stops a
        // first-page thread that has not yet checked it from fetching.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (null == mContext) {
            mContext = getContext();
        }

        if (null == mActivity) {
            mActivity = getActivity();
        }

        // Offline, the dialog cannot be cancelled, so its only button is the way out, and that
        // button pops the back stack through GlobalData.fm.
        if (CheckUtils.checkInternetConnection(mContext)) {

            initListView();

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

    private void initListView(){

        // Shows the list and hides the empty message before loading, so a reload starts from the
        // list state.
        handler.sendEmptyMessage(LISTVIEW_VISIT);

        // The cast requires the context to be an Activity. The dialog is created only when none
        // exists yet, so later reloads reuse the same field.
        if (progressDialog == null && !((Activity) mContext).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(mContext);
        }

        isFragmentNotStop = true;
        // Re-enables paging so loadData can fetch again after an earlier total/sent match.
        isBirthdayThreadStop = false;
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (isFragmentNotStop) {

                    try {
                        if (mContext == null) {
                            return;
                        }

                        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        // execute().get() blocks this worker thread until the AsyncTask returns,
                        // which is why the call sits off the main thread. The empty strings take
                        // the place of the total and sent counts that loadData sends.
                        birthdayItemArrayList = (ArrayList) new GetBirthdayGiftListAsync(mContext, memberCardNumber, memberLoginPw, "", "").execute().get();

                        // Three outcomes. An empty list sends NOT_BORN_THIS_MONTH, a non-empty
                        // list builds the adapter, and a null list falls to LISTVIEW_NONE_INFO.
                        if (birthdayItemArrayList != null && birthdayItemArrayList.size() == 0) {

                            handler.sendEmptyMessage(NOT_BORN_THIS_MONTH);

                        } else if (birthdayItemArrayList != null && birthdayItemArrayList.size() > 0) {

                            if (mActivity == null) {
                                return;
                            }

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The unfiltered page is kept for the multiple-item view,
                                    // while the adapter gets only the filtered rows.
                                    allBirthdayItemArrayList = birthdayItemArrayList;

                                    //過濾後的額外資料
                                    ArrayList<BirthdayItem> list = BirthdayItemFilter.filterMainItem(birthdayItemArrayList);

                                    if (mContext == null) {
                                        return;
                                    }

                                    BirthdayBatchListAdapter adapter = new BirthdayBatchListAdapter(mContext, list, R.layout.item_discount_coupon_more_row);

                                    if (lv_birthday == null) {
                                        return;
                                    }

                                    //設置 Loading 提示資料
                                    lv_birthday.setLoadingView(R.layout.item_loading_row, 0);

                                    lv_birthday.setAdapter(adapter);
                                    // Registers loadData as the callback for fetching further
                                    // pages.
                                    lv_birthday.setListener(new MyBatchListListener());
                                    lv_birthday.setOnItemClickListener(new MyOnItemClickListener());
                                }
                            });

                        } else {

                            handler.sendEmptyMessage(LISTVIEW_NONE_INFO);

                        }

                        // Reached on every branch without an exception. If an exception is thrown,
                        // the catch blocks dismiss the dialog and show the empty view.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (InterruptedException | ExecutionException e1) {
                        e1.printStackTrace();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        handler.sendEmptyMessage(LISTVIEW_NONE_INFO);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        handler.sendEmptyMessage(LISTVIEW_NONE_INFO);
                    }

                    // Cleared even after an exception, so this thread runs only once per load.
                    isFragmentNotStop = false;
                }
            }
        }).start();
    }

    /**
     * Fetches later pages on a new worker thread for each loadData call and appends them to both
     * the view and allBirthdayItemArrayList.
     */
    public class MyBatchListListener implements BatchListView.BatchListListener {

        private MyBatchListListener() {}

        @Override
        public void loadData() {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Once the counts have matched, every later call returns at once until
                    // initListView clears the flag.
                    if (!isBirthdayThreadStop) {

                        try {

                            // The counts come from CountItem's static getters and are compared as
                            // strings. Example: total 12 and sent 10 differ, so "12" and "10" go
                            // into the request; total 12 and sent 12 match, so paging stops and
                            // the footer is removed.
                            String total_count = String.valueOf(CountItem.getTotal_count());
                            String sent_count = String.valueOf(CountItem.getSent_count());

                            // 總數與已傳數一致，則停止更新
                            if (!total_count.equals(sent_count)) {

                                if (mContext == null) {
                                    return;
                                }

                                String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                                String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                                // Blocks this worker thread until the page arrives, as in
                                // initListView.
                                birthdayItemArrayList = (ArrayList) new GetBirthdayGiftListAsync(mContext, memberCardNumber, memberLoginPw,
                                        total_count, sent_count).execute().get();


                                if (mActivity == null) {
                                    return;
                                }

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // A null page or a cleared view means nothing is appended.
                                        if (lv_birthday == null || birthdayItemArrayList == null) {
                                            return;
                                        }

                                        // Later pages are appended without BirthdayItemFilter,
                                        // unlike the first page, and go into both the full list
                                        // and the view.
                                        allBirthdayItemArrayList.addAll(birthdayItemArrayList);
                                        lv_birthday.addNewData(birthdayItemArrayList);
                                    }
                                });

                            } else {

                                // Set before the footer runs on the UI thread, so further
                                // scroll-triggered loads stop at once.
                                isBirthdayThreadStop = true;

                                if (mActivity == null) {
                                    return;
                                }

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (lv_birthday == null) {
                                            return;
                                        }

                                        lv_birthday.removeLastFooter();
                                    }
                                });
                            }
                        } catch (InterruptedException | ExecutionException e1) {
                            e1.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        }
    }

    /**
     * Chooses the next page from a single field of the tapped item.
     */
    public class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        private MyOnItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BirthdayItem birthdayItem = (BirthdayItem) parent.getItemAtPosition(position);

            String title = birthdayItem.getT554913();
            String total_number = birthdayItem.getT554914();
            String monthTag = birthdayItem.getT554917();

            boolean isHasReceived = false;
            // The field counts as present only when it is non-null, non-empty and not the literal
            // text "null". Example: "3" opens BirthdayMultipleFragment, while "" or "null" opens
            // BirthdayDetailFragment.
            if (total_number != null && !total_number.isEmpty() && !total_number.equals("null")) {
                isHasReceived = true;
            }

            if (isHasReceived) {

                Bundle args = new Bundle();
                // Passes the whole accumulated list, including unfiltered items, together with the
                // tapped row's tag and title.
                args.putSerializable("BirthdayMultipleItem", allBirthdayItemArrayList);
                args.putString("BirthdayMultipleItemTag", monthTag);
                args.putString("BirthdayMultipleItemTitle", title);

                BirthdayMultipleFragment birthdayMultipleFragment = new BirthdayMultipleFragment();
                changeFragment(birthdayMultipleFragment, args);

            } else {

                Bundle arguments = new Bundle();
                arguments.putSerializable("BirthdayItem", birthdayItem);

                BirthdayDetailFragment birthdayDetailFragment = new BirthdayDetailFragment();
                changeFragment(birthdayDetailFragment, arguments);
            }
        }
    }
}
