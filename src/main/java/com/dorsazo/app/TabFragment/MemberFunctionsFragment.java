/*
 * Builds the member screen: a membership card with a tier label, validity dates, accumulated spend
 * and a progress bar, five balance counters, and a grid of buttons that each open another
 * fragment, the scanner activity or an external link. onCreateView binds the views and gives each
 * clickable view its own MyOnClickListener. onViewCreated reads the stored member data to style
 * the card, and starts loadBalanceInquiryData on a worker thread that fills the counters from
 * GlobalData. Camera-gated buttons either post a code to messageHandler at once or request
 * permission first, and onRequestPermissionsResult posts that same code once permission is
 * granted. progressDialog is shared by dialogHandler, the worker thread and the lifecycle
 * callbacks.
 */
package com.dorsazo.app.TabFragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.GAUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentBirthdayGift.BirthdayGiftHomeFragment;
import com.dorsazo.app.PageFragmentCashCoupon.CashCouponFragment;
import com.dorsazo.app.PageFragmentCheckPoint.CheckPointFragment;
import com.dorsazo.app.PageFragmentChildCardInfo.ChildCardInfoFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponMoreFragment;
import com.dorsazo.app.PageFragmentEInvoiceCarrierSetting.EInvoiceCarrierSettingFragment;
import com.dorsazo.app.PageFragmentEWallet.EWalletFragment;
import com.dorsazo.app.PageFragmentElse.ElseFragment;
import com.dorsazo.app.PageFragmentEvent.EventWebFragment;
import com.dorsazo.app.PageFragmentGiftBox.GiftBoxFragment;
import com.dorsazo.app.PageFragmentInviteFriends.InviteFriendsFragment;
import com.dorsazo.app.PageFragmentInvoiceReturn.InvoiceReturnFragment;
import com.dorsazo.app.PageFragmentLicensePlateSetting.LicensePlateSettingFragment;
import com.dorsazo.app.PageFragmentLuckyNumber.LuckyNumberFragment;
import com.dorsazo.app.PageFragmentLuckyNumberRedeem.LuckyNumberRedeemFragment;
import com.dorsazo.app.PageFragmentMemberRightSinglePage.MemberRightSinglePageFragment;
import com.dorsazo.app.PageFragmentModifyMemberInfo.ModifyMemberInfoFragment;
import com.dorsazo.app.PageFragmentNews.NewsFragment;
import com.dorsazo.app.PageFragmentReceiptDetail.ReceiptDetailFragment;
import com.dorsazo.app.PostAsync.CheckBalanceAmountAsync;
import com.dorsazo.app.PostAsync.CheckEWalletBalanceAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.ScannerUtils.ScannerActivity;

import java.util.ArrayList;

/**
 * Every screen change goes through the inherited changeFragment and changeFragmentWithTag, since
 * this class defines neither.
 */
public class MemberFunctionsFragment extends BaseFragment {

    /**
     * Set in onResume or onViewCreated only while null, and cleared in onDestroy. The worker
     * thread returns early when it is null and uses it for runOnUiThread.
     */
    private Activity mActivity;

    /**
     * Set lazily from getContext in onCreateView, onViewCreated and onResume, and nulled in
     * onDestroy. The handlers check it for null before they show a Toast or start an activity.
     */
    private Context mContext;

    /**
     * Created in onCreateView and read by MyOnClickListener, which logs one named event per click
     * when that click has an event name.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private TextView tv_member_grade; // 卡別

    private TextView tv_exp_date_range; // 有效期限

    private TextView tv_accu_amt; // 累計消費金額

    private TextView tv_card_desc; // 卡別描述

    private LinearLayout ll_member_bg; // 會員card背景

    private ImageView iv_banner; // banner

    private ImageView iv_progress_start; // progress start

    private ImageView iv_progress_end; // progress end

    /**
     * The five counters tv_value_1 to tv_value_5 are written only by the worker in
     * loadBalanceInquiryData, each capped to the text "9999+".
     */
    private TextView tv_value_1; // 會員功能 checkpoint

    private TextView tv_value_2; // 會員功能 ewallet

    /**
     * Shows GlobalData.voucherPoint after the balance load.
     */
    private TextView tv_value_3;

    private TextView tv_value_4; // 會員功能 現金券

    /**
     * Shows GlobalData.discountCouponCount after the balance load.
     */
    private TextView tv_value_5;

    /**
     * Its height and its left and right padding are computed from the screen width in
     * onViewCreated.
     */
    private LinearLayout ll_point_region; // 會員點數 region

    /**
     * The five phase layouts are tap targets that open the points, e-wallet, gift box, cash coupon
     * and discount coupon screens.
     */
    private RelativeLayout lo_phase_1; // 區段1

    private RelativeLayout lo_phase_2; // 區段2

    private RelativeLayout lo_phase_3; // 區段3

    private RelativeLayout lo_phase_4; // 區段4

    private RelativeLayout lo_phase_5; // 區段5

    /**
     * The filled part of the progress bar, whose layout weight is the percentage. Its background
     * drawable is chosen per member grade.
     */
    private LinearLayout ll_progress_middle_1;

    /**
     * The unfilled part of the progress bar, weighted with 100 minus the filled percentage.
     */
    private LinearLayout ll_progress_middle_2;

    private RelativeLayout lo_button_region_1_phase_1; // button region 1 會員明細

    private RelativeLayout lo_button_region_1_phase_2; // button region 1 商品兌換區

    /**
     * Opens the URI held in AppData.app10 through an ACTION_VIEW intent.
     */
    private RelativeLayout lo_button_region_1_phase_3;

    /**
     * Opens NewsFragment.
     */
    private LinearLayout ll_button_region_2_phase_1;

    private LinearLayout ll_button_region_2_phase_2; // button region 2 掃描功能

    private LinearLayout ll_button_region_2_phase_3; // button region 2 生日禮專區

    private LinearLayout ll_button_region_2_phase_4; // button region 2 活動專區

    /**
     * Opens LicensePlateSettingFragment.
     */
    private LinearLayout ll_button_region_3_phase_1;

    /**
     * Opens the scanner in QR mode, after the camera permission check, under request code
     * SCAN_QRCODE_CAM_PERMISSION.
     */
    private LinearLayout ll_button_region_3_phase_1_1;

    private LinearLayout ll_button_region_3_phase_1_2; // button region 3 Lucky Number

    /**
     * Opens EInvoiceCarrierSettingFragment.
     */
    private LinearLayout ll_button_region_3_phase_2;

    /**
     * Opens InvoiceReturnFragment.
     */
    private LinearLayout ll_button_region_3_phase_2_2;

    private LinearLayout ll_button_region_3_phase_3; // button region 3 個人檔案

    private LinearLayout ll_button_region_3_phase_4; // button region 3 會員權益

    private LinearLayout ll_button_region_3_phase_5; // button region 3 其他功能

    private LinearLayout ll_button_region_3_phase_6; // button region 3 會員抽獎

    private LinearLayout ll_button_region_3_phase_7; // button region 3 會員邀友

    private LinearLayout ll_child_card_info; // 年幼卡資訊

    /**
     * Null means no dialog is held. dialogHandler creates it only while it is null, and the
     * worker's final post and the end of onViewCreated dismiss it and reset it to null.
     */
    private ProgressDialog progressDialog;

    /**
     * SHOW_LOADING and DISMISS_LOADING are the message codes that dialogHandler switches on.
     */
    private static final int SHOW_LOADING = 1;

    private static final int DISMISS_LOADING = 2;

    /**
     * Each permission request code maps to the messageHandler code one higher: 0 to 1 (receipt
     * detail), 1 to 2 (QR scan) and 2 to 3 (invoice scan).
     */
    private static final int RECEIPT_CAM_PERMISSION = 0;

    private static final int SCAN_QRCODE_CAM_PERMISSION = 1;

    private static final int INVOICE_REPAIR_PERMISSION = 2;

    /**
     * Inflates the layout, binds every field, and attaches a separate MyOnClickListener to each of
     * the 23 fixed tap targets. The banner gets its listener later, and only under a condition
     * checked in onViewCreated.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member_functions, null);

        // This runs before onResume, so the context is fetched here. FirebaseAnalytics.getInstance
        // and the listeners built below both need it.
        if (mContext == null) {
            mContext = getContext();
        }

        // init firebase analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        tv_member_grade = (TextView) view.findViewById(R.id.tv_member_grade);

        tv_exp_date_range = (TextView) view.findViewById(R.id.tv_exp_date_range);

        tv_accu_amt = (TextView) view.findViewById(R.id.tv_accu_amt);

        tv_card_desc = (TextView) view.findViewById(R.id.tv_card_desc);

        ll_member_bg = (LinearLayout) view.findViewById(R.id.ll_member_bg);

        iv_banner = (ImageView) view.findViewById(R.id.iv_banner);

        iv_progress_start = (ImageView) view.findViewById(R.id.iv_progress_start);

        iv_progress_end = (ImageView) view.findViewById(R.id.iv_progress_end);

        tv_value_1 = (TextView) view.findViewById(R.id.tv_value_1);

        tv_value_2 = (TextView) view.findViewById(R.id.tv_value_2);

        tv_value_3 = (TextView) view.findViewById(R.id.tv_value_3);

        tv_value_4 = (TextView) view.findViewById(R.id.tv_value_4);

        tv_value_5 = (TextView) view.findViewById(R.id.tv_value_5);

        ll_point_region = (LinearLayout) view.findViewById(R.id.ll_point_region);

        lo_phase_1 = (RelativeLayout) view.findViewById(R.id.lo_phase_1);

        lo_phase_2 = (RelativeLayout) view.findViewById(R.id.lo_phase_2);

        lo_phase_3 = (RelativeLayout) view.findViewById(R.id.lo_phase_3);

        lo_phase_4 = (RelativeLayout) view.findViewById(R.id.lo_phase_4);

        lo_phase_5 = (RelativeLayout) view.findViewById(R.id.lo_phase_5);

        ll_progress_middle_1 = (LinearLayout) view.findViewById(R.id.ll_progress_middle_1);

        ll_progress_middle_2 = (LinearLayout) view.findViewById(R.id.ll_progress_middle_2);

        lo_button_region_1_phase_1 = (RelativeLayout) view.findViewById(R.id.lo_button_region_1_phase_1);

        lo_button_region_1_phase_2 = (RelativeLayout) view.findViewById(R.id.lo_button_region_1_phase_2);

        lo_button_region_1_phase_3 = (RelativeLayout) view.findViewById(R.id.lo_button_region_1_phase_3);

        ll_button_region_2_phase_1 = (LinearLayout) view.findViewById(R.id.ll_button_region_2_phase_1);

        ll_button_region_2_phase_2 = (LinearLayout) view.findViewById(R.id.ll_button_region_2_phase_2);

        ll_button_region_2_phase_3 = (LinearLayout) view.findViewById(R.id.ll_button_region_2_phase_3);

        ll_button_region_2_phase_4 = (LinearLayout) view.findViewById(R.id.ll_button_region_2_phase_4);

        ll_button_region_3_phase_1 = (LinearLayout) view.findViewById(R.id.ll_button_region_3_phase_1);

        ll_button_region_3_phase_1_1 = (LinearLayout) view.findViewById(R.id.ll_button_region_3_phase_1_1);

        ll_button_region_3_phase_1_2 = (LinearLayout) view.findViewById(R.id.ll_button_region_3_phase_1_2);

        ll_button_region_3_phase_2 = (LinearLayout) view.findViewById(R.id.ll_button_region_3_phase_2);

        ll_button_region_3_phase_2_2 = (LinearLayout) view.findViewById(R.id.ll_button_region_3_phase_2_2);

        ll_button_region_3_phase_3 = (LinearLayout) view.findViewById(R.id.ll_button_region_3_phase_3);

        ll_button_region_3_phase_4 = (LinearLayout) view.findViewById(R.id.ll_button_region_3_phase_4);

        ll_button_region_3_phase_5 = (LinearLayout) view.findViewById(R.id.ll_button_region_3_phase_5);

        ll_button_region_3_phase_6 = (LinearLayout) view.findViewById(R.id.ll_button_region_3_phase_6);

        ll_button_region_3_phase_7 = (LinearLayout) view.findViewById(R.id.ll_button_region_3_phase_7);

        ll_child_card_info = (LinearLayout) view.findViewById(R.id.ll_child_card_info);

        // Each listener keeps the context as it is now, so it still holds one after onDestroy
        // nulls mContext.
        lo_button_region_1_phase_1.setOnClickListener(new MyOnClickListener(mContext));

        lo_button_region_1_phase_2.setOnClickListener(new MyOnClickListener(mContext));

        lo_button_region_1_phase_3.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_2_phase_1.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_2_phase_2.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_2_phase_3.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_2_phase_4.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_3_phase_1.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_3_phase_1_1.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_3_phase_1_2.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_3_phase_2.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_3_phase_2_2.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_3_phase_3.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_3_phase_4.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_3_phase_5.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_3_phase_6.setOnClickListener(new MyOnClickListener(mContext));

        ll_button_region_3_phase_7.setOnClickListener(new MyOnClickListener(mContext));

        lo_phase_1.setOnClickListener(new MyOnClickListener(mContext));

        lo_phase_2.setOnClickListener(new MyOnClickListener(mContext));

        lo_phase_3.setOnClickListener(new MyOnClickListener(mContext));

        lo_phase_4.setOnClickListener(new MyOnClickListener(mContext));

        lo_phase_5.setOnClickListener(new MyOnClickListener(mContext));

        ll_child_card_info.setOnClickListener(new MyOnClickListener(mContext));

        return view;
    }

    /**
     * Dismisses any visible dialog, then drops both references. The worker thread, the handlers
     * and the permission callback see null and skip their UI work.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        mContext = null;

        mActivity = null;
    }

    /**
     * Turns a permission result into the messageHandler code that the button would have sent. A
     * denial shows a Toast instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == RECEIPT_CAM_PERMISSION) {
            // Per the platform contract, grantResults can be empty when the request is
            // interrupted, so the length is checked before index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only the receipt path waits 700 ms before posting code 1. The QR and invoice
                // paths send their code at once.
                messageHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        messageHandler.sendEmptyMessage(1);
                    }
                }, 700);
            } else {
                // Once onDestroy has run, no Toast is shown.
                if (mContext == null)
                    return;
                // 權限說明
                Toast.makeText(mContext, "為方便您使用掃描功能, 請同意相機使用權限!", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == SCAN_QRCODE_CAM_PERMISSION) {
            // A grant leads to code 2, which opens the scanner with the QR flag set.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                messageHandler.sendEmptyMessage(2);
            } else {
                if (mContext == null)
                    return;
                // 權限說明
                Toast.makeText(mContext, "為方便您使用掃描功能, 請同意相機使用權限!", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == INVOICE_REPAIR_PERMISSION) {
            // A grant leads to code 3, which opens the scanner with both scan flags cleared.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                messageHandler.sendEmptyMessage(3);
            } else {
                if (mContext == null)
                    return;
                // 權限說明
                Toast.makeText(mContext, "為方便您使用掃描功能, 請同意相機使用權限!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Restores references that onDestroy may have cleared, then records this page's name in
     * ViewControl. getString is called on mContext without a null check, so a context must be
     * available when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_member_functions));
    }

    /**
     * Dismisses the dialog but keeps the reference, so SHOW_LOADING will not build a new one until
     * the reference is reset to null.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Starts the background balance load, then styles the card from the stored grade, dates and
     * net amount. It also sizes the point region and the banner from the screen width.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        SharePreferencesUtility.getMemberRecommendPhone(mContext, SharedFunctions.mMemberRecommendPhone);

        //載入餘額資料
        loadBalanceInquiryData("");

        String net_amt = SharePreferencesUtility.getNetAmt(mContext, SharedFunctions.mNetAmt);
        String member_right_start_date = SharePreferencesUtility.getMemberRightStartDate(mContext, SharedFunctions.mMemberRightStartDate);
        String member_right_close_date = SharePreferencesUtility.getMemberRightCloseDate(mContext, SharedFunctions.mMemberRightCloseDate);

        String cardDesc = "";
        float nextTierVal = 0;
        int diffAmt = 0;

        String tierVal = "";

        // A missing or empty amount becomes "0". Integer.valueOf and Float.parseFloat below need a
        // plain integer string, or they throw NumberFormatException.
        if (net_amt == null || net_amt.equals("")) {
            net_amt = "0";
        }

        // The grade selects the card background, the three progress drawables, the label colour,
        // the label text and nextTierVal, which drives the bar.
        String member_grade = SharePreferencesUtility.getMemberGrade(mContext, SharedFunctions.mMemberGrade);
        switch (member_grade) {
            case "N":
                ll_member_bg.setBackground(getResources().getDrawable(R.drawable.card_bg_1));
                // Grades N and G both measure progress against AppData.app64.
                nextTierVal = AppData.app64;
                iv_progress_start.setImageResource(R.drawable.ic_progress_start_1);
                ll_progress_middle_1.setBackground(getResources().getDrawable(R.drawable.ic_progress_middle_1));
                iv_progress_end.setImageResource(R.drawable.ic_progress_end_1);
                tv_member_grade.setTextColor(getResources().getColor(R.color.member_grade_orange));
                tierVal = "超級匯橘卡";
                break;
            case "G":
                ll_member_bg.setBackground(getResources().getDrawable(R.drawable.card_bg_2));
                nextTierVal = AppData.app64;
                iv_progress_start.setImageResource(R.drawable.ic_progress_start_2);
                ll_progress_middle_1.setBackground(getResources().getDrawable(R.drawable.ic_progress_middle_2));
                iv_progress_end.setImageResource(R.drawable.ic_progress_end_2);
                tv_member_grade.setTextColor(getResources().getColor(R.color.member_grade_gold));
                tierVal = "超級匯金卡";
                break;
            case "B":
                ll_member_bg.setBackground(getResources().getDrawable(R.drawable.card_bg_3));
                // -1 marks the top grade, which the bar logic below draws as full.
                nextTierVal = -1;
                iv_progress_start.setImageResource(R.drawable.ic_progress_start_3);
                ll_progress_middle_1.setBackground(getResources().getDrawable(R.drawable.ic_progress_middle_3));
                iv_progress_end.setImageResource(R.drawable.ic_progress_end_3);
                tv_member_grade.setTextColor(getResources().getColor(R.color.member_grade_black));
                tierVal = "尊榮匯";
                break;
            default:
                ll_member_bg.setBackground(getResources().getDrawable(R.drawable.card_bg_1));
                // An unknown grade gets 0, which draws an empty bar. Unlike the other cases, the
                // label colour is left as it is.
                nextTierVal = 0;
                iv_progress_start.setImageResource(R.drawable.ic_progress_start_1);
                ll_progress_middle_1.setBackground(getResources().getDrawable(R.drawable.ic_progress_middle_1));
                iv_progress_end.setImageResource(R.drawable.ic_progress_end_1);
                tierVal = "";
                break;
        }

        tv_member_grade.setText(tierVal);

        // Only the first eight characters are kept. Shorter values pass through unchanged.
        if (member_right_start_date.length() >= 8) {
            member_right_start_date = member_right_start_date.substring(0, 8);
        }

        if (member_right_close_date.length() >= 8) {
            member_right_close_date = member_right_close_date.substring(0, 8);
        }

        String startDateFormat = StringParser.getDateFormat(member_right_start_date);
        String closeDateFormat = StringParser.getDateFormat(member_right_close_date);

        // The range is blanked if the start format is null or empty, or if the close format is
        // empty. Otherwise the text is start~close.
        if (null == startDateFormat ||
                startDateFormat.equals("") ||
                closeDateFormat.equals("")) {
            tv_exp_date_range.setText("");
        } else {
            tv_exp_date_range.setText(startDateFormat
                    + "~" + closeDateFormat);
        }

        tv_accu_amt.setText("累計 " + StringParser.formatMoney(Integer.valueOf(net_amt)) + " 元");

        // The percentage is truncated to an int. For example, a threshold of 20000 and net_amt
        // "5000" gives 0.25 × 100 = 25, and setProgress(25) fills a quarter of the bar. An amount
        // at or above the threshold gives 100 or more, which setProgress clamps to full.
        if (nextTierVal > 0) {
            int percentage = (int) ((Float.parseFloat(net_amt) / nextTierVal) * 100);
            setProgress(percentage);
        } else if (nextTierVal == -1) {
            setProgress(100);
        } else {
            setProgress(0);
        }

        // The remaining spend, for example 20000 − 5000 = 15000. It goes negative once the amount
        // passes the threshold, but it is only printed in the below-threshold branches.
        diffAmt = (int) nextTierVal - Integer.valueOf(net_amt);

        switch (member_grade) {
            case "N":
                if (Integer.valueOf(net_amt) < AppData.app64) {
                    cardDesc = "尚差" + StringParser.formatMoney(diffAmt) + "即可升等金卡";
                } else {
                    cardDesc = "已符合升等金卡資格，將於次月1號升等，期限一年";
                }
                // Grade N clears the validity range that was set above, so only the upgrade text
                // is shown.
                tv_exp_date_range.setText("");
                break;
            case "G":
                if (Integer.valueOf(net_amt) < AppData.app64) {
                    cardDesc = "尚差" + StringParser.formatMoney(diffAmt) + "即可續會金卡";
                } else {
                    cardDesc = "已符合金卡續會資格，將於次月1號續會，期限一年\n";
                }
                break;
            // Grade B shows no description, and so does any unknown grade, because cardDesc stays
            // "".
            case "B":
                cardDesc = "";
                break;
        }

        tv_card_desc.setText(cardDesc);
        String imgUrl = "";
        // With a comma present, the first item is the image URL, and a second item is needed
        // before the banner becomes clickable. For example, "x,y" loads x and attaches the
        // listener. "x," splits to just ["x"], because trailing empty strings are dropped, so no
        // listener is attached. Without a comma, the whole value is loaded.
        if (AppData.app58 != null && AppData.app58.contains(",")) {
            String[] urls = AppData.app58.split(",");
            if (urls.length >= 1) {
                imgUrl = urls[0];
            }
            if (urls.length >= 2) {
                iv_banner.setOnClickListener(new MyOnClickListener(mContext));
            }
        } else {
            imgUrl = AppData.app58;
        }

        Glide.with(mContext).load(imgUrl).into(iv_banner);

        DisplayMetrics displayMetrics = new DisplayMetrics();

        // Uses the host activity's default display metrics, so every size below is in physical
        // pixels.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        ViewGroup.LayoutParams param = ll_point_region.getLayoutParams();

        // The padding is 10% of the width, and the region height is 2.66 times that. For example,
        // a width of 1080 gives padding 108 and height round(287.28) = 287.
        int paddingValue = (int) Math.round(displayMetrics.widthPixels * 0.1);

        param.height = (int) Math.round(paddingValue * 2.66);

        ll_point_region.setLayoutParams(param);

        ll_point_region.setPadding(paddingValue, 0, paddingValue, 0);

        ViewGroup.LayoutParams img_banner = iv_banner.getLayoutParams();

        // The banner height is about 18.67% of the width. For example, 1080 × 0.18666667 = 201.6,
        // which rounds to 202.
        img_banner.height = Math.round(Math.round(displayMetrics.widthPixels) * 0.1866666667f);

        iv_banner.setLayoutParams(img_banner);

        // A dialog still showing at this point is dismissed and its reference dropped, so the next
        // SHOW_LOADING will create a fresh one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Code 1 opens the receipt detail fragment, and codes 2 and 3 start ScannerActivity with
     * different flags. The codes come from the click listener and from onRequestPermissionsResult.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                {
                    changeFragment(new ReceiptDetailFragment(), null);
                }
                break;
                case 2:
                {
                    // The static flags in ViewControl are set before launching, so the scanner
                    // starts in QR mode here. Code 3 clears both flags.
                    ViewControl.scanComeFromQRcodeOrNot = Boolean.TRUE;
                    ViewControl.scanComeFromChequeWriteOff = Boolean.FALSE;
                    // The flags are already set, but no activity is started without a context.
                    if (mContext == null)
                        return;
                    Intent intent = new Intent();
                    intent.setClass(mContext, ScannerActivity.class);
                    startActivity(intent);
                }
                break;
                case 3:
                {
                    ViewControl.scanComeFromQRcodeOrNot = Boolean.FALSE;
                    ViewControl.scanComeFromChequeWriteOff = Boolean.FALSE;
                    if (mContext == null)
                        return;
                    Intent intent = new Intent();
                    intent.setClass(mContext, ScannerActivity.class);
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it runs on the thread that creates the
     * fragment. Messages and posts from the worker therefore reach the UI thread in the order they
     * were queued.
     */
    private Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_LOADING:
                {
                    if (mContext == null)
                        return;
                    // The cast assumes mContext is the host Activity. No dialog is created while
                    // that activity is finishing, or while one is already held.
                    if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                        progressDialog = ViewControl.setLoadingDialog(mContext);
                    }
                }
                break;
                case DISMISS_LOADING:
                {
                    // Dismisses without clearing the reference, unlike the worker's final post.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
                break;
            }
        }
    };


    /**
     * The barcode is passed straight to CheckBalanceAmountAsync, and onViewCreated passes "". The
     * work runs on a new thread because it blocks on the async tasks' get().
     */
    private void loadBalanceInquiryData(String barcode)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Stops before any work if the fragment has already been destroyed.
                    if (mActivity == null) {
                        return;
                    }

                    if (mContext == null) {
                        return;
                    }

                    // Any failure to queue the dialog message is ignored, and loading goes on.
                    try {
                        dialogHandler.sendEmptyMessage(SHOW_LOADING);
                    } catch (Exception ex) {

                    }

                    // The card number and login password come from SharePreferencesUtility, each
                    // read with the key held in SharedFunctions.
                    String member_login_pw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String member_card_number = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    CheckBalanceAmountAsync async = new CheckBalanceAmountAsync(mContext, member_card_number, member_login_pw, true, barcode);
                    // get() blocks this thread until the balance task finishes, so the e-wallet
                    // check runs after it, and the UI update runs after both.
                    async.execute();
                    ArrayList receiveAsyncData = (ArrayList) async.get();
                    // The e-wallet counter reads the balance that an empty pay password asks for.
                    new CheckEWalletBalanceAsync(mContext, member_card_number, member_login_pw, "").execute().get();

                    // Checks again after the blocking calls, since the fragment may have been
                    // destroyed while waiting.
                    if (mActivity == null) {
                        return;
                    }

                    // Views may only be touched on the UI thread. The values shown are the
                    // GlobalData fields, not the list returned by the task.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mContext == null)
                                return;

                            // Each counter shows its number up to 9999. For example, 9999 shows
                            // "9999" and 12345 shows "9999+".
                            if (GlobalData.checkPoint > 9999) {
                                tv_value_1.setText("9999+");
                            } else {
                                tv_value_1.setText(Integer.toString(GlobalData.checkPoint));
                            }

                            if (GlobalData.ewalletPoint > 9999) {
                                tv_value_2.setText("9999+");
                            } else {
                                tv_value_2.setText(Integer.toString(GlobalData.ewalletPoint));
                            }

                            if (GlobalData.voucherPoint > 9999) {
                                tv_value_3.setText("9999+");
                            } else {
                                tv_value_3.setText(Integer.toString(GlobalData.voucherPoint));
                            }

                            if (GlobalData.cashCouponCount > 9999) {
                                tv_value_4.setText("9999+");
                            } else {
                                tv_value_4.setText(Integer.toString(GlobalData.cashCouponCount));
                            }

                            if (GlobalData.discountCouponCount > 9999) {
                                tv_value_5.setText("9999+");
                            } else {
                                tv_value_5.setText(Integer.toString(GlobalData.discountCouponCount));
                            }
                        }
                    });
                }
                catch (Exception e) {
                    // Failures are only logged. An exception still reaches the dismiss post below,
                    // but the early returns above skip it.
                    e.printStackTrace();
                }

                // Posted to the same handler that received SHOW_LOADING earlier, so this dismissal
                // is queued after the dialog's creation and never runs before it.
                dialogHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     *
     * @param progress
     * progress <= 0  : 看不到進度條
     * progress 1 ~ 99 依比例
     * progress >= 100 : 滿
     */
    private void setProgress(int progress) {
        // The two middle segments share the bar width in proportion to their weights, which always
        // add up to 100.
        int progress_max = 100;
        int progress_2;

        if (progress <= 0) {
            ll_progress_middle_1.setVisibility(View.GONE);
            ll_progress_middle_2.setVisibility(View.GONE);
            iv_progress_start.setVisibility(View.GONE);
            iv_progress_end.setVisibility(View.GONE);
            // At zero, both images and segments are hidden, and the weights become 0 and 100.
            progress = 0;
            progress_2 = progress_max;
        } else if (progress >= 100){ // 100%
            iv_progress_start.setVisibility(View.VISIBLE);
            iv_progress_end.setVisibility(View.VISIBLE);
            ll_progress_middle_1.setVisibility(View.VISIBLE);
            ll_progress_middle_2.setVisibility(View.VISIBLE);
            // Values above 100 are clamped, giving weights of 100 and 0.
            progress = 100;
            progress_2 = 0;
        } else {
            iv_progress_start.setVisibility(View.VISIBLE);
            iv_progress_end.setVisibility(View.VISIBLE);
            ll_progress_middle_1.setVisibility(View.VISIBLE);
            ll_progress_middle_2.setVisibility(View.VISIBLE);
            // For example, 60 gives weights 60 and 40.
            progress_2 = progress_max - progress;
        }

        LinearLayout.LayoutParams layoutParams_middle_1 = (LinearLayout.LayoutParams) ll_progress_middle_1.getLayoutParams();
        layoutParams_middle_1.weight = progress;
        ll_progress_middle_1.setLayoutParams(layoutParams_middle_1);

        LinearLayout.LayoutParams layoutParams_middle_2 = (LinearLayout.LayoutParams) ll_progress_middle_2.getLayoutParams();
        layoutParams_middle_2.weight = progress_2;
        ll_progress_middle_2.setLayoutParams(layoutParams_middle_2);
    }


    /**
     * An inner class, so it can call the fragment's changeFragment, requestPermissions and
     * handlers. It dispatches on the clicked view's id.
     */
    public class MyOnClickListener implements View.OnClickListener {

        /**
         * The context captured at construction. The camera branches return early when it is null.
         */
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {

            Bundle newBundle = new Bundle();

            // 新增 GA 的 需要的資訊 in bundle
            newBundle = GAUtils.GetGlobleGAData(context, newBundle);

            String Event_Name_GA = "";

            switch (v.getId()) {
                // Opens receipt detail when the camera is granted. Below API 23 permissions are
                // granted at install, so the message is sent directly.
                case R.id.lo_button_region_1_phase_1: {
                    if (context == null)
                        return;
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The request is made on the fragment, so the result comes back to
                            // this fragment's onRequestPermissionsResult.
                            MemberFunctionsFragment.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, RECEIPT_CAM_PERMISSION);
                        } else {
                            messageHandler.sendEmptyMessage(1);
                        }
                    } else {
                        messageHandler.sendEmptyMessage(1);
                    }
                    Event_Name_GA = "Member_trans_detail";
                }
                break;
                case R.id.lo_button_region_1_phase_2: { // 商品兌換券
                    // Added with a tag, so the fragment can later be looked up by name.
                    changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
                    Event_Name_GA = "Member_Coupon_Exchage";
                }
                break;
                case R.id.lo_button_region_1_phase_3: {
                    try {
                        // Any exception is swallowed, including ActivityNotFoundException when no
                        // app can handle the URI, so the tap simply does nothing.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppData.app10));
                        context.startActivity(intent);
                    } catch (Exception e) {
                    }
                }
                break;

                case R.id.ll_button_region_2_phase_1: {
                    changeFragment(new NewsFragment(), null);
                }
                break;
                // Same permission pattern as above, but under INVOICE_REPAIR_PERMISSION, leading
                // to code 3.
                case R.id.ll_button_region_2_phase_2: { // 掃描
                    if (context == null)
                        return;
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            MemberFunctionsFragment.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, INVOICE_REPAIR_PERMISSION);
                        } else {
                            messageHandler.sendEmptyMessage(3);
                        }
                    } else {
                        messageHandler.sendEmptyMessage(3);
                    }
                    Event_Name_GA = "Trans_Backlogin";
                }
                break;
                case R.id.ll_button_region_2_phase_3: { // 生日禮
                    changeFragment(new BirthdayGiftHomeFragment(), null);
                    Event_Name_GA = "Birth_Zone";
                }
                break;
                case R.id.ll_button_region_2_phase_4: { // 活動
                    changeFragment(new EventWebFragment(), null);
                }
                break;
                case R.id.ll_button_region_3_phase_1: {
                    changeFragment(new LicensePlateSettingFragment(), null);
                }
                break;
                // Same pattern under SCAN_QRCODE_CAM_PERMISSION, leading to code 2.
                case R.id.ll_button_region_3_phase_1_1: {
                    if (context == null)
                        return;
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            MemberFunctionsFragment.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, SCAN_QRCODE_CAM_PERMISSION);
                        } else {
                            messageHandler.sendEmptyMessage(2);
                        }
                    } else {
                        messageHandler.sendEmptyMessage(2);
                    }
                    Event_Name_GA = "QR_Checkin";
                }
                break;
                case R.id.ll_button_region_3_phase_1_2: { // lucky number
                    changeFragment(new LuckyNumberFragment(), null);
                }
                break;
                case R.id.ll_button_region_3_phase_2: {
                    changeFragment(new EInvoiceCarrierSettingFragment(), null);
                }
                break;
                case R.id.ll_button_region_3_phase_2_2: {
                    changeFragment(new InvoiceReturnFragment(), null);
                }
                break;
                case R.id.ll_button_region_3_phase_3: { // 個人檔案
                    changeFragment(new ModifyMemberInfoFragment(), null);
                }
                break;
                case R.id.ll_button_region_3_phase_4: { // 會員權益
                    changeFragment(new MemberRightSinglePageFragment(), null);
                }
                break;
                case R.id.ll_button_region_3_phase_5: { // 其他功能
                    changeFragment(new ElseFragment(), null);
                }
                break;
                case R.id.ll_button_region_3_phase_6: { // 會員抽獎
                    changeFragment(new LuckyNumberRedeemFragment(), null);
                }
                break;
                case R.id.ll_button_region_3_phase_7: { // 會員邀友
                    changeFragment(new InviteFriendsFragment(), null);
                }
                break;

                case R.id.lo_phase_1: { // 會員點數1
                    changeFragmentWithTag(new CheckPointFragment(), null, "CheckPointFragment");
                    Event_Name_GA = "Member_point";
                }
                break;
                case R.id.lo_phase_2: { // 會員點數2
                    changeFragment(new EWalletFragment(), null);
                }
                break;
                case R.id.lo_phase_3: { // 會員點數3
                    changeFragment(new GiftBoxFragment(), null);
                }
                break;
                case R.id.lo_phase_4: { // 會員點數4
                    changeFragment(new CashCouponFragment(), null);
                    Event_Name_GA = "Member_Vouch";
                }
                break;
                case R.id.lo_phase_5: { // 會員點數5
                    // Opens the discount coupon list with CouponType "N" passed in the argument
                    // bundle.
                    Bundle coupon_data = new Bundle();
                    coupon_data.putSerializable("CouponType", "N");
                    changeFragment(new DiscountCouponFragment(), coupon_data);
                    Event_Name_GA = "Member_Coupon";
                }
                break;
                case R.id.ll_child_card_info: {
                    changeFragment(new ChildCardInfoFragment(), null);
                }
                break;
                // Reachable only when onViewCreated attached a listener, which needs at least two
                // URLs in AppData.app58.
                case R.id.iv_banner:{
                    changeFragment(new MemberFunctionsWebViewFragment(), null);
                }
                break;
            }

            // Branches that set no event name, such as news, events and the settings screens, log
            // nothing.
            if (!Event_Name_GA.equals("")) {

                mFirebaseAnalytics.logEvent(Event_Name_GA, newBundle);
            }
        }
    }

}
