/*
 * Builds and runs the app's home screen: a banner pager, five point and coupon counters, four
 * shortcut tiles, news, floor and goods lists, one promo block, and a WebView that is shown when a
 * link opens a web page. onCreateView wires the views and sizes sections from the screen width.
 * onViewCreated then starts worker threads that fetch app data into AppData and balances into
 * GlobalData, and each thread posts its view updates back through mActivity.runOnUiThread. Taps
 * from the pager broadcast, tiles, news, floor and goods rows and the promo block end in
 * customizedBtnClick, which maps a GO_TO_ name to a page, or in OpenECUrlAndAutoLogin, which loads
 * a URL into the WebView. onResume registers the broadcast receiver and onStop unregisters it,
 * while onDestroy nulls the shared fields that later background steps test before touching the UI.
 */
package com.dorsazo.app.TabFragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorsazo.app.Adapter.HomeFloorListAdapter;
import com.dorsazo.app.Adapter.HomeGoodsListAdapter;
import com.dorsazo.app.Adapter.HomeNewsListAdapter;
import com.dorsazo.app.Adapter.HomePagerAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GAUtils;
import com.dorsazo.app.GlobalUtils.GPSTracker;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.HomeNewsListView;
import com.dorsazo.app.GlobalUtils.LoginECByToken;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.HomeItem;
import com.dorsazo.app.PageFragmentBirthdayGift.BirthdayGiftHomeFragment;
import com.dorsazo.app.PageFragmentCashCoupon.CashCouponFragment;
import com.dorsazo.app.PageFragmentCheckPoint.CheckPointFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponFreeFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponMoreFragment;
import com.dorsazo.app.PageFragmentEWallet.EWalletFragment;
import com.dorsazo.app.PageFragmentEvent.EventWebFragment;
import com.dorsazo.app.PageFragmentFood.FoodInfoWebViewFragment;
import com.dorsazo.app.PageFragmentGiftBox.GiftBoxFragment;
import com.dorsazo.app.PageFragmentHomeFloorList.HomeFloorListFragment;
import com.dorsazo.app.PageFragmentInviteFriends.InviteFriendsFragment;
import com.dorsazo.app.PageFragmentLuckyGame.LuckyGameFragment;
import com.dorsazo.app.PageFragmentLuckyNumber.LuckyNumberFragment;
import com.dorsazo.app.PageFragmentLuckyNumberRedeem.LuckyNumberRedeemFragment;
import com.dorsazo.app.PageFragmentMyRecommendCode.MyRecommendCodeFragment;
import com.dorsazo.app.PageFragmentNews.NewsFragment;
import com.dorsazo.app.PostAsync.CheckBalanceAmountAsync;
import com.dorsazo.app.PostAsync.CheckEWalletBalanceAsync;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.GiftUsageHistoryFragment.GiftUsageHistoryFragment;
import com.dorsazo.app.PageFragmentBirthdayGift.BirthdayEventFragment;
import com.dorsazo.app.PageFragmentCobranderCard.CobranderCardFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponHomeFragment;
import com.dorsazo.app.PageFragmentEvent.EventTypeFragment;
import com.dorsazo.app.PageFragmentFavorite.FavoriteFragment;
import com.dorsazo.app.PageFragmentFloorInfo.FloorInfoFragment;
import com.dorsazo.app.PageFragmentInvoiceCheck.InvoiceCheckFragment;
import com.dorsazo.app.PageFragmentMemberProfile.MemberProfileFragment;
import com.dorsazo.app.PageFragmentOpinionFeedback.OpinionFeedbackFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantFragment;
import com.dorsazo.app.PageFragmentTrafficInfo.TrafficInfoInfoFragment;
import com.dorsazo.app.R;
import com.dorsazo.app.ScannerUtils.ScannerActivity;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class HomeFragment extends BaseFragment {

    /**
     * Cached on first use in onCreateView, onResume or onViewCreated and set to null in onDestroy;
     * worker threads and posted runnables check it for null so they stop before touching a
     * torn-down page.
     */
    private Context mContext;
    /**
     * Target of every runOnUiThread call in this class; several threads return early when it is
     * null.
     */
    private Activity mActivity;
    /**
     * Passed to HomePagerAdapter and LoginECByToken, and made visible by OpenECUrlAndAutoLogin
     * when a web link is opened.
     */
    public WebView webView;
    /**
     * Created in onViewCreated only when a connection exists; onStop stops its updates when it is
     * set.
     */
    private GPSTracker gps;
    private RecyclerView rv_goods, rv_floor;
    private TextView tv_value_1, tv_value_2, tv_value_3, tv_value_4, tv_value_5, tv_fb_region_title, tv_fb_region_content, tv_floor_more;
    private ViewPager viewPager;
    private HomePagerAdapter adapter;
    public ScrollView sv_home;
    private HomeNewsListView homeNewsListView;
    /**
     * ECLoginUrl holds the last link handed to OpenECUrlAndAutoLogin; both strings are cleared in
     * onDestroy.
     */
    private String EcToken, ECLoginUrl;
    /**
     * isFragmentNotStop gates the app-data thread at its start, and all three flags are reset to
     * true in onResume. isNeedClearHistory makes WebViewClientForLine wipe the WebView back stack
     * once after each new link.
     */
    private boolean isFragmentNotStop = true, isHomeNewsNotStop = true, isGetPointNotStop = true, isNeedClearHistory = true;
    /**
     * Tracks whether viewPagerClick is registered, so repeated onResume calls register it once and
     * the reset in onStop lets the next onResume register it again.
     */
    private boolean receiversRegistered = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Shared loading dialog; it is created only while the field is null and set back to null after
     * dismissal, so the field holds at most one dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Drives autoScrollTask; onDestroy sets it to null, which makes the next posted run return
     * without rescheduling and ends the chain.
     */
    public Handler autoScrollHandler = new Handler();
    private LinearLayout ll_home_bg_2, ll_point_region, ll_fb_region, ll_customized_outside, ll_customized_1, ll_customized_2,
            ll_customized_3, ll_customized_4, ll_home_news, ll_home_shopping;
    private ImageView iv_fb_region;
    /**
     * Request code matched in onRequestPermissionsResult for the camera prompt raised by the
     * GO_TO_QRCODE link.
     */
    private static final int SCAN_QRCODE_CAM_PERMISSION = 1;

    /**
     * Inflates the layout, configures the WebView, attaches click listeners and sizes the banner,
     * counter and tile regions from the screen width; loading data is left to onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, null);

        if (mContext == null) {
            mContext = getContext();
        }

        // Analytics instance used by the click handlers here and handed to HomePagerAdapter.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        // Screen metrics feed the width-based sizes set at the end of this method.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager_home);

        sv_home = (ScrollView) view.findViewById(R.id.sv_home);

        webView = (WebView) view.findViewById(R.id.wv_home_fragment);

        // JavaScript, overview mode and wide viewport let linked pages run scripts and scale to
        // the view width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Only the last client set stays attached: WebViewClientForLine replaces this plain
        // client, and the anonymous chrome client set below replaces the plain one on the next
        // line.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClientForLine());
        // Letting scripts open windows and enabling multiple windows makes the WebView call
        // onCreateWindow below for popup requests.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient()
        {
            // Serves a page's request for a new window by creating a child WebView inside the main
            // one and passing it back through the WebViewTransport carried in resultMsg; returning
            // true tells the WebView a window was created.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                view.scrollTo(0, 0);
                // The child gets its own scripting, zoom and multiple-window settings because it
                // does not inherit the parent's.
                final WebView newWebView = new WebView(getContext());
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.getSettings().setSupportZoom(true);
                newWebView.getSettings().setBuiltInZoomControls(true);
                newWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                newWebView.getSettings().setSupportMultipleWindows(true);
                view.addView(newWebView);
                // The transport must receive the new WebView and the message must be sent back, or
                // the page's window request has no view to load into.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                // Sign-in and payment hosts are loaded explicitly inside the child view; any other
                // URL returns false and is left to the WebView's own loading.
                newWebView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if( url.contains( "accounts.google.com" ) || url.contains( "pay.google.com" ) || url.contains( "accounts.youtube.com") ) {
                            view.loadUrl( url );
                            return true;
                        }
                        return false;
                    }
                });
                // When the page closes its window, the child is removed from the main WebView it
                // was added to.
                newWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        super.onCloseWindow(window);
                        if( newWebView != null ){ webView.removeView( newWebView ); }
                    }
                });
                return true;
            }
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }
        });
        // Mixed content mode exists from API 21; compatibility mode lets secure pages load some
        // insecure resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        ((RelativeLayout) view.findViewById(R.id.lo_phase_1)).setOnClickListener(new MyOnClickListener(mContext));
        ((RelativeLayout) view.findViewById(R.id.lo_phase_2)).setOnClickListener(new MyOnClickListener(mContext));
        ((RelativeLayout) view.findViewById(R.id.lo_phase_3)).setOnClickListener(new MyOnClickListener(mContext));
        ((RelativeLayout) view.findViewById(R.id.lo_phase_4)).setOnClickListener(new MyOnClickListener(mContext));
        ((RelativeLayout) view.findViewById(R.id.lo_phase_5)).setOnClickListener(new MyOnClickListener(mContext));

        tv_value_1 = (TextView) view.findViewById(R.id.tv_value_1);
        tv_value_2 = (TextView) view.findViewById(R.id.tv_value_2);
        tv_value_3 = (TextView) view.findViewById(R.id.tv_value_3);
        tv_value_4 = (TextView) view.findViewById(R.id.tv_value_4);
        tv_value_5 = (TextView) view.findViewById(R.id.tv_value_5);

        ll_home_bg_2 = (LinearLayout) view.findViewById(R.id.ll_home_bg_2);
        ll_point_region = (LinearLayout) view.findViewById(R.id.ll_point_region);
        ll_fb_region = (LinearLayout) view.findViewById(R.id.ll_fb_region);
        ll_customized_outside = (LinearLayout) view.findViewById(R.id.ll_customized_outside);
        ll_customized_1 = (LinearLayout) view.findViewById(R.id.ll_customized_1);
        ll_customized_2 = (LinearLayout) view.findViewById(R.id.ll_customized_2);
        ll_customized_3 = (LinearLayout) view.findViewById(R.id.ll_customized_3);
        ll_customized_4 = (LinearLayout) view.findViewById(R.id.ll_customized_4);

        // Each tile maps to a fixed GO_TO_ name in MyOnClickListener, which passes it to
        // customizedBtnClick.
        ll_customized_1.setOnClickListener(new MyOnClickListener(mContext));
        ll_customized_2.setOnClickListener(new MyOnClickListener(mContext));
        ll_customized_3.setOnClickListener(new MyOnClickListener(mContext));
        ll_customized_4.setOnClickListener(new MyOnClickListener(mContext));

        ll_home_news = (LinearLayout) view.findViewById(R.id.ll_home_news);
        ll_home_shopping = (LinearLayout) view.findViewById(R.id.ll_home_shopping);

        tv_fb_region_title = (TextView) view.findViewById(R.id.tv_fb_region_title);
        tv_fb_region_content = (TextView) view.findViewById(R.id.tv_fb_region_content);
        iv_fb_region = (ImageView) view.findViewById(R.id.iv_fb_region);

        // The More link under the floor list opens HomeFloorListFragment through
        // MyOnClickListener.
        tv_floor_more = (TextView) view.findViewById(R.id.tv_floor_more);
        tv_floor_more.setOnClickListener(new MyOnClickListener(mContext));

        homeNewsListView = (HomeNewsListView) view.findViewById(R.id.lv_home_news);

        // Each list gets its own horizontal layout manager because one layout manager can be
        // attached to only one RecyclerView.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.requireContext(), LinearLayoutManager.HORIZONTAL, false);
        rv_floor = (RecyclerView) view.findViewById(R.id.rv_floor);
        rv_floor.setLayoutManager(layoutManager);

        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this.requireContext(), LinearLayoutManager.HORIZONTAL, false);
        rv_goods = (RecyclerView) view.findViewById(R.id.rv_goods);
        rv_goods.setLayoutManager(layoutManager2);

        ViewGroup.LayoutParams vpb_params = viewPager.getLayoutParams();
        // Banner height is 56% of the screen width: 1080 px wide gives round(604.8) = 605 px.
        vpb_params.height = (int) Math.round(metrics.widthPixels * 0.56);
        viewPager.setLayoutParams(vpb_params);

        ViewGroup.LayoutParams ll_point_region_params = ll_point_region.getLayoutParams();
        // Side padding is a tenth of the width and the height is 2.66 times that padding: at 1080
        // px, padding 108 and height round(287.28) = 287.
        int padding = (int) Math.round(metrics.widthPixels * 0.1);
        ll_point_region_params.height = (int) Math.round(padding * 2.66);
        ll_point_region.setLayoutParams(ll_point_region_params);
        ll_point_region.setPadding(padding, 0, padding, 0);

        ViewGroup.LayoutParams ll_customized_outside_params = ll_customized_outside.getLayoutParams();
        // Here padding holds the full width, so the tile row height is 18.35% of it (1080 gives
        // round(198.18) = 198) and multiplying by zero leaves no side padding.
        padding = Math.round(metrics.widthPixels);
        ll_customized_outside_params.height = (int) Math.round(padding * 0.1835);
        ll_customized_outside.setLayoutParams(ll_customized_outside_params);
        ll_customized_outside.setPadding(padding * 0, 0, padding * 0, 0);

        return view;
    }

    /**
     * Keeps link navigation inside the home WebView, handing share and app-scheme links to other
     * apps and office documents to an online viewer.
     */
    public class WebViewClientForLine extends WebViewClient {
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // OpenECUrlAndAutoLogin sets the flag before loading; clearing on the first history
            // update that follows drops earlier entries, so Back in the WebView cannot return to
            // pages of a previous link.
            if (isNeedClearHistory == true) {
                view.clearHistory();
                isNeedClearHistory = false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching is by substring anywhere in the URL, not by scheme or host, so any URL
            // containing one of these strings takes the external-app path.
            if (url.contains("line.naver.jp") || url.contains("www.facebook.com/share") || url.contains("line.me/share") ||
                    url.contains("mailto:") || url.contains("intent://") || url.contains("line://") || url.contains("fb://"))
            {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                    // Adding BROWSABLE and clearing any explicit component and selector limits the
                    // launch to activities that accept browsable links, instead of a component the
                    // URL names.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }
                } catch (URISyntaxException e) {
                    // A malformed URL is dropped: returning true keeps the WebView from trying to
                    // load it.
                    e.printStackTrace();
                    return true;
                }

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app to handle the link, nothing opens and the WebView stays on its
                    // current page.
                    e.printStackTrace();
                }

                return true;
            }
            else if (url.contains(".doc") || url.contains(".docx") || url.contains(".ppt") || url.contains(".pptx") ||
                    url.contains(".xls") || url.contains(".xlsx"))
            {
                // Office files are passed, URL-encoded, as a parameter to an online document
                // viewer, so the file appears as a normal page in this WebView.
                view.loadUrl("https://docs.google.com/viewer?url=" + Uri.encode(url));

                return true;
            }

            // Every other URL loads in this same WebView; returning true after loadUrl keeps the
            // WebView from starting the same navigation a second time.
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping these references is what later background steps test for: mContext, mActivity,
        // homeNewsListView and autoScrollHandler are checked for null before views are touched.
        gps = null;
        mContext = null;
        mActivity = null;
        viewPager = null;
        adapter = null;
        webView = null;
        sv_home = null;
        homeNewsListView = null;
        EcToken = null;
        ECLoginUrl = null;
        progressDialog = null;
        autoScrollHandler = null;
        autoScrollTask = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera request raised by the QR code link is handled here.
        if (requestCode == SCAN_QRCODE_CAM_PERMISSION) {
            // A granted permission resumes the scan through the same handler message used when
            // permission was already held.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanHandler.sendEmptyMessage(1);
            }
            else {
                // The toast needs a context; after onDestroy it is null, so the denial is dropped
                // without a message.
                if (mContext == null) {
                    return;
                }

                Toast.makeText(mContext, "為方便您使用掃描功能, 請同意相機使用權限!", Toast.LENGTH_SHORT).show();
            }
        }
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

        // Re-arms the flags each time the page returns to the foreground.
        isFragmentNotStop = true;
        isHomeNewsNotStop = true;
        isGetPointNotStop = true;

        // onStop clears this flag, so each resume after a stop registers the receiver again and a
        // second resume without a stop does not register it twice.
        if (receiversRegistered) return;
        // From API 33 a runtime receiver must declare its export state, and RECEIVER_NOT_EXPORTED
        // limits it to this app's broadcasts; older versions instead require senders to hold the
        // permission named by BroadcastMSG.NOT_EXPORTED_PERMISSION.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
        {
            mContext.registerReceiver(viewPagerClick, new IntentFilter("HOME_VIEWPAGER_CLICK"), Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            mContext.registerReceiver(viewPagerClick, new IntentFilter("HOME_VIEWPAGER_CLICK"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
        receiversRegistered = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stops the location updates of the GPSTracker created in onViewCreated.
        if(gps!=null) gps.stopUsingGPS();

        // Closes a loading dialog still open when the page is left, so it does not outlive the
        // screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Unregisters the receiver registered in onResume and resets the flag so the next onResume
        // registers it again.
        if (viewPagerClick != null)
        {
            mContext.unregisterReceiver(viewPagerClick);
        }
        receiversRegistered = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        // Stores the localized home page name in ViewControl.
        ViewControl.setPageName_string_for_home(mContext.getResources().getString(R.string.page_home));

        // The cover advert is shown at most once per stored flag value; the rules are in
        // showCoverAdv.
        showCoverAdv(mContext);

        // A present set during login is shown as a dialog; dismissing it clears both
        // MemberInfoData fields so it does not appear again.
        if (MemberInfoData.loginGetPresent == true) {
            showLoginPresent(mContext, MemberInfoData.loginGetPresentMap);
        }

        // All network work starts only when a connection exists; otherwise a non-cancelable dialog
        // offers a single button that pops the back stack.
        if (CheckUtils.checkInternetConnection(mContext)) {
            loadingHomePagePicsAndGoodsButtonData();

            //////// GPS定位

            gps = new GPSTracker(mContext);
            gps.canGetLocation();

            LatLng target = new LatLng(gps.getLatitude(), gps.getLongitude());

            // Coordinates go to the balance request as a comma-joined pair with seven decimals
            // each, for example 25.0339640,121.5644720.
            loadBalanceInquiryData(String.format("%.7f,%.7f", target.latitude, target.longitude));

            super.onCreate(savedInstanceState);
            //////// 自动滚动图片
            if (autoScrollHandler != null) {
                // Removing any pending run before posting keeps a single auto-scroll chain when
                // the view is created again; the first step fires after AppData.app34
                // milliseconds.
                autoScrollHandler.removeCallbacks(autoScrollTask);
                autoScrollHandler.postDelayed(autoScrollTask, AppData.app34);
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The button pops the fragment back stack held in GlobalData.fm,
                            // leaving this page.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false);

            builder.show();
        }

        // Wait until the sections are measured, then size the background to their total height
        new Thread(new Runnable() {
            public void run()
            {
                try {
                    // Polls every 500 ms on a worker thread until all six views report a positive
                    // measured height; iv_fb_region is waited on but not added into the total
                    // below.
                    while (homeNewsListView.getMeasuredHeight() <= 0 || ll_fb_region.getMeasuredHeight() <= 0 ||
                            ll_home_news.getMeasuredHeight() <= 0 || ll_home_shopping.getMeasuredHeight() <= 0 ||
                            rv_goods.getMeasuredHeight() <= 0 || iv_fb_region.getMeasuredHeight() <= 0)
                    {
                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // the page may have been left meanwhile; onDestroy clears the views
                            if (homeNewsListView == null)
                                return;
                            // The total is the sum of five section heights, for example 400 + 300
                            // + 120 + 80 + 250 = 1150 px for ll_home_bg_2.
                            int totalHeight = homeNewsListView.getMeasuredHeight() + ll_fb_region.getMeasuredHeight() +
                                    ll_home_news.getMeasuredHeight() + ll_home_shopping.getMeasuredHeight() +
                                    rv_goods.getMeasuredHeight();
                            ViewGroup.LayoutParams ll_home_bg_2_params = ll_home_bg_2.getLayoutParams();
                            ll_home_bg_2_params.height = Math.round(totalHeight);
                            ll_home_bg_2.setLayoutParams(ll_home_bg_2_params);
                        }
                    });
                }
                catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * Enables or blocks manual scrolling by swapping the scroll view's touch listener: returning
     * true consumes every touch so the view cannot scroll, and returning false lets touches
     * through as usual.
     */
    public void setScrollViewEnableScrolling(ScrollView scrollView, boolean bTrue) {
        if (bTrue) {
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }
        else {
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Fetches app data on a worker thread, fills the banner pager from AppData.app05, then fills
     * or hides the news, floor, goods and promo sections on the UI thread.
     */
    private void loadingHomePagePicsAndGoodsButtonData() {
        new Thread(new Runnable() {
            public void run() {
                if (isFragmentNotStop == true) {
                    //////// HomePagerAdapter (最上層圖層)
                    try {
                        if (mContext == null) {
                            return;
                        }

                        GetAppDataAsync async_get = new GetAppDataAsync(mContext, false);
                        // execute().get() blocks this worker thread until the task returns its
                        // result, which is why the whole method runs off the UI thread.
                        String get_result = (String) async_get.execute().get();

                        // Only a result of "00" builds the banner from AppData.app05; any other
                        // value, null included, gives a pager with one empty URL and no names.
                        if (get_result != null && get_result.equals("00")) {
                            ArrayList<String> app05 = AppData.app05;
                            ArrayList<String> url_list = new ArrayList<>();
                            ArrayList<String> name_list = new ArrayList<>();
                            if (app05 != null && app05.size() > 0) {
                                for (int ind = 0; ind < app05.size(); ind++) {
                                    // Each entry is url|name, with the bar escaped because split
                                    // takes a regex; "a.jpg|Sale" gives url a.jpg and name Sale,
                                    // while "a.jpg" alone gives an empty name.
                                    String[] arr = app05.get(ind).split("\\|");
                                    String url = arr[0];
                                    String name = arr.length >= 2 ? arr[1] : "";
                                    url_list.add(url);
                                    name_list.add(name);
                                }

                            } else {
                                if (mContext == null) {
                                    return;
                                }

                                // An empty banner list still gets one empty URL so the adapter has
                                // an entry; the pager itself is hidden further down in this
                                // method.
                                url_list.add("");
                            }

                            if (mActivity == null) {
                                return;
                            }

                            // View changes are posted to the UI thread because this code runs on
                            // the worker thread.
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (mContext == null) {
                                        return;
                                    }

                                    // The adapter receives the WebView, scroll view and analytics
                                    // instance with the URL and name lists, which match by index.
                                    adapter = new HomePagerAdapter(mContext, webView, mFirebaseAnalytics, sv_home, url_list, name_list);
                                    viewPager.setAdapter(adapter);
                                }
                            });
                        } else {
                            ArrayList<String> url_list = new ArrayList<>();
                            if (mContext == null) {
                                return;
                            }

                            url_list.add("");

                            if (mActivity == null) {
                                return;
                            }

                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (mContext == null) {
                                        return;
                                    }

                                    adapter = new HomePagerAdapter(mContext, webView, mFirebaseAnalytics, sv_home, url_list, null);
                                    viewPager.setAdapter(adapter);
                                }
                            });
                        }
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }

                    try {
                        // This block runs whether or not the banner step succeeded, building the
                        // other sections from whatever AppData holds at this point.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (mContext == null) {
                                    return;
                                }

                                setHomeNews();

                                setFloor();

                                setGoods();

                                setFBRegion();

                                // The pager, floor list, goods list and promo block are hidden
                                // when their AppData list is null or empty; the builders leave
                                // them untouched in that case.
                                ArrayList<String> app05 = AppData.app05;
                                if (app05 == null || app05.size() <= 0) {
                                    viewPager.setVisibility(View.GONE);
                                }

                                ArrayList<String> app47 = AppData.app47;
                                if (app47 == null || app47.size() <= 0) {
                                    rv_floor.setVisibility(View.GONE);
                                }

                                ArrayList<String> app48 = AppData.app48;
                                if (app48 == null || app48.size() <= 0) {
                                    rv_goods.setVisibility(View.GONE);
                                }

                                ArrayList<String> app49 = AppData.app49;
                                if (app49 == null || app49.size() <= 0) {
                                    ll_fb_region.setVisibility(View.GONE);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Log.d("#####", "run");
                }
            }
        }).start();
    }

    /**
     * Parses AppData.app35 into HomeItem rows and binds them to the news list, with a click
     * listener over the same item list.
     */
    private void setHomeNews() {
        ArrayList<String> app35 = AppData.app35;

        if (app35 != null && app35.size() > 0 && homeNewsListView != null) {
            ArrayList<String> home_news_data = AppData.app35;
            ArrayList<HomeItem> home_news_items = new ArrayList<HomeItem>();

            for (int ind = 0; ind < home_news_data.size(); ind++) {
                // Fields are image|click|title|content1|content2 and missing trailing fields stay
                // unset, so "n.png|GO_TO_NEWS" yields an image and a click link with no title or
                // content.
                String[] arr = home_news_data.get(ind).split("\\|");
                HomeItem homeItem = new HomeItem();
                homeItem.setImageUrl(arr[0]);

                if (arr.length >= 2) {
                    homeItem.setClickUrl(arr[1]);
                }

                if (arr.length >= 3) {
                    homeItem.setTitle(arr[2]);
                }

                if (arr.length >= 4) {
                    homeItem.setContent1(arr[3]);
                }

                if (arr.length >= 5) {
                    homeItem.setContent2(arr[4]);
                }

                home_news_items.add(homeItem);
            }

            HomeNewsListAdapter homeNewsListAdapter = new HomeNewsListAdapter(mContext, home_news_items);
            homeNewsListView.setAdapter(homeNewsListAdapter);
            // The listener holds the same list the adapter shows, so a row position indexes the
            // matching HomeItem.
            homeNewsListView.setOnItemClickListener(new MyOnItemOnClickListener(home_news_items));
        }
    }

    /**
     * Routes a news row tap to homeNewsClick with that row's click link and position.
     */
    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {
        public ArrayList items = null;

        public MyOnItemOnClickListener(ArrayList<HomeItem> items) {
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String click_url = ((HomeItem)items.get(position)).getClickUrl();
            homeNewsClick(mContext, click_url, position);
        }
    }

    /**
     * Builds floor tiles from AppData.app47 entries of the form image|click and logs a numbered
     * Brand_act event before following the tile's link.
     */
    private void setFloor() {
        ArrayList<String> app47 = AppData.app47;

        if (app47 != null && app47.size() > 0 && rv_floor != null) {
            ArrayList<String> floor_data = AppData.app47;
            ArrayList<HomeItem> floor_items = new ArrayList<HomeItem>();

            for (int i = 0; i < floor_data.size(); i++) {
                String[] arr = floor_data.get(i).split("\\|");
                HomeItem homeItem = new HomeItem();
                homeItem.setImageUrl(arr[0]);

                if (arr.length >= 2) {
                    homeItem.setClickUrl(arr[1]);
                }

                floor_items.add(homeItem);
            }

            HomeFloorListAdapter homeFloorListAdapter = new HomeFloorListAdapter(mContext, floor_items);
            rv_floor.setAdapter(homeFloorListAdapter);
            homeFloorListAdapter.setOnItemClickListener(new HomeFloorListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Bundle bundle = new Bundle();
                    bundle = GAUtils.GetGlobleGAData(mContext, bundle);
                    // Positions count from 1 and are zero-padded to two digits: position 0 logs
                    // Brand_act_01, position 11 logs Brand_act_12, and position 99 logs
                    // Brand_act_100.
                    String num = String.valueOf(position + 1);
                    if(num.length() == 1) num = "0" + num;
                    else if(num.length() == 0) num = "00";
                    String analyticEvent = "Brand_act_" + num;
                    mFirebaseAnalytics.logEvent(analyticEvent, bundle);

                    String click_url = ((HomeItem)floor_items.get(position)).getClickUrl();
                    // homeNewsClick then logs its own Top_news event with the same number, so one
                    // floor tap records two events.
                    homeNewsClick(mContext, click_url, position);
                }
            });
        }
    }

    /**
     * Builds the goods strip from AppData.app48 using the same five-field layout as the news rows;
     * a tap follows the item's link.
     */
    private void setGoods() {
        ArrayList<String> app48 = AppData.app48;

        if (app48 != null && app48.size() > 0 && rv_goods != null) {
            ArrayList<String> goods_data = AppData.app48;
            ArrayList<HomeItem> goods_items = new ArrayList<HomeItem>();

            for (int i = 0; i < goods_data.size(); i++) {
                String[] arr = goods_data.get(i).split("\\|");
                HomeItem homeItem = new HomeItem();
                homeItem.setImageUrl(arr[0]);

                if (arr.length >= 2) {
                    homeItem.setClickUrl(arr[1]);
                }

                if (arr.length >= 3) {
                    homeItem.setTitle(arr[2]);
                }

                if (arr.length >= 4) {
                    homeItem.setContent1(arr[3]);
                }

                if (arr.length >= 5) {
                    homeItem.setContent2(arr[4]);
                }

                goods_items.add(homeItem);
            }

            HomeGoodsListAdapter homeGoodsListAdapter = new HomeGoodsListAdapter(mContext, goods_items);
            rv_goods.setAdapter(homeGoodsListAdapter);
            homeGoodsListAdapter.setOnItemClickListener(new HomeGoodsListAdapter.OnItemClickListener(){
                @Override
                public void onItemClick(View view, int position) {
                    String click_url = ((HomeItem)goods_items.get(position)).getClickUrl();
                    homeNewsClick(mContext, click_url, position);
                }
            });
        }
    }

    /**
     * Fills the promo block from the first AppData.app49 entry only, split as
     * image|click|title|content, with missing fields defaulting to empty strings.
     */
    private void setFBRegion() {
        ArrayList<String> app49 = AppData.app49;

        if (app49 != null && app49.size() > 0) {
            String[] s = AppData.app49.get(0).split("\\|");
            String img = "";
            if (s.length >= 1) img = s[0];
            String url = "";
            if (s.length >= 2) url = s[1];
            String content_1 = "";
            if (s.length >= 3) content_1 = s[2];
            String content_2 = "";
            if (s.length >= 4) content_2 = s[3];
            // Copied into a final local because the click listener below captures it.
            final String click_url = url;

            if (iv_fb_region != null) Glide.with(mContext).load(img).into(iv_fb_region);
            if (tv_fb_region_title != null) tv_fb_region_title.setText(content_1);
            if (tv_fb_region_content != null) tv_fb_region_content.setText(content_2);
            ll_fb_region.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Index 0 means a promo tap logs Top_news_01, the same event as the first news
                    // row.
                    homeNewsClick(mContext, click_url, 0);
                }
            });
        }
    }

    /**
     * Shows the loading dialog, reads the saved card number and password, runs the two balance
     * requests in turn, then writes the five counters and dismisses the dialog.
     */
    private void loadBalanceInquiryData(final String location) {
        new Thread(new Runnable() {
            public void run() {
                try
                {
                    if (mActivity == null) {return;}

                    if (mContext == null) {return;}

                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Skips creating a dialog when one already exists or the activity
                                // is finishing; the context is cast because the check needs an
                                // Activity.
                                if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                                    progressDialog = ViewControl.setLoadingDialog(mContext);
                                }
                            } catch (Exception e) {

                            }
                        }
                    });

                    if (mContext == null) {return;}

                    // Credentials come from shared preferences under the keys held in
                    // SharedFunctions.
                    String password = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    CheckBalanceAmountAsync checkBalanceAmountAsync = new CheckBalanceAmountAsync(mContext, cardNumber, password, true, location);
                    // Both requests block this worker thread one after the other, so the counters
                    // below are read only after both have returned.
                    ArrayList listValue = (ArrayList) checkBalanceAmountAsync.execute().get();
                    // The e-wallet counter reads the balance that an empty pay password asks for.
                    new CheckEWalletBalanceAsync(mContext, cardNumber, password, "").execute().get();

                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (mContext == null) {return;}

                            // Each counter caps its text at four digits: 12345 shows 9999+, while
                            // 9999 shows 9999.
                            if(GlobalData.checkPoint > 9999) {
                                tv_value_1.setText("9999+");
                            }
                            else {
                                tv_value_1.setText(Integer.toString(GlobalData.checkPoint));
                            }

                            if(GlobalData.ewalletPoint > 9999) {
                                tv_value_2.setText("9999+");
                            }
                            else {
                                tv_value_2.setText(Integer.toString(GlobalData.ewalletPoint));
                            }

                            if(GlobalData.voucherPoint > 9999) {
                                tv_value_3.setText("9999+");
                            }
                            else {
                                tv_value_3.setText(Integer.toString(GlobalData.voucherPoint));
                            }

                            if(GlobalData.cashCouponCount > 9999) {
                                tv_value_4.setText("9999+");
                            }
                            else {
                                tv_value_4.setText(Integer.toString(GlobalData.cashCouponCount));
                            }

                            if(GlobalData.discountCouponCount > 9999) {
                                tv_value_5.setText("9999+");
                            }
                            else {
                                tv_value_5.setText(Integer.toString(GlobalData.discountCouponCount));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This dismissal sits outside the try, so the dialog is closed even when a request
                // throws.
                if (mActivity == null) {return;}

                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (progressDialog != null && progressDialog.isShowing()){
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                        catch (Exception e) {

                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Handles the counter regions, the four tiles and the floor More link by view id, sending
     * tiles through customizedBtnClick and counters straight to their pages.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context = null;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle = GAUtils.GetGlobleGAData(context, bundle);
            String event = "";
            // Only some cases set an event name; the others navigate without logging.
            switch (v.getId())
            {
                case R.id.ll_customized_1:
                    if (context == null) {return;}
                    customizedBtnClick(context, "GO_TO_COUPON_REDEEM");
                    event = "First_Coupon_Exchange";
                    break;
                case R.id.ll_customized_2:
                    if (context == null) {return;}
                    customizedBtnClick(context, "GO_TO_FOOD_INFO");
                    break;
                case R.id.ll_customized_3:
                    if (context == null) {return;}
                    customizedBtnClick(context, "GO_TO_EDM");
                    break;
                case R.id.ll_customized_4:
                    if (context == null) {return;}
                    customizedBtnClick(context, "GO_TO_GAME");
                    event = "First_Game";
                    break;
                case R.id.tv_floor_more:
                    changeFragment(new HomeFloorListFragment(), null);
                    break;
                case R.id.lo_phase_1:
                    changeFragmentWithTag(new CheckPointFragment(), null, "CheckPointFragment");
                    event = "First_point";
                    break;
                case R.id.lo_phase_2:
                    changeFragment(new EWalletFragment(), null);
                    break;
                case R.id.lo_phase_3:
                    changeFragment(new GiftBoxFragment(), null);
                    break;
                case R.id.lo_phase_4:
                    changeFragment(new CashCouponFragment(), null);
                    event = "First_Vouch";
                    break;
                case R.id.lo_phase_5:
                    Bundle b = new Bundle();
                    b.putSerializable("CouponType", "N");
                    changeFragment(new DiscountCouponFragment(), b);
                    event = "First_Coupon";
                    break;
            }

            // An empty name means the tapped view has no analytics event.
            if (!event.equals(""))
                mFirebaseAnalytics.logEvent(event, bundle);
        }
    }

    /**
     * Maps a GO_TO_ link name to a page by its index in a fixed list and opens it with
     * changeFragment or changeFragmentWithTag; names outside the list act only when they contain
     * GO_TO_REDEEM.
     */
    private void customizedBtnClick(Context context, String link) {
        if (context == null) {return;}

        // Case numbers are positions in this list of 32 names, so inserting or reordering a name
        // shifts every case after it; a name not in the list gives -1 and reaches default. For
        // example GO_TO_GAME is index 1 and opens LuckyGameFragment.
        switch (Arrays.asList("GO_TO_MEMBER", "GO_TO_GAME", "GO_TO_LUCKY", "GO_TO_SIGNUP", "GO_TO_PARK", "GO_TO_EDM",
                "GO_TO_BIRTHDAY", "GO_TO_POINT", "GO_TO_LUCKY_REDEEM", "GO_TO_QRCODE", "GO_TO_CASH", "GO_TO_COUPON",
                "GO_TO_COUPON_REDEEM", "GO_TO_COUPON_FREE", "GO_TO_NEWS", "GO_TO_FOOD_INFO",
                "GO_TO_MY_RECOMMEND_CODE", "GO_TO_ONLINE_STORE", "GO_TO_MEMBER_PROFILE", "GO_TO_COBRAND",
                "GO_TO_COUPON_HOME", "GO_TO_GIFT_HISTORY", "GO_TO_BIRTHDAY_EVENT", "GO_TO_EVENT_TYPE",
                "GO_TO_FAVORITE", "GO_TO_INVOICE_CHECK", "GO_TO_RESTAURANT", "GO_TO_FLOOR", "GO_TO_PARKING_INFO",
                "GO_TO_TRAFFIC", "GO_TO_OPINION", "GO_TO_PRECAUTION").indexOf(link)) {
            case 0:
                changeFragment(new MemberFunctionsFragment(), null);
                break;
            case 1:
                changeFragment(new LuckyGameFragment(), null);
                break;
            case 2:
                changeFragment(new LuckyNumberFragment(), null);
                break;
            case 3:
                changeFragment(new EventWebFragment(), null);
                break;
            case 4:
                changeFragment(new ParkingSpaceInquiryFragment(), null);
                break;
            case 5:
                changeFragment(new EDMFragment(), null);
                break;
            case 6:
                changeFragment(new BirthdayGiftHomeFragment(), null);
                break;
            case 7:
                changeFragmentWithTag(new CheckPointFragment(), null, "CheckPointFragment");
                break;
            case 8:
                changeFragment(new LuckyNumberRedeemFragment(), null);
                break;
            case 9:
                // The scanner needs the camera: without it on Android 6 or later, permission is
                // requested and onRequestPermissionsResult continues; earlier versions grant
                // permissions at install, so the scan starts directly.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, SCAN_QRCODE_CAM_PERMISSION);
                    }
                    else
                    {
                        scanHandler.sendEmptyMessage(1);
                    }
                }
                else {
                    scanHandler.sendEmptyMessage(1);
                }
                break;
            case 10:
                changeFragment(new CashCouponFragment(), null);
                break;
            case 11:
                Bundle b1 = new Bundle();
                b1.putSerializable("CouponType", "N");
                changeFragment(new DiscountCouponFragment(), b1);
                break;
            case 12:
                changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
                break;
            case 13:
                changeFragmentWithTag(new DiscountCouponFreeFragment(), null, "DiscountCouponFreeFragment");
                break;
            case 14:
                changeFragment(new NewsFragment(), null);
                break;
            case 15:
                changeFragment(new FoodInfoWebViewFragment(), null);
                break;
            case 16:
                changeFragment(new MyRecommendCodeFragment(), null);
                changeFragment(new InviteFriendsFragment(), null);
                break;
            // Pages that no tab, menu row or tile opens are reached by their links.
            case 17:
                changeFragment(new OnlineStoreFragment(), null);
                break;
            case 18:
                changeFragment(new MemberProfileFragment(), null);
                break;
            case 19:
                changeFragment(new CobranderCardFragment(), null);
                break;
            case 20:
                changeFragmentWithTag(new DiscountCouponHomeFragment(), null, "DiscountCouponHomeFragment");
                break;
            case 21:
                changeFragment(new GiftUsageHistoryFragment(), null);
                break;
            case 22:
                changeFragment(new BirthdayEventFragment(), null);
                break;
            case 23:
                changeFragment(new EventTypeFragment(), null);
                break;
            case 24:
                changeFragment(new FavoriteFragment(), null);
                break;
            case 25:
                changeFragment(new InvoiceCheckFragment(), null);
                break;
            case 26:
                changeFragment(new RestaurantFragment(), null);
                break;
            case 27:
                changeFragment(new FloorInfoFragment(), null);
                break;
            case 28:
                changeFragment(new ParkingFragment(), null);
                break;
            case 29:
                changeFragment(new TrafficInfoInfoFragment(), null);
                break;
            case 30:
                changeFragment(new OpinionFeedbackFragment(), null);
                break;
            case 31:
                // The member card page opens its precaution scanner.
                Bundle precaution = new Bundle();
                precaution.putBoolean("Precaution", true);
                changeFragment(new MemberBarcodeFragment(), precaution);
                break;
            default:
                // Redeem links match by substring: exactly GO_TO_REDEEM opens the redeem list,
                // while a longer name such as GO_TO_REDEEM_A12 is passed whole in the arguments
                // under the key GO_TO_REDEEM.
                if (link.contains("GO_TO_REDEEM")) {
                    if (link.equals("GO_TO_REDEEM")) {
                        changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
                    }
                    else {
                        // The free-coupon mode in ViewControl is switched off before the page
                        // opens with the link as its argument.
                        ViewControl.setIsFreeDiscountCoupon(false);
                        Bundle b = new Bundle();
                        b.putSerializable("GO_TO_REDEEM", link);
                        changeFragment(new DiscountCouponMoreFragment(), b);
                    }
                }
                break;
        }
    }

    /**
     * Logs a Top_news event numbered from the index, then treats links starting with GO_TO_ as
     * in-app page names and anything else as a web URL.
     */
    private void homeNewsClick(Context context, String link, int index) {
        if (context == null) {return;}

        Bundle bundle = new Bundle();
        bundle = GAUtils.GetGlobleGAData(context, bundle);

        // The same two-digit numbering as the floor tiles: index 0 gives Top_news_01 and index 9
        // gives Top_news_10.
        String num = String.valueOf(index + 1);
        if (num.length() == 1) { num = "0" + num; }
        else if(num.length() == 0) { num = "00"; }

        String event = "Top_news_" + num;

        mFirebaseAnalytics.logEvent(event, bundle);

        // Links shorter than six characters cannot hold the prefix and take the web path;
        // "GO_TO_NEWS" goes to customizedBtnClick, while a page URL goes to OpenECUrlAndAutoLogin.
        if (link.length() < 6 || !link.substring(0, 6).equals("GO_TO_")) {
            OpenECUrlAndAutoLogin(link);
            return;
        }

        customizedBtnClick(context, link);
    }

    /**
     * Loads a web link into the home WebView through LoginECByToken, shows the WebView and locks
     * page scrolling so touches reach it; a null or empty link only closes any open dialog.
     */
    private void OpenECUrlAndAutoLogin(String ec_url) {
        // Set before loading so WebViewClientForLine clears the history once the new page is
        // recorded.
        isNeedClearHistory = true;
        ECLoginUrl = ec_url;

        if(ECLoginUrl != null && !ECLoginUrl.equals("")) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                        progressDialog = ViewControl.setLoadingDialog(mContext);
                    }
                }
            });

            // LoginECByToken receives the context, WebView and link together and is started with
            // its LoginECByToken call.
            LoginECByToken loginECByToken = new LoginECByToken(mContext, webView, ECLoginUrl);
            loginECByToken.LoginECByToken();

            webView.setVisibility(View.VISIBLE);
            // With the ScrollView's touches consumed only the WebView responds; calling
            // setScrollViewEnableScrolling(sv_home, true) is what restores scrolling.
            setScrollViewEnableScrolling(sv_home, false);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Receives HOME_VIEWPAGER_CLICK broadcasts and runs the link in the HomeViewPagerEvent extra
     * through customizedBtnClick; a broadcast without that extra is ignored.
     */
    private BroadcastReceiver viewPagerClick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String link = intent.getStringExtra("HomeViewPagerEvent");
            if (link == null) {return;}
            customizedBtnClick(context, link);
        }
    };

    private static final int SHOW_LIST_VIEW = 0;
    private static final int NOTHING_TO_SHOW = 1;
    /**
     * Message 1 starts the scanner, giving the permission callback and the QR code case one shared
     * launch path.
     */
    private Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1)
            {
                // The flags are set before the context check, so they change even when the launch
                // is skipped.
                ViewControl.scanComeFromQRcodeOrNot = true;
                ViewControl.scanComeFromChequeWriteOff = false;
                if (mContext == null)
                    return;
                Intent intent = new Intent();
                intent.setClass(mContext, ScannerActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Advances the banner one page and reposts itself every AppData.app34 milliseconds; the index
     * wraps with modulo, so with 4 pages, page 3 goes to page 0.
     */
    public Runnable autoScrollTask = new Runnable() {
        public void run() {
            if (autoScrollHandler == null) {return;}

            // Rescheduling comes before the move, so a move that throws, such as with no adapter
            // set yet, does not stop the chain.
            autoScrollHandler.postDelayed(autoScrollTask, AppData.app34);

            try {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % viewPager.getAdapter().getCount(), true);
            } catch (Exception e) {
                e.getMessage();
            }
        }
    };

    /**
     * Shows the full-screen cover advert from AppData.app63: the stored status must be "1", and it
     * is set to "0" before the dialog opens so later calls skip it while the stored value stays
     * "0".
     */
    private void showCoverAdv(Context context)
    {
        if (!SharePreferencesUtility.getCoverAdvStatus(context, SharedFunctions.mCoverAdvStatus).equals("1"))
            return;

        // A missing or empty image source skips the advert without changing the stored status.
        if (AppData.app63 == null || AppData.app63.equals(""))
            return;

        SharePreferencesUtility.setCoverAdvStatus(context, SharedFunctions.mCoverAdvStatus, "0");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (mActivity == null) {return;}

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_cover_adv, null);

        builder.setView(view);

        ImageView iv_cover_adv = (ImageView) view.findViewById(R.id.iv_cover_adv);
        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);

        // Glide loads the image into the dialog view asynchronously, so the dialog may appear
        // before the picture does.
        Glide.with(context).load(AppData.app63).into(iv_cover_adv);

        final AlertDialog dialog = builder.create();

        // Back presses and outside touches cannot close it; only the close icon dismisses the
        // dialog.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(R.color.color_transparent);

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                dialog.dismiss();
            }
        });

        dialog.show();

        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // Width matches the visible display frame and height is 1.4167 times it: 1080 px wide
        // gives 1530 px tall.
        dialog.getWindow().setLayout(displayRectangle.width(), (int) (displayRectangle.width() * 1.4166666666666667));
    }

    /**
     * Shows the login present dialog, building its second line from keys that depend on the map's
     * tag; nothing is shown when the map is null or empty.
     */
    private void showLoginPresent(Context context, HashMap<String, String> map)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_lucky_game_item_after_play_dialog, null);

        builder.setView(view);

        TextView tv_lucky_game_item_dialog_text1 = (TextView) view.findViewById(R.id.tv_lucky_game_item_dialog_text1);
        TextView tv_lucky_game_item_dialog_text2 = (TextView) view.findViewById(R.id.tv_lucky_game_item_dialog_text2);
        TextView tv_lucky_game_item_dialog_text3 = (TextView) view.findViewById(R.id.tv_lucky_game_item_dialog_text3);
        TextView tv_lucky_game_item_dialog_position_bt = (TextView) view.findViewById(R.id.tv_lucky_game_item_dialog_position_bt);

        final AlertDialog dialog = builder.create();

        dialog.setCancelable(false);
        if(map != null && map.size() > 0) {
            String tag = map.get("tag");
            String greenCodeWord = map.get("T5573");
            String animateText = "";

            // The tag selects which keys describe the present; an unknown tag leaves the text
            // empty unless the lines after the switch add to it.
            switch (tag){
                case "T5532":
                    String bonusPoint = map.get("T553202");
                    animateText = map.get("T553206");
                    // Points are appended only when a value exists and its formatted form is not
                    // "0", giving the text, a space, the formatted value, a space and the point
                    // label.
                    if(bonusPoint != null && !bonusPoint.equals("")) {
                        String bonusPointString = StringParser.formatTheNumber(bonusPoint);
                        if(!bonusPointString.equals("0"))
                            animateText += " " + bonusPointString + " " + context.getResources().getString(R.string.text_point);
                    }
                    tv_lucky_game_item_dialog_text3.setText(R.string.lucky_game_alert_winning_text_2);
                    break;
                case "T5538":
                    animateText = map.get("T553814");
                    String giftValue = StringParser.formatTheNumber(map.get("T553805"));
                    // The gift value is appended the same way, with the dollar label, when its
                    // formatted form is non-empty and not "0".
                    if(giftValue != null && !giftValue.equals("") && !giftValue.equals("0"))
                        animateText += " " + giftValue + " " + context.getResources().getString(R.string.text_dollor);
                    break;
                case "T5549":
                    animateText = map.get("T554913");
                    tv_lucky_game_item_dialog_text3.setText(R.string.lucky_game_alert_winning_text_3);
                    break;
                default:
                    break;
            }

            // An empty tag replaces all text with a fixed message; otherwise the extra phrase is
            // appended only when the T5573 entry holds its own key name.
            if(tag.equals("")) {
                animateText = "幸運號碼一組";
            }
            else if(greenCodeWord != null && !greenCodeWord.equals("")) {
                if(greenCodeWord.equals("T5573"))
                    animateText += "及幸運號碼一組";
            }

            tv_lucky_game_item_dialog_text1.setText("恭喜您，已獲得");
            tv_lucky_game_item_dialog_text2.setText(animateText);

            tv_lucky_game_item_dialog_position_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Clearing these keeps onViewCreated from showing the dialog again.
                    MemberInfoData.loginGetPresent = false;
                    MemberInfoData.loginGetPresentMap = null;
                }
            });

            // The dialog is shown only inside the non-empty map branch.
            dialog.show();
        }
    }
}
