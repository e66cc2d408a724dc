/*
 * Shows a web page that is filled with member data fetched off the main thread. initWebView reads
 * the member values from shared preferences, blocks a worker thread on GetLuckyNumberDataAsync,
 * keeps the result in htmlNeedsData, and then loads the resource URL on the UI thread. Two seconds
 * after each page finishes, MyWebViewClient passes the escaped htmlNeedsData to the page's
 * ChungYoInit function. Every failure path, whether empty data, an exception, a load error or a
 * not-found title, hides the WebView and shows tv_web_not_show instead. The back key goes through
 * handler message 1.
 */
package com.dorsazo.app.PageFragmentLuckyNumber;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentFloorInfo.FloorInfoFragment;
import com.dorsazo.app.PostAsync.GetLuckyNumberDataAsync;
import com.dorsazo.app.R;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutionException;

public class LuckyNumberFragment_BAK extends BaseFragment {

    /**
     * Both are cached in onResume and onViewCreated and cleared in onDestroy, so the worker thread
     * and the delayed callbacks null-check them before use.
     */
    private Context                 mContext;
    private Activity                mActivity;
    private WebView                 webView;
    private ProgressDialog          progressDialog;
    private TextView                tv_web_not_show;
    /**
     * Written by the worker thread in initWebView and read in onPageFinished; it must be set
     * before the page loads, which holds because loadUrl is only posted after it is assigned.
     */
    private String                  htmlNeedsData;

    /**
     * Gates initWebView's worker: it is set true in onResume, false in onStop, and false again
     * when the worker ends. A second initWebView call in the same resume therefore skips the
     * fetch.
     */
    private boolean                 isFragmentNotStop = true;
    /**
     * Bound to the looper of the thread that builds the fragment, so the worker thread can post UI
     * work here: what 1 handles back navigation and what 2 shows the failure text.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // An open side menu takes priority over page history, so one back press closes
                    // it after 50 ms instead of going back a page.
                    if( ViewControl.rbmView != null && ViewControl.rbmView.isMenuShowing() ){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewControl.rbmView.hideMenu();
                            }
                        }, 50);
                    }else{
                        if(webView == null){return;}
                        webView.goBack();
                    }
                    break;

                case 2:
                    if(progressDialog != null){
                        progressDialog.dismiss();
                    }
                    if(webView != null && webView.getVisibility() != View.GONE){
                        webView.setVisibility(View.GONE);
                    }
                    if(tv_web_not_show != null && tv_web_not_show.getVisibility() != View.VISIBLE){
                        tv_web_not_show.setVisibility(View.VISIBLE);
                    }
                    break;

            }
        }
    };

    public class MyWebChromeClient extends WebChromeClient {
        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress runs 0 to 100, so newProgress 45 becomes 4500 on the activity's 0 to 10000
            // scale.
            if(mActivity != null)
                mActivity.setProgress(newProgress * 100);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Some not-found pages load without an error callback, so their title is checked
            // against an English string and a second string to switch to the fallback text.
            if(title.contains("The page cannot be found")
                    || title.contains("網頁無法使用")){
                view.stopLoading();
                if(webView != null && webView.getVisibility() != View.GONE){
                    webView.setVisibility(View.GONE);
                }
                if(tv_web_not_show != null && tv_web_not_show.getVisibility() != View.VISIBLE){
                    tv_web_not_show.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            if(webView == null)
                return;

            // The 2000 ms delay fires after every finished page, including pages reached through
            // links, so ChungYoInit is called again on each page load.
            webView
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if( progressDialog !=null )
                                progressDialog.dismiss();
                            // The data is escaped before it goes inside the single-quoted JS
                            // argument, so quotes in it cannot end the string early.
                            String evlJavaScript = String.format("ChungYoInit('%s')" , FloorInfoFragment.escapeForJsString(htmlNeedsData));
                            // Checked again because onDestroy may null webView during the
                            // two-second wait.
                            if(webView == null)
                                return;
                            webView.evaluateJavascript(evlJavaScript, null) ;
                        }
                    }, 2000);
        }//onPageFinished end

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###" ,"Oh no! " + description );
            Log.d("###", "errorCode = "+errorCode );
            // The fragment is popped for an unsupported scheme, and this code then still runs the
            // range check below.
            if(errorCode==WebViewClient.ERROR_UNSUPPORTED_SCHEME){
                GlobalData.fm.popBackStack();
            }
            // WebViewClient error codes are negative, so they also fall under < 100. For example
            // ERROR_HOST_LOOKUP (-2) hides the WebView. Values of 400 and above are treated as
            // failures too.
            if(errorCode >= HttpURLConnection.HTTP_BAD_REQUEST
                    || errorCode < 100){
                view.stopLoading();
                if(webView != null && webView.getVisibility() != View.GONE){
                    webView.setVisibility(View.GONE);
                }
                if(tv_web_not_show != null && tv_web_not_show.getVisibility() != View.VISIBLE){
                    tv_web_not_show.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same WebView, and returning true stops the system from
            // opening it elsewhere.
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_lucky_number_bak, null);

        webView = (WebView) root.findViewById(R.id.wv_lucky_number);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        /* 自適應螢幕大小  */
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        /* 字體大小設定*/
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        /* WebView內點擊連結仍留在WebView內 */
        webView.setWebViewClient(new MyWebViewClient());

        webView.setWebChromeClient(new MyWebChromeClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Both DOWN and UP are consumed so the activity does not also handle back, but
                // only DOWN posts the message, giving one step back per press. When there is no
                // history, false passes the key on.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                        handler.sendEmptyMessage(1);
                    return true;
                } else {
                    return false;
                }
            }
        });
        tv_web_not_show = (TextView) root.findViewById(R.id.tv_lucky_number);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        webView = null;
        htmlNeedsData = null;
        tv_web_not_show = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null)
            mContext = getContext();
        if(mActivity == null)
            mActivity = getActivity();
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isFragmentNotStop = false;
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null)
            mContext = getContext();
        if(mActivity == null)
            mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_lucky_number));

        // initWebView needs webView from onCreateView, which runs before this method.
        if(CheckUtils.checkInternetConnection(mContext)){
            initWebView();
            // The cast assumes the fragment's context is an Activity. The dialog is skipped if the
            // activity is finishing.
            if(progressDialog == null
                    && !((Activity)mContext).isFinishing()){
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
        }else{
            // The dialog cannot be cancelled, so its button is the only way out and it leaves this
            // page.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false);
            builder.show();
        }
    }

    private void initWebView(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(isFragmentNotStop){
                    try {
                        if(mContext == null){return;}
                        // The value read under the getMemberLoginPw key is passed as the third
                        // constructor argument, which is named member_id here.
                        String member_id =  SharePreferencesUtility.getMemberLoginPw(mContext,SharedFunctions.mMemberLoginPw);
                        String member_card_number =   SharePreferencesUtility.getMemberCardNumber(mContext,SharedFunctions.mMemberCardNumber);

                        GetLuckyNumberDataAsync get_lucky_number_data = new GetLuckyNumberDataAsync(mContext, member_card_number , member_id);
                        // Blocks this worker thread until the async task returns, which keeps the
                        // wait off the UI thread.
                        htmlNeedsData = get_lucky_number_data.execute().get();

                        // Both a null result and an empty result count as failure and show the
                        // fallback text.
                        if(htmlNeedsData != null && !htmlNeedsData.equals("")){
                            if(mActivity == null){return;}
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // mContext is read without a null check, unlike webView next
                                    // to it.
                                    String luckyNumberUrl = mContext.getResources().getString(R.string.url_lucky_number);
                                    if(webView == null){return;}
                                    webView.loadUrl(luckyNumberUrl);
                                }
                            });
                        }else{
                            handler.sendEmptyMessage(2);
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(2);
                    }catch (Exception e){
                        e.printStackTrace();
                        handler.sendEmptyMessage(2);
                    }

                    // Runs on success as well, closing the gate until the next onResume.
                    isFragmentNotStop = false;
                }
            }
        }).start();
    }
}
