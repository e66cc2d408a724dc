/*
 * Shows the member's favourites page in a WebView and lets the top bar's favourite button add or
 * remove the item that page is showing. onViewCreated checks the network, then initWebView fetches
 * the favourites data and the member info on a worker thread and loads the page URL. After each
 * page load, onPageFinished waits 2000 ms and then calls the page's JavaScript functions. The page
 * answers by navigating to URLs, which MyWebViewClient cancels and passes through the handler to
 * doThingWithReturnUrl; that method reads the favourite status, sends add or delete requests, and
 * starts share, mail or dial intents. Add and delete results arrive as broadcasts, whose receivers
 * are registered in onResume and unregistered in onStop; the receivers give the button back its
 * listener and confirm with a dialog.
 */
package com.dorsazo.app.PageFragmentFavorite;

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
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.AddMyFavoriteMsgAsync;
import com.dorsazo.app.PostAsync.CheckEventUserInfoAsync;
import com.dorsazo.app.PostAsync.CheckMyFavoriteAsync;
import com.dorsazo.app.PostAsync.DeleteMyFavoriteMsgAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;
import com.dorsazo.app.PageFragmentFloorInfo.FloorInfoFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Fields are written from the UI thread, from the worker thread in initWebView and from delayed
 * runnables, so most later callbacks check webView and mContext for null before use.
 */
public class FavoriteFragment extends BaseFragment {

    private WebView webView;
    /**
     * Favourites data from CheckMyFavoriteAsync, handed to the page's ChungYoInit; an empty string
     * counts as a failed fetch and leads to handler message 3.
     */
    private String htmlNeedsData;
    private ProgressDialog progressDialog, progressDialog1;
    /**
     * True when the next item tag the page reports should be added, false when it should be
     * deleted; set from the status the page reports and flipped each time a request is sent.
     */
    private volatile boolean addOrNot;
    private Context mContext;
    private Activity mActivity;
    private TextView tv_favorite;

    /**
     * Toggle used by webViewGoBack so that one back press, which reaches the key listener as both
     * a down and an up event, calls goBack only once.
     */
    private boolean back = false;
    /**
     * Member info from CheckEventUserInfoAsync, passed to the page's getUserInfo on event pages;
     * empty means the fetch failed.
     */
    private String getUserInfoData = "";

    /**
     * Read once by the worker in initWebView before it fetches; onStop clears it, and the worker
     * clears it when it finishes.
     */
    private boolean isFragmentNotStop = true;

    /**
     * Keeps onResume from registering the two receivers twice; onStop unregisters them and clears
     * it.
     */
    private boolean receiversRegistered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite, null);

        // Until the page reports a status, a button press is treated as a delete.
        addOrNot = false;
        tv_favorite = (TextView) view.findViewById(R.id.tv_favorite);

        webView = (WebView) view.findViewById(R.id.wv_favorite);
        WebSettings webSettings = webView.getSettings();

        // JavaScript must be on because the fragment drives the page entirely through
        // evaluateJavascript calls, and the page reports back through navigations.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // 如果按下返回鍵，回到上一個網頁（預設是按下返回鍵就會直接離開這個透過 WebView 呈現的網頁，涵式更改如下:
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key is consumed only while the WebView has history; the step back is
                // done through handler message 1, which may close the side menu instead. With no
                // history, false lets the key fall through to the normal back handling.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });

//        Menu bar的收藏功能
        ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                註冊收藏 跟 取消收藏
                webView.evaluateJavascript("getTag()", null);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping these references makes the delayed runnables, handler messages and receivers
        // that check for null do nothing after the fragment is destroyed.
        mContext = null;
        mActivity = null;
        tv_favorite = null;
        webView = null;
        htmlNeedsData = null;
        getUserInfoData = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The context and activity are captured lazily here and in onViewCreated, whichever runs
        // first with them unset.
        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        isFragmentNotStop = true;

        // onStop takes the top bar's favourite button from this page and shows the member card
        // button instead; on return the listener comes back, and the page is asked again whether
        // its item is a favourite, which shows the button again.
        ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.evaluateJavascript("getTag()", null);
                }
            }
        });
        // Asking only once a URL is loaded; before that, onPageFinished makes the same call itself
        // after the first load.
        if (webView != null && webView.getUrl() != null) {
            webView.evaluateJavascript("getInitFavoriteStatus()", null);
        }

        // onResume runs again on every return to this page, while the receivers need registering
        // only once per start and stop cycle.
        if (receiversRegistered) return;
        receiversRegistered = true;

//        收藏相關
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, a runtime receiver must state whether it is exported;
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            this.mContext.registerReceiver(getAddMyFavorite_BS, new IntentFilter("GET_ADD_MY_FAVORITE_RETURN_BS"), Context.RECEIVER_NOT_EXPORTED);
            this.mContext.registerReceiver(getDeleteMyFavorite_BS, new IntentFilter("GET_DELETE_MY_FAVORITE_RETURN_BS"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33, the receivers only accept broadcasts from senders that hold the
            // permission named in BroadcastMSG.NOT_EXPORTED_PERMISSION.
            this.mContext.registerReceiver(getAddMyFavorite_BS, new IntentFilter("GET_ADD_MY_FAVORITE_RETURN_BS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            this.mContext.registerReceiver(getDeleteMyFavorite_BS, new IntentFilter("GET_DELETE_MY_FAVORITE_RETURN_BS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // If the worker in initWebView has not yet started, it now skips the fetch.
        isFragmentNotStop = false;

        // Both loading dialogs are dismissed so neither stays up over another page.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        if (this.progressDialog1 != null) {
            this.progressDialog1.dismiss();
        }

//        收藏相關
        if (getAddMyFavorite_BS != null) {
            // Unregistered on every stop, matching the registration done on each resume while
            // receiversRegistered was false.
            mContext.unregisterReceiver(getAddMyFavorite_BS);
        }

        if (getDeleteMyFavorite_BS != null) {
            mContext.unregisterReceiver(getDeleteMyFavorite_BS);
        }
        receiversRegistered = false;

        ViewControl.bt_main_menu_favorite.setOnClickListener(null);
        ViewControl.setMemberCardBtnShow();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        // Sets the page title in the shared top bar.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_favorite));

//        check network connected
        if (CheckUtils.checkInternetConnection(mContext)) {
            // mContext is cast to Activity here, so this fragment expects an Activity as its
            // context; no dialog is shown for a finishing activity.
            if (this.progressDialog == null) {
                if (!((Activity) mContext).isFinishing()) {
                    this.progressDialog = ViewControl.setLoadingDialog(mContext);
                }
            }
            initWebView();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            GlobalData.fm.popBackStack();  // 彈回上一頁
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

    }

    /**
     * Runs the two requests one after the other on a new thread, blocking on each AsyncTask's
     * get(), and loads the page only when both results are non-empty. Otherwise, message 3 swaps
     * the WebView for the fallback text. The first loading dialog stays up until onPageFinished or
     * message 3 dismisses it.
     */
    private void initWebView() {
        isFragmentNotStop = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skipped if onStop has run between start() and this check.
                if (isFragmentNotStop) {
                    try {
                        if (mContext != null) {
                            String VipNo = SharePreferencesUtility
                                    .getMemberIdNumber(mContext,
                                            SharedFunctions.mMemberIdNumber);
                            String VipPW = SharePreferencesUtility
                                    .getMemberLoginPw(mContext,
                                            SharedFunctions.mMemberLoginPw);
                            String VIPCard = SharePreferencesUtility
                                    .getMemberCardNumber(mContext,
                                            SharedFunctions.mMemberCardNumber);

                            // The stored card number, member ID and login password are read from
                            // preferences and sent with both requests.
                            CheckMyFavoriteAsync checkMyFavoriteAsyncAsync = new CheckMyFavoriteAsync(mContext, VIPCard, VipNo, VipPW);

                            try {
                                // get() blocks this worker thread, not the UI thread, until the
                                // request finishes.
                                htmlNeedsData = checkMyFavoriteAsyncAsync.execute().get();

//                            抓取會員基本資料

                                CheckEventUserInfoAsync checkEventUserInfoAsync = new CheckEventUserInfoAsync(mContext, VIPCard, VipNo, VipPW);
                                getUserInfoData = checkEventUserInfoAsync.execute().get();

                                // Either result being empty counts as a failure; for example,
                                // favourites data present but empty member info still shows the
                                // fallback text.
                                if (htmlNeedsData.equals("") || getUserInfoData.equals("")) {
                                    handler.sendEmptyMessage(3);
                                } else {
                                    if (mActivity != null) {
                                        // loadUrl has to run on the UI thread, so the call is
                                        // posted there from the worker.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String url = mContext.getResources().getString(R.string.url_favorite);
                                                if (webView != null) {
                                                    webView.loadUrl(url);
                                                }
                                            }
                                        });
                                    }
                                }


                            } catch (InterruptedException | ExecutionException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Marks the fetch as done; nothing in this class starts initWebView again
                    // except a new onViewCreated.
                    isFragmentNotStop = false;
                }
            }
        }).start();
    }

    /**
     * Turns every page navigation into a handler message and, after each load, sends the page the
     * data it needs, chosen by words found in the URL.
     */
    public class MyWebViewClient extends WebViewClient {

        private MyWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is cancelled by returning true; the URL is only read as a message
            // from the page, so the WebView stays on the page it loaded.
            Message msg = handler.obtainMessage(2, url);
            handler.sendMessage(msg);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            // 當取的網址資料與brand相符
            if(url.contains("brand") || url.contains("news") || url.contains("events")) {
                if (url.contains("event")) {
                    if (mContext == null) {
                        return;
                    }
                    // The event branch uses its own second loading dialog, so it does not affect
                    // the one opened in onViewCreated.
                    if (progressDialog1 == null) {
                        if (!((Activity) mContext).isFinishing()) {
                            progressDialog1 = ViewControl.setLoadingDialog(mContext);
                        }
                    }
                    if (webView != null) {
                        // The page's functions are called 2000 ms after the load finishes, and in
                        // a fixed order: previous tab, favourite status, member info, then the
                        // request data.
                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog1 != null) {
                                    progressDialog1.dismiss();
                                }
                                progressDialog1 = null;
                                if (mContext == null) {
                                    return;
                                }
                                String VipPW = SharePreferencesUtility
                                        .getMemberLoginPw(mContext,
                                                SharedFunctions.mMemberLoginPw);
                                // Both strings pass through FloorInfoFragment.escapeForJsString
                                // because they are placed between single quotes in a JavaScript
                                // call.
                                String info = String.format("getUserInfo('%s')", FloorInfoFragment.escapeForJsString(getUserInfoData));
                                String request = String.format("getRequest('%s','%s','%s')", FloorInfoFragment.escapeForJsString(VipPW), ConnectData.getUDID(mContext), "A");
                                if (webView == null) {
                                    return;
                                }
                                webView.evaluateJavascript("setPrevPageTab()", null);

                                if (webView == null) {
                                    return;
                                }
                                // The page answers this call by navigating to a URL containing
                                // getInitFavoriteStatus, which doThingWithReturnUrl turns into the
                                // button state.
                                webView.evaluateJavascript("getInitFavoriteStatus()", null);

                                if (webView == null) {
                                    return;
                                }
                                webView.evaluateJavascript(info, null);

                                if (webView == null) {
                                    return;
                                }
                                webView.evaluateJavascript(request, null);
                            }
                        }, 2000);
                    }
                } else {
                    if (webView != null) {
                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (webView == null) {
                                    return;
                                }
                                webView.evaluateJavascript("setPrevPageTab()", null);

                                if (webView == null) {
                                    return;
                                }
                                webView.evaluateJavascript("getInitFavoriteStatus()", null);
                            }
                        }, 2000);
                    }
                }
            }else {
                // On the list page there is no single item to favourite, so the member card button
                // is shown in the top bar.
                ViewControl.setMemberCardBtnShow();
                if (webView != null) {
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The first loading dialog ends here, after the list page has loaded
                            // and the wait has passed.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            // The list page gets the favourites data fetched in initWebView.
                            String argument = String.format("ChungYoInit('%s')", FloorInfoFragment.escapeForJsString(htmlNeedsData));
                            if (webView == null) {
                                return;
                            }
                            webView.evaluateJavascript(argument, null);
                        }
                    }, 2000);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);

            // -10 is WebViewClient.ERROR_UNSUPPORTED_SCHEME; for it the page is popped from the
            // back stack, and because -10 is below 100 the block below also runs.
            if (errorCode == -10) {
                GlobalData.fm.popBackStack();
            }

            // The error codes passed to this callback are the negative WebViewClient.ERROR_*
            // constants, so for example -2 (ERROR_HOST_LOOKUP) satisfies errorCode < 100 and hides
            // the page.
            if (errorCode >= 400 || errorCode < 100) {
                view.stopLoading();
                if (webView != null) {
                    if (webView.getVisibility() != View.GONE) {
                        webView.setVisibility(View.GONE);
                    }
                }

                if (tv_favorite != null) {
                    if (tv_favorite.getVisibility() != View.VISIBLE) {
                        tv_favorite.setVisibility(View.VISIBLE);
                    }
                }

                return;
            }
        }
    }

    public class MyWebChromeClient extends WebChromeClient {

        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
//            網頁子框實做載入進度條效果
            if (mActivity != null) {
                mActivity.setProgress(newProgress * 100);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // An error page detected by its English or Chinese title is stopped and replaced with
            // the fallback text, the same as in onReceivedError.
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用")) {
                view.stopLoading();
                if (webView != null) {
                    if (webView.getVisibility() != View.GONE) {
                        webView.setVisibility(View.GONE);
                    }
                }

                if (tv_favorite != null) {
                    if (tv_favorite.getVisibility() != View.VISIBLE) {
                        tv_favorite.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Created when the fragment is constructed, so it handles messages on that thread's looper: 1
     * is the back key, 2 is an intercepted URL, 3 is a failed fetch sent from the worker thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // While the side menu is open, back closes it after 50 ms instead of going
                    // back in the WebView.
                    if (ViewControl.rbmView != null && ViewControl.rbmView.isMenuShowing()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewControl.rbmView.hideMenu();
                            }
                        }, 50);
                    } else {
                        webViewGoBack();
                    }
                    break;
                case 2:
                    String url = (String) msg.obj;
                    doThingWithReturnUrl(url);
                    break;
                case 3:
                    // Fallback for a failed fetch: the loading dialog ends, and the WebView is
                    // replaced by the tv_favorite text.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (webView != null) {
                        if (webView.getVisibility() != View.GONE) {
                            webView.setVisibility(View.GONE);
                        }
                    }
                    
                    if (tv_favorite != null) {
                        if (tv_favorite.getVisibility() != View.VISIBLE) {
                            tv_favorite.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void webViewGoBack() {
        // Trace of one press: the down event finds back false, goes back and sets it true; the up
        // event finds it true and only resets it.
        if (!back) {
            if (webView != null) {
                webView.goBack();
            }
            back = true;
        } else {
            back = false;
        }
    }

    /**
     * The URL is matched against keywords in a fixed order, and only the first match runs, so a
     * URL holding two keywords goes to the earlier branch. Any parsing error, such as a missing
     * "=" part or a non-number status, is caught and printed, and nothing else happens.
     */
    private void doThingWithReturnUrl(String url) {
        try {
            if (url.contains("getInitFavoriteStatus")) {
                // Takes the text between the first and second "="; for example, a URL ending in
                // status=1 gives 1.
                String favoriteStatus = url.split("=")[1];
                int status = Integer.parseInt(favoriteStatus);
                // Status 0 means not yet a favourite, so the next press adds; status 1 means
                // already a favourite, so the next press deletes; any negative status just shows
                // the member card button.
                if (status == 0) {

                    ViewControl.setMemberCardBtnHide();

                    addOrNot = true;
                    ViewControl.set_main_menu_favorite_btn_unselected(ViewControl.bt_main_menu_favorite);
                } else if (status == 1) {
                    ViewControl.setMemberCardBtnHide();

                    addOrNot = false;
                    ViewControl.set_main_menu_favorite_btn_selected(ViewControl.bt_main_menu_favorite);
                } else if (status < 0) {

                    ViewControl.setMemberCardBtnShow();
                }
            } else if (url.contains("getFavoriteItemTag")) {
                String tag = url.split("=")[1];
                // Decoded twice, so a value encoded twice comes out plain; for example, %2541
                // becomes %41 and then A.
                String tag1 = URLDecoder.decode(tag, "utf-8");
                String tag2 = URLDecoder.decode(tag1, "utf-8");
                if (mContext == null) {
                    return;
                }
                String VipNo = SharePreferencesUtility
                        .getMemberIdNumber(mContext,
                                SharedFunctions.mMemberIdNumber);
                String VipPW = SharePreferencesUtility
                        .getMemberLoginPw(mContext,
                                SharedFunctions.mMemberLoginPw);
                String VIPCard = SharePreferencesUtility
                        .getMemberCardNumber(mContext,
                                SharedFunctions.mMemberCardNumber);

                if (addOrNot) {//addMyFavorite
                    // The button gets no listener while the request runs, so repeated presses send
                    // nothing; the add or delete receiver puts a listener back.
                    ViewControl.bt_main_menu_favorite.setOnClickListener(null);
                    if (mContext == null) {
                        return;
                    }
                    AddMyFavoriteMsgAsync addMyFavoriteMsgAsync = new AddMyFavoriteMsgAsync(mContext, VIPCard, VipNo, VipPW, tag2);
                    addMyFavoriteMsgAsync.execute();
                    // The mode flips as soon as the request is sent, whatever the result that
                    // comes back.
                    addOrNot = false;
                } else {//deleteMyFavorite

                    ViewControl.bt_main_menu_favorite.setOnClickListener(null);
                    if (mContext == null) {
                        return;
                    }
                    DeleteMyFavoriteMsgAsync deleteMyFavoriteMsgAsync = new DeleteMyFavoriteMsgAsync(mContext, VIPCard, VipNo, VipPW, tag2);
                    deleteMyFavoriteMsgAsync.execute();
                    addOrNot = true;
                }
            } else if (url.contains("shareToFB")) {
                // Trace: if the decoded value is s?u=p.php%26t=7, the part after u= splits into
                // p.php%26t and 7; decoding gives p.php&t, the replace gives p.php?, and the
                // shared text becomes p.php?7.
                String sharedURL = url.split("=")[1];
                String sharedURL1 = URLDecoder.decode(sharedURL, "utf-8");
                if (!sharedURL1.contains("urlNotFound")) {
                    String sharedURL2 = sharedURL1.split("u=")[1];
                    String shared1 = sharedURL2.split("=")[0];
                    String shared2 = sharedURL2.split("=")[1];
                    shared1 = URLDecoder.decode(shared1, "utf-8");
                    shared1 = shared1.replace("php&t", "php?");
                    shared1 = shared1 + shared2;
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shared1);
                    boolean facebookAppFound = false;
                    if (mActivity != null && mContext != null) {
                        List<ResolveInfo> matches = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
                        for (ResolveInfo info : matches) {
                            // Only the first installed handler whose package name starts with this
                            // prefix is chosen for the send intent.
                            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                shareIntent.setPackage(info.activityInfo.packageName);
                                facebookAppFound = true;
                                break;
                            }
                        }
                        if (!facebookAppFound) {
                            // With no matching app, the decoded link is opened with ACTION_VIEW
                            // instead of being sent as text.
                            shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharedURL1));
                        }
                        if (mContext == null) {
                            return;
                        }
                        mContext.startActivity(shareIntent);
                    }
                } else {
                    if (mContext == null) {
                        return;
                    }
                    String dialog_failed = mContext.getResources().getString(R.string.text_failed);
                    String dialog_failed_to_share = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, dialog_failed, dialog_failed_to_share);
                }
            } else if (url.contains("shareToLINE")) {
                // Decoded twice, then " || " becomes "?", and the text after the first "/?" is
                // what gets shared.
                String sharedURL = url.split("=")[1];
                String sharedURL1 = URLDecoder.decode(sharedURL, "utf-8");
                String shared2 = URLDecoder.decode(sharedURL1, "utf-8");
                shared2 = shared2.replace(" || ", "?");
                if (!shared2.contains("urlNotFound")) {
                    String shared3 = shared2.split("/\\?")[1];
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shared3);

                    if (mActivity != null && mContext != null) {
                        List<ResolveInfo> matches = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
                        for (ResolveInfo info : matches) {
                            // If no package matches, the intent keeps no package, and the system
                            // resolves the plain send intent.
                            if (info.activityInfo.packageName.toLowerCase().startsWith("jp.naver.line.android")) {
                                shareIntent.setPackage(info.activityInfo.packageName);
                                break;
                            }
                        }

                        if (mContext == null) {
                            return;
                        }
                        mContext.startActivity(shareIntent);
                    }
                } else {
                    if (mContext == null) {
                        return;
                    }
                    String dialog_failed = mContext.getResources().getString(R.string.text_failed);
                    String dialog_failed_to_share = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, dialog_failed, dialog_failed_to_share);
                }

            } else if (url.contains("mailto")) {
                // The regex needs \\? because ? is special; for a URL such as
                // mailto:?subject=Hi&body=<b>x</b>, this gives the subject Hi, and the body passes
                // through Html.fromHtml.
                String shareURL = url.split(":\\?")[1];
                String mailURL0 = URLDecoder.decode(shareURL, "utf-8");
                if (!mailURL0.contains("urlNotFound")) {
                    String mailURL1 = mailURL0.split("&")[0];
                    String mailURL2 = mailURL0.split("&")[1];
                    mailURL1 = mailURL1.replace("subject=", "");
                    mailURL2 = mailURL2.replace("body=", "");
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The activity is started from a Context that may not be an Activity, so it is
                    // launched as a new task.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, mailURL1);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailURL2));
                    shareIntent.setType("message/rfc822");
                    if (mContext != null) {
                        mContext.startActivity(Intent.createChooser(shareIntent, "Share to Email..."));
                    }
                } else {
                    if (mContext == null) {
                        return;
                    }
                    String dialog_failed = mContext.getResources().getString(R.string.text_failed);
                    String dialog_failed_to_share = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, dialog_failed, dialog_failed_to_share);
                }
            } else if (url.contains("tel")) {
                // Plus signs are removed before parsing; for example, tel:+123 becomes tel:123.
                // ACTION_DIAL only opens the dialer and does not place the call.
                String phoneNumber = url.replace("+", "");
                Intent mCallIntent = new Intent(Intent.ACTION_DIAL);
                mCallIntent.setData(Uri.parse(phoneNumber));
                if (mContext != null) {
                    mContext.startActivity(mCallIntent);
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the result of an add request. The button listener is restored for every result, but
     * only status "00" selects the button and shows the confirmation dialog; any other status
     * changes nothing else.
     */
    private BroadcastReceiver getAddMyFavorite_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
//                取消收藏 跟 註冊收藏
                    if (webView != null) {
                        webView.evaluateJavascript("getTag()", null);
                    }
                }
            });

            if (intent.getStringExtra("GetAddMyFavoriteStatus").equals("00")) {
                ViewControl.set_main_menu_favorite_btn_selected(ViewControl.bt_main_menu_favorite);

                String dialogMsg = mContext.getResources().getString(R.string.favorite_add_dialog_msg_success);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.item_my_favorite_dialog, null);
                builder.setView(view);
                TextView tv_pos_btn = (TextView) view.findViewById(R.id.tv_my_favorite_dialog_pos_btn);
                TextView tv_err_msg = (TextView) view.findViewById(R.id.tv_my_favorite_dialog_msg);
                final AlertDialog dialog = builder.create();
                dialog.setCancelable(false);

                tv_err_msg.setText(dialogMsg);
                tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Opens a new FavoriteFragment through changeFragment, so the page and its
                        // data are fetched again.
                        changeFragment(new FavoriteFragment(), null);
                    }
                });
                dialog.show();
            }
        }
    };

    /**
     * Mirror of the add receiver for delete results: the listener is always restored, and only
     * status "00" unselects the button and shows the dialog that reopens the page.
     */
    private BroadcastReceiver getDeleteMyFavorite_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
//                取消收藏 跟 註冊收藏
                    if (webView != null) {
                        webView.evaluateJavascript("getTag()", null);
                    }
                }
            });

            if (intent.getStringExtra("GetDeleteMyFavoriteStatus").equals("00")) {
                ViewControl.set_main_menu_favorite_btn_unselected(ViewControl.bt_main_menu_favorite);

                String dialogMsg = mContext.getResources().getString(R.string.favorite_delete_dialog_msg_success);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.item_my_favorite_dialog, null);
                builder.setView(view);
                TextView tv_pos_btn = (TextView) view.findViewById(R.id.tv_my_favorite_dialog_pos_btn);
                TextView tv_err_msg = (TextView) view.findViewById(R.id.tv_my_favorite_dialog_msg);
                final AlertDialog dialog = builder.create();
                dialog.setCancelable(false);

                tv_err_msg.setText(dialogMsg);
                tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        changeFragment(new FavoriteFragment(), null);
                    }
                });
                dialog.show();
            }
        }
    };

}
