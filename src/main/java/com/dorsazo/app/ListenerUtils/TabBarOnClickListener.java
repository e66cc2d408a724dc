/*
 * Handles the bottom tab bar, the member card button, the drawer handle and the menu button. Each
 * accepted click broadcasts CHANGE_THE_TAB_BAR_BG_COLOR with the clicked view id. For page buttons
 * it then hides the ribbon menu, clears the back stack and replaces frame_fragment_contain with a
 * fresh root page that is not added to the back stack. A 1000 ms debounce, kept in volatile flags
 * that are set here and cleared by a posted Runnable, drops clicks that come too soon, and the
 * member card button has a second flag of its own. Only the home tab logs an analytics event.
 */
package com.dorsazo.app.ListenerUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorsazo.app.BaseView.RibbonMenuView;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.BarcodeUtils;
import com.dorsazo.app.GlobalUtils.GAUtils;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.PageFragmentNews.NewsFragment;
import com.dorsazo.app.R;
import com.dorsazo.app.TabFragment.CampaignFragment;
import com.dorsazo.app.TabFragment.HomeFragment;
import com.dorsazo.app.TabFragment.MemberBarcodeFragment;
import com.dorsazo.app.TabFragment.MemberFunctionsFragment;
import com.dorsazo.app.TabFragment.ParkingSpaceInquiryFragment;

public class TabBarOnClickListener implements View.OnClickListener {

    private Context mContext;
    private FirebaseAnalytics mFirebaseAnalytics;
    private RibbonMenuView rbmView;
    /**
     * The parking page is tagged with this, so remove_ParkFragment can find it again.
     */
    private String parkTAG = "f_park";
    private FragmentManager fragmentManager;
    /**
     * Tells remove_ParkFragment whether there is a parking page to remove; it is cleared there
     * after the removal.
     */
    private boolean havePark;
    /**
     * Shared across clicks; each case begins a new transaction into it before using it.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * True for 1000 ms after an accepted click, and while it is set, onClick returns at once; the
     * posted Runnable clears it through assignBtnIntervalWork.
     */
    private volatile boolean btnIntervalWork;
    /**
     * Same scheme as btnIntervalWork, but checked only for bt_member_card.
     */
    private volatile boolean btnBarcodeIntervalWork = false;

    public TabBarOnClickListener(Context mContext,
                                 FirebaseAnalytics mFirebaseAnalytics,
                                 FragmentManager fragmentManager,
                                 RibbonMenuView rbmView) {
        this.fragmentManager = fragmentManager;
        this.rbmView = rbmView;
        this.mContext = mContext;
        this.mFirebaseAnalytics = mFirebaseAnalytics;

    }

    /**
     * Commits the removal only while havePark is true, then clears it, so a second call removes
     * nothing.
     */
    private void remove_ParkFragment() {
        fragmentTransaction = fragmentManager.beginTransaction();
        if (havePark) {
            Fragment f = fragmentManager.findFragmentByTag(parkTAG);
            fragmentTransaction.remove(f);
            fragmentTransaction.commit();
            havePark = false;
        }
    }

    /**
     * popBackStack is asynchronous, so the entry count does not drop during the loop and one pop
     * is queued per entry. Example: with 3 entries, 3 pops are queued, and they run before the
     * transaction the caller commits afterward.
     */
    private void resetBackStack() {
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
    }

    // 避免使用者連續點擊tabbar button
    public static boolean assignBtnIntervalWork(TabBarOnClickListener tabBarOnClickListener,
                                                boolean btnIntervalWork) {
        // Static so the posted Runnable can clear the flag on this instance; it returns the value
        // it stored.
        tabBarOnClickListener.btnIntervalWork = btnIntervalWork;
        return btnIntervalWork;
    }

    public static boolean assignBtnBarcodeIntervalWork(TabBarOnClickListener tabBarOnClickListener,
                                                boolean btnBarcodeIntervalWork) {
        tabBarOnClickListener.btnBarcodeIntervalWork = btnBarcodeIntervalWork;
        return btnBarcodeIntervalWork;
    }

    /**
     * Only the first call in a window schedules a reset; calls made while the flag is set return
     * without posting again. Example: a call at 0 ms sets the flag, and the flag clears at about
     * 1000 ms.
     */
    private void setBtnBarcodeIntervalWork() {
        if (!btnBarcodeIntervalWork) {
            btnBarcodeIntervalWork = true;
        } else {
            return;
        }

        // new Handler() binds to the calling thread's Looper, so the reset runs on the same thread
        // that handled the click.
        Handler btnBarcodeIntervalHandler = new Handler();
        btnBarcodeIntervalHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                assignBtnBarcodeIntervalWork(TabBarOnClickListener.this, false);
            }
        }, 1000);
    }

    /**
     * Gives the flag that gates every click the same one-second window as
     * setBtnBarcodeIntervalWork.
     */
    private void setBtnIntervalWork() {
        if (!btnIntervalWork) {
            btnIntervalWork = true;
        } else {
            return;
        }

        Handler btnIntervalHandler = new Handler();
        btnIntervalHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                assignBtnIntervalWork(TabBarOnClickListener.this, false);
            }
        }, 1000);
    }

    @Override
    public void onClick(View arg0) {

        // Dropped clicks send no broadcast and change no page.
        if (btnIntervalWork) {
            return;
        }
        setBtnIntervalWork();

        Bundle b = new Bundle();
        // The returned Bundle becomes the parameters of the analytics event logged at the end.
        Bundle gaBundle = GAUtils.GetGlobleGAData(mContext, b);
        String event = "";
        Intent intent = new Intent();
        // Sent before the switch for every accepted click, including the menu and drawer handle,
        // so receivers can recolor the tab bar by view id.
        intent.putExtra("CHANGE_BG_COLOR_EXTRA_KEY", arg0.getId());
        intent.setAction("CHANGE_THE_TAB_BAR_BG_COLOR");
        mContext.sendBroadcast(intent);

        switch (arg0.getId()) {
            case R.id.bt_tabbar_1:
                //我的服務
                if (havePark) {
                    remove_ParkFragment();
                }

                rbmView.justHideMenu();
                MemberFunctionsFragment memberFunctionsFragment = new MemberFunctionsFragment();
                this.fragmentTransaction = this.fragmentManager.beginTransaction();

                resetBackStack();
                this.fragmentTransaction.replace(R.id.frame_fragment_contain, memberFunctionsFragment);
                this.fragmentTransaction.commit();
                break;
            case R.id.bt_tabbar_2:
                //品牌好康
                if (havePark) {
                    remove_ParkFragment();
                }
                rbmView.justHideMenu();
                CampaignFragment campaignFragment = new CampaignFragment();
                fragmentTransaction = fragmentManager.beginTransaction();

                resetBackStack();
                fragmentTransaction.replace(R.id.frame_fragment_contain,
                        campaignFragment);
                fragmentTransaction.commit();
                break;
            case R.id.bt_tabbar_3:
                //首頁
                event = "Back_top";
                if (havePark) {
                    remove_ParkFragment();
                }
                rbmView.justHideMenu();
                HomeFragment homeFragment = new HomeFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                resetBackStack();
                fragmentTransaction.replace(R.id.frame_fragment_contain, homeFragment, "HomeFragment");
                fragmentTransaction.commit();
                break;
            case R.id.bt_tabbar_4:
                //人車停車
                if (havePark) {
                    remove_ParkFragment();
                }
                rbmView.justHideMenu();
                resetBackStack();
                ParkingSpaceInquiryFragment parkingSpaceInquiryFragment = new ParkingSpaceInquiryFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_fragment_contain, parkingSpaceInquiryFragment, parkTAG);
                // Unlike the other cases' commit, commitAllowingStateLoss does not throw if the
                // activity state is already saved; the change may then be lost on restore.
                fragmentTransaction.commitAllowingStateLoss();
                break;
            case R.id.bt_tabbar_5:
                //最新消息
                if (havePark) {
                    remove_ParkFragment();
                }
                rbmView.justHideMenu();
                NewsFragment newsFragment = new NewsFragment();
                fragmentTransaction = fragmentManager.beginTransaction();

                resetBackStack();
                fragmentTransaction.replace(R.id.frame_fragment_contain, newsFragment);
                fragmentTransaction.commit();
                break;
            case R.id.bt_member_card:
                //會員條碼
                if (btnBarcodeIntervalWork) {
                    return;
                }
                setBtnBarcodeIntervalWork();

                if (havePark) {
                    remove_ParkFragment();
                }

                rbmView.justHideMenu();
                resetBackStack();
                MemberBarcodeFragment memberBarcodeFragment = new MemberBarcodeFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_fragment_contain,  memberBarcodeFragment);
                fragmentTransaction.commit();
                break;
            case R.id.ll_main_drawer_handle:
                //更新會員條碼
                if (havePark) {
                    remove_ParkFragment();
                }

                resetBackStack();
                // Rebuilds the member QR code and barcode from MemberInfoData.dynamicCardNumber
                // and stores AppData.app01 as dynamicMillis. Any exception is printed and
                // swallowed, so the fields not yet assigned keep their earlier values. No page is
                // replaced here, although the back stack is cleared above.
                try {
                    SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                    MemberInfoData.QRCode = BarcodeUtils.buildQRcode(mContext, MemberInfoData.dynamicCardNumber);
                    MemberInfoData.barcode = BarcodeUtils.buildBarcode(mContext, MemberInfoData.dynamicCardNumber);
                    MemberInfoData.dynamicMillis = AppData.app01;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.bt_menu:
                //主選單
                if (havePark) {
                    remove_ParkFragment();
                }
                // Toggles the ribbon menu instead of hiding it, and leaves the back stack
                // untouched.
                if (rbmView != null) {
                    rbmView.toggleMenu();
                }
                break;
            // Unknown ids fall back to a HomeFragment, like bt_tabbar_3 but without logging an
            // event.
            default:
                if (havePark) {
                    remove_ParkFragment();
                }
                resetBackStack();
                rbmView.justHideMenu();
                HomeFragment defaultHomeFragment = new HomeFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_fragment_contain, defaultHomeFragment, "HomeFragment");
                fragmentTransaction.commit();
                break;
        }
        // Empty unless the home tab case set it.
        if (!event.equals("")) {
            mFirebaseAnalytics.logEvent(event, gaBundle);
        }
    }
}
