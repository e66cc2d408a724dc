/*
 * Shows the birthday event page in a WebView and carries out the actions that page asks for. When
 * the view is created with a network connection, initWebView runs a worker thread that fetches the
 * event list and the user info one after the other. If either reply is empty, handler message 3
 * hides the WebView and shows a text instead; otherwise the event URL is loaded. MyWebViewClient
 * then passes the stored replies into the page through JavaScript after each load, and it sends
 * every navigation request to the handler as message 2 for doThingWithReturnUrl to handle. A
 * broadcast receiver is registered in onResume and unregistered in onStop; on a broadcast it loads
 * a payment URL built from the order data it receives.
 */
package com.dorsazo.app.PageFragmentBirthdayGift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
 * 生日好禮
 */
public class BirthdayEventFragment extends BaseFragment {
    //region ||  Variable ||
    private Context mContext;
    /**
     * Both references are cached in onViewCreated and onResume and cleared in onDestroy. Most
     * callbacks below check them for null and return quietly once the fragment is gone.
     */
    private Activity mActivity;

    /**
     * Shown in place of the web page when there is no event data, when the page title reports a
     * missing page, or when loading fails.
     */
    private TextView tv_event;
    private WebView webView;

    /**
     * Filled by the worker thread in initWebView with the two server replies. They are later
     * passed to the page as the arguments of getActivity and getUserInfo. getActivityData starts
     * as null and getUserInfoData starts empty.
     */
    private String getActivityData, getUserInfoData = "";
    /**
     * Read from resources on the main thread just before the delayed load in initWebView, so that
     * load sees the value already set.
     */
    private String url;

    private volatile boolean addOrNot;
    /**
     * Flipped by onBackAction, so back-key presses alternate between going back in the WebView and
     * doing nothing.
     */
    private boolean back = false;
    //endregion

    //region ||  Arc_Flag  ||
    private boolean isFragmentNotStop = true;
    /**
     * Keeps onResume from registering the receiver a second time when it runs again without an
     * onStop in between.
     */
    private boolean receiversRegistered = false;
    //endregion

    public BirthdayEventFragment() {
    }

    //region ||  Handler  ||
    private ProgressDialog progressDialog;
    /**
     * Created without a Looper argument, so it runs on the thread that builds the fragment.
     * Messages posted from the worker thread and from the WebView client therefore do their UI
     * work there.
     */
    private Handler handler = new Handler() {
        /*
         * 1 - home back key
         * 2 - go to Share_Dialog
         * 3 - go to no activity dialog
         * */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // home back key
                    // While the side menu is open, the back key only closes it, after 50 ms, and
                    // the web history is left untouched.
                    if (ViewControl.rbmView != null && ViewControl.rbmView.isMenuShowing()) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                ViewControl.rbmView.hideMenu();
                            }

                        }, 50);
                    } else {
                        onBackAction();
                    }
                    break;
                case 2: // go to Share_Dialog
                    // The URL the WebView was about to open, which shouldOverrideUrlLoading
                    // cancelled and handed over here.
                    String a = (String) msg.obj;
                    doThingWithReturnUrl(a);
                    break;
                case 3: // go to no activity dialog
                    // Sent by the worker thread in initWebView when either reply is empty. The
                    // loading dialog closes and the fallback text replaces the web page.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    if (webView != null && webView.getVisibility() != View.GONE)
                        webView.setVisibility(View.GONE);
                    if (tv_event != null && tv_event.getVisibility() != View.VISIBLE) {
                        tv_event.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Picks an action from the first marker the URL contains, tested in this order: requestData,
     * shareToFB, shareToLINE, mailto, then tel. Any other URL is ignored. Split or index errors
     * from a malformed URL land in the generic catch and are only printed.
     */
    private void doThingWithReturnUrl(String url) {
        try {
            if (url.contains("requestData")) {
                // split("=")[1] keeps only the text between the first and second '=' signs, so a
                // raw '=' in the payload cuts it short. That text is URL-decoded here and decoded
                // once more on the next line.
                String returnUrl = URLDecoder.decode(url.split("=")[1], "utf-8");
                // Cuts out the part between the first <T5568> and </T5568> tags and wraps it in
                // the tags again. For example, "x<T5568>abc</T5568>y" becomes
                // "<T5568>abc</T5568>".
                String temporaryXml = URLDecoder.decode(returnUrl, "utf-8").split("<T5568>")[1].split("</T5568>")[0];
                String finalRequestXml = "<T5568>" + temporaryXml + "</T5568>";

                if (mContext == null) return;

                // The stored login password and card number are sent with the extracted request.
                String pw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                String loginCardData = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                // The reply is handled in onPostExecute, on the main thread, so the page does not
                // wait for the server.
                new CheckEventListInfoAsync(mContext, loginCardData, pw, true, finalRequestXml, "") {
                    @Override
                    protected void onPostExecute(String respCode) {
                if (mContext == null) return;

                // Credit-card events, as decided by isCreditCardEvent, get no dialog in this
                // callback.
                boolean isNormalEvent = !isCreditCardEvent(finalRequestXml);

                if (isNormalEvent) {
                    // Only reply code "00" opens the success dialog. Any other code leaves the
                    // page as it is.
                    if (respCode.equals("00")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                        if (mActivity == null) return;

                        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = layoutInflater.inflate(R.layout.item_event_send_dialog, null);
                        builder.setView(dialogView);
                        TextView tv_msg = dialogView.findViewById(R.id.tv_event_dialog_msg);
                        TextView tv_button = dialogView.findViewById(R.id.tv_event_dialog_pos_btn);

                        final AlertDialog dialog = builder.create();

                        tv_msg.setText(R.string.event_send_dialog_msg_success);

                        tv_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Closing the dialog swaps this fragment for
                                // BirthdayEventWebFragment.
                                changeFragment(new BirthdayEventWebFragment(), null);
                            }
                        });
                        dialog.show();
                    }
                }
                    }
                }.execute();
            } else if (url.contains("shareToFB")) {
                // The text after the first '=' is decoded into finalTag. It holds either the
                // marker urlNotFound or a link whose "u=" part carries the address to share.
                String temp = url.split("=")[1];

                //merge to one final url
                String finalTag = URLDecoder.decode(temp, "utf-8");

                if (!finalTag.contains("urlNotFound")) {
                    // The text after "u=" is split on '='. The first piece is decoded and its
                    // "php&t" becomes "php?", and the second piece is appended. For example,
                    // "x.php&t=5" gives "x.php?" + "5" = "x.php?5"; any pieces after a third '='
                    // are dropped.
                    String a = finalTag.split("u=")[1];
                    String b[] = a.split("=");
                    String c = b[0];
                    String d = b[1];
                    String e = URLDecoder.decode(c, "utf-8");
                    String f = e.replace("php&t", "php?");
                    String urlString = f + d; //final format String

                    // 1 - Facebook app found, 0 - open in browser
                    int isFBAppOrBrowser = 0;
                    // A plain-text send intent carries the built link. It is pinned to the first
                    // installed activity whose package starts with com.facebook.katana.
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, urlString);

                    if (mActivity == null) return;

                    List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(share, 0);

                    if (!resInfo.isEmpty()) {
                        for (ResolveInfo info : resInfo) {
                            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                share.setPackage(info.activityInfo.packageName);
                                isFBAppOrBrowser = 1;
                                break;
                            }
                        }
                    }

                    // If no matching app is found, the send intent is replaced: finalTag itself,
                    // not urlString, is opened with ACTION_VIEW.
                    if (isFBAppOrBrowser == 0) {
                        share = new Intent(Intent.ACTION_VIEW, Uri.parse(finalTag));
                    }

                    if (mContext == null) return;

                    mContext.startActivity(share);
                } else {
                    // A link marked urlNotFound shows a failure dialog instead of sharing.
                    if (mContext == null) return;

                    String title = mContext.getResources().getString(R.string.text_failed);
                    String info = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, title, info);
                }
            } else if (url.contains("shareToLINE")) {
                // The value is decoded twice, and each " || " is turned back into '?' before the
                // urlNotFound check.
                String temp = url.split("=")[1];
                String temp1 = URLDecoder.decode(temp, "utf-8");
                String temp2 = URLDecoder.decode(temp1, "utf-8");
                String temp3 = temp2.replace(" || ", "?");

                if (!temp3.contains("urlNotFound")) {
                    // Only the text after the first "/?" is sent. If no activity matches the LINE
                    // package, the intent is left unpinned and the system picks the receiver.
                    String b[] = temp3.split("/\\?");
                    String c = b[1];

                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, c);

                    if (mActivity == null) return;

                    List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(share, 0);

                    if (!resInfo.isEmpty()) {
                        for (ResolveInfo info : resInfo) {
                            if (info.activityInfo.packageName.toLowerCase().startsWith("jp.naver.line.android")) {
                                share.setPackage(info.activityInfo.packageName);
                                break;
                            }
                        }
                    }

                    if (mContext == null) return;

                    mContext.startActivity(share);
                } else {
                    if (mContext == null) return;

                    String title = mContext.getResources().getString(R.string.text_failed);
                    String info = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, title, info);
                }
            } else if (url.contains("mailto")) { //mail
                // The part after ":?" is decoded and split on '&'. The first piece without
                // "subject=" becomes the subject and the second without "body=" becomes the HTML
                // body, so a '&' inside either one shifts or cuts the pieces.
                String a = url.split(":\\?")[1];
                String b = URLDecoder.decode(a, "utf-8");

                if (!b.contains("urlNotFound")) {
                    String c[] = b.split("&");
                    String subject = c[0].replace("subject=", "");
                    String message = c[1].replace("body=", "");
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    share.putExtra(Intent.EXTRA_SUBJECT, subject);
                    share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message)); //html format
                    // The message/rfc822 type limits the chooser to apps that accept mail
                    // messages.
                    share.setType("message/rfc822");

                    if (mContext == null) return;

                    mContext.startActivity(Intent.createChooser(share, "Share to Email..."));
                } else {
                    if (mContext == null) return;

                    String title = mContext.getResources().getString(R.string.text_failed);
                    String info = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, title, info);
                }
            } else if (url.contains("tel")) { //tel 撥電話
                // Plus signs are removed before the dialer gets the URI, so "tel:+123" dials
                // "tel:123". The branch is chosen by contains, so any URL holding the letters
                // "tel" ends up here.
                url = url.replace("+", "");
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse(url));

                if (mContext == null) return;

                mContext.startActivity(i);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region  || WebViewClient  ||
    public class MyWebChromeClient extends WebChromeClient {
        public MyWebChromeClient() {
            super();
        }

        /**
         * WebView reports progress as 0 to 100, while Activity.setProgress expects 0 to 10000,
         * hence the factor of 100.
         */
        @Override
        public void onProgressChanged(WebView view, int prog) {
            if (mActivity == null) return;

            mActivity.setProgress(prog * 100);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            //解決網頁404錯誤，網頁標題為The page cannot be found
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用")) {
                // A title matching the not-found text in English or Chinese stops loading and
                // swaps in the fallback text, the same as a load error does.
                view.stopLoading();
                if (webView != null && webView.getVisibility() != View.GONE) {
                    webView.setVisibility(View.GONE);
                }
                if (tv_event != null && tv_event.getVisibility() != View.VISIBLE) {
                    tv_event.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public class MyWebViewClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            // An exact match with this base address shows the registration thank-you dialog.
            // ConnectData.isFormat chooses between the two hosts.
            String href = ConnectData.isFormat ? "https://app" : "https://apptest";

            // The URL checks run in order, so a URL containing "page-" never reaches the later
            // branches. Each branch that calls the page's script waits 2000 ms after the load
            // first.
            if (url.contains("page-")) {
                if (webView == null) return;

                // 刷新星星
                webView.postDelayed(new Runnable() {
                    public void run() {
                        if (webView == null) return;

                        // Asks the page to refresh its favorite star state.
                        webView.evaluateJavascript("getInitFavoriteStatus()", null);
                    }
                }, 2000);
            } else if (url.contains("pagethree")) { //搜尋頁面

                //設定會員卡按鈕
                ViewControl.setMemberCardBtnShow();

                if (webView == null) return;

                webView.postDelayed(new Runnable() {
                    public void run() {
                        // Runs on the main thread. The password goes through
                        // FloorInfoFragment.escapeForJsString before it is placed in a
                        // single-quoted argument, while udid and the fixed "A" are inserted as
                        // they are.
                        String tagLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String udid = ConnectData.getUDID(mContext);
                        String BarCode = "A";
                        String request = String.format("getRequest('%s','%s','%s')", FloorInfoFragment.escapeForJsString(tagLoginPw), udid, BarCode);

                        if (webView == null) return;

                        webView.evaluateJavascript(request, null);
                    }
                }, 2000);
            } else if (url.contains("https://acstest1.nccc.com.tw/acspage/cap?")) {
                // On this exact address, pinch zoom is enabled without on-screen zoom buttons. The
                // home-page branch below turns zoom off again.
                if (webView == null) return;

                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
            } else if (url.equals(href)) {
                if (webView == null) return;

                webView.getSettings().setBuiltInZoomControls(false);
                webView.getSettings().setDisplayZoomControls(false);

                // The thank-you dialog's button leads to BirthdayEventWebFragment, the same as the
                // success dialog in doThingWithReturnUrl.
                if (mContext == null || mActivity == null) return;

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View dialogView = layoutInflater.inflate(R.layout.item_my_favorite_dialog, null);
                builder.setView(dialogView);

                TextView tv_button = dialogView.findViewById(R.id.tv_my_favorite_dialog_pos_btn);
                TextView tv_msg = dialogView.findViewById(R.id.tv_my_favorite_dialog_msg);

                final AlertDialog dialog = builder.create();

                // The Chinese message is hard-coded here rather than taken from string resources.
                tv_msg.setText("感謝您報名此活動");
                tv_msg.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                tv_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        changeFragment(new BirthdayEventWebFragment(), null);
                    }
                });

                dialog.show();
            } else { //活動內頁面
                //設定會員卡按鈕
                ViewControl.setMemberCardBtnShow();

                if (webView == null) return;

                // For any other page, after 2000 ms the loading dialog closes and the stored
                // replies are passed to getActivity and then getUserInfo. webView is checked again
                // before each call because onDestroy can clear it in between.
                webView.postDelayed(new Runnable() {
                    public void run() {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        String request1 = String.format("getActivity('%s')", FloorInfoFragment.escapeForJsString(getActivityData));
                        String request2 = String.format("getUserInfo('%s')", FloorInfoFragment.escapeForJsString(getUserInfoData));

                        if (webView == null) return;

                        webView.evaluateJavascript(request1, null);

                        if (webView == null) return;

                        webView.evaluateJavascript(request2, null);

                    }
                }, 2000);

                //設定會員卡按鈕
                ViewControl.setMemberCardBtnShow();
            }
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);

            // Code -10 pops the fragment back stack. Codes of 400 or more, or below 100, stop
            // loading and show the fallback text. WebViewClient error codes are negative, so every
            // code other than -10 takes the second branch.
            if (errorCode == -10) { //重新導向後，沒有就網頁退回上頁
                GlobalData.fm.popBackStack();
            } else if (errorCode >= 400 || errorCode < 100) { //在本頁面斷線
                view.stopLoading();
                if (webView != null && webView.getVisibility() != View.GONE) {
                    webView.setVisibility(View.GONE);
                }
                if (tv_event != null && tv_event.getVisibility() != View.VISIBLE) {
                    tv_event.setVisibility(View.VISIBLE);
                }
            }
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Cancels every navigation by returning true and sends the URL to the handler as
            // message 2. The WebView itself therefore never follows links; doThingWithReturnUrl
            // decides what happens.
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.obj = url;
            handler.sendMessage(msg);
            return true; //合併url
        }
    }
    //endregion

    //region ||  Fragment Lifecycle  ||
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event, null);
        addOrNot = true;

        // 判斷是否有活動
        tv_event = view.findViewById(R.id.tv_event);

        webView = view.findViewById(R.id.wv_event);

        WebSettings settings = webView.getSettings();
        // JavaScript must stay enabled, because the page is driven entirely through the
        // evaluateJavascript calls in this class.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);  //設置可以儲存資料
        settings.setLoadWithOverviewMode(true); //調整WebView最切合的螢幕
        settings.setUseWideViewPort(true); //自適應螢幕
        settings.setTextSize(WebSettings.TextSize.NORMAL);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //Allow JavaScript open window
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // The back key is consumed only while the WebView has history; the handler then closes the
        // menu or calls onBackAction. Otherwise false is returned and the activity handles the
        // key.
        webView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //攔截返回鍵
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    handler.sendEmptyMessage(1);
                    return true;
                }

                return false;
            }
        });
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //去加到我的記憶
        ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared main-menu favorite button is rebound to call the page's getTag
                // function while this fragment's view exists.
                webView.evaluateJavascript("getTag()", null);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these references makes pending delayed runnables, the worker thread and late
        // async replies see null and return early.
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
        //region || UpdateUI Arc_Flag|
        isFragmentNotStop = true;
        //endregion

        if (receiversRegistered)
            return;
        // The flag is set before registering. From Android 13 the receiver is registered as not
        // exported. Older versions require the sender to hold
        // BroadcastMSG.NOT_EXPORTED_PERMISSION.
        receiversRegistered = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mContext.registerReceiver(getEventCreditCardData, new IntentFilter("GET_EVENT_CREDIT_CARD_DATA_BS"), Context.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(getEventCreditCardData, new IntentFilter("GET_EVENT_CREDIT_CARD_DATA_BS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);

    }

    @Override
    public void onStop() {
        super.onStop();
        //region || UpdateUI Arc_Flag|
        isFragmentNotStop = false;
        //endregion

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // The receiver is unregistered on every stop. Resetting the flag lets the next onResume
        // register it again.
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

        // Sets the shared page title for this screen.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_birthday_event));

        // Without a network connection, a dialog that cannot be cancelled pops the back stack, and
        // initWebView is never run.
        if (CheckUtils.checkInternetConnection(mContext)) {
            // Assumes mContext is an Activity, and creates the loading dialog only once and only
            // while that activity is not finishing.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            initWebView();
        } else {
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    GlobalData.fm.popBackStack();
                }
            }).setCancelable(false).show();
        }
    }
    //endregion

    //region ||  BroadcastReceiver()  ||
    private BroadcastReceiver getEventCreditCardData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads a serialized map stored under "tag" inside the "bundle" extra. The page is
            // loaded only when the values under T3700 and T556808 are both present and non-empty.
            Bundle res_Bundle = intent.getBundleExtra("bundle");
            HashMap<String, Object> tagMap;

            tagMap = (HashMap<String, Object>) res_Bundle.getSerializable("tag");

            if (tagMap != null && tagMap.size() > 0) {
                String orderID = (String) tagMap.get("T3700");
                String transAmount = (String) tagMap.get("T556808");

                if (orderID != null && !orderID.equals("") && transAmount != null && !transAmount.equals("")) {
                    String transAmountToPrice = StringParser.formatTheNumber(transAmount);
                    String udid = ConnectData.getUDID(context);

                    try {
                        // Appends OrderID, made of "APP" + device UDID + order id, and TransAmt,
                        // formatted by StringParser.formatTheNumber, to the decoded AppData.app03.
                        // For example, udid "U1" and order "77" give OrderID=APPU177.
                        String url = String.format("%s&OrderID=APP%s%s&TransAmt=%s", URLDecoder.decode(AppData.app03, "utf-8"), udid, orderID, transAmountToPrice);

                        if (webView == null) return;

                        webView.loadUrl(url);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    //endregion

    //region  ||  Self-define value function  ||
    private void initWebView() {
        // The flag is set before the thread starts and checked once when it runs, so an onStop in
        // between skips the work. The thread clears the flag again when it ends.
        isFragmentNotStop = true;
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (!isFragmentNotStop) return;

                try {
                    if (mContext != null) {
                        String udid, loginPw, cardData;

                        udid = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                        loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        cardData = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        // Each request blocks this worker thread through get(), so the event list
                        // arrives before the user-info request is even sent. Both replies are
                        // stored in fields for the later JavaScript calls.
                        CheckEventListInfoAsync req = new CheckEventListInfoAsync(mContext, cardData, loginPw, false, "", "BIRTHDAY");
                        getActivityData = (String) req.execute().get();

                        CheckEventUserInfoAsync newRequest = new CheckEventUserInfoAsync(mContext, cardData, udid, loginPw);
                        getUserInfoData = (String) newRequest.execute().get();

                        // If either reply is empty, message 3 is sent to show the fallback text.
                        // Otherwise the URL is read and loaded on the main thread.
                        if (getActivityData.equals("") || getUserInfoData.equals("")) {
                            handler.sendEmptyMessage(3);
                        } else {
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        url = mContext.getResources().getString(R.string.url_event);
                                        if (webView != null) {
                                            webView.postDelayed(new Runnable() {
                                                public void run() {
                                                    if (webView == null) return;

                                                    // The load runs 500 ms after the URL is read, and
                                                    // only if the WebView still exists.
                                                    webView.loadUrl(url);
                                                }
                                            }, 500);
                                        }
                                    }
                                });
                            }
                        }
                    }

                } catch (InterruptedException | ExecutionException e) {
                    // Failures are only printed; the flag is still reset below.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isFragmentNotStop = false;
            } // end of run()
        }).start();
    }

    /**
     * Counts as a credit-card event only when the T556807 value is exactly "000" and the T556808
     * value is non-empty and not "000". For example, "000" and "150" give true, "000" and "000"
     * give false, and "001" with anything gives false.
     */
    private static boolean isCreditCardEvent(String value) {
        String t556807, t556808;

        t556807 = StringParser.getT556807(value);
        t556808 = StringParser.getT556808(value);

        return t556807 != null && !t556807.equals("") && t556808 != null && !t556808.equals("") && t556807.equals("000") && !t556808.equals("000");
    }

    private void onBackAction() {

        // The first press goes back one page and sets the flag. The next press only clears it
        // without navigating, so presses alternate.
        if (back == false) {
            if (webView == null) return;

            webView.goBack(); // go back to original page
            back = true;
        } else {
            back = false; // back to main page
        }
    }
    //endregion

}
