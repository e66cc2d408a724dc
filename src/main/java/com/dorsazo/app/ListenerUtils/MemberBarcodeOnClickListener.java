/*
 * Routes taps on the member-barcode shortcut views, chosen by view id, to their pages. Five ids
 * record a page name through ViewControl and replace frame_fragment_contain with a new fragment,
 * adding each change to the back stack so Back returns here. ll_phase_4 instead opens
 * ScannerActivity, and first requests the camera permission when it is missing. The Context,
 * Activity and FragmentManager come from the constructor and are used on every click.
 */
package com.dorsazo.app.ListenerUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentCashCoupon.CashCouponFragment;
import com.dorsazo.app.PageFragmentCheckPoint.CheckPointFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponFragment;
import com.dorsazo.app.PageFragmentEWallet.EWalletFragment;
import com.dorsazo.app.PageFragmentGiftBox.GiftBoxFragment;
import com.dorsazo.app.R;
import com.dorsazo.app.ScannerUtils.ScannerActivity;

public class MemberBarcodeOnClickListener implements View.OnClickListener {

    private Context mContext;
    private Activity mActivity;
    private FragmentManager fragmentManager;
    /**
     * Request code sent with the camera permission request; the activity's
     * onRequestPermissionsResult receives this value, 2, with the outcome.
     */
    private static final int INVOICE_REPAIR_PERMISSION = 2;

    public MemberBarcodeOnClickListener(Context mContext, Activity mActivity, FragmentManager fragmentManager) {
        this.mContext = mContext;
        this.mActivity = mActivity;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onClick(View v) {
        // Starts true and is cleared only when a permission request is issued below; true means
        // this click may start the scanner.
        boolean needToCheckCameraPermission = true;
        switch (v.getId()) {
            case R.id.ll_phase_1:  //消費點數
                ViewControl.setPageName_id(mContext, R.string.page_check_point);
                CheckPointFragment checkPointFragment = new CheckPointFragment();
                FragmentTransaction fragmentTransaction1 = fragmentManager.beginTransaction();
                // The tag lets the page be found later with
                // findFragmentByTag("CheckPointFragment").
                fragmentTransaction1.replace(R.id.frame_fragment_contain, checkPointFragment, "CheckPointFragment");
                fragmentTransaction1.addToBackStack(null);
                fragmentTransaction1.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction1.commit();
                break;
            case R.id.ll_phase_2:  //電子錢包
                ViewControl.setPageName_id(mContext, R.string.page_ewallet);
                // Makes sure the discount coupon flag in ViewControl is true before the wallet
                // page is built; if it is already true, it is left as is.
                if (!ViewControl.getIsDiscountCoupon())
                    ViewControl.setIsDiscountCoupon(true);
                EWalletFragment eWalletFragment = new EWalletFragment();
                FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                fragmentTransaction2.replace(R.id.frame_fragment_contain, eWalletFragment, "EWalletFragment");
                fragmentTransaction2.addToBackStack(null);
                fragmentTransaction2.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction2.commit();
                break;
            case R.id.ll_phase_3:  //我的禮卷
                ViewControl.setPageName_id(mContext, R.string.page_gift_box);
                GiftBoxFragment giftBoxFragment = new GiftBoxFragment();
                FragmentTransaction fragmentTransaction3 = fragmentManager.beginTransaction();
                fragmentTransaction3.replace(R.id.frame_fragment_contain, giftBoxFragment);
                fragmentTransaction3.addToBackStack(null);
                fragmentTransaction3.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction3.commit();
                break;
            case R.id.ll_phase_4:          //掃碼發票

                // Without a Context, neither the permission check nor the activity start can run,
                // so the click is dropped.
                if (mContext == null) {
                    return;
                }

                // Both conditions must hold, so below Android 6.0 (M) no runtime request is made
                // and the scanner opens directly. Example: on SDK 30 with the camera denied, the
                // flag becomes false, the permission is requested, and this click does not open
                // the scanner.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    //need to request camera permission
                    needToCheckCameraPermission = false;
                    mActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, INVOICE_REPAIR_PERMISSION);
                }

                if (needToCheckCameraPermission) {
                    // A chained assignment clears both scan-origin flags in ViewControl before
                    // ScannerActivity starts.
                    ViewControl.scanComeFromChequeWriteOff = ViewControl.scanComeFromQRcodeOrNot = false;
                    Intent intent = new Intent();
                    intent.setClass(mContext, ScannerActivity.class);
                    mContext.startActivity(intent);
                }
                break;
            case R.id.ll_phase_5:  //折價券
                ViewControl.setPageName_id(mContext, R.string.page_ewallet_voucher);
                CashCouponFragment cashCouponFragment = new CashCouponFragment();
                FragmentTransaction fragmentTransaction5 = fragmentManager.beginTransaction();
                fragmentTransaction5.replace(R.id.frame_fragment_contain, cashCouponFragment);
                fragmentTransaction5.addToBackStack(null);
                fragmentTransaction5.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction5.commit();
                break;
            case R.id.ll_phase_6:   // N=折扣券
                ViewControl.setPageName_id(mContext, R.string.page_discount_coupon);
                Bundle bundle = new Bundle();
                // "N" is handed to DiscountCouponFragment under "CouponType", stored through
                // putSerializable as a String.
                String couponType = "N";
                bundle.putSerializable("CouponType", couponType);
                DiscountCouponFragment discountCouponFragment = new DiscountCouponFragment();
                discountCouponFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction6 = fragmentManager.beginTransaction();
                fragmentTransaction6.replace(R.id.frame_fragment_contain, discountCouponFragment);
                fragmentTransaction6.addToBackStack(null);
                fragmentTransaction6.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction6.commit();
                break;
            // Any other id is ignored.
            default:
                break;
        }
    }


}
