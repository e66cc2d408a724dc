/*
 * Shows a member's coupons in a fragment. A worker thread blocks on GetGeneralGiftListAsync, keeps
 * the entries whose getT554907() is "N" for the free list, and hands the result to the UI thread,
 * which binds a MoreCouponBatchListAdapter to a BatchListView and attaches a listener that fetches
 * further pages when the list asks for more. A Handler switches four LinearLayout panes, showing
 * one and hiding the other three for each of the four message codes. The free button reloads the
 * free list, the other button swaps in DiscountCouponMoreFragment, and an item listener turns a
 * menu position into a point range and loads the paid list for that range. Boolean flags shared
 * between the UI thread and the workers gate each initial load and stop paging once the two counts
 * held in CountItem match, while onDestroy nulls the context, activity and views so that workers
 * still running return early.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.MoreCouponBatchListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.BaseView.BatchListView;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.CountItem;
import com.dorsazo.app.InfoItem.MoreCouponItem;
import com.dorsazo.app.ListenerUtils.MoreCouponOnItemClickListener;
import com.dorsazo.app.PostAsync.GetGeneralGiftListAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

//優惠券_免費優惠券
public class DiscountCouponFreeFragment extends BaseFragment {
    /**
     * Cached in onViewCreated or onResume when null and cleared in onDestroy; background threads
     * read it and return early once it is null. The load methods cast it to Activity, so it must
     * be an Activity context.
     */
    private Context mContext;
    private Activity mActivity;

    //控制 圖單分頁元件(圖樣式)_免費優惠券
    private BatchListView lv_free_discount_coupon;
    //免費優惠券資料
    private ArrayList freeDiscountCouponArrayList;
    //用來裝免費優惠券資料List Adapter
    private MoreCouponBatchListAdapter moreCouponBatchListAdapter;

    //控制 圖單分頁元件(圖樣式)_非免費優惠券
    private BatchListView lv_not_free_discount_coupon;
    //非免費優惠券資料
    private ArrayList notFreeDiscountCouponArrayList;

    //選則非免費優惠券 選單 GridView
    private GridView gv_choose_not_free_discount_coupon;
    //[免費優惠券]按鈕
    private Button bt_free_discount_coupon;
    //[非免費優惠券]按鈕
    private Button bt_not_free_discount_coupon;
    //顯示 無資料可顯示[More]
    private LinearLayout ll_more_nothing_to_show;
    //顯示 選則非免費優惠券[Menu] LinearLayout
    private LinearLayout ll_show_choose_not_free_more;
    //顯示 [免費優惠券]清單 LinearLayout
    private LinearLayout ll_show_free_list;
    //顯示 [非免費優惠券]清單 LinearLayout
    private LinearLayout ll_show_not_free_list;

    //控制 抽屜選單
    private SlidingDrawer slidingDrawer;

    /**
     * Loading dialog shared by the free and the paid load. It is built only while this field is
     * null, so later loads keep the same instance; workers dismiss it when a fetch ends, and
     * onStop dismisses it too.
     */
    private ProgressDialog progressDialog1;

    private ProgressDialog progressDialog2;

    //取得 [免費優惠券]資料執行緒 是否停止
    private boolean isInitFreeListThreadNotStop = true;

    //取得 [非免費優惠券]資料執行緒 是否停止
    private boolean isInitNotFreeListThreadNotStop = false;

    //取得 [非免費優惠券]資料起始點
    private String startPoint;

    //取得 [非免費優惠券]資料結束點
    private String closePoint;

    //免費優惠券 是否已經取完資料
    public boolean isFreeListExhausted = false;

    //非免費優惠券 是否已經取完資料
    public boolean isNotFreeListExhausted = false;

    //顯示 無資料可顯示
    private static final int NOTHING_TO_SHOW = 1;

    //顯示 免費優惠券清單(ListView)
    private static final int FREE_DISCOUNT_COUPON_SHOW = 2;

    //顯示 選則非免費優惠券 選單(GridView)
    private static final int CHOOSE_NOT_FREE_COUPON_SHOW = 3;

    //顯示 非免費優惠券清單(ListView)
    private static final int NOT_FREE_DISCOUNT_COUPON_SHOW = 4;

    /**
     * Built with the no-argument constructor, so messages are handled on the looper of the thread
     * that creates the fragment. Worker threads send pane codes here instead of touching the views
     * themselves.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Code 3 shows the range menu, 2 the free list, 4 the paid list and 1 the empty
            // notice. Each case hides the other three panes, and any other code falls through with
            // no change.
            switch (msg.what) {

                case CHOOSE_NOT_FREE_COUPON_SHOW:

                    // Views are null before onCreateView and after onDestroy, and a message queued
                    // by a worker can arrive in either window, so each pane is checked before use.
                    if (ll_more_nothing_to_show != null) {

                        if (ll_more_nothing_to_show.getVisibility() != View.GONE)
                            ll_more_nothing_to_show.setVisibility(View.GONE);

                    }

                    if (ll_show_free_list != null) {

                        if (ll_show_free_list.getVisibility() != View.GONE)
                            ll_show_free_list.setVisibility(View.GONE);

                    }

                    if (ll_show_choose_not_free_more != null) {

                        if (ll_show_choose_not_free_more.getVisibility() != View.VISIBLE)
                            ll_show_choose_not_free_more.setVisibility(View.VISIBLE);

                    }

                    if (ll_show_not_free_list != null) {

                        if (ll_show_not_free_list.getVisibility() != View.GONE)
                            ll_show_not_free_list.setVisibility(View.GONE);

                    }

                    break;

                case FREE_DISCOUNT_COUPON_SHOW:

                    if (ll_show_choose_not_free_more != null) {

                        if (ll_show_choose_not_free_more.getVisibility() != View.GONE)
                            ll_show_choose_not_free_more.setVisibility(View.GONE);

                    }

                    if (ll_more_nothing_to_show != null) {

                        if (ll_more_nothing_to_show.getVisibility() != View.GONE)
                            ll_more_nothing_to_show.setVisibility(View.GONE);

                    }

                    if (ll_show_free_list != null) {

                        if (ll_show_free_list.getVisibility() != View.VISIBLE)
                            ll_show_free_list.setVisibility(View.VISIBLE);

                    }

                    if (ll_show_not_free_list != null) {

                        if (ll_show_not_free_list.getVisibility() != View.GONE)
                            ll_show_not_free_list.setVisibility(View.GONE);

                    }

                    break;

                case NOT_FREE_DISCOUNT_COUPON_SHOW:

                    if (ll_more_nothing_to_show != null) {

                        if (ll_more_nothing_to_show.getVisibility() != View.GONE)
                            ll_more_nothing_to_show.setVisibility(View.GONE);

                    }

                    if (ll_show_free_list != null) {

                        if (ll_show_free_list.getVisibility() != View.GONE)
                            ll_show_free_list.setVisibility(View.GONE);

                    }

                    if (ll_show_choose_not_free_more != null) {

                        if (ll_show_choose_not_free_more.getVisibility() != View.GONE)
                            ll_show_choose_not_free_more.setVisibility(View.GONE);

                    }

                    if (ll_show_not_free_list != null) {

                        if (ll_show_not_free_list.getVisibility() != View.VISIBLE)
                            ll_show_not_free_list.setVisibility(View.VISIBLE);

                    }

                    break;

                case NOTHING_TO_SHOW:

                    if (ll_show_choose_not_free_more != null) {

                        if (ll_show_choose_not_free_more.getVisibility() != View.GONE)
                            ll_show_choose_not_free_more.setVisibility(View.GONE);

                    }

                    if (ll_show_free_list != null) {

                        if (ll_show_free_list.getVisibility() != View.GONE)
                            ll_show_free_list.setVisibility(View.GONE);

                    }

                    if (ll_more_nothing_to_show != null) {

                        if (ll_more_nothing_to_show.getVisibility() != View.VISIBLE)
                            ll_more_nothing_to_show.setVisibility(View.VISIBLE);

                    }

                    if (ll_show_not_free_list != null) {

                        if (ll_show_not_free_list.getVisibility() != View.GONE)
                            ll_show_not_free_list.setVisibility(View.GONE);

                    }

                    break;

            }

        }

    };

    //取得免費優惠券清單
    private void getFreeDiscountCouponView() {

        // Sent before any check, so the free list pane turns visible even when the context is gone
        // or the fetch later fails. A failure then replaces it with the empty notice.
        handler.sendEmptyMessage(FREE_DISCOUNT_COUPON_SHOW);

        if (mContext == null)
            return;

        // The cast assumes mContext is an Activity. No dialog is built while the activity is
        // finishing.
        if (progressDialog1 == null && !((Activity)mContext).isFinishing()) {

            progressDialog1 = ViewControl.setLoadingDialog(mContext);

        }

        // Runs off the UI thread because execute().get() below blocks until the gift list task
        // finishes.
        Runnable getDiscountCoupon = new Runnable() {

            @Override
            public void run() {

                // Raised by the free button's click handler just before this method is called, and
                // lowered again when the fetch ends, so a thread started while the flag is down
                // does nothing.
                if (isInitFreeListThreadNotStop) {

                    // A return inside this try on a null context or activity leaves run() at once,
                    // skipping the dialog dismissal and the flag resets that follow.
                    try {

                        //已經離開此Activity
                        if (mContext == null)
                            return;

                        // Card number and password are read fresh from shared preferences for
                        // every request.
                        String cardNumPW = SharePreferencesUtility.getMemberLoginPw(mContext,SharedFunctions.mMemberLoginPw);

                        String cardNum = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);


                        // Empty strings fill the two slots that paging later fills with total and
                        // sent counts, and "0","0" fill the point range slots that the paid load
                        // sets from the menu. get() waits for the task and wraps a failure of the
                        // task in ExecutionException.
                        ArrayList DiscountCouponArrayList = new GetGeneralGiftListAsync(mContext, cardNum, cardNumPW, "", "", "0","0","N").execute().get();
                        // A null result becomes an empty list, which reaches the empty-notice
                        // branch below instead of failing in the loop.
                        if (DiscountCouponArrayList == null) DiscountCouponArrayList = new ArrayList();

                        ArrayList<MoreCouponItem> getFreeDiscountCouponArrayList = new ArrayList<>();

                        // Every element is cast to MoreCouponItem. A null element, an element of
                        // another type or a null getT554907() throws, and the generic catch then
                        // shows the empty notice.
                        for (int i = 0; i < DiscountCouponArrayList.size(); i++) {

                            MoreCouponItem mMoreCouponItem = (MoreCouponItem) DiscountCouponArrayList.get(i);

                            // Only items marked "N" stay. Example: for three items marked "N",
                            // "X", "N", the first and third are kept, so the list shows two rows.
                            if (mMoreCouponItem.getT554907().equals("N")) {

                                getFreeDiscountCouponArrayList.add(mMoreCouponItem);

                            }

                        }

                        // The field now holds the filtered list that the UI runnable reads. It is
                        // never null at the check below, so only its size decides the branch.
                        freeDiscountCouponArrayList = getFreeDiscountCouponArrayList;

                        if (freeDiscountCouponArrayList != null && freeDiscountCouponArrayList.size() > 0) {

                            //已經離開此Activity
                            if (mActivity == null)
                                return;

                            // The adapter and listeners are set on the UI thread because
                            // BatchListView is a view. Posting does not wait, so this runnable may
                            // run after the dialog is dismissed below.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    //顯示免費優惠券清單List資料
                                    moreCouponBatchListAdapter = new MoreCouponBatchListAdapter(mContext, freeDiscountCouponArrayList, R.layout.item_discount_coupon_more_row);

                                    //設定滑到底部自動加入資料方法
                                    if (lv_free_discount_coupon == null)
                                        return;

                                    // isloading is a BatchListView field, cleared here before each
                                    // new adapter is attached. The loading row gets CountItem's
                                    // sent count as read at this moment.
                                    lv_free_discount_coupon.isloading = false;

                                    lv_free_discount_coupon.setLoadingView(R.layout.item_loading_row, CountItem.getSent_count());

                                    lv_free_discount_coupon.setAdapter(moreCouponBatchListAdapter);

                                    // Paging for this list goes through
                                    // FreeDiscountCouponBatchListListener, which checks
                                    // isFreeListExhausted and the CountItem counts before fetching
                                    // more.
                                    lv_free_discount_coupon.setListener(new FreeDiscountCouponBatchListListener());

                                    lv_free_discount_coupon.setOnItemClickListener(new MoreCouponOnItemClickListener());

                                }
                            });


                        } else {

                            // Covers an empty result, including a result in which no item was
                            // marked "N".
                            handler.sendEmptyMessage(NOTHING_TO_SHOW);

                        }

                        if (progressDialog1 != null)
                            progressDialog1.dismiss();

                        // Lowered here on success and again after the catches, so both the normal
                        // path and the exception paths end with the flag down.
                        isInitFreeListThreadNotStop = false;

                    } catch (InterruptedException | ExecutionException e) {

                        e.printStackTrace();

                        if (progressDialog1 != null)
                            progressDialog1.dismiss();

                        handler.sendEmptyMessage(NOTHING_TO_SHOW);

                    } catch (Exception e) {

                        e.printStackTrace();

                        if (progressDialog1 != null)
                            progressDialog1.dismiss();

                        handler.sendEmptyMessage(NOTHING_TO_SHOW);

                    }

                    isInitFreeListThreadNotStop = false;

                }

            }

        };

        // A new plain thread for each call, and no reference to it is kept. Once the fragment is
        // destroyed, the null checks on mContext and mActivity are what make it stop before
        // touching views.
        Thread getDiscountCouponView = new Thread(getDiscountCoupon);

        getDiscountCouponView.start();

    }

    //取得非免費優惠券清單
    private void getNotFreeDiscountCouponView() {

        // Shows the paid-list pane first. startPoint and closePoint go straight into the request,
        // so the range menu must set them before this runs.
        handler.sendEmptyMessage(NOT_FREE_DISCOUNT_COUPON_SHOW);

        if (mContext == null)
            return;

        if (progressDialog1 == null && !((Activity)mContext).isFinishing()) {

            progressDialog1 = ViewControl.setLoadingDialog(mContext);

        }

        Runnable getDiscountCoupon = new Runnable() {

            @Override
            public void run() {

                // Starts false and is raised only by MyOnItemClickListener, so this fetch runs
                // only after a range was picked.
                if (isInitNotFreeListThreadNotStop) {

                    try {

                        //已經離開此Activity
                        if (mContext == null)
                            return;

                        String cardNumPW = SharePreferencesUtility.getMemberLoginPw(mContext,SharedFunctions.mMemberLoginPw);

                        String cardNum = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        // No "N" filter here: every returned item is shown. The point range takes
                        // the slots where the free load passes "0","0".
                        notFreeDiscountCouponArrayList = new GetGeneralGiftListAsync(mContext, cardNum, cardNumPW, "", "", startPoint,closePoint, "N").execute().get();

                        // A null or empty result skips to the empty notice. The list is not
                        // replaced by an empty one here.
                        if (notFreeDiscountCouponArrayList != null && notFreeDiscountCouponArrayList.size() > 0) {

                            //已經離開此Activity
                            if (mActivity == null)
                                return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    //顯示非免費優惠券清單List資料
                                    moreCouponBatchListAdapter = new MoreCouponBatchListAdapter(mContext, notFreeDiscountCouponArrayList, R.layout.item_discount_coupon_more_row);

                                    //設定滑到底部自動加入資料方法
                                    if (lv_not_free_discount_coupon == null)
                                        return;

                                    lv_not_free_discount_coupon.isloading = false;

                                    lv_not_free_discount_coupon.setLoadingView(R.layout.item_loading_row, CountItem.getSent_count());

                                    lv_not_free_discount_coupon.setAdapter(moreCouponBatchListAdapter);

                                    lv_not_free_discount_coupon.setListener(new NotFreeDiscountCouponBatchListListener());

                                    lv_not_free_discount_coupon.setOnItemClickListener(new MoreCouponOnItemClickListener());

                                }
                            });


                        } else {

                            handler.sendEmptyMessage(NOTHING_TO_SHOW);

                        }

                        if (progressDialog1 != null)
                            progressDialog1.dismiss();

                        isInitNotFreeListThreadNotStop = false;

                    } catch (InterruptedException | ExecutionException e) {

                        e.printStackTrace();

                        if (progressDialog1 != null)
                            progressDialog1.dismiss();

                        handler.sendEmptyMessage(NOTHING_TO_SHOW);

                    } catch (Exception e) {

                        e.printStackTrace();

                        if (progressDialog1 != null)
                            progressDialog1.dismiss();

                        handler.sendEmptyMessage(NOTHING_TO_SHOW);

                    }

                    isInitNotFreeListThreadNotStop = false;

                }

            }

        };

        Thread getDiscountCouponView = new Thread(getDiscountCoupon);

        getDiscountCouponView.start();

    }

    //免費優惠券 底部+loading
    public class FreeDiscountCouponBatchListListener implements BatchListView.BatchListListener {

        /**
         * Private constructor: only this fragment creates the listener, when the free list is
         * first bound.
         */
        private FreeDiscountCouponBatchListListener() {}

        @Override
        public void loadData() {

            // Each call from BatchListView starts a new thread that fetches at most one page.
            Runnable getFreeDiscountCouponList = new Runnable() {

                @Override
                public void run() {

                    //免費優惠券 是否已經取完資料
                    if (!isFreeListExhausted) {

                        try {

                            // Both counts are compared as strings. Example: a total of 35 and a
                            // sent count of 20 give "35" and "20", which differ, so another page
                            // is fetched. Once the sent count reaches 35 the strings match and the
                            // list is marked finished.
                            String totalCount = String.valueOf(CountItem.getTotal_count()), nowCount = String.valueOf(CountItem.getSent_count());

                            if (!totalCount.equals(nowCount)) {

                                //已經離開此Activity
                                if (mContext == null)
                                    return;

                                String cardNumPW = SharePreferencesUtility.getMemberLoginPw(mContext,SharedFunctions.mMemberLoginPw);

                                String cardNum = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                                // The counts go where the first load passed empty strings, and the
                                // point range stays "0","0" as in the first free load.
                                ArrayList DiscountCouponArrayList = new GetGeneralGiftListAsync(mContext, cardNum, cardNumPW, totalCount, nowCount,"0","0", "N").execute().get();
                                // A failed load adds nothing and takes the loading row away.
                                if (DiscountCouponArrayList == null) DiscountCouponArrayList = new ArrayList();

                                ArrayList<MoreCouponItem> getFreeDiscountCouponArrayList = new ArrayList<>();

                                for (int i = 0; i < DiscountCouponArrayList.size(); i++) {

                                    MoreCouponItem mMoreCouponItem = (MoreCouponItem) DiscountCouponArrayList.get(i);

                                    if (mMoreCouponItem.getT554907().equals("N")) {

                                        getFreeDiscountCouponArrayList.add(mMoreCouponItem);

                                    }

                                }

                                // The field now holds only this page, not the whole list, and only
                                // this page reaches addNewData. Items not marked "N" are dropped
                                // here too, so a page can be shorter than what the server sent.
                                freeDiscountCouponArrayList = getFreeDiscountCouponArrayList;

                                //已經離開此Activity
                                if (mActivity == null)
                                    return;

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (lv_free_discount_coupon == null)
                                            return;

                                        // The field is read when the runnable runs, not when it is
                                        // posted, so it carries whichever page was assigned last.
                                        lv_free_discount_coupon.addNewData(freeDiscountCouponArrayList);

                                    }
                                });

                            } else {

                                // Set before the activity check, so even without an activity later
                                // loadData calls do nothing until a button click or a menu choice
                                // sets the flag back to false.
                                isFreeListExhausted = true;

                                //已經離開此Activity
                                if (mActivity == null)
                                    return;

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (lv_free_discount_coupon == null)
                                            return;

                                        // The loading footer is taken off only in this
                                        // matched-counts branch.
                                        lv_free_discount_coupon.removeLastFooter();

                                    }
                                });


                            }

                        } catch (InterruptedException | ExecutionException e) {

                            // Failures are only printed, and the exhausted flag stays false, so
                            // the next loadData call tries again.
                            e.printStackTrace();

                        } catch (Exception e) {

                            e.printStackTrace();

                        }

                    }

                }

            };

            Thread loadFreeDiscountCouponList = new Thread(getFreeDiscountCouponList);

            loadFreeDiscountCouponList.start();

        }

    }

    //非免費優惠券 底部+loading
    public class NotFreeDiscountCouponBatchListListener implements BatchListView.BatchListListener {

        private NotFreeDiscountCouponBatchListListener() {}

        @Override
        public void loadData() {

            Runnable getNotFreeDiscountCouponList = new Runnable() {

                @Override
                public void run() {

                    //非免費優惠券 是否已經取完資料
                    if (!isNotFreeListExhausted) {

                        try {

                            // Reads the same CountItem counters as the free list, so the two
                            // paging paths share one notion of total and sent.
                            String totalCount = String.valueOf(CountItem.getTotal_count()), nowCount = String.valueOf(CountItem.getSent_count());

                            if (!totalCount.equals(nowCount)) {

                                //已經離開此Activity
                                if (mContext == null)
                                    return;

                                String cardNumPW = SharePreferencesUtility.getMemberLoginPw(mContext,SharedFunctions.mMemberLoginPw);

                                String cardNum = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                                // Uses the range of the last menu choice, with the counts in the
                                // paging slots.
                                notFreeDiscountCouponArrayList = new GetGeneralGiftListAsync(mContext, cardNum, cardNumPW, totalCount, nowCount, startPoint,closePoint, "N").execute().get();
                                // A null result becomes an empty list, so addNewData below
                                // receives an empty page.
                                if (notFreeDiscountCouponArrayList == null) notFreeDiscountCouponArrayList = new ArrayList();

                                //已經離開此Activity
                                if (mActivity == null)
                                    return;

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (lv_not_free_discount_coupon == null)
                                            return;

                                        lv_not_free_discount_coupon.addNewData(notFreeDiscountCouponArrayList);

                                    }
                                });

                            } else {

                                // As in the free list, only a click or a menu choice sets this
                                // back to false.
                                isNotFreeListExhausted = true;

                                //已經離開此Activity
                                if (mActivity == null)
                                    return;

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (lv_not_free_discount_coupon == null)
                                            return;

                                        lv_not_free_discount_coupon.removeLastFooter();

                                    }
                                });

                            }

                        } catch (InterruptedException | ExecutionException e) {

                            e.printStackTrace();

                        } catch (Exception e) {

                            e.printStackTrace();

                        }

                    }

                }

            };

            Thread loadNotFreeDiscountCouponList = new Thread(getNotFreeDiscountCouponList);

            loadNotFreeDiscountCouponList.start();

        }

    }

    //設定 選單 選項 點擊事件 listener
    public class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * This initializer runs at construction and dereferences mContext, so the listener can
         * only be created after onViewCreated has cached the context.
         */
        public String[] choiceLabels = mContext.getResources().getStringArray(R.array.choose_not_free_discount_coupon_array);

        private MyOnItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // The page name is set before the range check, so positions above 11 still change it.
            // The position must lie inside the string array.
            ViewControl.setPageName_string(choiceLabels[position]);

            // Only positions 0 to 11 have a range in the switch below. Higher positions return
            // here and leave the flag and the lists as they were.
            if (position > 11) {//閒置選項點擊無動作

                return;

            }

            // Raised before getNotFreeDiscountCouponView, whose worker checks it.
            isInitNotFreeListThreadNotStop = true;

            // onItemClick runs on the UI thread, where runOnUiThread runs the runnable at once.
            // Both lists are therefore cleared and their exhausted flags reset before the range is
            // chosen and the fetch starts.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    //免費優惠券 是否已經取完資料
                    isFreeListExhausted = false;

                    lv_free_discount_coupon.removeAllViewsInLayout();

                    //非免費優惠券 是否已經取完資料
                    isNotFreeListExhausted = false;

                    lv_not_free_discount_coupon.removeAllViewsInLayout();

                }
            });

            // Example: position 3 sets "150" and "199". Position 11 uses 99999999 as its upper
            // bound, so its range runs from 1000 to 99999999.
            switch (position) {

                case 0://非免費券-1~49點
                    startPoint="1";
                    closePoint="49";
                    break;

                case 1://非免費券-50~99點
                    startPoint="50";
                    closePoint="99";
                    break;

                case 2://非免費券-100~149點
                    startPoint="100";
                    closePoint="149";
                    break;

                case 3://非免費券-150~199點
                    startPoint="150";
                    closePoint="199";
                    break;

                case 4://非免費券-200~249點
                    startPoint="200";
                    closePoint="249";
                    break;

                case 5://非免費券-250~299點
                    startPoint="250";
                    closePoint="299";
                    break;

                case 6://非免費券-300~399點
                    startPoint="300";
                    closePoint="399";
                    break;

                case 7://非免費券-400~499點
                    startPoint="400";
                    closePoint="499";
                    break;

                case 8://非免費券-500~599點
                    startPoint="500";
                    closePoint="599";
                    break;

                case 9://非免費券-600~799點
                    startPoint="600";
                    closePoint="799";
                    break;

                case 10://非免費券-800~999點
                    startPoint="800";
                    closePoint="999";
                    break;

                case 11://非免費券-1000點以上
                    startPoint="1000";
                    closePoint="99999999";
                    break;

            }

            // Every case from 0 to 11 sets both bounds, so the request never goes out with the
            // null bounds the fields start with.
            getNotFreeDiscountCouponView();

        }

    }

    //處理點擊事件 監聽器
    public class MyOnClickListener implements View.OnClickListener {

        private MyOnClickListener() {}

        /**
         * Skips when either button is null, which is the case before onCreateView and after
         * onDestroy. Otherwise only the clicked view ends up selected.
         */
        private void setBtnSelected(View v) {

            if (bt_free_discount_coupon == null || bt_not_free_discount_coupon == null)
                return;

            bt_free_discount_coupon.setSelected(false);

            bt_not_free_discount_coupon.setSelected(false);

            v.setSelected(true);

        }

        @Override
        public void onClick(View view) {

            setBtnSelected(view);

            // Same reset as in the menu listener. On the UI thread it runs at once, before the id
            // check below.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    //免費優惠券 是否已經取完資料
                    isFreeListExhausted = false;

                    lv_free_discount_coupon.removeAllViewsInLayout();

                    //非免費優惠券 是否已經取完資料
                    isNotFreeListExhausted = false;

                    lv_not_free_discount_coupon.removeAllViewsInLayout();

                }
            });

            int id = view.getId();

            if (id == R.id.bt_free_discount_coupon) {//免費優惠券

                ViewControl.setPageName_string(mContext.getResources().getString(R.string.text_free_discount_coupon));

                // Raised right before the call so that the new worker passes its check. The
                // previous load lowered the flag, so without this a later click would fetch
                // nothing.
                isInitFreeListThreadNotStop = true;

                getFreeDiscountCouponView();

                // Cleared again in onDestroy.
                ViewControl.setIsFreeDiscountCoupon(true);

            } else if (id == R.id.bt_not_free_discount_coupon) {//非免費優惠券

                // The paid button leaves this fragment through BaseFragment's
                // changeFragmentWithTag with the tag "DiscountCouponMoreFragment", without loading
                // anything here.
                changeFragmentWithTag(new DiscountCouponMoreFragment(),null,"DiscountCouponMoreFragment");

            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout_ attributes on the layout's root are not applied.
        // Every view is looked up here and kept in fields for the handler and the workers.
        View rootView = inflater.inflate(R.layout.fragment_discount_coupon_free, null);

        bt_free_discount_coupon = (Button)rootView.findViewById(R.id.bt_free_discount_coupon);

        bt_not_free_discount_coupon = (Button)rootView.findViewById(R.id.bt_not_free_discount_coupon);

        ll_more_nothing_to_show = (LinearLayout)rootView.findViewById(R.id.ll_discount_coupon_more_nothing_to_show);

        ll_show_free_list = (LinearLayout)rootView.findViewById(R.id.ll_free_discount_coupon_list);

        ll_show_choose_not_free_more = (LinearLayout)rootView.findViewById(R.id.ll_choose_not_free_discount_coupon);

        ll_show_not_free_list = (LinearLayout)rootView.findViewById(R.id.ll_not_free_discount_coupon_list);

        lv_free_discount_coupon = (BatchListView) rootView.findViewById(R.id.lv_free_discount_coupon);

        lv_not_free_discount_coupon = (BatchListView) rootView.findViewById(R.id.lv_not_free_discount_coupon);

        gv_choose_not_free_discount_coupon = (GridView)rootView.findViewById(R.id.gv_choose_not_free_discount_coupon);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Filled here and in onResume, each time only when null.
        if (mContext == null) {

            mContext = getContext();

        }

        if (mActivity == null) {

            mActivity = getActivity();

        }

        // Listeners are attached before performClick below, which runs MyOnClickListener at once
        // and starts the first free load.
        bt_free_discount_coupon.setOnClickListener(new MyOnClickListener());

        bt_not_free_discount_coupon.setOnClickListener(new MyOnClickListener());

        //網路檢查
        if (CheckUtils.checkInternetConnection(mContext)) {

            bt_free_discount_coupon.performClick();

        } else {
            // Without a connection nothing is loaded. The dialog cannot be cancelled, and its only
            // button pops the back stack of GlobalData.fm.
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

    @Override
    public void onStop() {
        super.onStop();

        // Both dialogs are dismissed when the fragment stops. A worker still running may dismiss
        // progressDialog1 again later.
        if (progressDialog1 != null)
            progressDialog1.dismiss();

        if (progressDialog2 != null)
            progressDialog2.dismiss();

        // The drawer is hidden here and shown again in onResume. Both checks skip it while the
        // field is null.
        if (slidingDrawer != null) {

            if (slidingDrawer.getVisibility() != View.GONE)
                slidingDrawer.setVisibility(View.GONE);

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-caches the context and activity only when they are null, as in onViewCreated.
        if (mContext == null) {

            mContext = getContext();

        }

        if (mActivity == null) {

            mActivity = getActivity();

        }

        if (slidingDrawer != null) {

            if (slidingDrawer.getVisibility() != View.VISIBLE)
                slidingDrawer.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // With these cleared, the null checks in the worker threads and in the handler make any
        // load still running return before touching views.
        mContext = null;

        mActivity = null;

        lv_free_discount_coupon = null;

        gv_choose_not_free_discount_coupon = null;

        bt_free_discount_coupon = null;

        bt_not_free_discount_coupon = null;

        ll_more_nothing_to_show = null;

        freeDiscountCouponArrayList = null;

        ll_show_choose_not_free_more = null;

        ll_show_free_list = null;

        ll_show_not_free_list = null;

        slidingDrawer = null;

        moreCouponBatchListAdapter = null;

        lv_not_free_discount_coupon = null;

        // Resets the flag set when the free button is clicked.
        ViewControl.setIsFreeDiscountCoupon(false);

    }
}
