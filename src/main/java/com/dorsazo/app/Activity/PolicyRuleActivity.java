/*
 * Shows a policy page in a WebView from the URL in AppData.app08, first fetching app data when
 * that URL is empty. The WebView stays invisible while each page loads. When a page finishes,
 * injected JavaScript hides page elements, and after 500 ms it calls back through the
 * "CallToAnAndroidFunction" bridge to show and resize the view. A receiver registered between
 * onResume and onStop turns failed API codes into an error dialog that leaves the screen.
 */
package com.dorsazo.app.Activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.WebViewJSUtils;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.util.concurrent.ExecutionException;

public class PolicyRuleActivity extends AppCompatActivity {

    private Context mContext;
    private Activity mActivity;
    private WebView webView;
    private boolean receiversRegistered = false;

    /**
     * Code "00" is ignored. Any other code shows a dialog that cannot be cancelled, and its button
     * goes back out of this screen.
     */
    private BroadcastReceiver getErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ResponseCode = intent.getStringExtra("ApiResponseCode");
            if (ResponseCode.equals("00")) {
                //Nothing Happen
            } else {
                String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                if(errorMsg == null || errorMsg.equals("") ){
                    errorMsg = "";
                }
                errorMsg = ErrorData.buildErrorMsg(ResponseCode, errorMsg);
                new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(errorMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        })
                        .show();
            }
        }
    };

    private void findViews(Context context) {
        // 設定返回按鈕
        Button bt_back = findViewById(R.id.bt_policy_rule_back);
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView = findViewById(R.id.wv_policy_rule);
        // JavaScript must stay enabled: onPageFinished injects javascript: URLs, and the delayed
        // calls reach MyJavaScriptInterface by the name registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // This name must match the one used in the javascript: calls in onPageFinished; renaming
        // one side breaks the show and resize step.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "CallToAnAndroidFunction");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (CheckUtils.checkInternetConnection(context)) {
            // When the URL is still empty, app data is fetched first. A worker thread waits for
            // the task to finish, and the page loads only when the status is "00".
            if (AppData.app08 == null || AppData.app08.equals("")) {
                final GetAppDataAsync getAppDataAsync = new GetAppDataAsync(context, false);
                getAppDataAsync.execute();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String status = (String) getAppDataAsync.get();
                            // loadUrl must run on the UI thread. webView is checked again because
                            // the activity may have been destroyed while the task ran. Any status
                            // other than "00" leaves the page blank.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (webView != null && status != null && status.equals("00")) {
                                        webView.loadUrl(AppData.app08);
                                    }
                                }
                            });
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                webView.loadUrl(AppData.app08);
            }
        } else {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a connection the screen only offers to close; nothing is
                            // loaded.
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_rule);
        mContext = this;
        mActivity = this;
        findViews(mContext);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prevents a second registration when onResume runs again without an onStop in between;
        // onStop clears the flag.
        if (receiversRegistered) return;
        receiversRegistered = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            mContext.registerReceiver(getErrorCodeReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(getErrorCodeReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getErrorCodeReturn != null) {
            mContext.unregisterReceiver(getErrorCodeReturn);
        }
        receiversRegistered = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bridge methods and the worker thread check these fields, so callbacks that arrive
        // after destruction return without touching views.
        mContext = null;
        mActivity = null;
        webView = null;
    }

    public class MyWebViewClient extends WebViewClient {

        private MyWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same WebView, and returning true keeps the system from
            // handling the URL elsewhere.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The view is hidden on every navigation, so the unedited page is never shown. It
            // becomes visible again only through setVisible().
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            // Builds a single javascript: URL from WebViewJSUtils parts that target ids "top",
            // "tit_page" and "footer" and class "ui-input-search".
            view.loadUrl(WebViewJSUtils.getWVJSFunctionHead() +
                    WebViewJSUtils.getWVJSDisplayNoneById("top") +
                    WebViewJSUtils.getWVJSDisplayNoneById("tit_page") +
                    WebViewJSUtils.getWVJSDisplayHIDDENByClassName("ui-input-search") +
                    WebViewJSUtils.getWVJSDisplayNoneById("footer") +
                    WebViewJSUtils.getWVJSFunctionBottom());
            // The 500 ms delay leaves time for the injected script to run before the page is shown
            // and resized.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl("javascript: window.CallToAnAndroidFunction.setVisible()");
                    view.loadUrl("javascript: window.CallToAnAndroidFunction.resize()");
                }
            }, 500);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);
            // A code of -10 both triggers going back here and, being below 100, stops loading in
            // the check after it.
            if (errorCode == -10) { //不支援的網址協定(ERR_UNKNOWN_URL_SCHEME)
                onBackPressed();
            }
            if (errorCode >= 400 || errorCode < 100) {
                view.stopLoading();
            }
        }
    }

    /**
     * JavaScript calls these methods on a thread other than the UI thread, so each one posts its
     * view change through runOnUiThread.
     */
    public class MyJavaScriptInterface {

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setVisible() {
            if (mActivity == null) { return; }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) { return; }
                    webView.setVisibility(View.VISIBLE);
                }
            });
        }

        //高 = 畫面高度 - 50
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void resize() {
            if (mActivity == null) { return; }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null && mContext != null) {
                        // For example, on a 1080×1920 display the view becomes 1080×1870 pixels,
                        // placed at x 0 and y -200.
                        webView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                mContext.getResources().getDisplayMetrics().widthPixels,
                                mContext.getResources().getDisplayMetrics().heightPixels - 50,
                                0, -200));
                    }
                }
            });
        }
    }
}
