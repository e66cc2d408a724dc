/*
 * Shows a news item's web page in a WebView after an online login step performed by
 * LoginECByToken. onViewCreated checks the network. On success, a worker thread reads the NewsItem
 * from the arguments and takes its URL from getT556207, falling back to a fixed search page. It
 * then hands the WebView and URL to LoginECByToken on the UI thread. Pages that open new windows
 * get a child WebView stacked on the main one and removed when the page closes it, and
 * WebViewClientForLine routes share links to other apps and office documents to an online viewer.
 */
package com.dorsazo.app.PageFragmentNews;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.LoginECByToken;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

import java.net.URISyntaxException;

public class NewsDetailWebFragment extends BaseFragment{
    private Context mContext = null;
    private Activity mActivity = null;

    private WebView webView;

    /**
     * True after onResume and false after onStop. The worker thread also sets it false once it has
     * run, so one started thread performs the login step only once.
     */
    private boolean isFragmentNotStop = true;   //Thread停止的依據

    public NewsDetailWebFragment() {

    }

    /***************************************************************
     * Thread - 讀取News內容
     ***************************************************************/
    private void loadingNewsDetail() {
        final Thread loadingNewsDetailThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //Fragment through onStop()時停Thread
                if (isFragmentNotStop) {
                    try {
                        // With no arguments there is no item and no URL, so nothing is loaded.
                        if (getArguments() == null)
                            return;
                        NewsItem newsItem = (NewsItem) getArguments().getSerializable("NewsItemBundle");
                        // Used only when the item carries no URL; any non-null value from
                        // getT556207 replaces it, including an empty one.
                        String URL = "https://www.google.com.tw/webhp?hl=zh-TW&tab=ow";
                        if (newsItem.getT556207() != null)
                            URL = newsItem.getT556207();    //取得網頁Url
                        newsItem.getT556208();
                        newsItem.getT5562();

                        //取得完資料後
                        if (mActivity == null)
                            return;
                        // Copied into an effectively final local so the UI-thread Runnable can
                        // capture it, because URL is assigned more than once above.
                        String finalURL = URL;
                        //run in UI Thread
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // webView is nulled in onDestroy; this check stops the login step
                                // from running against a destroyed page.
                                if (webView == null)
                                    return;
                                if (mContext == null)
                                    mContext = getContext();

                                //進行線上登入動作
                                final LoginECByToken loginECByToken = new LoginECByToken(mContext, webView, finalURL);
                                // LoginECByToken receives the context, the WebView and the target
                                // URL, and loading the page is left to it.
                                loginECByToken.LoginECByToken();
                            }
                        });
                    } catch (Exception e) {
                        // Errors from reading the arguments or posting to the UI thread are only
                        // printed.
                        e.printStackTrace();
                    }
                    //線上登入的Thread停止
                    isFragmentNotStop = false;
                }
            }
        });
        loadingNewsDetailThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_news_detail_web, null);
        webView = root.findViewById(R.id.wv_news_detail);
        // Same base settings as the other web pages: JavaScript is on and the page is fitted to
        // the view width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // setWebViewClient keeps only the last client set, so WebViewClientForLine, not the plain
        // client above, decides how URLs are loaded.
        webView.setWebViewClient(new WebViewClientForLine());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        //新增多數functions
        //支援多點觸控
        webView.getSettings().setBuiltInZoomControls(true);
        //隱藏webview縮放比例
        webView.getSettings().setDisplayZoomControls(false);
        //设置可访问文件
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        //启动DOM
        webView.getSettings().setDomStorageEnabled(true);
        //启动多窗口
        webView.getSettings().setSupportMultipleWindows(true);
        // This chrome client likewise replaces the plain one set earlier. With
        // setSupportMultipleWindows(true) above, a page's request for a new window reaches
        // onCreateWindow instead of loading in place.
        webView.setWebChromeClient(new WebChromeClient(){
             @Override
          public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Scrolls the parent to its origin so that the child added next appears at the
                // top-left of the visible page.
                view.scrollTo(0, 0);//再新增視窗之前，網頁給原點
                //複現網頁
                final WebView childWebView = new WebView(getContext());
                //新增更多functions
                //启动js
                childWebView.getSettings().setJavaScriptEnabled(true);
                childWebView.getSettings().setSupportZoom(true);
                childWebView.getSettings().setBuiltInZoomControls(true);
                childWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                // The child also allows multiple windows, but its own chrome client below
                // overrides only onCloseWindow.
                childWebView.getSettings().setSupportMultipleWindows(true);
                //将新开启的页面放置于主页面
                view.addView(childWebView);
                //将当前的WebView交给父WebView进行转发
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                // The child is handed back through the transport carried in resultMsg, and sending
                // the message completes the new-window request so the child can start loading.
                transport.setWebView(childWebView);
                resultMsg.sendToTarget();
                //複現網頁的連線處理
                childWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        //Google帳號與付款頁面直接在此視窗載入
                        if(url.contains("accounts.google.com") || url.contains("pay.google.com") ||url.contains("accounts.youtube.com")) {
                            // Google account and payment addresses are loaded in the child itself,
                            // and returning true stops the default handling; returning false for
                            // any other URL lets the child load it normally.
                            view.loadUrl(url);
                            return true;
                        }
                        return false;
                    }
                });
                //複現網頁的主題處理
                childWebView.setWebChromeClient(new WebChromeClient() {
                    //關閉新增網頁時
                    @Override
                    public void onCloseWindow(WebView window) {
                        super.onCloseWindow(window);
                        //關閉時移除
                        if(childWebView != null) {
                            // When the page in the child closes its window, the child is removed
                            // from the main webView and destroyed.
                            webView.removeView(childWebView);
                            childWebView.destroy();
                        }
                    }
                });
                // Returning true tells WebView that a new window was supplied.
                return true;
            }
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }
        });
        // On Lollipop and later, compatibility mode lets an HTTPS page load some HTTP content
        // instead of blocking all of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView = null;
        mActivity = null;
        mContext = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        ViewControl.isInNewsDetail = true;
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewControl.isInNewsDetail = false;
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //init object and variable
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        if (CheckUtils.checkInternetConnection(mContext)) {
            //Thread - 讀取News內容
            loadingNewsDetail();
        } else {
            // Without a connection, a non-cancelable dialog replaces loading; its only button pops
            // GlobalData.fm's back stack.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //回上一頁
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    //分享連結交由外部App開啟，文件檔案透過線上檢視器開啟
    public class WebViewClientForLine extends WebViewClient {
        /**
         * Private constructor, so instances are created only from within this fragment.
         */
        private WebViewClientForLine() {}

        /**
         * Returning true means this method has handled the URL and WebView will not load it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //當偵測出為下列webView連結時，啟動outter app進行開啟(分享功能)
            if (url.contains("line.naver.jp") ||
                    url.contains("www.facebook.com/share") ||
                    url.contains("line.me/share") ||
                    url.contains("mailto:") || url.contains("intent://") ||
                    url.contains("line://") || url.contains("fb://")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (intent != null) {
                    //僅允許可由瀏覽器開啟的外部App，不指定元件
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // With BROWSABLE added and the component and selector cleared, the intent
                    // resolves only to activities that accept browsable links, not to a component
                    // named inside the link.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        // Started from the fragment; if no app can handle the link, the exception
                        // is printed and the page stays as it is.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            } else if (url.contains(".doc") || url.contains(".docx") || url.contains(".ppt") || url.contains(".pptx")
                    || url.contains(".xls") || url.contains(".xlsx")) {
                //文件檔案透過Google Docs檢視器開啟
                view.loadUrl("https://docs.google.com/viewer?url=" + Uri.encode(url));
                // Matching is by substring anywhere in the URL. Uri.encode escapes characters such
                // as ':' and '/' so the whole document address fits in the viewer's url parameter.
                return true;
            }
            // Any other link is loaded directly into the same view.
            view.loadUrl(url);
            return false;
        }
    }
}
