/*
 * Runs the app's main screen: one fragment container, a five-button tab bar, a sliding drawer with
 * the member's dynamic card number, QR code and countdown, and a side ribbon menu. Other parts of
 * the app reach it through app-local broadcasts, which it turns into tab highlighting, error
 * dialogs or messages for its main-thread handler. The card refresh is a loop. DynamicCDTimer
 * writes the remaining time into MemberInfoData.dynamicMillis, handler message 1 reads it each
 * second to draw the timer, and BuildBarcodeAsync results come back as broadcasts that restart
 * both. Pages change through changeFragment and changeFragmentWithTag, and onBackPressed picks the
 * previous page from fragment tags and static visibility flags.
 */
package com.dorsazo.app.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dorsazo.app.Adapter.SideMenuListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.BaseView.BaseImageTextButton;
import com.dorsazo.app.BaseView.RibbonMenuView;
import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.BarcodeUtils;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.VersionParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.ListenerUtils.TabBarOnClickListener;
import com.dorsazo.app.PageFragmentAbout.AboutFragment;
import com.dorsazo.app.PageFragmentAppInfo.AppInfoFragment;
import com.dorsazo.app.PageFragmentCashCoupon.CashCouponFragment;
import com.dorsazo.app.PageFragmentCheckPoint.CheckPointFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponHomeFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponMoreFragment;
import com.dorsazo.app.PageFragmentEvent.EventWebFragment;
import com.dorsazo.app.PageFragmentFloorInfo.FloorInfoWebViewFragment;
import com.dorsazo.app.PageFragmentLuckyGame.LuckyGameFragment;
import com.dorsazo.app.PageFragmentNews.NewsFragment;
import com.dorsazo.app.PageFragmentSweetService.SweetServiceFragment;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.TabFragment.CampaignFragment;
import com.dorsazo.app.TabFragment.EDMDetailFragment;
import com.dorsazo.app.TabFragment.EDMFragment;
import com.dorsazo.app.TabFragment.EDMZoomImageFragment;
import com.dorsazo.app.TabFragment.HomeFragment;
import com.dorsazo.app.TabFragment.MemberBarcodeFragment;
import com.dorsazo.app.TabFragment.MemberFunctionsFragment;
import com.dorsazo.app.TabFragment.ParkingSpaceInquiryFragment;
import com.dorsazo.app.ViewControlAsync.BuildBarcodeAsync;

import java.util.concurrent.TimeUnit;

/**
 * Much of the state used here lives in static fields of MemberInfoData, AppData, GlobalData and
 * ViewControl, so it outlives this instance. The instance fields below are mostly views found in
 * findViews and released in onDestroy.
 */
public class MainActivity extends FragmentActivity {

    //-----------------------------------------------------------------------BroadCast-----------------------------------------------------------------------------
    //BroadCast action will be handled by mainActivity.
    private BroadcastReceiver changeTabBarBGColor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All five buttons are greyed first, then the switch re-highlights only the one whose
            // view id came in CHANGE_BG_COLOR_EXTRA_KEY. A missing extra reads as 0, which matches
            // no case, so every tab stays unselected. onBackPressed relies on this by sending the
            // broadcast with no extra.
            resetTabbarStatus();
            int backFragmentId = intent.getIntExtra("CHANGE_BG_COLOR_EXTRA_KEY", 0);
            switch (backFragmentId) {
                case R.id.bt_tabbar_1: {
                    bt_tabbar_1.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_selected));
                    bt_tabbar_1.setTextColor(getResources().getColor(R.color.color_tab_bar_content_selected));
                    bt_tabbar_1.setIcon(R.drawable.ic_tabbar_1, 0);
                }
                break;

                case R.id.bt_tabbar_2: {
                    bt_tabbar_2.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_selected));
                    bt_tabbar_2.setTextColor(getResources().getColor(R.color.color_tab_bar_content_selected));
                    bt_tabbar_2.setIcon(R.drawable.ic_tabbar_2, 0);
                }
                break;

                case R.id.bt_tabbar_3: {
                    bt_tabbar_3.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_selected));
                    bt_tabbar_3.setTextColor(getResources().getColor(R.color.color_tab_bar_content_selected));
                    bt_tabbar_3.setIcon(R.drawable.ic_tabbar_3, 0);
                }
                break;
                case R.id.bt_tabbar_4: {
                    bt_tabbar_4.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_selected));
                    bt_tabbar_4.setTextColor(getResources().getColor(R.color.color_tab_bar_content_selected));
                    bt_tabbar_4.setIcon(R.drawable.ic_tabbar_4, 0);
                }
                break;
                case R.id.bt_tabbar_5: {
                    bt_tabbar_5.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_selected));
                    bt_tabbar_5.setTextColor(getResources().getColor(R.color.color_tab_bar_content_selected));
                    // Tab 5 passes AppData.app36 as the second setIcon argument here, in findViews
                    // and in resetTabbarStatus, while tabs 1 to 4 pass 0.
                    bt_tabbar_5.setIcon(R.drawable.ic_tabbar_5, AppData.app36);
                }
                break;

            }
        }
    };

    //update tabbar red point
    private BroadcastReceiver setNewsTabBarRedPoint = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Puts only tab 5 back into its unselected look with the light icon and leaves the
                // other tabs untouched. Any exception thrown while doing so is swallowed.
                bt_tabbar_5.setBackground(getResources().getDrawable(R.drawable.bt_tab_bar_unselected));
                bt_tabbar_5.setTextColor(getResources().getColor(R.color.color_tab_bar_content_unselected));
                bt_tabbar_5.setIcon(R.drawable.ic_tabbar_5_light, AppData.app36);
            } catch (Exception e) {

            }
        }
    };

    //when user open qr code function （the side bar：SlidingDrawer）(handle by this activity)
    private BroadcastReceiver resetTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Message 4 rebuilds the card code with BuildBarcodeAsync and false as its flag, but
            // only when MemberInfoData.dynamicCardNumber is non-empty.
            if (handler != null)
                handler.sendEmptyMessage(4);
        }
    };

    //handles the result of building the card number, QRCode and BarCode
    private BroadcastReceiver buildBarcodeComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, so an intent without FinishBuildBarcodeTask takes
            // the failure path. That is message 5, which restarts the countdown anyway and replies
            // with GET_RETURN_RESET_TIMER_BS.
            boolean finishBuildBarcodeTask = intent.getBooleanExtra("FinishBuildBarcodeTask", false);
            if (finishBuildBarcodeTask) {
                handler.sendEmptyMessage(3);//update date and put DynamicCdTimer start!
            } else {
                handler.sendEmptyMessage(5);//when did not get cardNo from appdate,set timer again!

            }
        }
    };

    //all api res error handle here
    private BroadcastReceiver getErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // "00" counts as success and shows nothing. Every other code builds its text with
            // ErrorData.buildErrorMsg and shows a dialog that cannot be cancelled, so the user
            // must press the button that runs the follow-up below.
            final String errorCode = intent.getStringExtra("ApiResponseCode");
            // HideErrorCode defaults to false when absent and is passed straight to buildErrorMsg.
            boolean HideErrorCode = intent.getBooleanExtra("HideErrorCode", false);
            if (!errorCode.equals("00")) {
                String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                // A missing message becomes the empty string, so buildErrorMsg never gets null
                // from this receiver.
                if (errorMsg == null || errorMsg.equals("")) {
                    errorMsg = "";
                }
                String text = ErrorData.buildErrorMsg(errorCode, errorMsg, HideErrorCode);
                // A final copy of the built text lets the anonymous click listener test it after
                // the dialog closes.
                final String finalText = text;
                Dialog errorDialog = new AlertDialog.Builder(context)//
                        .setTitle(R.string.text_error_happen)//
                        .setMessage(text)//
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Each press of the button pops the top back-stack entry through
                                // the shared GlobalData.fm before any code-specific step runs.
                                GlobalData.fm.popBackStack();
                                // Code 14 clears member data and returns to
                                // AppCertificationActivity.
                                if (errorCode.equals("14")) {
                                    //clear data
                                    MemberInfoData.clearData(context);
                                    // The first-time flag is stored as true together with clearing
                                    // member data, before the certification screen opens and this
                                    // activity finishes.
                                    SharePreferencesUtility.setGetInFirstTime(context, SharedFunctions.mGetInFirstTime, true);
                                    Intent intent = new Intent();
                                    intent.setClass(context, AppCertificationActivity.class);
                                    context.startActivity(intent);
                                    finish();
                                } else if (finalText.contains("網路發生錯誤，請稍後再試。(-10)")) {
                                    Intent intent = new Intent();
                                    intent.setClass(context, FlashPictureActivity.class);
                                    context.startActivity(intent);
                                    finish();
                                }
                            }
                        })//
                        .create();

                //顯示dialog
                if (!((Activity) context).isFinishing() && !errorDialog.isShowing()) {
                    errorDialog.show();
                }
            }
        }
    };

    //-----------------------------------------------------------------------BroadCast-----------------------------------------------------------------------------

    private TextView tv_qrcode;
    /**
     * The drawer views tv_qrcode, iv_qrcode and tv_timer are written by the drawer-open listener
     * and by handler messages 1 and 3, and are nulled in onDestroy.
     */
    private ImageView iv_qrcode;
    private TextView tv_timer;
    /**
     * Exactly one of these two drawer layouts is visible, chosen in onResume from the connectivity
     * check.
     */
    private LinearLayout ll_with_network, ll_no_network;
    private DynamicCDTimer countDownTimer;//plz place AppData download flow prior to card Timing.(AppData-->after DB.APP is ready then flow to card timing and relative logic)
    /**
     * Tells CDTimeRunning whether the timer must be cancelled before it is started again.
     * DynamicCDTimer.onFinish clears it before restarting.
     */
    public boolean countDownRunning = false;
    /**
     * This field is static and is also copied to ViewControl.rbmView in findViews. onKeyDown and
     * the side-menu listener hide the menu through it.
     */
    public static RibbonMenuView rbmView;
    private FirebaseAnalytics mFirebaseAnalytics;
    //Tabbar components
    private BaseImageTextButton bt_tabbar_1, bt_tabbar_2, bt_tabbar_3, bt_tabbar_4, bt_tabbar_5;

    //-----------------------------------------on create function block---------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The analytics instance is handed to TabBarOnClickListener in findViews, so it must exist
        // before that block runs.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The platform honours RECEIVER_NOT_EXPORTED from API 33. Older versions register with
        // NOT_EXPORTED_PERMISSION, so either way these receivers only get broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // All five receivers share the same filters on both paths, so the broadcast actions
            // they answer are the same on every platform version.
            registerReceiver(resetTimerReceiver, new IntentFilter("RESET_TIMER_BS"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(changeTabBarBGColor, new IntentFilter("CHANGE_THE_TAB_BAR_BG_COLOR"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(buildBarcodeComplete, new IntentFilter("FINISH_BUILD_BARCODE_TASK_BS"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(getErrorCodeReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(setNewsTabBarRedPoint, new IntentFilter("SET_NEWS_TAB_BAR_RED_POINT"), Context.RECEIVER_NOT_EXPORTED);

        } else {
            registerReceiver(resetTimerReceiver, new IntentFilter("RESET_TIMER_BS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(changeTabBarBGColor, new IntentFilter("CHANGE_THE_TAB_BAR_BG_COLOR"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(buildBarcodeComplete, new IntentFilter("FINISH_BUILD_BARCODE_TASK_BS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(getErrorCodeReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(setNewsTabBarRedPoint, new IntentFilter("SET_NEWS_TAB_BAR_RED_POINT"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);

        }

        // onCreate already runs on the main thread, so runOnUiThread executes this block at once
        // and in this order. The first fragment is shown, then the views and GlobalData.fm are set
        // up, then the side menu is built from them, and last the timer starts, whose handler
        // messages write into the views found earlier.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initFragmentView();
                findViews();
                sideMenu();
                initCDTimer();
            }
        });

        // A stored registration id means the token step already ran. The receiver and the helper
        // thread are created only when the stored id is null or empty.
        String gcmRegId = SharePreferencesUtility.getGcmRegisterid(this, SharedFunctions.mGcmRegisterid);
        if (gcmRegId == null || gcmRegId.equals("")) {
            //註冊接收反應來自gcm伺服器訊息
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(getRegIdReceiver, new IntentFilter("gcmGetRegIdBroadCast"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(getRegIdReceiver, new IntentFilter("gcmGetRegIdBroadCast"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            }
            //Gcm Reg
            gcmHThread = new HandlerThread(GCM_HTHREAD_NAME);
            gcmHThread.start();
            gcmHThreadHandler = new Handler(gcmHThread.getLooper());
            gcmHThreadHandler.post(gcmRunnable);
            setGCM();

        }

    }

    private void findViews() {
        // This method publishes the title, logo, drawer, action-bar buttons and ribbon menu into
        // GlobalData and ViewControl statics. ViewControl.setPageName_id is called only after the
        // title view has been stored.
        GlobalData.tv_page_name = (TextView) findViewById(R.id.tv_title_page_name);
        GlobalData.iv_top_logo = (ImageView) findViewById(R.id.iv_top_logo);
        ViewControl.setPageName_id(this, R.string.page_home);

        LinearLayout ll_main_drawer_handle = (LinearLayout) findViewById(R.id.ll_main_drawer_handle);
        ll_with_network = (LinearLayout) findViewById(R.id.ll_main_drawer_with_network);
        ll_no_network = (LinearLayout) findViewById(R.id.ll_main_drawer_no_network);
        //tabbar
        bt_tabbar_1 = (BaseImageTextButton) findViewById(R.id.bt_tabbar_1);
        bt_tabbar_2 = (BaseImageTextButton) findViewById(R.id.bt_tabbar_2);
        bt_tabbar_3 = (BaseImageTextButton) findViewById(R.id.bt_tabbar_3);
        bt_tabbar_4 = (BaseImageTextButton) findViewById(R.id.bt_tabbar_4);
        bt_tabbar_5 = (BaseImageTextButton) findViewById(R.id.bt_tabbar_5);
        //set tabbar icon
        bt_tabbar_1.setIcon(R.drawable.ic_tabbar_1_light, 0);
        bt_tabbar_2.setIcon(R.drawable.ic_tabbar_2_light, 0);
        bt_tabbar_3.setIcon(R.drawable.ic_tabbar_3_light, 0);
        bt_tabbar_4.setIcon(R.drawable.ic_tabbar_4_light, 0);
        bt_tabbar_5.setIcon(R.drawable.ic_tabbar_5_light, AppData.app36);
        tv_qrcode = (TextView) findViewById(R.id.tv_main_drawer_qrcode);
        iv_qrcode = (ImageView) findViewById(R.id.iv_main_drawer_qrcode);
        tv_timer = (TextView) findViewById(R.id.tv_main_drawer_timer);
        //SlidingDraw
        ViewControl.mainSlidingDrawer = (SlidingDrawer) findViewById(R.id.mainSlidingDrawer);
        // Opening the drawer sends message 2 to rebuild the code in the background. Meanwhile the
        // drawer shows the last card number and QR code held in MemberInfoData, with a blank timer
        // until message 1 next draws it.
        ViewControl.mainSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                handler.sendEmptyMessage(2);
                tv_timer.setText("");
                tv_qrcode.setText(MemberInfoData.dynamicCardNumber);
                iv_qrcode.setImageBitmap(MemberInfoData.QRCode);
            }
        });
        //ActionBar position
        Button bt_favorite = (Button) findViewById(R.id.bt_favorite);
        Button bt_member_card = (Button) findViewById(R.id.bt_member_card);
        Button bt_menu = (Button) findViewById(R.id.bt_menu);

        ViewControl.bt_main_menu_member_card = bt_member_card;
        ViewControl.bt_main_menu_favorite = bt_favorite;
        ViewControl.setMemberCardBtnShow();
        rbmView = (RibbonMenuView) findViewById(R.id.ribbonMenuView);
        ViewControl.rbmView = rbmView;
        //get Fragment Manager
        GlobalData.fm = getSupportFragmentManager();

        // One listener instance is shared by the drawer handle, all five tabs, the member-card
        // button and the menu button. It gets the same fragment manager and ribbon menu that this
        // activity uses.
        TabBarOnClickListener tabBarOnClickListener = new TabBarOnClickListener(this, mFirebaseAnalytics, GlobalData.fm, rbmView);
        ll_main_drawer_handle.setOnClickListener(tabBarOnClickListener);
        bt_tabbar_1.setOnClickListener(tabBarOnClickListener);
        bt_tabbar_2.setOnClickListener(tabBarOnClickListener);
        bt_tabbar_3.setOnClickListener(tabBarOnClickListener);
        bt_tabbar_4.setOnClickListener(tabBarOnClickListener);
        bt_tabbar_5.setOnClickListener(tabBarOnClickListener);
        bt_member_card.setOnClickListener(tabBarOnClickListener);
        bt_menu.setOnClickListener(tabBarOnClickListener);

    }

    private void initCDTimer() {
        // getDbDataCondition is always false here and is handed to GetAppDataAsync unchanged.
        boolean getDbDataCondition = false;
            // onPostExecute runs on the main thread once GetAppDataAsync has its result, so the
            // rest of this method runs only after the app data step, without the main thread
            // waiting for it.
            new GetAppDataAsync(this, getDbDataCondition) {
                @Override
                protected void onPostExecute(Object result) {
            // The task's result is an error code as a String, and only "00" starts the timer. For
            // any other code no timer is created, and CDTimeRunning's null checks keep later calls
            // harmless.
            String errorCode = (String) result;
            if (errorCode.equals("00")) {
                // AppData.app01, cast to long, is the countdown length in milliseconds and also
                // the first dynamicMillis value, so message 1 has something to draw at once. For
                // example, 60000 gives 1 minute and 60 − 60 = 0 seconds, shown as "01 分 00 秒".
                long dynamicCardIntervalMillis = (long) (AppData.app01);
                MemberInfoData.dynamicMillis = dynamicCardIntervalMillis;
                // The timer ticks every 1000 ms, and each tick writes millisUntilFinished into
                // MemberInfoData.dynamicMillis.
                countDownTimer = new DynamicCDTimer(dynamicCardIntervalMillis, 1000);
                CDTimeRunning();
                // Message 1 starts the once-a-second redraw loop. In this class it is sent only
                // from here, from messages 3 and 5, and from its own runnables.
                handler.sendEmptyMessage(1);
            } else
                return;
                }
            }.execute();
    }


    private void initFragmentView() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // Both read the same container. A fragment of another type leaves the variable null.
            Fragment current = fm.findFragmentById(R.id.frame_fragment_contain);
            HomeFragment homeFragment = current instanceof HomeFragment ? (HomeFragment) current : null;
            NewsFragment newsFragment = current instanceof NewsFragment ? (NewsFragment) current : null;
            // The ViewControl.isReceivingGCMToNews flag chooses the first page. When false,
            // HomeFragment opens under the tag "HomeFragment", which onBackPressed looks up. When
            // true, NewsFragment opens without a tag and the flag is cleared.
            if (!ViewControl.isReceivingGCMToNews()) {
                if (homeFragment == null || !homeFragment.isInLayout()) {
                    // 清除所有的Fragment stack資料
                    if (fm.getBackStackEntryCount() > 0) {
                        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                            fm.popBackStack();
                        }
                    }
                    homeFragment = new HomeFragment();

                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.frame_fragment_contain, homeFragment, "HomeFragment");
                    transaction.commit();
                }
            } else {
                if (newsFragment == null || !newsFragment.isInLayout()) {
                    // 清除所有的Fragment stack資料
                    if (fm.getBackStackEntryCount() > 0) {
                        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                            fm.popBackStack();
                        }
                    }
                    ViewControl.setReceivingGCMToNews(false);
                    newsFragment = new NewsFragment();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.frame_fragment_contain, newsFragment);
                    transaction.commit();
                }
            }
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setClass(this, FlashPictureActivity.class);
            startActivity(intent);
            finish();
        }
    }


    /**
     * Greys every tab by setting the unselected background, the unselected text color and the
     * light icon. Callers that want a highlighted tab set it afterwards, as the tab-color receiver
     * does.
     */
    private void resetTabbarStatus() {
        //先全部reset成灰色
        bt_tabbar_1.setBackground(this.getResources().getDrawable(R.drawable.bt_tab_bar_unselected));
        bt_tabbar_2.setBackground(this.getResources().getDrawable(R.drawable.bt_tab_bar_unselected));
        bt_tabbar_3.setBackground(this.getResources().getDrawable(R.drawable.bt_tab_bar_unselected));
        bt_tabbar_4.setBackground(this.getResources().getDrawable(R.drawable.bt_tab_bar_unselected));
        bt_tabbar_5.setBackground(this.getResources().getDrawable(R.drawable.bt_tab_bar_unselected));
        bt_tabbar_1.setTextColor(this.getResources().getColor(R.color.color_tab_bar_content_unselected));
        bt_tabbar_2.setTextColor(this.getResources().getColor(R.color.color_tab_bar_content_unselected));
        bt_tabbar_3.setTextColor(this.getResources().getColor(R.color.color_tab_bar_content_unselected));
        bt_tabbar_4.setTextColor(this.getResources().getColor(R.color.color_tab_bar_content_unselected));
        bt_tabbar_5.setTextColor(this.getResources().getColor(R.color.color_tab_bar_content_unselected));
        //tabbar icon gray
        bt_tabbar_1.setIcon(R.drawable.ic_tabbar_1_light, 0);
        bt_tabbar_2.setIcon(R.drawable.ic_tabbar_2_light, 0);
        bt_tabbar_3.setIcon(R.drawable.ic_tabbar_3_light, 0);
        bt_tabbar_4.setIcon(R.drawable.ic_tabbar_4_light, 0);
        bt_tabbar_5.setIcon(R.drawable.ic_tabbar_5_light, AppData.app36);


    }

    //-----------------------------------------GCM setting---------------------------------------

    private HandlerThread gcmHThread;
    private Handler gcmHThreadHandler;
    private static final String GCM_HTHREAD_NAME = "Gcm_HThread_Name";

    /**
     * This runnable is posted once in onCreate and removed by getRegIdReceiver if it is still
     * waiting.
     */
    private Runnable gcmRunnable = new Runnable() {
        @Override
        public void run() {
            setGCM();
        }
    };

    private BroadcastReceiver getRegIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            // Stores the received id, removes the pending runnable, stops the thread and
            // unregisters itself, so it handles at most one broadcast. If none came, onDestroy
            // unregisters it and stops the thread.
            String regId = data.getString("regId");
            // The received id overwrites whatever setGCM stored earlier under the same key.
            SharePreferencesUtility.setGcmRegisterid(context, SharedFunctions.mGcmRegisterid, regId);
            if (gcmHThreadHandler != null) {
                gcmHThreadHandler.removeCallbacks(gcmRunnable);
            }

            if (gcmHThread != null) {
                gcmHThread.quit();
                gcmHThread = null;
            }

            if (getRegIdReceiver != null) {
                unregisterReceiver(getRegIdReceiver);
            }
        }
    };

    private void setGCM() {
        // Reads the current Firebase instance token and stores it under
        // SharedFunctions.mGcmRegisterid, the key the broadcast path also uses, replacing any
        // earlier value.
        String gcmRegId = FirebaseInstanceId.getInstance().getToken();
        SharePreferencesUtility.setGcmRegisterid(this, SharedFunctions.mGcmRegisterid, gcmRegId);
    }

    //-----------------------------------------SIDE MENU UI---------------------------------------
    private void sideMenu() {
        //UI
        ListView lv_rbm_page = (ListView) findViewById(R.id.lv_rbm);
        TextView tv_rbm_version = (TextView) findViewById(R.id.tv_rbm);
        ImageView iv_facebook = (ImageView) findViewById(R.id.iv_facebook);
        ImageView iv_instagram = (ImageView) findViewById(R.id.iv_instagram);
        // setting data
        final String version = VersionParser.getVersionCode(MainActivity.this);
        // The version label has two leading spaces and the form "  Version " + code + " (" +
        // version date + ")". For example, code "2.3" yields "  Version 2.3 (" followed by the
        // date and ")".
        String ver = "  Version " + version;
        ver += " (" + VersionParser.getVersionDate(MainActivity.this) + ")";
        tv_rbm_version.setText(ver);
        //set adapter and listener
        SideMenuListAdapter adapter = new SideMenuListAdapter(MainActivity.this);
        lv_rbm_page.setAdapter(adapter);
        // The item listener takes rbmView and GlobalData.fm, which findViews has set, so sideMenu
        // must run after findViews.
        lv_rbm_page.setOnItemClickListener(new SideMenuOnItemClickListener(MainActivity.this, rbmView, GlobalData.fm));
        // One icon listener serves both images and tells them apart by view id.
        SideMenuIconOnClickListener listener = new SideMenuIconOnClickListener(MainActivity.this);
        iv_facebook.setOnClickListener(listener);
        iv_instagram.setOnClickListener(listener);
    }
    //-----------------------------------------SIDE MENU UI---------------------------------------

    //-----------------------------------------ALL View/Fragment Handler---------------------------------------

    private Handler handler = new Handler() {
        // Holds the loop runnable that is waiting in the queue. Messages 3 and 5 remove it before
        // restarting, so the old chain stops and the restart does not add a second once-a-second
        // loop.
        private Runnable result;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Splits dynamicMillis into whole minutes and leftover seconds. For example,
                    // 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as "02 分 05 秒".
                    String time = String.format("%02d 分 %02d 秒", TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis),
                            TimeUnit.MILLISECONDS.toSeconds(MemberInfoData.dynamicMillis)
                                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis)));

                    // At the last shown second the loop shows "00 分 00 秒" one second later. After
                    // one more second it shows the current card number and QR code and resumes.
                    // Each of these two runnables is stored in result while pending, so
                    // removeCallbacks(result) cancels it.
                    if (time.contains("01 秒") && time.contains("00 分")) {
                        // Returning without posting anything ends the loop once onDestroy has
                        // nulled tv_timer. The else branch below does the same.
                        if (tv_timer == null)
                            return;
                        tv_timer.setText(time);
                        result = new Runnable() {
                            @Override
                            public void run() {
                                tv_timer.setText("00 分 00 秒");
                                result = new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_qrcode.setText(MemberInfoData.dynamicCardNumber);
                                        iv_qrcode.setImageBitmap(MemberInfoData.QRCode);
                                        sendEmptyMessage(1);
                                    }
                                };
                                handler.postDelayed(result, 1000);
                            }
                        };
                        handler.postDelayed(result, 1000);
                    } else {
                        if (tv_timer == null)
                            return;
                        tv_timer.setText(time);
                        // On every other second the loop redraws and reschedules itself 1000 ms
                        // later. The value comes from DynamicCDTimer ticks, not from this loop
                        // counting.
                        result = new Runnable() {

                            @Override
                            public void run() {
                                sendEmptyMessage(1);
                            }
                        };
                        handler.postDelayed(result, 1000);
                    }
                    break;
                case 2:
                    // Message 2 is sent by opening the drawer. It starts BuildBarcodeAsync with
                    // true only when MemberInfoData.dynamicCardNumber is non-empty, and any
                    // exception is printed.
                    String emptyCardNumber = SharePreferencesUtility.getMemberCardNumber(MainActivity.this, SharedFunctions.mMemberCardNumber);
                    try {
                        if (emptyCardNumber == null || emptyCardNumber.equals("")) {
                        }
                        if (MemberInfoData.dynamicCardNumber != null && !MemberInfoData.dynamicCardNumber.equals("")) {
                            BuildBarcodeAsync task = new BuildBarcodeAsync(MainActivity.this, true);
                            task.execute();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // Message 3 follows a successful build. CDTimeRunning restarts the countdown
                    // from its full length, the waiting loop runnable is removed, a fresh loop
                    // starts, and the drawer shows the new number and QR code at once.
                    CDTimeRunning();
                    handler.removeCallbacks(result);
                    handler.sendEmptyMessage(1);
                    //update UI
                    tv_qrcode.setText(MemberInfoData.dynamicCardNumber);
                    iv_qrcode.setImageBitmap(MemberInfoData.QRCode);
                    break;
                case 4:
                    // Message 4 comes from RESET_TIMER_BS and follows the same non-empty check as
                    // message 2, but passes false to BuildBarcodeAsync.
                    String cardNo = SharePreferencesUtility.getMemberCardNumber(MainActivity.this, SharedFunctions.mMemberCardNumber);
                    try {
                        if (cardNo == null || cardNo.equals("")) {
                        }
                        if (MemberInfoData.dynamicCardNumber != null && !MemberInfoData.dynamicCardNumber.equals("")) {
                            BuildBarcodeAsync task = new BuildBarcodeAsync(MainActivity.this, false);
                            task.execute();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5: {
                    //buildBarcode not finish,so we will set DynamicCDtimer again.
                    CDTimeRunning();
                    handler.removeCallbacks(result);
                    handler.sendEmptyMessage(1);
                    Intent intent = new Intent();
                    intent.setAction("GET_RETURN_RESET_TIMER_BS");
                    sendBroadcast(intent);
                }
                break;
            }
        }

    };


    //-----------------------------------------ALL View/Fragment Handler---------------------------------------

    public void changeFragment(Fragment targetFragment, Bundle bundle) {
        // A fragment not yet added replaces the container content and is pushed on the back stack
        // without a name, so Back returns to the previous page. A non-null bundle becomes its
        // arguments before it is attached. Every caller in this class passes a new instance, so
        // this added path is the one taken here.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!targetFragment.isAdded()) {
            try {
                if (bundle != null) {
                    targetFragment.setArguments(bundle);
                }
                transaction.replace(R.id.frame_fragment_contain, targetFragment);
                transaction.isAddToBackStackAllowed();
                transaction.addToBackStack(null);
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            transaction.show(targetFragment);
        }
    }

    public void changeFragmentWithTag(Fragment targetFragment, Bundle bundle, String tagName) {
        // Works like changeFragment, plus a fade-in/fade-out animation and a tag. The tag is what
        // lets onBackPressed find the fragment with findFragmentByTag.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (transaction == null) {
            return;
        }
        if (!targetFragment.isAdded()) {
            try {
                if (bundle != null) {
                    targetFragment.setArguments(bundle);
                }
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.replace(R.id.frame_fragment_contain, targetFragment, tagName);
                transaction.addToBackStack(null);
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            transaction.show(targetFragment);
        }
    }

    @Override
    public void onBackPressed() {
        // A tag lookup finds only fragments added with that tag. A page opened through
        // changeFragment has no tag, so its lookup yields null here.
        HomeFragment homeFragment = (HomeFragment) GlobalData.fm.findFragmentByTag("HomeFragment");
        CheckPointFragment checkPointFragment = (CheckPointFragment) GlobalData.fm.findFragmentByTag("CheckPointFragment");
        CashCouponFragment cashCouponFragment = (CashCouponFragment) GlobalData.fm.findFragmentByTag("CashCouponFragment");
        DiscountCouponFragment discountCouponFragment = (DiscountCouponFragment) GlobalData.fm.findFragmentByTag("DiscountCouponFragment");
        DiscountCouponHomeFragment discountCouponHomeFragment = (DiscountCouponHomeFragment) GlobalData.fm.findFragmentByTag("DiscountCouponHomeFragment");
        DiscountCouponMoreFragment discountCouponMoreFragment = (DiscountCouponMoreFragment) GlobalData.fm.findFragmentByTag("DiscountCouponMoreFragment");
        LuckyGameFragment luckyGameFragment = (LuckyGameFragment) GlobalData.fm.findFragmentByTag("LuckyGameFragment");
        BaseFragment luckyGameItemFragment = (BaseFragment) GlobalData.fm.findFragmentByTag("LuckyGameItemFragment");

        //home page web view goes back first
        if (homeFragment != null && homeFragment.isVisible()) {
            if (homeFragment.webView.canGoBack()) {
                homeFragment.webView.goBack();
                return;
            }
            if (homeFragment.webView.getVisibility() == View.VISIBLE) {
                homeFragment.webView.setVisibility(View.GONE);
                homeFragment.setScrollViewEnableScrolling(homeFragment.sv_home, true);
                return;
            }
        }
        boolean isCheckPointVisible = checkPointFragment != null && checkPointFragment.isVisible();
        boolean isCashCouponVisible = cashCouponFragment != null && cashCouponFragment.isVisible();
        boolean isDiscountCouponVisible = discountCouponFragment != null && discountCouponFragment.isVisible();
        boolean isDiscountCouponMoreVisible = discountCouponMoreFragment != null && discountCouponMoreFragment.isVisible();
        if (discountCouponHomeFragment != null) {
            discountCouponHomeFragment.isVisible();
        }
        boolean isLuckyGameVisible = luckyGameFragment != null && luckyGameFragment.isVisible();
        boolean isLuckyGameItemVisible = luckyGameItemFragment != null && luckyGameItemFragment.isVisible();

        // The broadcast is sent without the extra, so every tab is reset to unselected before the
        // page changes.
        Intent intent = new Intent();
        intent.setAction("CHANGE_THE_TAB_BAR_BG_COLOR");
        sendBroadcast(intent);

        // First case: none of the check-point or coupon pages is visible and the back stack is
        // empty. The user is on a root page, so a dialog offers to close the activity.
        if (!isCheckPointVisible && !isCashCouponVisible && !isDiscountCouponVisible && !isDiscountCouponMoreVisible
                && GlobalData.fm.getBackStackEntryCount() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.text_remind)
                    .setMessage(R.string.alert_dialog_on_back_pressed_msg)
                    .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else if (!isCheckPointVisible && !isCashCouponVisible && !isDiscountCouponVisible && !isDiscountCouponMoreVisible
                || GlobalData.fm.getBackStackEntryCount() != 0) {
            // The EDM pages are checked through their static isVisibleToUser flags, and each steps
            // one level up. The zoomed image goes to the detail page with the stored item, the
            // detail page goes to the list, and the list goes to the exit dialog.
            if (EDMZoomImageFragment.isVisibleToUser) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("EdmItemBundle", EDMZoomImageFragment.edmInfoItem);
                changeFragment(new EDMDetailFragment(), bundle);
            } else if (EDMDetailFragment.isVisibleToUser) {
                changeFragment(new EDMFragment(), null);
            } else if (EDMFragment.isVisibleToUser) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.text_remind)
                        .setMessage(R.string.alert_dialog_on_back_pressed_msg)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else if (ViewControl.isInNewsDetail) {
                ViewControl.popBackFragment(0);
                changeFragment(new NewsFragment(), null);
            } else if (isDiscountCouponVisible) {
                ViewControl.popBackFragment(0);
                Bundle bundle = new Bundle();
                bundle.putSerializable("CouponType", "N");
                changeFragment(new DiscountCouponFragment(), bundle);
            } else if (isDiscountCouponMoreVisible) {
                // The more-coupons page leads to the check point when
                // ViewControl.isCouponMoreInterval is set. Otherwise it opens a fresh
                // DiscountCouponMoreFragment.
                if (ViewControl.isCouponMoreInterval) {
                    changeFragmentWithTag(new CheckPointFragment(), null, "CheckPointFragment");
                } else {
                    changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
                }
            } else if (isLuckyGameVisible) {
                ViewControl.popBackFragment(0);
                changeFragmentWithTag(new HomeFragment(), null, "HomeFragment");
            } else if (isLuckyGameItemVisible) {
                ViewControl.popBackFragment(1);
                changeFragmentWithTag(new LuckyGameFragment(), null, "LuckyGameFragment");
            } else {
                // Anything else falls back to the platform's Back handling, which pops the back
                // stack or finishes the activity.
                super.onBackPressed();
            }
        } else {
            changeFragment(new MemberBarcodeFragment(), null);
        }
    }

    @Override
    public void onDestroy() {//1.destroy receiver 2.set null
        super.onDestroy();
        // Unregisters the five receivers registered in onCreate. getRegIdReceiver is unregistered
        // below unless it already unregistered itself.
        if (changeTabBarBGColor != null) {
            unregisterReceiver(changeTabBarBGColor);
        }
        if (resetTimerReceiver != null) {
            unregisterReceiver(resetTimerReceiver);
        }
        if (buildBarcodeComplete != null) {
            unregisterReceiver(buildBarcodeComplete);
        }
        if (getErrorCodeReturn != null) {
            unregisterReceiver(getErrorCodeReturn);
        }
        if (setNewsTabBarRedPoint != null) {
            unregisterReceiver(setNewsTabBarRedPoint);
        }
        // The views are nulled so that late callbacks find null. Handler message 1 checks tv_timer
        // for exactly this case.
        bt_tabbar_1 = null;
        bt_tabbar_2 = null;
        bt_tabbar_3 = null;
        bt_tabbar_4 = null;
        bt_tabbar_5 = null;
        rbmView = null;
        tv_qrcode = null;
        iv_qrcode = null;
        // Cancelling stops onFinish from restarting the countdown.
        // removeCallbacksAndMessages(null) then drops every queued message and loop runnable, so
        // nothing redraws into the views nulled here.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        countDownTimer = null;
        tv_timer = null;
        ll_with_network = null;
        ll_no_network = null;
        // gcmHThread is still set only when getRegIdReceiver never ran, because that receiver
        // nulls it when it unregisters itself. Unregistering a receiver twice throws
        // IllegalArgumentException, so the thread field serves as the marker.
        if (gcmHThread != null) {
            gcmHThread.quit();
            unregisterReceiver(getRegIdReceiver);
        }
        gcmHThreadHandler = null;
        gcmHThread = null;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back key, traced. With the ribbon menu open, the key is consumed and the menu hides 50
        // ms later. With it closed, the break passes the key to super.onKeyDown, so normal Back
        // handling and onBackPressed run. With rbmView null, as after onDestroy, the key is
        // consumed and nothing happens.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (rbmView != null) {
                    if (rbmView.isMenuShowing() == true) {
                        // This local Handler hides the handler field and only delays hideMenu.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rbmView.hideMenu();
                            }
                        }, 50);
                        return true;
                    }
                    break;
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so the check below reads the extras of
        // the intent that just arrived, not the launch intent.
        setIntent(intent);
        Intent myIntent = getIntent();
        if (myIntent != null) {
            String data = myIntent.getStringExtra("GcmIntentExtras");
            // Since && binds tighter than ||, News opens when GcmIntentExtras is non-empty or
            // ViewControl.isOpenNewsFromMainActivity is set. The flag is cleared first, so it
            // triggers only once.
            if (data != null && !data.equals("") || ViewControl.isOpenNewsFromMainActivity()) {
                ViewControl.setOpenNewsFromMainActivity(false);
                resetTabbarStatus();
                changeFragment(new NewsFragment(), null);
                resetTabbarStatus();
                return;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // ViewControl keeps whether this activity is in the foreground. onPause clears the flag
        // and onResume sets it.
        ViewControl.setIsMainActivityVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewControl.setIsMainActivityVisible(true);

        // Connectivity is checked on each resume, and visibility is changed only where it differs
        // from the wanted state.
        if (!CheckUtils.checkInternetConnection(this)) {
            if (ll_no_network.getVisibility() != View.VISIBLE) {
                ll_no_network.setVisibility(View.VISIBLE);
            }
            if (ll_with_network.getVisibility() != View.GONE) {
                ll_with_network.setVisibility(View.GONE);
            }
        } else {
            if (ll_with_network.getVisibility() != View.VISIBLE) {
                ll_with_network.setVisibility(View.VISIBLE);
            }
            if (ll_no_network.getVisibility() != View.GONE) {
                ll_no_network.setVisibility(View.GONE);
            }
        }

        try {
            // The QR code and barcode bitmaps are rebuilt on every resume from the current
            // dynamicCardNumber. A failure is printed, and any bitmap not yet rebuilt keeps its
            // old value.
            SharePreferencesUtility.getMemberCardNumber(this, SharedFunctions.mMemberCardNumber);
            MemberInfoData.QRCode = BarcodeUtils.buildQRcode(this, MemberInfoData.dynamicCardNumber);
            MemberInfoData.barcode = BarcodeUtils.buildBarcode(this, MemberInfoData.dynamicCardNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    //-----------------------------------------setting  Timing-----------------------------------------
    public void CDTimeRunning() {
        // The first call sets the flag and starts the timer. Later calls cancel and start again,
        // so each call restarts the countdown from its full length. The flag is set before the
        // null check, so a call before initCDTimer creates the timer only marks it running, and
        // the next call takes the cancel-and-start branch, which also works on a fresh timer.
        if (countDownRunning == false) {
            countDownRunning = true;
            if(countDownTimer ==null)
                return;
            countDownTimer.start();
        }
        else {
            if(countDownTimer ==null)
                return;
            countDownTimer.cancel();
            countDownTimer.start();
        }
    }

    /**
     * Counts down AppData.app01 milliseconds in one-second ticks and restarts itself at the end,
     * so the refresh cycle repeats until onDestroy cancels it. As an inner class it reaches
     * MainActivity's fields and CDTimeRunning directly.
     */
    public class DynamicCDTimer extends CountDownTimer {

        /**
         * 參數共有兩個
         *
         * @param millisInFuture    表示以「 ms 」為單位倒數的「 總時間 」
         * @param countDownInterval 表示 間隔 多少 ms 呼叫一次 onTick() 方法
         *                          ex.   new DynamicCDTimer( 30000,1000 );
         *                          表示以一秒為間格,倒數總共30秒,並執行onTick()
         */
        public DynamicCDTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // 倒數計時結束時呼叫此方法
            // 並且 重複連續 倒數計時  == 產生新的動態資料(cardNo)
            try {
                // At each end of the countdown the QR code and barcode are rebuilt from
                // dynamicCardNumber, and dynamicMillis goes back to the full length for handler
                // message 1.
                SharePreferencesUtility.getMemberCardNumber(MainActivity.this, SharedFunctions.mMemberCardNumber);
                MemberInfoData.QRCode = BarcodeUtils.buildQRcode(MainActivity.this, MemberInfoData.dynamicCardNumber);
                MemberInfoData.barcode = BarcodeUtils.buildBarcode(MainActivity.this, MemberInfoData.dynamicCardNumber);
                MemberInfoData.dynamicMillis = (long) (AppData.app01);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the flag before CDTimeRunning sends it down the plain start branch, which
            // restarts the countdown from within its own onFinish.
            countDownRunning = false;
            CDTimeRunning();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // 每隔一個設定值 要做的動作
            MemberInfoData.dynamicMillis = millisUntilFinished;
        }

    }

    //-----------------------------------------setting  Timing-----------------------------------------
    //-----------------------------------------SIDE MENU Private Class-----------------------------------------

    public class SideMenuOnItemClickListener implements android.widget.AdapterView.OnItemClickListener {

        public Context context;
        public String[] pageNames;
        public RibbonMenuView ribbonMenu;
        public FragmentManager fragmentManager;

        //建構子
        public SideMenuOnItemClickListener(Context context, RibbonMenuView ribbonMenu, FragmentManager fragmentManager) {
            this.context = context;
            // Titles come from R.array.side_bar_pages_array, indexed by list position, so the
            // array order must match the cases in onItemClick.
            this.pageNames = context.getResources().getStringArray(R.array.side_bar_pages_array);
            this.ribbonMenu = ribbonMenu;
            this.fragmentManager = fragmentManager;
        }

        /**
         * 清空所有的back stack中的Fragment
         */
        private void resetBackStack() {
            // As in initFragmentView, the count stays fixed while pops are only queued. This
            // queues one pop per entry, and the stack is empty once they run, before the new
            // page's replace.
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                fragmentManager.popBackStack();
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The title is set before the switch, so a position without a case still changes the
            // title and then only closes the menu.
            ViewControl.setPageName_string(pageNames[position]);

            switch (position) {
                case 0: { //會員資訊
                    // Each item clears the back stack before opening its page, so afterwards the
                    // stack holds only that page's own entry.
                    resetBackStack();
                    changeFragment(new MemberFunctionsFragment(), null);
                }
                break;

                case 1: { //樓層資訊
                    resetBackStack();
                    changeFragment(new FloorInfoWebViewFragment(), null);
                }
                break;

                case 2: { //活動訊息webView
                    resetBackStack();
                    changeFragment(new EventWebFragment(), null);
                }
                break;


                case 3: { //卡友專屬
                    resetBackStack();
                    changeFragment(new CampaignFragment(), null);

                }
                break;

                case 4: { //電子報
                    resetBackStack();
                    changeFragment(new EDMFragment(), null);
                }
                break;
                case 5: {//車位查詢
                    resetBackStack();
                    changeFragment(new ParkingSpaceInquiryFragment(), null);
                }
                break;
                case 6: {//甜蜜服務
                    resetBackStack();
                    changeFragment(new SweetServiceFragment(), null);
                }
                break;
                case 7: { //關於本站
                    resetBackStack();
                    changeFragment(new AboutFragment(), null);
                }
                break;

                case 8: { //應用程式資訊
                    resetBackStack();
                    changeFragment(new AppInfoFragment(), null);
                }
                break;
            }
            // The menu is hidden after every click, whether or not a case matched.
            if (ribbonMenu != null)
                ribbonMenu.hideMenu();
        }

    }

    public class SideMenuIconOnClickListener implements View.OnClickListener {

        private Context mContext;

        public SideMenuIconOnClickListener(Context context) {
            this.mContext = context;
        }


        @Override
        public void onClick(View view) {
            // Each icon opens a link held in AppData (app50 for the Facebook image, app51 for the
            // Instagram image) in whichever app handles ACTION_VIEW. Any exception, such as no app
            // able to open the link, is ignored.
            switch (view.getId()) {
                case R.id.iv_facebook: {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppData.app50));
                        mContext.startActivity(intent);
                    } catch (Exception e) {

                    }
                }
                break;
                case R.id.iv_instagram: {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppData.app51));
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                    }
                }
                break;
            }
        }
    }

}
