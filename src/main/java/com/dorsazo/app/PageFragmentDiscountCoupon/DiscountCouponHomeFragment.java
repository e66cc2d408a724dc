/*
 * Builds a coupon home screen. Once the view exists and a network connection is found, a
 * background thread fetches the member's coupons and gifts with two blocking requests and sorts
 * them into four groups. It then posts UI updates that fill, show or hide four sections. Member
 * credentials come from shared preferences, and three sections show only the first item of their
 * group, while the pager section gets the whole group. Link clicks replace this fragment through
 * changeFragment, and the arrow buttons page the pager. The fields mContext, mActivity and
 * isFragmentNotStop are shared with the worker thread and are set or cleared by lifecycle
 * callbacks so it can detect a stopped or destroyed screen.
 */
package com.dorsazo.app.PageFragmentDiscountCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dorsazo.app.Adapter.DiscountCouponHomePagerAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.DiscountCouponItem;
import com.dorsazo.app.InfoItem.MoreCouponItem;
import com.dorsazo.app.PostAsync.CheckBalanceAmountAsync;
import com.dorsazo.app.PostAsync.GetGeneralGiftListAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * View references are filled in onCreateView and read later by runnables the worker thread posts,
 * so the load must start only after onCreateView has run.
 */
public class DiscountCouponHomeFragment extends BaseFragment {

    private static final int NOTHING_TO_SHOW = 1;
    private static final int DISCOUNT_COUPON_SHOW = 2;
    private static final int MORE_COUPON_SHOW = 3;

    /**
     * Cached in onCreateView, onResume and onViewCreated, and cleared in onDestroy; the worker
     * thread and its posted runnables test it for null before each use.
     */
    private Context mContext;
    /**
     * Used only to post work to the UI thread; set in onResume and onViewCreated, cleared in
     * onDestroy.
     */
    private Activity mActivity;

    /**
     * Loading dialog created at the start of each load; dismissed at the end of the worker thread,
     * in its catch blocks, and in onStop.
     */
    private ProgressDialog progressDialog1;

    /**
     * Gate for the worker thread: set true by onResume and onViewCreated, false by onStop and
     * after a load finishes, so a thread started while it is false only logs and exits.
     */
    private boolean isFragmentNotStop = true;
    private LinearLayout ll_phase_1;
    private LinearLayout ll_phase_1_1;
    private LinearLayout ll_phase_2;
    private LinearLayout ll_phase_3;

    private TextView tv_more_1;
    private TextView tv_more_1_1;
    private TextView tv_more_3;
    private TextView tv_title_1;
    private TextView tv_exp_date_1;
    private TextView tv_name_1;
    private TextView tv_title_1_1;
    private TextView tv_exp_date_1_1;
    private TextView tv_name_1_1;
    private TextView tv_title_2;
    private TextView tv_title_3;
    private TextView tv_exp_date_3;
    private TextView tv_name_3;
    private TextView tv_obtain;
    private TextView tv_usage;

    private ViewPager view_pager_2;

    private ImageView iv_left_2;
    private ImageView iv_right_2;
    private ImageView iv_img_1;
    private ImageView iv_img_1_1;
    private ImageView iv_img_3;


    public DiscountCouponHomeFragment(){}

    /**
     * One instance is created per clickable view; the view id picks the action, and ids not listed
     * do nothing.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context c){
            context = c;
        }

        @Override
        public void onClick(View v) {
            setBtnSelected(v);

            switch (v.getId()) {
                case R.id.tv_more_1:
                    More1Click();
                    break;
                case R.id.tv_more_1_1:
                    More1_1Click();
                    break;
                case R.id.tv_more_3:
                    More3Click();
                    break;
                case R.id.iv_left_2:
                    LeftClick();
                    break;
                case R.id.iv_right_2:
                    RightClick();
                    break;
                case R.id.tv_obtain:
                    // History screens need no arguments, so a null Bundle is passed.
                    changeFragment(new CouponObtainHistoryFragment(), null);
                    break;
                case R.id.tv_usage:
                    changeFragment(new CouponUsageHistoryFragment(), null);
                    break;
            }
        }

        private void setBtnSelected(View v){

        }
    }

    /**
     * Opens the coupon list with CouponType "N"; the second section, which the loader fills with
     * "O" coupons, passes "O" to the same screen instead.
     */
    private void More1Click() {
        Bundle b = new Bundle();
        b.putSerializable("CouponType", "N");
        changeFragment(new DiscountCouponFragment(), b);
    }

    private void More1_1Click() {
        Bundle b = new Bundle();
        b.putSerializable("CouponType", "O");
        changeFragment(new DiscountCouponFragment(), b);
    }

    private void More3Click() {
        changeFragment(new DiscountCouponFreeFragment(), null);
    }

    /**
     * Moves one page back; for 4 pages and current page 2 the target is 1, while at page 0 the
     * expression yields -1 because Java's % keeps the sign of the dividend.
     */
    private void LeftClick() {
        view_pager_2.setCurrentItem((view_pager_2.getCurrentItem()-1) % view_pager_2.getAdapter().getCount(), true);
    }

    private void RightClick() {
        // Returns on the last page, so the modulo below never wraps to 0; with 3 pages, page 1
        // goes to 2 and page 2 stays put.
        if(view_pager_2.getCurrentItem() == view_pager_2.getAdapter().getCount()-1) return;
        view_pager_2.setCurrentItem((view_pager_2.getCurrentItem()+1) % view_pager_2.getAdapter().getCount(), true);
    }

    /**
     * Runs the load on a new thread because each execute().get() below blocks until its request
     * finishes. Returns at once without a context, since the preferences and requests need one.
     */
    private void initView() {

        if(mContext == null){
            return;
        }

        progressDialog1 = ViewControl.setLoadingDialog(mContext);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Skips the whole load when onStop already cleared the gate.
                if(isFragmentNotStop) {

                    try {

                        if(mContext == null) return;

                        String sTUM_PASSWORD = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String sMemberCardCode = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        CheckBalanceAmountAsync iAaCheckBalanceAmount = new CheckBalanceAmountAsync(mContext, sMemberCardCode, sTUM_PASSWORD, false, "");
                        // Blocks this thread until the balance request returns its coupon list; an
                        // interrupt or a failed task lands in the first catch.
                        ArrayList<DiscountCouponItem> listsArray = iAaCheckBalanceAmount.execute().get();

                        // The gift list is fetched only after the coupon list has arrived, not in
                        // parallel.
                        GetGeneralGiftListAsync iAaGet = new GetGeneralGiftListAsync(mContext, sMemberCardCode, sTUM_PASSWORD, "", "", "0", "0", "");
                        ArrayList<MoreCouponItem> giftListArray = iAaGet.execute().get();

                        final ArrayList<MoreCouponItem> moreCouponArray = new ArrayList<>();
                        final ArrayList<MoreCouponItem> moreCoupon2 = new ArrayList<>();

                        // "L" gifts go to the bottom section, "N" gifts to the pager
                        for(int j=0; j<giftListArray.size(); j++){
                            // Items with any other code are dropped; a null code would make this
                            // string switch throw, which the generic catch below handles.
                            switch(giftListArray.get(j).getT554907()){
                                case "L":
                                    moreCouponArray.add(giftListArray.get(j));
                                    break;
                                case "N":
                                    moreCoupon2.add(giftListArray.get(j));
                                    break;
                            }
                        }

                        final ArrayList<DiscountCouponItem> welcomeCouponArray = new ArrayList<>();
                        final ArrayList<DiscountCouponItem> usageCouponArray = new ArrayList<>();

                        // Every coupon lands in exactly one group: code "O" goes to the second
                        // section, anything else to the first.
                        for(int j=0; j<listsArray.size(); j++){
                            if(listsArray.get(j).getT554907().equals("O")) {
                                usageCouponArray.add(listsArray.get(j));
                            }else{
                                welcomeCouponArray.add(listsArray.get(j));
                            }
                        }

                        // The four sections are decided in turn; a non-empty list fills and shows
                        // its section, and an empty list hides it.
                        if(welcomeCouponArray.size() > 0) {

                            // A null activity means onDestroy ran; returning here ends the run
                            // before the later sections, the dialog dismissal and the flag reset.
                            if(mActivity == null) return;

                            // View updates are posted to the UI thread because views may only be
                            // touched there; the runnable reads the final list captured from this
                            // thread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    DiscountCouponItem item = welcomeCouponArray.get(0);

                                    String txt = "\u4f7f\u7528\u671f\u9650\uff1a";
                                    String sDate = item.getT554902();
                                    // Keeps at most the first 8 characters before formatting: a
                                    // 14-character value is cut to its first 8, while a
                                    // 6-character value passes unchanged.
                                    sDate = (sDate.length()>=8) ? sDate.substring(0, 8) : sDate;
                                    String expDate = txt + StringParser.getDateFormat(sDate);

                                    tv_exp_date_1.setText(expDate);
                                    tv_name_1.setText(item.getT554913());

                                    // Shows the logo drawable if the image fails to load.
                                    RequestOptions options = new RequestOptions()
                                            .error(R.drawable.ic_title_logo);

                                    // Checked again because onDestroy may clear the context after
                                    // the runnable was posted but before it runs.
                                    if(mContext == null) return;
                                    Glide.with(mContext)
                                            .load(item.getT554910())
                                            .apply(options)
                                            .into(iv_img_1);

                                    ll_phase_1.setVisibility(View.VISIBLE);

                                }
                            });

                        }else{

                            if(mActivity == null) return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_phase_1.setVisibility(View.GONE);
                                }
                            });
                        }

                        if(usageCouponArray.size() > 0) {

                            if(mActivity == null) return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Same steps as the first section, applied to the first "O"
                                    // coupon and the second section's own views.
                                    DiscountCouponItem item = usageCouponArray.get(0);

                                    String txt = "\u4f7f\u7528\u671f\u9650\uff1a";
                                    String sDate = item.getT554902();
                                    sDate = (sDate.length()>=8) ? sDate.substring(0, 8) : sDate;
                                    String expDate = txt + StringParser.getDateFormat(sDate);

                                    tv_exp_date_1_1.setText(expDate);
                                    tv_name_1_1.setText(item.getT554913());

                                    RequestOptions options = new RequestOptions()
                                            .error(R.drawable.ic_title_logo);

                                    if(mContext == null) return;
                                    Glide.with(mContext)
                                            .load(item.getT554910())
                                            .apply(options)
                                            .into(iv_img_1_1);

                                    ll_phase_1_1.setVisibility(View.VISIBLE);

                                }
                            });

                        }else{

                            if(mActivity == null) return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_phase_1_1.setVisibility(View.GONE);
                                }
                            });
                        }

                        if(moreCoupon2.size() > 0) {
                            if(mActivity == null) return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the other sections, the pager gets the whole "N"
                                    // list, which the arrow handlers then page through.
                                    DiscountCouponHomePagerAdapter adapter = new DiscountCouponHomePagerAdapter(mContext, moreCoupon2);
                                    view_pager_2.setAdapter(adapter);
                                    ll_phase_2.setVisibility(View.VISIBLE);
                                }
                            });
                        }else{

                            if(mActivity == null) return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_phase_2.setVisibility(View.GONE);
                                }
                            });
                        }

                        if(moreCouponArray.size() > 0) {
                            if(mActivity == null) return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    MoreCouponItem item = moreCouponArray.get(0);
                                    String txt = "\u4f7f\u7528\u671f\u9650\uff1a";
                                    String sDate = item.getT554902();
                                    sDate = (sDate.length()>=8) ? sDate.substring(0, 8) : sDate;
                                    String expDate = txt + StringParser.getDateFormat(sDate);

                                    tv_exp_date_3.setText(expDate);
                                    tv_name_3.setText(item.getT554913());

                                    if(mContext == null) return;
                                    // No error image is set here, unlike the two coupon sections.
                                    Glide.with(mContext).load(item.getT554910())
                                            .into(iv_img_3);

                                    ll_phase_3.setVisibility(View.VISIBLE);

                                }
                            });
                        }else{

                            if(mActivity == null) return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_phase_3.setVisibility(View.GONE);
                                }
                            });
                        }

                        // Dismissed on this thread right after the section updates are posted, so
                        // it can close before those updates have run.
                        if(null != progressDialog1){
                            progressDialog1.dismiss();
                        }

                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();

                        if(progressDialog1 != null){
                            progressDialog1.dismiss();
                        }
                    } catch (Exception e2) {
                        // Any other exception, such as one from a null list or a null code, also
                        // ends the load with the dialog dismissed.
                        e2.printStackTrace();

                        if(progressDialog1 != null){
                            progressDialog1.dismiss();
                        }

                    }
                    // After a finished load, a later run finds the gate false unless onResume or
                    // onViewCreated sets it true again.
                    isFragmentNotStop = false;
                }else{
                    Log.d("########", "run: ");
                }
            }
        });

        thread.start();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without the container, so the root is not attached and no parent layout params
        // are applied.
        View view = inflater.inflate(R.layout.fragment_discount_coupon_home, null);

        // The click listeners below receive this context, so it is filled in before they are
        // created.
        if(mContext == null){
            mContext = getContext();
        }

        tv_more_1 = view.findViewById(R.id.tv_more_1);
        tv_more_1_1 = view.findViewById(R.id.tv_more_1_1);
        tv_more_3 = view.findViewById(R.id.tv_more_3);

        iv_img_1 = view.findViewById(R.id.iv_img_1);
        iv_img_1_1 = view.findViewById(R.id.iv_img_1_1);
        iv_img_3 = view.findViewById(R.id.iv_img_3);

        tv_title_1 = view.findViewById(R.id.tv_title_1);
        tv_exp_date_1 = view.findViewById(R.id.tv_exp_date_1);
        tv_name_1 = view.findViewById(R.id.tv_name_1);
        tv_title_1_1 = view.findViewById(R.id.tv_title_1_1);
        tv_exp_date_1_1 = view.findViewById(R.id.tv_exp_date_1_1);
        tv_name_1_1 = view.findViewById(R.id.tv_name_1_1);
        tv_title_3 = view.findViewById(R.id.tv_title_3);
        tv_exp_date_3 = view.findViewById(R.id.tv_exp_date_3);
        tv_name_3 = view.findViewById(R.id.tv_name_3);

        ll_phase_1 = view.findViewById(R.id.ll_phase_1);
        ll_phase_1_1 = view.findViewById(R.id.ll_phase_1_1);
        ll_phase_2 = view.findViewById(R.id.ll_phase_2);
        ll_phase_3 = view.findViewById(R.id.ll_phase_3);

        view_pager_2 = view.findViewById(R.id.view_pager_2);

        iv_left_2 = view.findViewById(R.id.iv_left_2);
        iv_right_2 = view.findViewById(R.id.iv_right_2);

        // Each clickable view gets its own listener instance; all of them route through the same
        // id switch.
        iv_left_2.setOnClickListener(new MyOnClickListener(mContext));
        iv_right_2.setOnClickListener(new MyOnClickListener(mContext));

        tv_more_1.setOnClickListener(new MyOnClickListener(mContext));
        tv_more_1_1.setOnClickListener(new MyOnClickListener(mContext));
        tv_more_3.setOnClickListener(new MyOnClickListener(mContext));

        tv_obtain = view.findViewById(R.id.tv_obtain);
        tv_usage = view.findViewById(R.id.tv_usage);

        tv_obtain.setOnClickListener(new MyOnClickListener(mContext));
        tv_usage.setOnClickListener(new MyOnClickListener(mContext));

        return view;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Clearing both lets the worker thread and posted runnables detect a destroyed fragment
        // through their null checks.
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume(){
        super.onResume();

        if(mContext == null){
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }

        // Re-arms the gate that onStop cleared, though only onViewCreated starts a load.
        isFragmentNotStop = true;
    }

    @Override
    public void onStop(){
        super.onStop();

        // Closes the loading dialog if the screen stops while a load is still running.
        if(progressDialog1 != null){
            progressDialog1.dismiss();
        }

        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null){
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }

        // mContext is used here without a null check, so getContext must return a context by the
        // time the view is created.
        String pageName = mContext.getResources().getString(R.string.page_discount_coupon);
        ViewControl.setPageName_string(pageName);

        // Loads only with a network connection; otherwise a non-cancelable dialog appears whose
        // only button pops the back stack through the shared fragment manager, leaving this
        // screen.
        if(CheckUtils.checkInternetConnection(mContext)){
            isFragmentNotStop = true;
            initView();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }


}
