/*
 * Shows coupons filtered by a point range in two stages: a grid of point intervals, then a paged
 * list of coupons whose range was picked in that grid. onViewCreated starts a worker thread that
 * loads the intervals and fills the grid, and when the fragment's arguments name an interval it
 * clicks that grid cell itself. A grid click maps the cell's points to fixed start and close
 * bounds and calls getNotFreeDiscountCouponView, which loads the first page on another thread and
 * installs a BatchListView adapter whose listener fetches later pages. Worker threads change the
 * screen only by posting Runnables through runOnUiThread or by sending codes to handler, which
 * switches among the grid, the coupon list and an empty panel. startPoint, closePoint, the list
 * fields and isListEnd are shared between these threads, and onDestroy sets the context and view
 * fields to null so late threads stop at their null checks.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.ChooseNotFreeDiscountCouponGridAdapter;
import com.dorsazo.app.Adapter.MoreCouponBatchListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.BaseView.BatchListView;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.ChooseNotFreeDiscountCouponItem;
import com.dorsazo.app.InfoItem.CountItem;
import com.dorsazo.app.ListenerUtils.MoreCouponOnItemClickListener;
import com.dorsazo.app.PostAsync.GetCouponIntervalAsync;
import com.dorsazo.app.PostAsync.GetGeneralGiftListAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class DiscountCouponMoreFragment
extends BaseFragment {

    /**
     * Message codes for handler; each one makes exactly one of the three panels (empty notice,
     * interval grid, coupon list) visible and hides the other two.
     */
    private static final int NOTHING_TO_SHOW = 1;
    private static final int CHOOSE_NOT_FREE_COUPON_SHOW = 3;
    private static final int NOT_FREE_DISCOUNT_COUPON_SHOW = 4;

    private Context mContext;
    private Activity mActivity;
    private GridView gv_choose_not_free_discount_coupon;
    private LinearLayout ll_more_nothing_to_show,ll_show_choose_not_free_more, ll_show_not_free_list;
    private BatchListView lv_not_free_discount_coupon;
    private String startPoint, closePoint;
    private Button bt_not_free_discount_coupon,bt_free_discount_coupon;
    private ProgressDialog progressDialog1;
    /**
     * couponIntervalArrayList holds ChooseNotFreeDiscountCouponItem entries and is indexed by grid
     * position in the click listener. notFreeDiscountCouponArrayList is replaced by each fetch, so
     * it holds only the latest page.
     */
    private ArrayList couponIntervalArrayList, notFreeDiscountCouponArrayList;
    private MoreCouponBatchListAdapter moreCouponBatchListAdapter;
    /**
     * Gate for the first-page fetch: set true in onViewCreated and on each grid click, read by the
     * worker thread in getNotFreeDiscountCouponView, and cleared when that thread finishes,
     * whether the fetch worked or failed.
     */
    private boolean isInitNotFreeListThreadNotStop = false;
    private TextView tv_point;
    /**
     * Becomes true once the shared counts show every record has been sent, after which loadData
     * stops fetching; each grid click resets it so a new interval can page again.
     */
    public boolean isListEnd = false;

    /**
     * Built with the no-argument constructor, so it delivers on the Looper of the thread that
     * constructs the fragment; worker threads send it codes instead of touching views. Each branch
     * checks for null because onDestroy clears the panel fields, and calls setVisibility only when
     * the state differs.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NOTHING_TO_SHOW://nothing to show view
                    if (ll_show_choose_not_free_more != null) {
                        if (ll_show_choose_not_free_more.getVisibility() != View.GONE)
                            ll_show_choose_not_free_more.setVisibility(View.GONE);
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

                case CHOOSE_NOT_FREE_COUPON_SHOW:
                    if (ll_more_nothing_to_show != null) {
                        if (ll_more_nothing_to_show.getVisibility() != View.GONE)
                            ll_more_nothing_to_show.setVisibility(View.GONE);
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

                case NOT_FREE_DISCOUNT_COUPON_SHOW:
                    if (ll_more_nothing_to_show != null) {
                        if (ll_more_nothing_to_show.getVisibility() != View.GONE)
                            ll_more_nothing_to_show.setVisibility(View.GONE);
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
            }

        }
    };


    /**
     * Grid click handler that turns the clicked interval's points into a bucket, a page title and
     * a point range, then loads that range's coupons.
     */
    public class MyOnItemClickListener implements GridView.OnItemClickListener {
        /**
         * Read once when the listener is built, so mContext must be set at that moment; it is
         * indexed by the bucket number 0 to 11, so the array needs at least twelve entries.
         */
        public String[] pageNames = mContext.getResources().getStringArray(R.array.choose_not_free_discount_coupon_array);

        private MyOnItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            // The click position indexes couponIntervalArrayList directly, so this relies on the
            // grid showing that list in its own order. A null or empty title is replaced by "000"
            // before parsing.
            String pointTitle = ((ChooseNotFreeDiscountCouponItem) couponIntervalArrayList.get(position)).getPointTitle();
            if (pointTitle == null || pointTitle.equals(""))
                pointTitle = "000";

            // Integer.valueOf throws NumberFormatException if the formatted text is not an
            // integer, and this method has no try block around it.
            int point = Integer.valueOf(StringParser.formatTheNumber(pointTitle));
            int number = 0;
            // Maps the point to a bucket 0 to 11. Any point outside every range, such as 0, a
            // negative or one above 999999999, leaves number at 0, the 1–49 bucket. Example: 350
            // falls in 300–399, so number is 6.
            if (1 <= point && point <= 49) number = 0;
            else if (50 <= point && point <= 99) number = 1;
            else if (100 <= point && point <= 149) number = 2;
            else if (150 <= point && point <= 199) number = 3;
            else if (200 <= point && point <= 249) number = 4;
            else if (250 <= point && point <= 299) number = 5;
            else if (300 <= point && point <= 399) number = 6;
            else if (400 <= point && point <= 499) number = 7;
            else if (500 <= point && point <= 599) number = 8;
            else if (600 <= point && point <= 799) number = 9;
            else if (800 <= point && point <= 999) number = 10;
            else if (1000 <= point && point <= 999999999) number = 11;

            // The bucket number doubles as the index into pageNames, so the page title follows the
            // chosen interval.
            ViewControl.setPageName_string(pageNames[number]);
            // Without this the worker thread in getNotFreeDiscountCouponView would skip the fetch.
            isInitNotFreeListThreadNotStop = true;
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    isListEnd = false;
                    // onItemClick runs on the UI thread, where runOnUiThread executes the Runnable
                    // at once, so the old rows are removed and isListEnd reset before the new
                    // range starts loading.
                    lv_not_free_discount_coupon.removeAllViewsInLayout();
                }
            });

            // Turns the same buckets into the string bounds sent with the coupon request; for
            // example bucket 6 gives "300" and "399".
            switch (number) {
                case 0://1 ~ 49
                    startPoint = "1";
                    closePoint = "49";
                    break;
                case 1://50 ~ 99
                    startPoint = "50";
                    closePoint = "99";
                    break;
                case 2://100 ~ 149
                    startPoint = "100";
                    closePoint = "149";
                    break;
                case 3://150 ~ 199
                    startPoint = "150";
                    closePoint = "199";
                    break;
                case 4://200 ~ 249
                    startPoint = "200";
                    closePoint = "249";
                    break;
                case 5://250 ~ 299
                    startPoint = "250";
                    closePoint = "299";
                    break;
                case 6://300 ~ 399
                    startPoint = "300";
                    closePoint = "399";
                    break;
                case 7://400 ~ 499
                    startPoint = "400";
                    closePoint = "499";
                    break;
                case 8://500 ~ 599
                    startPoint = "500";
                    closePoint = "599";
                    break;
                case 9://600 ~ 799
                    startPoint = "600";
                    closePoint = "799";
                    break;
                case 10://800 ~ 999
                    startPoint = "800";
                    closePoint = "999";
                    break;
                case 11://1000~
                    startPoint = "1000";
                    closePoint = "99999999";
                    break;
            }
            // startPoint and closePoint are set above before this call because its worker thread
            // reads them.
            getNotFreeDiscountCouponView();
        }
    }

    /**
     * Shows the coupon list panel and the loading dialog, then fetches the first page for
     * startPoint to closePoint on a new thread and installs the list adapter on the UI thread.
     * Callers must set the range and isInitNotFreeListThreadNotStop first.
     */
    private void getNotFreeDiscountCouponView() {
        // False while the coupon list is shown; initChooseNotFreeList and onCreateView set it to
        // true for the interval grid.
        ViewControl.isCouponMoreInterval = false;
        handler.sendEmptyMessage(NOT_FREE_DISCOUNT_COUPON_SHOW);
        if (mContext == null)
            return;

        // The cast requires mContext to be an Activity. The dialog is created on first use and
        // reused after that, shown again only when hidden, and skipped while the Activity is
        // finishing.
        if (!((Activity) mContext).isFinishing()) {
            if (progressDialog1 == null)
                progressDialog1 = ViewControl.setLoadingDialog(mContext);
            else if (!progressDialog1.isShowing())
                progressDialog1.show();
        }

        // get() below waits for the network result, so the fetch runs on its own thread and
        // results reach the screen only through handler and runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                // If the gate was cleared meanwhile, the thread ends without fetching.
                if (isInitNotFreeListThreadNotStop) {
                    try {
                        if (mContext == null)
                            return;
                        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        // For the first page the two count arguments are empty strings, while
                        // loadData passes the total and sent counts for later pages.
                        notFreeDiscountCouponArrayList = (ArrayList) ( new GetGeneralGiftListAsync(mContext, memberCardNumber, memberLoginPw, "", "", startPoint, closePoint, "").execute().get());

                        // A null or empty first page switches to the empty panel instead of the
                        // list.
                        if (notFreeDiscountCouponArrayList == null || notFreeDiscountCouponArrayList.size() <= 0) {
                            handler.sendEmptyMessage(NOTHING_TO_SHOW);
                        } else {

                            if (mActivity == null)
                                return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A new adapter and listeners are installed on each first-page
                                    // load, replacing those of the previous interval.
                                    moreCouponBatchListAdapter = new MoreCouponBatchListAdapter(mContext, notFreeDiscountCouponArrayList,
                                            R.layout.item_discount_coupon_more_row);

                                    if (lv_not_free_discount_coupon == null)
                                        return;

                                    // isloading is reset and the loading row is set up with the
                                    // current sent count before the adapter is attached.
                                    lv_not_free_discount_coupon.isloading = false;
                                    lv_not_free_discount_coupon.setLoadingView(R.layout.item_loading_row, CountItem.getSent_count());
                                    lv_not_free_discount_coupon.setAdapter(moreCouponBatchListAdapter);
                                    lv_not_free_discount_coupon.setListener(new NotFreeDiscountCouponBatchListListener());
                                    lv_not_free_discount_coupon.setOnItemClickListener(new MoreCouponOnItemClickListener());
                                }
                            });
                        }

                        // Reached on both the empty and the filled result, so the dialog closes
                        // either way.
                        if (progressDialog1 != null)
                            progressDialog1.dismiss();

                        isInitNotFreeListThreadNotStop = false;
                    } catch (InterruptedException | ExecutionException e) {
                        // Any failed get() or other exception closes the dialog and falls back to
                        // the empty panel.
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
                    // Cleared after the catch blocks too, so a failed fetch also leaves the gate
                    // closed until the next grid click.
                    isInitNotFreeListThreadNotStop = false;
                }
            }
        }).start();
    }


    /**
     * Paging callback for the BatchListView: each loadData call fetches the next page of the
     * current range on a new thread, or marks the end once the sent count reaches the total.
     */
    public class NotFreeDiscountCouponBatchListListener implements BatchListView.BatchListListener {
        private NotFreeDiscountCouponBatchListListener() {}

        @Override
        public void loadData() {
            new Thread(new Runnable() {
                public void run() {
                    // Once isListEnd is set, later loadData calls start a thread that does
                    // nothing.
                    if (!isListEnd) {
                        try {
                            String total_count = String.valueOf(CountItem.getTotal_count());
                            String send_count = String.valueOf(CountItem.getSent_count());

                            // The shared counts are compared as strings: a total of 45 with 20
                            // sent fetches another page, while 45 and 45 end the list.
                            if (!total_count.equals(send_count)) {
                                if (mContext == null)
                                    return;

                                String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                                String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                                // Uses the startPoint and closePoint set by the last grid click,
                                // so later pages stay in that range.
                                notFreeDiscountCouponArrayList = (ArrayList) (new GetGeneralGiftListAsync(mContext, memberCardNumber, memberLoginPw, total_count, send_count, startPoint, closePoint, "").execute().get());
                                // A failed load adds nothing and takes the loading row away.
                                if (notFreeDiscountCouponArrayList == null) notFreeDiscountCouponArrayList = new ArrayList();

                                if (mActivity == null)
                                    return;

                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {//刷新畫面 (非同步)
                                        if (lv_not_free_discount_coupon == null)
                                            return;

                                        lv_not_free_discount_coupon.addNewData(notFreeDiscountCouponArrayList);
                                    }
                                });

                            } else {//已無更多資料 (非同步)
                                // Set before the UI post, so a loadData call arriving in the
                                // meantime already sees the end.
                                isListEnd = true;

                                if (mActivity == null)
                                    return;

                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (lv_not_free_discount_coupon == null)
                                            return;

                                        // The end of the list is shown by removing its last
                                        // footer; with isListEnd true, this branch is not reached
                                        // again until the next grid click.
                                        lv_not_free_discount_coupon.removeLastFooter();
                                    }
                                });
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            // Failures are only logged: isListEnd stays false and the list is left
                            // as it was, so a later loadData call can try again.
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }


    /**
     * Runs on the worker thread from onViewCreated. It loads the point intervals, fills the grid
     * on the UI thread, and shows the grid panel, or the empty panel when no intervals come back.
     * When goToPointFilter names a bucket's lower bound, it then clicks the first matching
     * interval.
     */
    private void initChooseNotFreeList(String goToPointFilter) {
        try {
            ViewControl.isCouponMoreInterval = true;
            if (mContext == null)
                return;

            String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
            String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
            // get() blocks this worker thread until the interval list arrives.
            couponIntervalArrayList = (ArrayList) (new GetCouponIntervalAsync(mContext, memberCardNumber, memberLoginPw).execute().get());
            final ChooseNotFreeDiscountCouponGridAdapter adapter = new ChooseNotFreeDiscountCouponGridAdapter(mContext, couponIntervalArrayList);

            if (mActivity == null)
                return;

            // This runs on a worker thread, so the Runnable is posted to the UI thread. The click
            // below is posted after it, so the click listener is in place before performItemClick.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (gv_choose_not_free_discount_coupon == null)
                        return;
                    gv_choose_not_free_discount_coupon.setAdapter(adapter);
                    gv_choose_not_free_discount_coupon.setOnItemClickListener(new MyOnItemClickListener());
                }
            });

                // Both messages go to the same queue in order, so for an empty list the empty
                // panel replaces the grid panel right after it is shown.
                handler.sendEmptyMessage(CHOOSE_NOT_FREE_COUPON_SHOW);
            //nothing to show
            if (couponIntervalArrayList.size() <= 0) {
                handler.sendEmptyMessage(NOTHING_TO_SHOW);
            }

            // Index of the grid cell to click; it stays 0 when no interval matches, so the first
            // cell is clicked.
            int goNumber = 0;
            if (goToPointFilter != null && !goToPointFilter.equals("")) {

                for ( int i=0 ; i < couponIntervalArrayList.size() ; i++ ) {
                    String pointTitle = ( (ChooseNotFreeDiscountCouponItem) couponIntervalArrayList.get(i) ).getPointTitle();
                    if ( pointTitle == null || pointTitle.equals("") )
                        pointTitle = "000";

                    int point = Integer.valueOf(StringParser.formatTheNumber(pointTitle));
                    // goToPointFilter must equal a bucket's lower bound exactly. With titles
                    // parsed as 50 and 120 and the filter "100", index 1 is the first match and
                    // gets clicked.
                    if ( 1    <= point && point <= 49  && goToPointFilter.equals("1")    ||
                         50   <= point && point <= 99  && goToPointFilter.equals("50")   ||
                         100  <= point && point <= 149 && goToPointFilter.equals("100")  ||
                         150  <= point && point <= 199 && goToPointFilter.equals("150")  ||
                         200  <= point && point <= 249 && goToPointFilter.equals("200")  ||
                         250  <= point && point <= 299 && goToPointFilter.equals("250")  ||
                         300  <= point && point <= 399 && goToPointFilter.equals("300")  ||
                         400  <= point && point <= 499 && goToPointFilter.equals("400")  ||
                         500  <= point && point <= 599 && goToPointFilter.equals("500")  ||
                         600  <= point && point <= 799 && goToPointFilter.equals("600")  ||
                         800  <= point && point <= 999 && goToPointFilter.equals("800")  ||
                         1000 <= point && point <= 999999999 && goToPointFilter.equals("1000") ) {
                        goNumber = i;
                        break;
                    }
                }
                final int clickNumber = goNumber;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (gv_choose_not_free_discount_coupon == null)
                            return;
                        // performItemClick calls MyOnItemClickListener as a tap would, so the jump
                        // loads that interval's coupons; getView is called with null parents only
                        // to get a View to pass along.
                        gv_choose_not_free_discount_coupon.performItemClick(gv_choose_not_free_discount_coupon.getAdapter().getView
                                (clickNumber, null, null), clickNumber, gv_choose_not_free_discount_coupon.getAdapter().getItemId(clickNumber));
                    }
                });
            } else
                return;
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root.
        View mView = inflater.inflate(R.layout.fragment_discount_coupon_more, null);
        // The fragment opens on the interval grid, and the free-coupon flag is kept false on this
        // screen.
        ViewControl.isCouponMoreInterval = true;
        ViewControl.setIsFreeDiscountCoupon(false);

        ll_more_nothing_to_show = ( LinearLayout ) mView.findViewById( R.id.ll_discount_coupon_more_nothing_to_show );
        ll_show_choose_not_free_more = (LinearLayout) mView.findViewById(R.id.ll_choose_not_free_discount_coupon);
        ll_show_not_free_list = (LinearLayout) mView.findViewById(R.id.ll_not_free_discount_coupon_list);
        lv_not_free_discount_coupon = (BatchListView) mView.findViewById( R.id.lv_not_free_discount_coupon );
        gv_choose_not_free_discount_coupon = (GridView) mView.findViewById(R.id.gv_choose_not_free_discount_coupon);
        tv_point = ( TextView ) mView.findViewById( R.id.tv_point );
        // Shows GlobalData.checkPoint with the 點 unit as it is when the view is built; this class
        // does not refresh it later.
        tv_point.setText( GlobalData.checkPoint + " 點" );
        bt_not_free_discount_coupon = ( Button ) mView.findViewById( R.id.bt_not_free_discount_coupon );
        bt_free_discount_coupon = ( Button ) mView.findViewById( R.id.bt_free_discount_coupon );

        // The selected state marks the active tab. Only the free button gets a click listener,
        // which swaps in DiscountCouponFreeFragment under that tag.
        bt_not_free_discount_coupon.setSelected( true );
        bt_free_discount_coupon.setSelected( false );

        bt_free_discount_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFragmentWithTag(new DiscountCouponFreeFragment(), null, "DiscountCouponFreeFragment");
            }
        });
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing context, activity and views lets worker threads that are still running stop at
        // their null checks instead of using a destroyed fragment.
        mContext = null;
        mActivity = null;
        gv_choose_not_free_discount_coupon = null;
        ll_more_nothing_to_show = null;
        ll_show_choose_not_free_more = null;
        ll_show_not_free_list = null;
        moreCouponBatchListAdapter = null;
        lv_not_free_discount_coupon = null;
        ViewControl.setIsFreeDiscountCoupon(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fills in mContext and mActivity only when unset, as onViewCreated does.
        if ( mContext == null ) {
            mContext = getContext();
        }

        if ( mActivity == null ) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing on stop keeps the loading dialog from outliving the visible screen; the next
        // first-page load shows it again.
        if ( progressDialog1 != null )
            progressDialog1.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if ( mContext == null ) {
            mContext = this.getContext();
        }
        if ( mActivity == null ) {
            mActivity = this.getActivity();
        }

        // Without a connection nothing is loaded, and the dialog below is the only way out of the
        // screen.
        if ( CheckUtils.checkInternetConnection( mContext ) ) {

            String goToRedeemString = "";
            try {
                Bundle bundle = getArguments();
                if ( bundle != null ) {
                    // A missing GO_TO_REDEEM key gives null, so split throws and the catch leaves
                    // goToRedeemString null, which initChooseNotFreeList treats as no jump.
                    goToRedeemString = ( String ) bundle.getSerializable( "GO_TO_REDEEM" );
                    // Keeps the text after the last underscore: "a_b_100" becomes "100", and text
                    // with no underscore is kept whole.
                    int count = goToRedeemString.split("_").length;
                    goToRedeemString = goToRedeemString.split("_")[count - 1];
                    // Clearing the arguments stops the same jump from running again when the view
                    // is created again.
                    getArguments().clear();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            ViewControl.setPageName_string( mContext.getResources().getString( R.string.text_not_free_discount_coupon ) );
            // Set before the loading thread starts, so the first grid click finds the gate open.
            isInitNotFreeListThreadNotStop = true;
            final String goToPointFilter = goToRedeemString;
            // initChooseNotFreeList waits on network calls, so it runs on its own thread instead
            // of the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    initChooseNotFreeList( goToPointFilter );
                }
            }).start();
            ViewControl.setIsFreeDiscountCoupon(false);

        } else {
            // The dialog cannot be cancelled, so its button is the only way out; it pops the back
            // stack of GlobalData.fm.
            new AlertDialog.Builder( mContext ).setMessage( R.string.dialog_not_connect_network_msg )
                    .setPositiveButton( R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable( false )
                    .show();
        }

    }

}
