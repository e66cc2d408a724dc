/*
 * Hosts a takeout page inside a WebView: onCreateView configures the view and its clients, then
 * onViewCreated hands the configured view to LoginECByToken together with AppData.app46 to start
 * the page. Pop-up windows the page requests open as child WebViews laid over the main one. Share
 * links, mail and app-scheme links go to other apps as intents, and office documents go to an
 * online viewer. The two Runnables built in the constructor wrap a blocking token fetch and a POST
 * login call; both read the context and the token and URL fields, so those must be filled before
 * either runs.
 */
package com.dorsazo.app.PageFragmentRestaurant;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.LoginECByToken;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.EcGetTokenAsync;
import com.dorsazo.app.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

public class RestaurantTakeoutFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;

    private WebView webView;

    /**
     * Fetches an EC token from the stored card number and password; get() makes the runnable block
     * until EcGetTokenAsync finishes, and any failure is swallowed.
     */
    private Runnable EcGetTokenAsyncThread;
    private Runnable mutiThread;
    /**
     * Bearer token sent by LoginToEC; ECLoginUrl is the endpoint it posts to, and
     * ECLoginResponseString keeps the body of the last 200 response.
     */
    private String EcToken;
    private String ECLoginUrl;
    private String ECLoginResponseString;

    public RestaurantTakeoutFragment() {
        EcGetTokenAsyncThread = new Runnable() {
            @Override
            public void run() {
                try {
                    String MemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext,
                            SharedFunctions.mMemberLoginPw);
                    String MemberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext,
                            SharedFunctions.mMemberCardNumber);
                    // mContext is read when the runnable runs, not when it is built, so it stays
                    // null until onResume or onViewCreated has assigned it.
                    new EcGetTokenAsync(mContext, MemberCardNumber,
                            MemberLoginPw).execute().get();
                } catch (Exception ex) {
                }
            }
        };

        // Runs LoginToEC, which does network I/O and so has to run off the main thread, because
        // Android rejects network calls on the UI thread.
        mutiThread = new Runnable() {
            @Override
            public void run() {
                LoginToEC();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_restaurant_takeout, null);
        webView = (WebView) rootView.findViewById(R.id.wv_restaurant_takeout_fragment);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Replaces the plain WebViewClient set two lines above, so only WebViewClientForLine
        // handles navigation; in the same way, the anonymous chrome client set below replaces the
        // plain one.
        webView.setWebViewClient(new WebViewClientForLine());

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Multiple-window support together with JavaScriptCanOpenWindowsAutomatically is what
        // routes the page's window.open calls to onCreateWindow below instead of navigating in
        // place.
        webView.getSettings().setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                          Message resultMsg) {

                // Scrolls the parent back to its origin before the child view is attached inside
                // it.
                view.scrollTo(0, 0);

                final WebView newWebView = new WebView(RestaurantTakeoutFragment.this.getContext());

                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.getSettings().setSupportZoom(true);
                newWebView.getSettings().setBuiltInZoomControls(true);
                newWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                newWebView.getSettings().setSupportMultipleWindows(true);
                // The child is laid over the main page as a view inside it, not opened as a new
                // screen, and stays there until onCloseWindow removes it.
                view.addView(newWebView);

                // The child must be bound to the transport before sendToTarget, because WebView
                // reads the transport when the message arrives and loads the new window's content
                // into that child.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        // Sign-in and payment hosts are loaded by the child itself and reported as
                        // handled; every other URL returns false so the child loads it normally.
                        if (url.contains("accounts.google.com") || url.contains("pay.google.com") || url.contains("accounts.youtube.com")) {

                            view.loadUrl(url);

                            return true;
                        }

                        return false;
                    }
                });

                newWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        super.onCloseWindow(window);
                        if (newWebView != null) {
                            // Removes the child from the main view held in the field, not from the
                            // window argument, which undoes the addView above.
                            webView.removeView(newWebView);
                        }
                    }
                });

                // Returning true tells WebView that a window was supplied through the transport.
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }
        });

        // setMixedContentMode exists only from API 21; compatibility mode lets an HTTPS page load
        // some HTTP subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mContext = null;
        mActivity = null;

        webView = null;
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

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant_takeout));

        // onCreateView assigns webView before this runs, and mContext was filled just above.
        new LoginECByToken(mContext, webView, AppData.app46).LoginECByToken();
    }

    /**
     * Navigation client for the main WebView that sends share links and app schemes out as intents
     * and office documents to a viewer; every match is a substring test on the whole URL.
     */
    public class WebViewClientForLine extends WebViewClient {
        private WebViewClientForLine() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.contains("line.naver.jp") || url.contains("www.facebook.com/share") || url.contains("line.me/share") || url.contains("mailto:") || url.contains("intent://") || url.contains("line://") || url.contains("fb://")) {
                Intent intent = null;

                try {
                    // A malformed URI leaves intent null, and the URL is then dropped: the method
                    // still returns true, so nothing loads.
                    intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (intent != null) {
                    // Adding BROWSABLE and clearing the component and selector means the intent is
                    // resolved by its action, data and categories rather than by an explicit
                    // target.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                }
                if (intent != null) {
                    try {
                        // When no app can handle the intent, the exception is only printed and the
                        // URL is still consumed.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            } else if (url.contains(".doc") || url.contains(".docx") || url.contains(".ppt") || url.contains(".pptx") || url.contains(".xls") || url.contains(".xlsx")) {
                view.loadUrl("https://docs.google.com/viewer?url=" + Uri.encode(url));
                return true;
            } else {
                // Loads the URL in this view and then returns false, so WebView also goes ahead
                // with its own load of it.
                view.loadUrl(url);
                return false;
            }
        }

    }

    /**
     * Posts to ECLoginUrl with EcToken in a Bearer header. On status 200 the body lines are joined
     * without separators into ECLoginResponseString; any other status or an exception leaves that
     * field as it was. The connection is disconnected in finally whenever it was opened.
     */
    private void LoginToEC() {

        String CheckUrl = ECLoginUrl;

        HttpURLConnection http = null;
        try {
            URL url = new URL(CheckUrl);
            http = (HttpURLConnection) url.openConnection();
            // Authentication
            http.setRequestMethod("POST");
            http.setRequestProperty("Authorization", "Bearer " + EcToken);

            // AddHeader
            http.setRequestProperty("Cache-Control", "no-cache");

            int status = http.getResponseCode();
            if (status == 200) {
                InputStream in = http.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuffer sb = new StringBuffer();
                String line = reader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                }
                reader.close();
                in.close();
                ECLoginResponseString = sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

}
