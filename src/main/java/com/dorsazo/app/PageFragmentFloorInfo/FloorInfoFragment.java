/*
 * Shows floor information in a WebView and connects the page's scripts to native code.
 * onViewCreated reads two page URLs from resources, then initWebView fetches floor data on a
 * worker thread and loads the floor-info page; when a page finishes, MyWebViewClient passes the
 * fetched JSON into it through ChungYoInit. Links the page navigates to are caught in
 * shouldOverrideUrlLoading: dialing, sharing and mail are handled there, and other URLs go through
 * the handler to doThingWithReturnUrl, which fetches floor details, toggles favorites or runs a
 * brand search. The flags isInDetailOrNot, inInnerDetailOrNot and back track navigation depth so
 * the back key can restore the page title.
 */
package com.dorsazo.app.PageFragmentFloorInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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
import com.dorsazo.app.GlobalUtils.AlertDialogUtils;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentFood.FoodFragment;
import com.dorsazo.app.PostAsync.AddMyFavoriteBrandsAsync;
import com.dorsazo.app.PostAsync.DeleteMyFavoriteBrandsAsync;
import com.dorsazo.app.PostAsync.GetFloorDetailAsync;
import com.dorsazo.app.PostAsync.GetFloorInfoAsync;
import com.dorsazo.app.PostAsync.SearchFloorBrandAsync;
import com.dorsazo.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FloorInfoFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;
    private TextView tv_floor_info;
    private WebView webView;
    /**
     * htmlNeedsData holds the body from GetFloorInfoAsync that is fed to the floor-info page;
     * floorDetailString holds the latest detail response fed to the floor-detail page, and its
     * empty start value becomes ChungYoInit('') if that page finishes before any fetch.
     */
    private String htmlNeedsData,floorDetailString="";
    /**
     * Both are null until onViewCreated reads them from string resources, and loads triggered
     * before then receive null.
     */
    private String floorDetailUrl,floorInfoUrl;
    /**
     * volatile keeps writes visible across the worker and UI threads. The two detail flags record
     * how deep the WebView is so the back-key handling can clear one level per step. addOrNot
     * decides whether the next favorite tag is added or deleted and flips after each request,
     * whatever the tag.
     */
    private volatile boolean isInDetailOrNot = false, inInnerDetailOrNot = false,addOrNot=true;
    /**
     * Each of the three loading dialogs belongs to one branch of onPageFinished. Each is created
     * only while its field is null and is never reset, so after the first use a later page finish
     * only dismisses the old dialog again.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog progressDialog1;
    private ProgressDialog progressDialog2;
    /**
     * Alternates on every back-key message, so webViewGoBack steps back on the first message,
     * skips the second, steps back on the third, and so on.
     */
    private boolean back = false;
    /**
     * Guard for the one-shot worker in initWebView; onStop clears it and the worker clears it
     * after its attempt.
     */
    private boolean isFragmentNotStop = true;

    //线程通信 处理连接中断等UI
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // While the side menu view is showing, the back key only hides it after 50 ms
                    // and the WebView stays on its page.
                    if (ViewControl.rbmView != null && ViewControl.rbmView.isMenuShowing()) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewControl.rbmView.hideMenu();
                            }
                        }, 50);
                    } else {
                        // Otherwise the WebView steps back, and if a detail page was open the
                        // floor-info title is restored and one level is cleared: the inner flag if
                        // set, else the outer one. With both flags true, the first message clears
                        // inner and the next clears outer.
                        webViewGoBack();
                        if (isInDetailOrNot) {
                            if (!inInnerDetailOrNot) {
                                ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_floor_info));
                                isInDetailOrNot = false;
                            } else {
                                ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_floor_info));
                                inInnerDetailOrNot = false;
                            }
                        }
                    }
                    break;
                case 2:
                    //处理Url指定跳转
                    String url = (String) msg.obj;
                    doThingWithReturnUrl(url);
                    break;

                // Used when the floor fetch returned null or empty: the WebView is hidden and the
                // fallback text view shown, with each change made only if the view is not already
                // in that state.
                case 3:
                    if (webView != null && webView.getVisibility() != View.GONE) {
                        webView.setVisibility(View.GONE);
                    }
                    if (tv_floor_info != null && tv_floor_info.getVisibility() != View.VISIBLE) {
                        tv_floor_info.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    //处理Url指定跳转
    private void doThingWithReturnUrl(String returnUrl) {
        // Dispatches on substrings in the order written, so a URL containing several markers takes
        // the first matching branch, and a URL matching none and lacking "http" is ignored. Index
        // or split failures fall into the generic catch and are only printed.
        try {
            // Expected form is "<key>=<encoded url>&<flag>". Example: "x=a%2520b&floor_detail"
            // gives items[0] "x=a%2520b", items2[1] "a%2520b" and flag "floor_detail".
            if (returnUrl.contains("redirectApi_2-19")) {
                String[] items = returnUrl.split("&");
                String floorInfo = items[0];
                final String isInterfaceShopInfo2 = items[1];

                String[] items2 = floorInfo.split("=");
                String floorInfoUrl = items2[1];

                // Decoded twice because the value is doubly percent-encoded: "a%2520b" becomes
                // "a%20b" and then "a b".
                final String floorInfoUrlUTF8 = URLDecoder.decode(
                        URLDecoder.decode(floorInfoUrl, "utf-8"), "utf-8");

                if (mContext == null)
                    return;
                final String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                if (mContext == null)
                    return;
                // Captured in a local so the worker still holds a context if onDestroy clears
                // mContext while the request runs.
                final Context context = mContext;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // execute().get() blocks until the task's result is ready, which is
                            // why the call runs on its own thread rather than the UI thread.
                            final String detail = new GetFloorDetailAsync(context, cardNumber, floorInfoUrlUTF8).execute().get();
                            if (mActivity == null)
                                return;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The response is stored whatever the flag says, but the
                                    // detail page loads only when the flag contains "floor_detail"
                                    // and the response is non-empty; onPageFinished later injects
                                    // floorDetailString into that page.
                                    floorDetailString = detail;
                                    if (isInterfaceShopInfo2.contains("floor_detail")) {
                                        if (floorDetailString != null && !floorDetailString.equals("")) {
                                            isInDetailOrNot = true;
                                            if (webView == null)
                                                return;
                                            webView.loadUrl(floorDetailUrl);
                                        }
                                    }
                                }
                            });
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else if (returnUrl.contains("getFavoriteItemTag")) {
                String url = returnUrl;
                // Only the text between the first and second '=' is taken as the tag, then decoded
                // twice like the floor URL above.
                String[] items1 = url.split("=");

                String getFavoriteItemTag = items1[1];
                String getFavoriteItemTagUTF8 = URLDecoder.decode(
                        URLDecoder.decode(getFavoriteItemTag, "utf-8"), "utf-8");

                if (mContext == null)
                    return;
                String memberIdNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                // Add and delete alternate on successive tags: the first tag is added, the next
                // deleted, then added again. The favorite button's click listener is cleared
                // before each request.
                if (addOrNot) {
                    ViewControl.bt_main_menu_favorite.setOnClickListener(null);
                    if (mContext == null)
                        return;
                    new AddMyFavoriteBrandsAsync(mContext, memberCardNumber, memberIdNumber, memberLoginPw, getFavoriteItemTagUTF8).execute();
                    addOrNot = false;

                } else {
                    ViewControl.bt_main_menu_favorite.setOnClickListener(null);
                    if (mContext == null)
                        return;
                    new DeleteMyFavoriteBrandsAsync(mContext, memberCardNumber, memberIdNumber, memberLoginPw, getFavoriteItemTagUTF8).execute();
                    addOrNot = true;
                }

            } else if (returnUrl.contains("searchFloorBrand")) {
                String url = returnUrl;
                // The keyword is decoded once; the search result is handed back to the page's
                // UpdateSearchResult as an escaped single-quoted literal, and an empty or null
                // result leaves the page untouched.
                String[] items2 = url.split("=");
                String keyword = items2[1];
                final String keywordUTF8 = URLDecoder.decode(keyword, "utf-8");

                final Context context = mContext;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String jsonString = new SearchFloorBrandAsync(context, keywordUTF8).execute().get();
                            if (mActivity == null)
                                return;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (jsonString != null && !jsonString.equals("")) {
                                        String query = String.format("UpdateSearchResult('%s')", escapeForJsString(jsonString));
                                        if (webView == null)
                                            return;
                                        webView.evaluateJavascript(query, null);
                                    }
                                }
                            });
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else if (returnUrl.contains("http") || returnUrl.contains("https")) {
                // Any other URL containing "http" is loaded in this same WebView, which is also
                // where shouldOverrideUrlLoading sends https links.
                if (webView == null)
                    return;
                webView.loadUrl(returnUrl);

            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //将字符串转义为JS单引号字符串字面量内容
    public static String escapeForJsString(String value) {
        if (value == null)
            return "null";
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    //WebView配置和监听
    public class MyWebViewClient extends WebViewClient {

        /**
         * Private, so only this fragment creates the client, in onCreateView.
         */
        private MyWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, final String url) {
            // For floor-info pages a loading dialog shows, and 2000 ms later it is dismissed and
            // htmlNeedsData is passed to ChungYoInit. If the URL also has a "#page-" fragment, the
            // title switches to brand info and getInitFavoriteStatus runs after 1200 ms, so it
            // fires before the 2000 ms init call.
            if (url.contains("floor_info")) {
                if (mContext == null)
                    return;
                //Loading对话框
                if (progressDialog == null && !(((Activity) mContext).isFinishing()) ) {
                    progressDialog = ViewControl.setLoadingDialog(mContext);
                }
                if (webView == null)
                    return;
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        String htmlInitValue = String.format("ChungYoInit('%s')", escapeForJsString(htmlNeedsData));
                        if (webView == null)
                            return;
                        webView.evaluateJavascript(htmlInitValue, null);
                    }
                }, 2000);

                if (url.contains("#page-")) {
                    if (mContext == null)
                        return;
                    ViewControl.setPageName_id(mContext, R.string.page_brand_info);

                    //Loading对话框
                    if (progressDialog1 == null && !(((Activity) mContext).isFinishing()) ) {
                        progressDialog1 = ViewControl.setLoadingDialog(mContext);
                    }
                    if (webView == null)
                        return;
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog1 != null) {
                                progressDialog1.dismiss();
                            }
                            if (webView == null)
                                return;
                            webView.evaluateJavascript("getInitFavoriteStatus()", null);
                        }
                    }, 1200);
                }

            } else if (url.contains("floor_detail")) {
                // A "#page" fragment marks the inner detail level, which sets inInnerDetailOrNot
                // so the back key clears it first.
                if (url.contains("#page")) {
                    inInnerDetailOrNot = true;
                    if (mContext == null)
                        return;
                    ViewControl.setPageName_id(mContext, R.string.page_brand_info);

                    //Loading对话框
                    if (progressDialog1 == null && !((Activity) mContext).isFinishing()) {
                        progressDialog1 = ViewControl.setLoadingDialog(mContext);
                    }
                    if (webView == null)
                        return;
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog1 != null) {
                                progressDialog1.dismiss();
                            }
                            if (webView == null)
                                return;
                            webView.evaluateJavascript("getInitFavoriteStatus()", null);
                        }
                    }, 1200);

                } else {
                    // Plain detail page: 1200 ms after load the stored floorDetailString is passed
                    // to ChungYoInit.
                    if (mContext == null)
                        return;
                    //Loading对话框
                    if (progressDialog2 == null && !(((Activity) mContext).isFinishing()) ) {
                        progressDialog2 = ViewControl.setLoadingDialog(mContext);
                    }
                    if (webView == null)
                        return;
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog2 != null) {
                                progressDialog2.dismiss();
                            }
                            String htmlInitValue = String.format("ChungYoInit('%s')", escapeForJsString(floorDetailString));
                            if (webView == null)
                                return;
                            webView.evaluateJavascript(htmlInitValue, null);
                        }
                    }, 1200);
                }
            }
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String errorDescription, String failingUrl) {
            super.onReceivedError(view, errorCode, errorDescription, failingUrl);

            Log.d("###", "Oh no! " + errorDescription);
            Log.d("###", "errorCode = " + errorCode);

            // This error code pops the back stack and then still reaches the range check below.
            if (errorCode == -10){
                GlobalData.fm.popBackStack();
            }

            // Codes outside 100 to 399 stop loading and show the fallback text. Example: -2 or 404
            // triggers it, 200 does not.
            if (errorCode >= 400 || errorCode < 100) {
                view.stopLoading();
                if (webView != null && webView.getVisibility() != View.GONE) {
                    webView.setVisibility(View.GONE);
                }
                if (tv_floor_info != null && tv_floor_info.getVisibility() != View.VISIBLE) {
                    tv_floor_info.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            Intent intent;
            // Plain http links open in an external viewer only after the user confirms in the
            // dialog; the WebView stays where it is.
            if (url.contains("http://")) {
                if (mContext == null)
                    return false;
                new AlertDialog.Builder(mContext).setTitle("提醒").setMessage("即將為您轉跳網頁, 請問是否確認轉跳?").setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (mContext == null)
                            return;
                        mContext.startActivity(intent);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

            } else if (url.contains("jumpToSidebarPage")) {
                // The text after the first '=' is the page number; only "2" switches to
                // FoodFragment and other values are consumed with no action.
                String pageNumber = url.split("=")[1];
                if (pageNumber.equals("2")) {
                    changeFragment(new FoodFragment(), null);
                }

            } else if (url.startsWith("tel:")) {
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                if (mContext == null)
                    return false;
                mContext.startActivity(intent);

            } else if (url.contains("shareToFB")) {
                String encodedURL = url.split("=")[1];
                try {
                    encodedURL = URLDecoder.decode(encodedURL, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The page sends this marker when it has no URL to share, which leads to the
                // failure dialog instead.
                String urlNotFound = "urlNotFound";
                if (!encodedURL.contains(urlNotFound)) {
                    String[] temps2 = encodedURL.split("u=")[1].split("=");
                    String fbURL = temps2[0];
                    String contnet = temps2[1];

                    try {
                        fbURL = URLDecoder.decode(fbURL, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    fbURL = fbURL.replace("php&t", "php?");
                    String shareURL = fbURL + contnet;

                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareURL);

                    // See if official Facebook app is found
                    boolean facebookAppFound = false;
                    if (mActivity == null)
                        return false;
                    List<ResolveInfo> matches = mActivity.getPackageManager().queryIntentActivities(intent, 0);
                    for (ResolveInfo info : matches) {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                            intent.setPackage(info.activityInfo.packageName);
                            facebookAppFound = true;
                            break;
                        }
                    }

                    // Fall to browser if not installed.
                    if (!facebookAppFound) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(encodedURL));
                    }
                    if (mContext == null)
                        return false;
                    mContext.startActivity(intent);
                } else {
                    if (mContext == null)
                        return false;
                    String no = mContext.getResources().getString(R.string.text_failed);
                    String not_found = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, no, not_found);
                }

            } else if (url.contains("shareToLINE")) {
                String encodedURL = url.split("=")[1];
                try {
                    encodedURL = URLDecoder.decode(encodedURL, "utf-8");
                    encodedURL = URLDecoder.decode(encodedURL, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String encodedURLReplace = encodedURL.replace(" || ", "?");

                String urlNotFound = "urlNotFound";
                if (!encodedURLReplace.contains(urlNotFound)) {
                    String[] temps2 = encodedURLReplace.split("/\\?");
                    String shareURL = temps2[1];

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareURL);

                    //Override share intent with LINE intent if found
                    if (mActivity == null)
                        return false;
                    // The share intent is pinned to the first match for the checked package
                    // prefix; with none it stays open to any handler of plain text.
                    List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
                    for (ResolveInfo info : resInfo) {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("jp.naver.line.android")) {
                            shareIntent.setPackage(info.activityInfo.packageName);
                            break;
                        }
                    }
                    if (mContext == null)
                        return false;
                    mContext.startActivity(shareIntent);
                } else {
                    if (mContext == null)
                        return false;
                    String no = mContext.getResources().getString(R.string.text_failed);
                    String not_found = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, no, not_found);
                }
            } else if(url.contains("mailto")){
                // The text after ":?" is decoded once and split on '&' into subject and body by
                // stripping their keys. Example: "mailto:?subject=Hi&body=<b>x</b>" gives subject
                // "Hi" and body "x" rendered from HTML.
                String encodedURL = url.split(":\\?")[1];
                try {
                    encodedURL = URLDecoder.decode(encodedURL, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String urlNotFound = "urlNotFound";
                if (!encodedURL.contains(urlNotFound)) {
                    String[] temps2 = encodedURL.split("&");
                    String subject = temps2[0].replace("subject=","");
                    String body = temps2[1].replace("body=","");

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT,  Html.fromHtml(body));
                    intent.setType("message/rfc822");
                    if (mContext == null)
                        return false;
                    mContext.startActivity(Intent.createChooser(intent, "Share to Email..."));
                } else {
                    if (mContext == null)
                        return false;
                    String no = mContext.getResources().getString(R.string.text_failed);
                    String not_found = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, no, not_found);
                }

            } else {
                //将url传递到主线程里处理
                Message msg = handler.obtainMessage(2, url);
                handler.sendMessage(msg);
            }
            return true;
        }
    }

    //WebViewChrome配置和监听
    public class MyWebChromeClient extends WebChromeClient {

        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Activity progress runs from 0 to 10000, so the WebView's 0 to 100 is scaled by 100:
            // 50 becomes 5000.
            if (mActivity != null) {
                mActivity.setProgress(newProgress * 100);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A title with either not-found text stops loading and shows the fallback text, the
            // same handling as the error range in onReceivedError.
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用")) {
                view.stopLoading();
                if (webView != null && webView.getVisibility() != View.GONE) {
                    webView.setVisibility(View.GONE);
                }
                if (tv_floor_info != null && tv_floor_info.getVisibility() != View.VISIBLE) {
                    tv_floor_info.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    //异步请求楼层数据, 成功后在主线程加载页面
    private void initWebView() {
        // Set before the worker starts so a fetch begun right after onStop still runs once.
        isFragmentNotStop = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFragmentNotStop) {
                    try {
                        // Blocks the worker until the floor data arrives; the page loads only with
                        // non-empty data, so ChungYoInit never gets data from a failed fetch.
                        String bodyString = new GetFloorInfoAsync(mContext).execute().get();
                        htmlNeedsData = bodyString;
                        if (htmlNeedsData != null && !htmlNeedsData.equals("")) {
                            if (mActivity == null)
                                return;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (webView == null)
                                        return;
                                    webView.loadUrl(floorInfoUrl);
                                }
                            });
                        } else {
                            //如果拿不到数据直接显示提示文字
                            handler.sendEmptyMessage(3);
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                    // Cleared after one attempt, success or not, except when the early return
                    // above skips it.
                    isFragmentNotStop = false;
                }
            }
        }).start();
    }

    //WebView返回上页
    private void webViewGoBack() {
        // Steps back only on every other call, so two back messages give one goBack.
        if (!back) {
            if (webView == null)
                return;
            webView.goBack();
            back = true;
        } else {
            back = false;
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root parameters are not applied against a
        // container.
        View view = inflater.inflate(R.layout.fragment_floor_info, null);
        tv_floor_info = (TextView) view.findViewById(R.id.tv_floor_info);
        webView = (WebView) view.findViewById(R.id.wv_floor_info);

        // JavaScript must be on for the evaluateJavascript calls that pass data and status
        // requests into the page.
        webView.getSettings().setJavaScriptEnabled(true);  //启用JS在webview里运行
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL); //SMALLER,NORMAL,LARGER,LARGEST
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        //Webview本地返回
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is taken over only while the WebView has history; otherwise false passes
                // the key on. The event action is not checked, so a press can send message 1 for
                // both key down and key up, and the back flag lets only one of the pair step back.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())   //表示按返回键
                {
                    handler.sendEmptyMessage(1);
                    return true;    //已处理
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //onDestroy时释放引用
        mContext = null;
        mActivity = null;
        tv_floor_info = null;
        webView = null;
        htmlNeedsData = null;
        floorDetailString = null;
        floorDetailUrl = null;
        floorInfoUrl = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the context references if missing and re-arms the worker guard.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
        isFragmentNotStop = true;

    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses any open loading dialogs; the fields keep their dialogs, so later finishes
        // reuse and dismiss them instead of creating new ones.
        isFragmentNotStop = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (progressDialog1 != null) {
            progressDialog1.dismiss();
        }
        if (progressDialog2 != null) {
            progressDialog2.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // Needs mContext non-null here, which the two lines above supply from getContext().
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_floor_info));

        // Both URLs must be read before initWebView, because its UI step loads floorInfoUrl and
        // the detail fetch later loads floorDetailUrl.
        floorDetailUrl = mContext.getResources().getString(R.string.url_floor_detail);
        floorInfoUrl = mContext.getResources().getString(R.string.url_floor_info);

        // With no connection, a non-cancelable dialog is shown whose only button pops the back
        // stack, so the floor page is never loaded.
        if (CheckUtils.checkInternetConnection(mContext)) {
            initWebView();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }
    }

}
