/*
 * Shows a member's discount coupons, fetched off the main thread and filtered by the "CouponType"
 * argument, and lets the user open the more-coupon, obtain-history and usage-history pages. After
 * the view is built, listeners are attached and, when a network connection exists, a click on the
 * discount button is simulated to start the first load. Each load shows a loading dialog, runs the
 * balance query on a new thread and splits the results into online ("O") and other coupons. It
 * then either fills the list on the UI thread or posts NOTHING_TO_SHOW to the handler. The
 * isFragmentNotStop flag and the loadGeneration counter, shared by the UI thread and the load
 * threads, decide whether a started thread does any work and which finished load may clear the
 * flag.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.DiscountCouponListAdapter;
import com.dorsazo.app.Adapter.MoreCouponBatchListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.BaseView.BatchListView;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.DiscountCouponItem;
import com.dorsazo.app.ListenerUtils.DiscountCouponOnItemClickListener;
import com.dorsazo.app.ListenerUtils.DiscountOnlineCouponOnItemClickListener;
import com.dorsazo.app.PostAsync.CheckBalanceAmountAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class DiscountCouponFragment extends BaseFragment {
    /**
     * Message codes read by the handler's switch; each one makes one of the three layouts visible
     * and hides the other two.
     */
    private static final int NOTHING_TO_SHOW = 1;
    private static final int DISCOUNT_COUPON_SHOW = 2;
    private static final int MORE_COUPON_SHOW = 3;

    /**
     * Read once at the start of each load thread; set by onResume and by the discount button,
     * cleared by onStop and by the most recent load when it finishes.
     */
    private boolean isFragmentNotStop = true;
    /**
     * Incremented under the fragment's lock on each discount button click; a load thread compares
     * its captured copy with this value to tell whether a newer load started after it.
     */
    private int loadGeneration;
    /**
     * Cached in onViewCreated or onResume and cleared in onDestroy; background code reads it
     * through getFragmentContext and stops when it is null. It is cast to Activity when the
     * loading dialog is handled, so it must be an Activity.
     */
    private Context mContext;
    private Activity mActivity;

    private ListView lv_list;
    private Button bt_discount;
    private Button bt_more;
    /**
     * progressDialog1 is the loading dialog for coupon loads; both dialogs are dismissed in
     * onStop.
     */
    private ProgressDialog progressDialog1;
    private ProgressDialog progressDialog2;
    private LinearLayout ll_nothing_to_show;
    private LinearLayout ll_show_list;
    private LinearLayout ll_show_more;
    private TextView tv_obtain;
    private TextView tv_usage;
    private BatchListView lv_more;
    private ArrayList  moreCouponArrayList;
    private MoreCouponBatchListAdapter moreCouponBatchListAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Views are only looked up here; their click listeners are attached later in
        // onViewCreated, once mContext is set.
        View view = inflater.inflate(R.layout.fragment_discount_coupon_new, null);
        bt_discount = view.findViewById(R.id.bt_discount_coupon_discount);
        bt_more = view.findViewById(R.id.bt_discount_coupon_more);
        ll_nothing_to_show = view.findViewById(R.id.ll_discount_coupon_nothing_to_show);
        ll_show_list = view.findViewById(R.id.ll_discount_coupon_list);
        ll_show_more = view.findViewById(R.id.ll_discount_coupon_more);
        lv_list = view.findViewById(R.id.lv_discount_coupon);
        lv_more = view.findViewById(R.id.lv_more_coupon);

        tv_obtain = view.findViewById(R.id.tv_obtain);
        tv_usage = view.findViewById(R.id.tv_usage);


        return view;
    }

    /**
     * One instance is made per clickable view, and all of them act on the fragment's shared views
     * and load state.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        /**
         * Deselects both tab buttons and then selects the clicked view, so after a tap on either
         * history text view neither tab button stays selected. Does nothing once onDestroy has
         * cleared the buttons.
         */
        private void setBtnSelected(View view) {
            if (bt_discount != null && bt_more != null) {
                bt_discount.setSelected(false);
                bt_more.setSelected(false);
                view.setSelected(true);
            }
        }

        @Override
        public void onClick(View view) {
            setBtnSelected(view);
            switch (view.getId()) {
                case R.id.bt_discount_coupon_discount:
                    // The counter bump and the flag reset use the same lock as the end of each
                    // load thread, so a load that finishes meanwhile sees the new generation and
                    // leaves the flag set for this one.
                    synchronized (DiscountCouponFragment.this) {
                        loadGeneration++;
                        isFragmentNotStop = true;
                    }
                    refreshDiscountCoupons();
                    break;
                case R.id.bt_discount_coupon_more:
                    // The tag lets the more-coupon page be found later by that name; the history
                    // pages are opened without a tag.
                    changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
                    break;
                case R.id.tv_obtain:
                    changeFragment(new CouponObtainHistoryFragment(), null);
                    break;

                case R.id.tv_usage:
                    changeFragment(new CouponUsageHistoryFragment(), null);
                    break;

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With these cleared, the null checks in a still-running load thread return early instead
        // of touching views of a destroyed fragment.
        mContext = null;
        mActivity = null;
        lv_list = null;
        lv_more = null;
        bt_discount = null;
        bt_more = null;
        ll_nothing_to_show = null;
        moreCouponArrayList = null;
        ll_show_more = null;
        ll_show_list = null;
        moreCouponBatchListAdapter = null;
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
        // Allows loads again after onStop cleared the flag; it does not start a load itself.
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // No dialog stays on screen while the fragment is stopped, and a load thread that checks
        // the flag after this point does no work.
        if (progressDialog1 != null) {
            progressDialog1.dismiss();
        }

        if (progressDialog2 != null) {
            progressDialog2.dismiss();
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_discount_coupon));
        bt_discount.setOnClickListener(new MyOnClickListener(mContext));
        bt_more.setOnClickListener(new MyOnClickListener(mContext));
        tv_obtain.setOnClickListener(new MyOnClickListener(mContext));
        tv_usage.setOnClickListener(new MyOnClickListener(mContext));

        // The simulated click runs the same path as a user tap: select the button, bump the
        // generation, set the flag and load. Without a connection the dialog can only be closed by
        // its button, which pops the back stack and leaves this page.
        if (CheckUtils.checkInternetConnection(mContext)) {
            bt_discount.performClick();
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

    // Switches between the empty, coupon list and more-coupon layouts
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each branch checks the current visibility before changing it and skips any layout
            // already cleared by onDestroy.
            switch (msg.what) {
                case NOTHING_TO_SHOW:
                    if (getMoreLayout() != null && getMoreLayout().getVisibility() != View.GONE) {
                        getMoreLayout().setVisibility(View.GONE);
                    }

                    if (getListLayout() != null && getListLayout().getVisibility() != View.GONE) {
                        getListLayout().setVisibility(View.GONE);
                    }

                    if (getEmptyLayout() != null && getEmptyLayout().getVisibility() != View.VISIBLE) {
                        getEmptyLayout().setVisibility(View.VISIBLE);
                    }
                    break;

                case DISCOUNT_COUPON_SHOW:
                    if (getMoreLayout() != null && getMoreLayout().getVisibility() != View.GONE) {
                        getMoreLayout().setVisibility(View.GONE);
                    }

                    if (getEmptyLayout() != null && getEmptyLayout().getVisibility() != View.GONE) {
                        getEmptyLayout().setVisibility(View.GONE);
                    }

                    if (getListLayout() != null && getListLayout().getVisibility() != View.VISIBLE) {
                        getListLayout().setVisibility(View.VISIBLE);
                    }
                    break;

                case MORE_COUPON_SHOW:
                    if (getEmptyLayout() != null && getEmptyLayout().getVisibility() != View.GONE) {
                        getEmptyLayout().setVisibility(View.GONE);
                    }

                    if (getListLayout() != null && getListLayout().getVisibility() != View.GONE) {
                        getListLayout().setVisibility(View.GONE);
                    }

                    if (getMoreLayout() != null && getMoreLayout().getVisibility() != View.VISIBLE) {
                        getMoreLayout().setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * These accessors let the load thread and its UI runnable read the fragment's fields at each
     * use, so they see the nulls set by onDestroy.
     */
    public boolean isFragmentNotStop() {
        return isFragmentNotStop;
    }

    /**
     * Returns the value it was given.
     */
    public boolean setFragmentNotStop(boolean b) {
        isFragmentNotStop = b;
        return b;
    }

    public Context getFragmentContext() {
        return mContext;
    }

    public Button getDiscountButton() {
        return bt_discount;
    }

    public Button getMoreButton() {
        return bt_more;
    }

    public Activity getFragmentActivity() {
        return mActivity;
    }

    public ListView getListView() {
        return lv_list;
    }

    public Handler getHandler() {
        return handler;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog1;
    }

    public LinearLayout getMoreLayout() {
        return ll_show_more;
    }

    public LinearLayout getListLayout() {
        return ll_show_list;
    }

    public LinearLayout getEmptyLayout() {
        return ll_nothing_to_show;
    }

    private void refreshDiscountCoupons() {
        getDiscountCouponView();
    }

    private void getDiscountCouponView() {
        // The list layout is shown before loading starts, so the empty layout appears only after a
        // load finds no coupons.
        handler.sendEmptyMessage(DISCOUNT_COUPON_SHOW);

        if (mContext == null) {
            return;
        }

        // The dialog is built once and shown again on later refreshes, since dismissing it does
        // not clear the field. It is not built or shown while the activity is finishing.
        if (progressDialog1 == null && !((Activity) mContext).isFinishing()) {
            progressDialog1 = ViewControl.setLoadingDialog(mContext);
        } else if (progressDialog1 != null && !((Activity) mContext).isFinishing()) {
            progressDialog1.show();
        }

        // Captures the generation current when this load starts; it is compared at the end to
        // decide whether this load may clear the flag.
        final int generation = loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is read once here; if onStop ran first, or an earlier load already
                // cleared it with no new click since, the thread ends without loading.
                if (isFragmentNotStop()) {
                    try {
                        if (getFragmentContext() == null) {
                            return;
                        }

                        // The arguments must hold a String under "CouponType"; "O" selects online
                        // coupons and any other value selects the rest.
                        final String couponType = (String) getArguments().getSerializable("CouponType");
                        String masterID = SharePreferencesUtility.getMemberLoginPw(getFragmentContext(), SharedFunctions.mMemberLoginPw);
                        String memberCardNum = SharePreferencesUtility.getMemberCardNumber(getFragmentContext(), SharedFunctions.mMemberCardNumber);

                        // Calling get() on the async task blocks this worker thread until the list
                        // is returned, keeping the UI thread free; interruption or a failure in
                        // the task lands in the catches below.
                        ArrayList al_discount_coupon_list = (ArrayList) new CheckBalanceAmountAsync(getFragmentContext(), memberCardNum, masterID, false, "").execute(new String[0]).get();
                        ArrayList<DiscountCouponItem> normalCoupons = new ArrayList<>();
                        ArrayList<DiscountCouponItem> onlineCoupons = new ArrayList<>();
                        // Example: items tagged "O", "X", "O" give onlineCoupons two items and
                        // normalCoupons one; any tag other than "O" counts as normal.
                        for (int i = 0; i < al_discount_coupon_list.size(); i++) {
                            if (((DiscountCouponItem) al_discount_coupon_list.get(i)).getT554907().equals("O")) {
                                onlineCoupons.add((DiscountCouponItem) al_discount_coupon_list.get(i));
                            } else {
                                normalCoupons.add((DiscountCouponItem) al_discount_coupon_list.get(i));
                            }
                        }

                        final ArrayList couponList = couponType.equals("O")? onlineCoupons : normalCoupons;

                        // A non-empty list is bound on the UI thread, where views may be touched;
                        // an empty one posts NOTHING_TO_SHOW to the handler instead.
                        if (couponList.size() > 0) {
                            if (getFragmentActivity() == null) {
                                return;
                            }

                            getFragmentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getListView() == null) {
                                        return;
                                    }

                                    // The same list backs both the adapter and the item click
                                    // listener, so a clicked position maps to the item shown
                                    // there.
                                    getListView().setAdapter(new DiscountCouponListAdapter(getFragmentContext(), couponList));

                                    // Online coupons get their own click listener type; all others
                                    // share the plain coupon listener.
                                    if (couponType.equals("O")) {
                                        getListView().setOnItemClickListener(new DiscountOnlineCouponOnItemClickListener(couponList));
                                    } else {
                                        getListView().setOnItemClickListener(new DiscountCouponOnItemClickListener(couponList));
                                    }
                                }
                            });
                        } else {
                            getHandler().sendEmptyMessage(NOTHING_TO_SHOW);
                        }

                        // Dismissed here on success and again in finally, which also covers the
                        // exception paths; dismissing a dialog that is no longer showing has no
                        // effect.
                        if (getProgressDialog() != null) {
                            getProgressDialog().dismiss();
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        // Exceptions are only printed; the list layout shown at the start stays
                        // visible with whatever adapter it already had.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (getProgressDialog() != null) {
                            getProgressDialog().dismiss();
                        }
                    }

                    // Clears the flag after one pass, whether the load succeeded or threw, unless
                    // a newer load has started. A second load runs only if the flag is set again.
                    synchronized (DiscountCouponFragment.this) {
                        // Example: click A sets generation 1 and starts thread A; click B sets 2
                        // before A ends; A sees 1 != 2 and leaves the flag set, so B's thread
                        // still runs; B later sees 2 == 2 and clears it.
                        if (generation == loadGeneration) {
                            setFragmentNotStop(false);
                        }
                    }
                }
            }
        }).start();
    }
}
