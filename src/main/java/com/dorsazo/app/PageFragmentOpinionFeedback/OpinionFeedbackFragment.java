/*
 * Shows a feedback web page in a WebView and switches to a "not found" text view when the page
 * cannot be used. When the view is created and the device is online, findViews starts a background
 * thread. If AppData.app07 is empty, that thread first runs GetAppDataAsync and waits for its
 * result. It then probes the URL with an HTTP HEAD request and posts to the UI thread either a
 * page load or the switch to the fallback text. The WebView client hides the page while it loads,
 * injects script that hides some page elements, and 500 ms later calls back through the JavaScript
 * bridge to reveal the page. The probe, the error callbacks and the title check share the
 * showWebOrNot flag and the two view fields, which onDestroy nulls, so each callback checks them
 * for null first.
 */
package com.dorsazo.app.PageFragmentOpinionFeedback;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.GlobalUtils.WebViewJSUtils;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class OpinionFeedbackFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;

    private TextView tv_web_not_found;
    private WebView webView;
    private Boolean showWebOrNot = true;

    /**
     * Cleared in onStop and set again in onResume; the background thread reads it once at its
     * start.
     */
    private boolean isFragmentNotStop = true;

    /**
     * Bound to the looper of the thread that creates the fragment. Message 1 steps the WebView
     * back one page and is sent by the back-key listener. Message 404 clears showWebOrNot, so the
     * next UI check shows the fallback text instead of loading the page.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    if (webView == null)
                        return;
                    webView.goBack();
                    break;
                case 404:
                    showWebOrNot = false;
                    break;
            }
        }
    };
    /**
     * A HEAD request fetches only the status line. An IOException leaves the result at -1, and
     * callers load the page for any code except exactly 404, so both 200 and -1 lead to loadUrl.
     * The connection manager is shut down in finally, whether or not the request succeeded.
     */
    private int getRespStatus(String url) {
        int statusCode = -1;
        DefaultHttpClient client = new DefaultHttpClient();

        try {
            HttpHead httpHead = new HttpHead(url);
            HttpResponse response = client.execute(httpHead);
            StatusLine response_status = response.getStatusLine();
            statusCode = response_status.getStatusCode();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return statusCode;
    }

    private void findViews() {
        // Read once, before the thread starts. If it is empty, the app data is fetched and
        // AppData.app07 is read again afterwards as url1.
        final String url = AppData.app07;


        // Runs off the main thread because both the HEAD request and the blocking get() on the
        // task would otherwise stall the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Does nothing if the fragment has already stopped by the time the thread runs.
                if (!isFragmentNotStop)
                    return;

                if (url == null || url.equals("")) {     //主動向APP站台要求資料
                    try {

                        if (mContext == null)
                            return;

                        GetAppDataAsync task = new GetAppDataAsync(mContext, false);                                  //new AsyncTask

                        // get() blocks this worker thread until the task finishes. An interruption
                        // or a failure inside the task goes to the catch below, which shows the
                        // fallback text.
                        String result = (String) task.execute().get();                                                //取得 AsyncTask 回覆結果 (任務未完成時，請等待)

                        // Only a result of "00" goes on to the probe and the load. Any other
                        // result, including null, leaves the views as they are and ends the
                        // thread.
                        if (result != null && result.equals("00")) {
                            String url1 = AppData.app07;
                            int httpStatus = getRespStatus(url1);

                            // When the handler runs on the main looper, this message is queued
                            // before the runOnUiThread task below, so the flag is cleared before
                            // showWebOrNot is read.
                            if (httpStatus == 404) {
                                handler.sendEmptyMessage(404);
                            }

                            // The activity is copied into a local, so onDestroy nulling the field
                            // after this check cannot cause a null call.
                            Activity activity = mActivity;
                            if (activity == null)
                                return;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The views are checked for null again because onDestroy may
                                    // have run while the request was in flight.
                                    if (!showWebOrNot) {
                                        if (webView != null && webView.getVisibility() != View.GONE)
                                            webView.setVisibility(View.GONE);

                                        if (tv_web_not_found != null && tv_web_not_found.getVisibility() != View.VISIBLE)
                                            tv_web_not_found.setVisibility(View.VISIBLE);
                                    } else {
                                        if (webView == null)
                                            return;

                                        webView.loadUrl(url1);
                                    }
                                }
                            });


                        }
                    } catch (InterruptedException | ExecutionException e) {
                        // A failed or interrupted fetch means there is no URL to load, so only the
                        // fallback text is shown.
                        e.printStackTrace();
                        Activity activity = mActivity;
                        if (activity == null)
                            return;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (webView != null && webView.getVisibility() != View.GONE)
                                    webView.setVisibility(View.GONE);

                                if (tv_web_not_found != null && tv_web_not_found.getVisibility() != View.VISIBLE)
                                    tv_web_not_found.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {

                    // With a known URL, the app-data fetch is skipped and the URL is probed
                    // directly.
                    int httpStatus = getRespStatus(url);

                    if (httpStatus == 404) {
                        handler.sendEmptyMessage(404);
                    }

                    Activity activity = mActivity;
                    if (activity == null)
                        return;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!showWebOrNot) {
                                if (webView != null && webView.getVisibility() != View.GONE)
                                    webView.setVisibility(View.GONE);

                                if (tv_web_not_found != null && tv_web_not_found.getVisibility() != View.VISIBLE)
                                    tv_web_not_found.setVisibility(View.VISIBLE);
                            } else {
                                if (webView == null)
                                    return;

                                webView.loadUrl(url);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public class MyWebViewClient extends WebViewClient {

        private MyWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {

            // Builds a javascript: URL that hides the elements with ids top, tit_page and footer
            // and those with class ui-input-search.
            String addCSS = WebViewJSUtils.getWVJSFunctionHead() +
                            WebViewJSUtils.getWVJSDisplayNoneById("top") +
                            WebViewJSUtils.getWVJSDisplayNoneById("tit_page") +
                            WebViewJSUtils.getWVJSDisplaystyleNoneByClassName("ui-input-search") +
                            WebViewJSUtils.getWVJSDisplayNoneById("footer") +
                            WebViewJSUtils.getWVJSFunctionBottom();

            if (webView == null)
                return;

            webView.loadUrl(addCSS);
            // The 500 ms delay gives the injected script time to run before setVisible, called
            // through the bridge named CallToAnAndroidFunction, makes the WebView visible again.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView == null)
                        return;
                    webView.loadUrl("javascript: window.CallToAnAndroidFunction.setVisible()");
                }
            },500);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            if (webView == null)
                return;

            // INVISIBLE keeps the layout space but hides the unstyled page until onPageFinished
            // reveals it.
            webView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);

            // An unsupported scheme pops this page off the shared fragment manager's back stack.
            if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                GlobalData.fm.popBackStack();
            }
            // WebViewClient error constants are negative, so errorCode < 100 catches them all. Any
            // such error stops the load and swaps in the fallback text.
            if (errorCode >= 400 || errorCode < 100){
                view.stopLoading();
                if (webView != null && webView.getVisibility() != View.GONE)
                    webView.setVisibility(View.GONE);

                if (tv_web_not_found != null && tv_web_not_found.getVisibility() != View.VISIBLE)
                    tv_web_not_found.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView, and returning true keeps the system from
            // handing it to another app.
            view.loadUrl(url);
            return true;
        }

    }

    public class MyWebChromeClient extends WebChromeClient {

        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Window progress runs from 0 to 10000, so 0–100 is scaled by 100; for example, 45
            // becomes 4500.
            if (mActivity != null)
                mActivity.setProgress(newProgress * 100);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A title containing any of these phrases, or "404", is treated as a missing page even
            // when no load error was reported.
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用") ||
                    title.contains("Not Found") || title.contains("404")) {
                view.stopLoading();
                if (webView != null && webView.getVisibility() != View.GONE)
                    webView.setVisibility(View.GONE);

                if (tv_web_not_found != null && tv_web_not_found.getVisibility() != View.VISIBLE)
                    tv_web_not_found.setVisibility(View.VISIBLE);
            }
        }
    }
    public class MyJavaScriptInterface {

        @JavascriptInterface
        public void setVisible() {

            // WebView calls bridge methods off the UI thread, so the visibility change is posted
            // to the UI thread, and webView is checked again there.
            if (mActivity != null && webView != null) {

                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (webView == null)
                            return;
                        webView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_opinion_feedback, null);

        tv_web_not_found = (TextView) v.findViewById(R.id.tv_opinion_feedback);

        webView = (WebView) v.findViewById(R.id.wv_opinion_feedback);
        // JavaScript must be on for both the injected hiding script and the setVisible callback.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        // This name must match the one used in the delayed script in onPageFinished.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "CallToAnAndroidFunction");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // While there is history, the back key is consumed. The step back is sent only on
                // ACTION_DOWN, and the matching UP event is also consumed, so neither event
                // reaches other listeners.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these fields makes pending callbacks and the worker thread see null and return
        // early.
        mContext = null;
        mActivity = null;
        tv_web_not_found = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The context and activity are filled only while still null; onViewCreated fills them the
        // same way.
        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();

        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();

        // mContext comes from getContext() just above, so this call relies on the fragment being
        // attached at this point.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_opinion));

        // When offline, a dialog that cannot be cancelled is shown instead, and its only button
        // pops this page off the back stack.
        if (CheckUtils.checkInternetConnection(mContext)) {

            findViews();
        } else {

            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }

    }
}
