/*
 * Shows the online store in a WebView and signs the user in to the store through LoginECByToken,
 * which gets the WebView and AppData.app10. onCreateView configures the WebView with two handlers.
 * WebViewClientForLine passes sharing, mail and app-scheme links to other apps. A WebChromeClient
 * opens windows that scripts request as child WebViews of the main one. onViewCreated fills in the
 * context and activity, sets the page title and starts the login. Two Runnables are also held: one
 * fetches a token with EcGetTokenAsync from stored credentials, and the other posts to ECLoginUrl
 * with EcToken and keeps the response body.
 */
package com.dorsazo.app.TabFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class OnlineStoreFragment extends BaseFragment
{
    //宣告核心物件
    private Context mContext;
    private Activity mActivity;

    //宣告畫面物件
    private WebView webView;

    //宣告其他變數
    private String ECLoginUrl;
    /**
     * Holds the body of the last HTTP 200 reply read by LoginToEC; it is left unchanged on any
     * other status or error.
     */
    private String ECLoginResponseString;
    /**
     * Sent as the Bearer credential in LoginToEC's Authorization header.
     */
    private String EcToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_online_store,null);

        /* WebView */
        webView = view.findViewById(R.id.wv_online_store_fragment);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Only the last setWebViewClient call takes effect, so WebViewClientForLine replaces the
        // plain client set a few lines above.
        webView.setWebViewClient(new WebViewClientForLine());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false); //隱藏縮放按鈕
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With multiple windows supported, window.open and target=_blank requests reach
        // onCreateWindow below instead of loading in this view.
        webView.getSettings().setSupportMultipleWindows(true);


        // This client replaces the plain WebChromeClient set earlier and handles popup windows.
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onCloseWindow(WebView window)
            {
                super.onCloseWindow(window);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                view.scrollTo(0, 0);
                final WebView popupWindow;

                // The popup gets its own settings, including multiple-window support, so it can
                // open further windows of its own.
                popupWindow = new WebView(getContext());
                popupWindow.getSettings().setJavaScriptEnabled(true);
                popupWindow.getSettings().setSupportZoom(true);
                popupWindow.getSettings().setBuiltInZoomControls(true);
                popupWindow.getSettings().setPluginState(WebSettings.PluginState.ON);
                popupWindow.getSettings().setSupportMultipleWindows(true);

                view.addView(popupWindow);

                // The transport carried in resultMsg hands popupWindow to the engine, and
                // sendToTarget delivers it so the requested page loads into the popup. Returning
                // true reports that a window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupWindow);
                resultMsg.sendToTarget();
                
                popupWindow.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String string )
                    {
                        if (string.contains("accounts.google.com") || string.contains("pay.google.com") || string.contains("accounts.youtube.com"))
                        {
                            view.loadUrl(string);
                            return true;
                        }
                        else
                            return false;
                    }
                });

                popupWindow.setWebChromeClient(new WebChromeClient(){
                    @Override
                    public void onCloseWindow(WebView window)
                    {
                        super.onCloseWindow(window);
                        // When the page closes the popup, the popup is removed from the main
                        // WebView it was added to in onCreateWindow.
                        if (popupWindow != null)
                            getWebView().removeView(popupWindow);


                    }
                });

                return true;
            }

        });

        // setMixedContentMode exists only from API 21. Compatibility mode lets a secure page load
        // some insecure resources.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(mContext == null)
            mContext = getContext();

        if(mActivity == null)
            mActivity = getActivity();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        /* 取得Context和Activity實體 */
        if(mContext == null)
            mContext = getContext();
        if(mActivity == null)
            mActivity = getActivity();

        /* 設定頁面名稱 */
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_online_store));

        //用GetToken登入 EC
        LoginECByToken loginECByToken = new LoginECByToken(mContext,webView, AppData.app10);
        loginECByToken.LoginECByToken();


    }

    /**
     * Reads the stored password and card number and runs EcGetTokenAsync. get() then blocks until
     * the task finishes, so this belongs on a background thread. Any exception ends the run
     * without effect.
     */
    private Runnable EcGetTokenAsyncThread = new Runnable()
    {
        @Override
        public void run()
        {
            String memberAccount, memberPw;

            try
            {
                memberPw = SharePreferencesUtility.getMemberLoginPw(getHostContext(), SharedFunctions.mMemberLoginPw);
                memberAccount = SharePreferencesUtility.getMemberCardNumber(getHostContext(),SharedFunctions.mMemberCardNumber );

                //取得EC的Token
                EcGetTokenAsync ecGetTokenAsync = new EcGetTokenAsync(getHostContext(),memberAccount, memberPw);
                ecGetTokenAsync.execute().get();
            }
            catch (Exception ex)
            {

            }
        }
    };

    /**
     * Blocking network call, so it cannot run on the main thread; mutiThread wraps it. It POSTs to
     * ECLoginUrl with "Bearer " plus EcToken and reads the body only on HTTP 200. Lines are joined
     * with no separator, so a body "a\nb" is stored as "ab".
     */
    private void LoginToEC()
    {
        HttpURLConnection httpUrlConnection = null;
        try
        {
            httpUrlConnection = (HttpURLConnection) new URL(ECLoginUrl).openConnection();
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Authorization","Bearer " + EcToken);
            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");

            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream responseStream = httpUrlConnection.getInputStream();
                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
                String line = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = responseStreamReader.readLine()) != null)
                {
                    stringBuilder.append(line);
                }
                responseStreamReader.close();
                responseStream.close();
                ECLoginResponseString = stringBuilder.toString();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Disconnects in every case, whether the request succeeded, failed or threw.
            if(httpUrlConnection != null)
                httpUrlConnection.disconnect();

        }
    }

    /**
     * Routes share, mail and app-scheme links out of the WebView to matching apps.
     */
    public class WebViewClientForLine extends WebViewClient
    {
        private WebViewClientForLine()
        {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Intent intent = null;
            // A matching URL is parsed into an Intent and given the BROWSABLE category. Its
            // component and selector are cleared, so the target is resolved from action, data and
            // category alone, and the Intent is then started. For example, "mailto:x" parses to a
            // view Intent with that data. Returning true stops the WebView loading it.
            if (url.contains("line.naver.jp") || url.contains("www.facebook.com/share") || url.contains("line.me/share") || url.contains("mailto:") || url.contains("intent://") || url.contains("line://") || url.contains("fb://"))
            {
                try
                {
                    intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                }
                catch(URISyntaxException e)
                {
                    e.printStackTrace();
                }
                // If parsing failed, intent is still null and nothing is launched, yet true is
                // still returned so the WebView does not load the URL.
                if (intent != null)
                    startActivity(intent);
                return true;
            }
            else
            {
                // Any other URL is loaded into the same view.
                view.loadUrl(url);
                return false;
            }



        }
    }

    /**
     * Lets the popup's close callback inside the anonymous client reach the main WebView.
     */
    private WebView getWebView()
    {
        return webView;
    }
    private Context getHostContext()
    {
        return  mContext;
    }

    /**
     * Runs LoginToEC, whose blocking request needs a thread other than the main one.
     */
    private Runnable mutiThread = new Runnable()
    {
        @Override
        public void run()
        {
            LoginToEC();
        }
    };
}
