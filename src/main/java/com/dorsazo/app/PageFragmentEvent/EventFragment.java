/*
 * Shows an event page in a WebView and feeds it event-list and member data through JavaScript once
 * the page has loaded. onViewCreated checks the network and calls initWebView, whose worker thread
 * runs two async requests one after the other and loads the event URL on the UI thread only when
 * both replies are non-empty; otherwise handler message 3 swaps the WebView for the tv_event text.
 * Every link the page tries to open goes through handler message 2 into doThingWithReturnUrl,
 * which handles sign-up replies, share links, mail, phone numbers and plain navigation. A
 * broadcast receiver is registered in onResume and removed in onStop; it builds a payment URL from
 * an order number and an amount and loads it. The worker thread, the UI thread and the receiver
 * share the fields, and onDestroy nulls them, so most callbacks check for null before use.
 */
package com.dorsazo.app.PageFragmentEvent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.GlobalUtils.AlertDialogUtils;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.CheckEventListInfoAsync;
import com.dorsazo.app.PostAsync.CheckEventUserInfoAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;
import com.dorsazo.app.PageFragmentFloorInfo.FloorInfoFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * 活動頁面Fragment
 */
public class EventFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;
    private TextView tv_event;
    private WebView webView;
    private ProgressDialog progressDialog;
    /**
     * url is set on the UI thread just before the event page loads. getActivityData and
     * getUserInfoData hold the two raw server replies, which are later passed to the page in
     * onPageFinished; only getUserInfoData starts as "" here.
     */
    private String url, getActivityData, getUserInfoData = "";
    /**
     * Flipped on each webViewGoBack call, so calls alternate between going back and only clearing
     * the flag.
     */
    private boolean back = false;
    private volatile boolean addOrNot;
    /**
     * Set the first time the page reaches cmThreeUrl, so the thank-you dialog shows at most once
     * per fragment instance.
     */
    private boolean isCreditSuccess = false;
    private String eventType = "";
    /**
     * Checked once when the worker thread starts. It is cleared by onStop and at the end of the
     * worker's body.
     */
    private boolean isFragmentNotStop = true;
    /**
     * Pairs registerReceiver in onResume with unregisterReceiver in onStop, so repeated onResume
     * calls without an onStop register the receiver only once.
     */
    private boolean receiversRegistered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event, null);
        addOrNot = true;

        tv_event = view.findViewById(R.id.tv_event);
        webView = view.findViewById(R.id.wv_event);
        // JavaScript must be on because the fragment calls page functions such as getTag,
        // getActivity and getUserInfo through evaluateJavascript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        // Both clients are the inner classes below; the WebViewClient hands every navigation to
        // the handler instead of letting the WebView follow it.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // The listener does not check the key action, so one back press can reach it twice, once
        // for down and once for up; webViewGoBack's toggle absorbs the second call.
        webView.setOnKeyListener(new View.OnKeyListener() {
            //webViewGoBack
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only while the page has history; returning false otherwise lets
                // the activity handle back as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //favorite btn
        ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favorite button is a static view shared through ViewControl, so each new
                // view of this fragment replaces its listener. The result of getTag() is ignored
                // because the callback is null.
                webView.evaluateJavascript("getTag()", null);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker thread and the delayed runnables check these fields for null, so once they
        // are cleared they stop touching the page.
        mContext = null;
        mActivity = null;
        tv_event = null;
        webView = null;
        getActivityData = null;
        getUserInfoData = null;
        url = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
        // onViewCreated fills mContext and mActivity the same way; either place sets them only
        // when they are null. Resuming allows a new initWebView worker to run its body.
        isFragmentNotStop = true;

        if (receiversRegistered)
            return;
        receiversRegistered = true;

        // From API 33 a receiver must be registered as exported or not; NOT_EXPORTED limits it to
        // broadcasts from this app. Older versions use the permission from BroadcastMSG, so a
        // sender must hold that permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mContext.registerReceiver(getEventCreditCardData, new IntentFilter("GET_EVENT_CREDIT_CARD_DATA_BS"), Context.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(getEventCreditCardData, new IntentFilter("GET_EVENT_CREDIT_CARD_DATA_BS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag before a pending worker starts makes that worker skip its whole body.
        isFragmentNotStop = false;
        if (progressDialog != null)
            progressDialog.dismiss();

        // receiversRegistered is reset here, so the next onResume registers the receiver again.
        if (getEventCreditCardData != null)
            mContext.unregisterReceiver(getEventCreditCardData);
        receiversRegistered = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_event));
        // With a connection, a loading dialog is created once and the data fetch starts; the
        // dialog is dismissed later in onPageFinished's last branch, in handler case 3 or in
        // onStop. Without a connection, a dialog that cannot be cancelled offers one button, which
        // pops the back stack and leaves this page.
        if (CheckUtils.checkInternetConnection(mContext)) {
            //讀取對話框
            if (progressDialog == null && !((Activity) mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);

            initWebView();
        }
        else {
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

    /**
     * 背景取得活動與會員資料後載入活動頁面
     */
    private void initWebView() {
        // The flag is set again here so the new thread's check passes even after an earlier worker
        // or onStop cleared it.
        isFragmentNotStop = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFragmentNotStop) {
                    try {
                        if (mContext != null) {
                            if (getArguments() == null)
                                return;

                            // The same "EventTypeItemBundle" key is used when the page is reloaded
                            // from the success dialogs, so a reload keeps the event type.
                            eventType = (String) getArguments().getSerializable("EventTypeItemBundle");

                            String mMemberIdNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                            String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                            String mMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                            // execute().get() blocks this worker thread until the reply arrives,
                            // so the list request finishes before the user-info request starts.
                            // Here the list request gets false and an empty query;
                            // doThingWithReturnUrl sends true and a query instead.
                            CheckEventListInfoAsync checkEventListInfoAsync = new CheckEventListInfoAsync(mContext, mMemberCardNumber, mMemberLoginPw, false, "", eventType);
                            String activityData = checkEventListInfoAsync.execute().get();
                            getActivityData = activityData;

                            CheckEventUserInfoAsync checkEventUserInfoAsync = new CheckEventUserInfoAsync(mContext, mMemberCardNumber, mMemberIdNumber, mMemberLoginPw);
                            String userInfoData = checkEventUserInfoAsync.execute().get();
                            getUserInfoData = userInfoData;

                            // Both replies must be non-empty to load the page. If either is empty,
                            // message 3 hides the WebView and shows tv_event.
                            if (!getActivityData.equals("") && !getUserInfoData.equals("")) {
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The URL comes from resources and is loaded 500 ms
                                            // later. The delayed runnable checks webView again
                                            // because onDestroy may have nulled it in the
                                            // meantime.
                                            String url_event = mContext.getResources().getString(R.string.url_event);
                                            url = url_event;

                                            if (webView != null) {
                                                webView.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (webView == null)
                                                            return;

                                                        webView.loadUrl(url);
                                                    }
                                                }, 500);
                                            }
                                        }
                                    });
                                }
                            }
                            else
                                handler.sendEmptyMessage(3);
                        }
                    }
                    catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached only after the try/catch finishes; the early return when there are
                    // no arguments skips it.
                    isFragmentNotStop = false;
                }
            }
        }).start();
    }

    private void webViewGoBack() {
        // When back is false the page goes back and back becomes true; the next call only resets
        // back to false.
        if (!back) {
            if (webView == null)
                return;

            webView.goBack();
            back = true;
        }
        else
            back = false;
    }

    /**
     * Message codes: 1 handles back, 2 routes a URL from the WebViewClient, and 3 shows the
     * no-data text. Posting through the handler runs this work on the handler's thread instead of
     * inside the key or WebView callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:    //webViewGoBack
                    // If ViewControl.rbmView reports its menu showing, back closes the menu 50 ms
                    // later instead of going back in the page.
                    if (ViewControl.rbmView != null && ViewControl.rbmView.isMenuShowing()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewControl.rbmView.hideMenu();
                            }
                        }, 50);
                    }
                    else
                        webViewGoBack();
                    break;

                case 2:    //doThingWithReturnUrl
                    // obj is the URL string that shouldOverrideUrlLoading attached with
                    // obtainMessage(2, url).
                    String urlString = (String) msg.obj;
                    doThingWithReturnUrl(urlString);
                    break;

                case 3:    //nothing data
                    // Same view swap as the not-found title and the load-error cases, with the
                    // loading dialog also dismissed.
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    if (webView != null && webView.getVisibility() != View.GONE)
                        webView.setVisibility(View.GONE);

                    if (tv_event != null && tv_event.getVisibility() != View.VISIBLE)
                        tv_event.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    public class MyWebChromeClient extends WebChromeClient {
        /**
         * The private constructor lets only this fragment create the client.
         */
        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The WebView reports progress from 0 to 100, while Activity.setProgress uses 0 to
            // 10000; for example, 50 becomes 5000.
            if (mActivity != null)
                mActivity.setProgress(newProgress * 100);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // A title matching either the English or the Chinese not-found text stops loading and
            // shows tv_event in place of the page.
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用")) {
                view.stopLoading();  //stop the request from loading

                if (webView != null && webView.getVisibility() != View.GONE)
                    webView.setVisibility(View.GONE);

                if (tv_event != null && tv_event.getVisibility() != View.VISIBLE)
                    tv_event.setVisibility(View.VISIBLE);
            }
        }
    }

    public class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from following the link itself.
            // doThingWithReturnUrl decides what to do and loads ordinary URLs through its final
            // else branch.
            Message msg = handler.obtainMessage(2, url);
            handler.sendMessage(msg);
            return true;
        }

        /**
         * WebView error codes are negative constants. -10 is
         * WebViewClient.ERROR_UNSUPPORTED_SCHEME, which pops this page off the back stack. Every
         * other negative code, for example -2 for a failed host lookup, is below 100, so it stops
         * the load and shows tv_event.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);

            if (errorCode == -10) {
                GlobalData.fm.popBackStack();
            }
            else if (errorCode >= 400 || errorCode < 100) {
                view.stopLoading();//stop the request from loading
                if (webView != null && webView.getVisibility() != View.GONE)
                    webView.setVisibility(View.GONE);
                if (tv_event != null && tv_event.getVisibility() != View.VISIBLE)
                    tv_event.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The URL checks run in order and the first match wins; for example, a URL containing both
         * "page-" and "pagethree" takes only the first branch.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            String cmThreeUrl = "";
            // cmThreeUrl is compared with equals further down, so only an exact match of the
            // chosen prefix triggers the thank-you branch.
            if (ConnectData.isFormat)
                cmThreeUrl = "https://app";
            else
                cmThreeUrl = "https://apptest";

            if (url.contains("page-")) {
                if (webView == null)
                    return;

                // The 2-second delay gives the page time to load before getInitFavoriteStatus()
                // runs; the runnable checks webView again because the view may be destroyed during
                // the wait.
                webView.postDelayed(new Runnable() {    //延遲執行JS
                    @Override
                    public void run() {
                        if (webView == null)
                            return;

                        webView.evaluateJavascript("getInitFavoriteStatus()", null);
                    }
                }, 2000);
            }
            else if(url.contains("pagethree")) {
                // The member card button is shown before the delayed script call to getRequest.
                ViewControl.setMemberCardBtnShow();

                if (webView == null)
                    return;

                webView.postDelayed(new Runnable() {    //延遲執行JS
                    @Override
                    public void run() {
                        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String UDID = ConnectData.getUDID(mContext);
                        String type = "A";
                        // The password goes through FloorInfoFragment.escapeForJsString before it
                        // is placed inside a single-quoted JavaScript argument; the third argument
                        // is always "A".
                        String webCmd = String.format("getRequest('%s','%s','%s')", FloorInfoFragment.escapeForJsString(memberLoginPw), UDID, type);
                        if (webView == null)
                            return;

                        webView.evaluateJavascript(webCmd, null);
                    }
                }, 2000);
            }
            else if (url.contains("https://acstest1.nccc.com.tw/acspage/cap?")) {    //信用卡刷卡頁加上可縮放
                if (webView == null)
                    return;

                // Built-in zoom is turned on with the on-screen controls hidden, so the card page
                // can be pinch-zoomed.
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
            }
            else if (url.equals(cmThreeUrl) && !isCreditSuccess) {
                // Zoom is switched off again. The dialog's button opens a new EventFragment with
                // the same eventType, which reloads the event page.
                isCreditSuccess = true;

                //隱藏刷卡頁縮放
                if (webView == null)
                    return;

                webView.getSettings().setBuiltInZoomControls(false);
                webView.getSettings().setDisplayZoomControls(false);

                if (mContext != null && mActivity != null) {
                    //跳轉dialog
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
                    LayoutInflater inflater2 = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view2 = inflater2.inflate(R.layout.item_my_favorite_dialog, null);
                    builder2.setView(view2);
                    TextView tv_pos_btn2 = (TextView) view2.findViewById(R.id.tv_my_favorite_dialog_pos_btn);
                    TextView tv_msg2 = (TextView) view2.findViewById(R.id.tv_my_favorite_dialog_msg);
                    AlertDialog alertDialog2 = builder2.create();
                    tv_msg2.setText("感謝您報名此活動");
                    tv_msg2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    tv_pos_btn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog2.dismiss();

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("EventTypeItemBundle", eventType);
                            changeFragment(new EventFragment(), bundle);
                        }
                    });
                    alertDialog2.show();
                }
            }
            else {
                // Default branch: after 2 seconds the loading dialog is dismissed and both stored
                // replies are passed to the page's getActivity and getUserInfo functions.
                ViewControl.setMemberCardBtnShow();

                //延遲反應
                if (webView == null)
                    return;

                webView.postDelayed(new Runnable() {    //延遲執行JS
                    @Override
                    public void run() {
                        //取消讀取對話框
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        // Each reply is escaped before it goes into a single-quoted JavaScript
                        // call. webView is checked again between the two calls because onDestroy
                        // can null it at any time.
                        String cmd = String.format("getActivity('%s')", FloorInfoFragment.escapeForJsString(getActivityData));
                        String userInfoCmd = String.format("getUserInfo('%s')", FloorInfoFragment.escapeForJsString(getUserInfoData));
                        if (webView == null)
                            return;

                        webView.evaluateJavascript(cmd, null);
                        if (webView == null)
                            return;

                        webView.evaluateJavascript(userInfoCmd, null);
                    }
                }, 2000);

                ViewControl.setMemberCardBtnShow();
            }
        }
    }

    /**
     * Returns true only when both values parsed by StringParser are non-empty, the first equals
     * "000" and the second does not. For example, "000" and "500" give true; "000" and "000" give
     * false; a missing value gives false.
     */
    private static boolean isCreditCardEvent(String tagString) {
        String getT605807, getT605808;
        getT605807 = StringParser.getT556807(tagString);
        getT605808 = StringParser.getT556808(tagString);

        if (getT605807 == null || getT605807.equals(""))
            return false;
        else if (getT605808 == null || getT605808.equals(""))
            return false;
        else if (getT605807.equals("000") && !getT605808.equals("000"))
            return true;
        else
            return false;
    }

    /**
     * The URL is tested against its markers in a fixed order and the first match wins, so a URL
     * containing both "shareToFB" and "tel" goes to the Facebook branch. Any parsing failure, such
     * as a missing "=" part, is caught below and only logged, so nothing happens on screen.
     */
    private void doThingWithReturnUrl(String urlS) {
        try {
            //接收報名方式回覆
            if (urlS.contains("requestData")) {
                String messageQuery = "";

                // The text after the first "=" is URL-decoded twice, and only the part between the
                // first <T5568> and </T5568> is kept and wrapped again. For example,
                // "requestData=%253CT5568%253Ex%253C%252FT5568%253E" becomes "<T5568>x</T5568>".
                String[] split = urlS.split("=");
                messageQuery = URLDecoder.decode(URLDecoder.decode(split[1], "utf-8"), "utf-8").split("<T5568>")[1].split("</T5568>")[0];
                messageQuery = "<T5568>" + messageQuery + "</T5568>";

                if (mContext == null)
                    return;

                String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                String mMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                // The reply is handled in onPostExecute, on the main thread, so the page does not
                // wait for the server.
                final String sentQuery = messageQuery;
                // Sends the extracted query with true in place of the list request's false.
                new CheckEventListInfoAsync(mContext, mMemberCardNumber, mMemberLoginPw, true, messageQuery, "") {
                    @Override
                    protected void onPostExecute(String getMessageData) {
                if (mContext == null)
                    return;
                // The dialog appears only when the query is not a credit-card event by
                // isCreditCardEvent and the reply equals "00"; any other reply shows nothing here.
                if (!isCreditCardEvent(sentQuery) && getMessageData.equals("00")) {
                    //彈跳跳轉dialog
                    AlertDialog.Builder alertDialog_Build;
                    AlertDialog alertDialog;
                    alertDialog_Build = new AlertDialog.Builder(mContext);
                    if (mActivity == null)
                        return;

                    View v = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_event_send_dialog, null);
                    alertDialog_Build.setView(v);
                    TextView E_Send_Dialog_Text, E_Send_Dialog_Button;
                    E_Send_Dialog_Text = (TextView) v.findViewById(R.id.tv_event_dialog_msg);
                    E_Send_Dialog_Button = (TextView) v.findViewById(R.id.tv_event_dialog_pos_btn);
                    alertDialog = alertDialog_Build.create();

                    E_Send_Dialog_Text.setText(R.string.event_send_dialog_msg_success);
                    final AlertDialog finalAlertDialog = alertDialog;
                    E_Send_Dialog_Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finalAlertDialog.dismiss();

                            //重讀此頁面
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("EventTypeItemBundle", eventType);
                            changeFragment(new EventFragment(), bundle);
                        }
                    });
                    alertDialog.show();
                }
                    }
                }.execute();
            }
            //接受臉書分享網址
            else if (urlS.contains("shareToFB")) {
                // Only the text between the first and the second "=" is taken, then decoded once.
                String url = urlS.split("=")[1];
                url = URLDecoder.decode(url, "utf-8");

                //分享失敗
                if (url.contains("urlNotFound")) {
                    if (mContext == null)
                        return;

                    String title = mContext.getResources().getString(R.string.text_failed);
                    String message = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, title, message);
                }
                else {
                    // The part after "u=" is split on "="; the first piece is decoded again,
                    // "php&t" becomes "php?", and the second piece is appended. For example,
                    // "u=a.php%26t=b" gives "a.php&t", then "a.php?", then "a.php?b".
                    String[] removeImgLinkUrls = url.split("u=")[1].split("=");
                    String removeImgLinkBeforeUrl = removeImgLinkUrls[0];
                    String removeImgLinkAfterUrl = removeImgLinkUrls[1];
                    String shareText = URLDecoder.decode(removeImgLinkBeforeUrl, "utf-8");
                    shareText = shareText.replace("php&t", "php?");
                    shareText = shareText + removeImgLinkAfterUrl;

                    //分享功能
                    Intent shareFacebook = new Intent(Intent.ACTION_SEND);
                    shareFacebook.setType("text/plain");
                    shareFacebook.putExtra(Intent.EXTRA_TEXT, shareText);

                    if (mActivity == null)
                        return;

                    PackageManager pm = mActivity.getPackageManager();
                    List<ResolveInfo> activityList = pm.queryIntentActivities(shareFacebook, 0);
                    boolean isInstallFbApp = false;
                    // The share intent is aimed at the first activity whose package starts with
                    // the Facebook app's package name, if one is installed.
                    for (final ResolveInfo app : activityList) {
                        if ((app.activityInfo.packageName).toLowerCase().startsWith("com.facebook.katana")) {
                            shareFacebook.setPackage(app.activityInfo.packageName);
                            isInstallFbApp = true;

                            break;
                        }
                    }

                    //no facebook app
                    if (!isInstallFbApp) {    //瀏覽器模式
                        // Without the Facebook app, the decoded share URL opens in a browser
                        // through ACTION_VIEW instead of ACTION_SEND.
                        shareFacebook = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }
                    if (mContext == null)
                        return;

                    mContext.startActivity(shareFacebook);
                }
            }
            //接收line分享網址
            else if (urlS.contains("shareToLINE")) {
                // Decoded twice, then " || " is turned back into "?". For example, "x/ || hello"
                // becomes "x/?hello", and the text after "/?", here "hello", is what gets shared.
                String url = urlS.split("=")[1];
                url = URLDecoder.decode(url, "utf-8");
                url =  URLDecoder.decode(url, "utf-8");
                url = url.replace(" || ", "?");

                //分享失敗
                if (url.contains("urlNotFound")) {
                    if (mContext == null)
                        return;

                    String title = mContext.getResources().getString(R.string.text_failed);
                    String message = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, title, message);
                }
                else {
                    url = url.split("/\\?")[1];

                    //分享功能
                    Intent shareLine = new Intent(Intent.ACTION_SEND);
                    shareLine.setType("text/plain");
                    shareLine.putExtra(Intent.EXTRA_TEXT, url);

                    if (mActivity == null)
                        return;

                    PackageManager pm = mActivity.getPackageManager();
                    List<ResolveInfo> activityList = pm.queryIntentActivities(shareLine, 0);
                    // If no LINE package is found, the intent keeps no package and the system
                    // chooses the app that receives it.
                    for (final ResolveInfo app : activityList) {
                        if ((app.activityInfo.packageName).toLowerCase().startsWith("jp.naver.line.android")) {
                            shareLine.setPackage(app.activityInfo.packageName);

                            break;
                        }
                    }

                    if (mContext == null)
                        return;

                    mContext.startActivity(shareLine);
                }
            }
            //接收mailTo分享網址
            else if (urlS.contains("mailto")) {
                // The text after ":?" is decoded once.
                String getData = urlS.split(":\\?")[1];
                getData = URLDecoder.decode(getData, "utf-8");

                //分享失敗
                if (getData.contains("urlNotFound")) {
                    if (mContext == null)
                        return;

                    String title = mContext.getResources().getString(R.string.text_failed);
                    String message = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, title, message);
                }
                else {
                    // The first "&" part without "subject=" becomes the subject, and the second
                    // without "body=" becomes the body, which is read as HTML. For example,
                    // "subject=Hi&body=<b>X</b>" gives subject "Hi" and a bold "X".
                    String[] spiltData = getData.split("&");
                    String title = spiltData[0].replace("subject=", "");
                    String content = spiltData[1].replace("body=", "");

                    //分享功能
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
                    shareIntent.setType("message/rfc822");

                    if (mContext == null)
                        return;

                    mContext.startActivity(Intent.createChooser(shareIntent, "Share to Email..."));
                }

            }
            //接受撥打電話url
            else if (urlS.contains("tel")) {
                // Any URL still unmatched that contains "tel" lands here. "+" is stripped, and
                // ACTION_DIAL opens the dialer with the number filled in without placing the call.
                String telUrl = urlS.replace("+", "");

                Intent telIntent = new Intent(Intent.ACTION_DIAL);
                telIntent.setData(Uri.parse(telUrl));

                if (mContext == null)
                    return;

                mContext.startActivity(telIntent);
            }
            //接收其他分享網址
            else if (urlS.contains("shareToOthers")) {
                // Decoded once and offered through a system chooser with no title.
                String otherUrl = urlS.split("=") [1];
                otherUrl =  URLDecoder.decode(otherUrl, "utf-8");

                //分享失敗
                if (otherUrl.contains("urlNotFound")) {
                    if (mContext == null)
                        return;

                    String title = mContext.getResources().getString(R.string.text_failed);
                    String message = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, title, message);
                }
                else {
                    Intent intentShareFile = new Intent();
                    intentShareFile.setAction(Intent.ACTION_SEND);
                    intentShareFile.putExtra(Intent.EXTRA_TEXT, otherUrl);
                    intentShareFile.setType("text/plain");

                    intentShareFile = Intent.createChooser(intentShareFile, null);

                    if (mContext == null)
                        return;

                    mContext.startActivity(intentShareFile);
                }

            }
            //接收其他一般網址
            else {
                // Anything without a known marker loads in the WebView itself.
                webView.loadUrl(urlS);
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver getEventCreditCardData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String getT556807 = "", getT556808 = "";
            String orderNumber = "";
            String amount = "";
            String payUrl = "";

            // Reads a HashMap from the "tag" entry of the "bundle" extra; an empty or missing map
            // ends the call with no change.
            Bundle bundle = intent.getBundleExtra("bundle");
            HashMap<String, String> hashMap = (HashMap<String, String>) bundle.getSerializable("tag");
            if (hashMap == null || hashMap.size() <= 0)
                return ;

            // The order number is read from key "T3700" into a variable named getT556807, and the
            // amount from "T556808"; both must be non-empty.
            getT556807 = hashMap.get("T3700");
            getT556808 = hashMap.get("T556808");
            if (getT556807 == null || getT556807.equals(""))
                return ;
            else if (getT556808 == null || getT556808.equals(""))
                return ;
            else {
                orderNumber = getT556807;
                // The amount passes through StringParser.formatTheNumber before it goes into the
                // URL.
                amount = StringParser.formatTheNumber(getT556808);

                try {
                    payUrl = URLDecoder.decode(AppData.app03, "utf-8");
                    // The URL is the decoded AppData.app03 followed by OrderID and TransAmt. For
                    // example, UDID "U1", order "123" and amount "500" give
                    // "...&OrderID=APPU1123&TransAmt=500".
                    payUrl = String.format("%s&OrderID=APP%s%s&TransAmt=%s", payUrl, ConnectData.getUDID(context), orderNumber, amount);

                    if (webView == null)
                        return ;

                    webView.loadUrl(payUrl);
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
