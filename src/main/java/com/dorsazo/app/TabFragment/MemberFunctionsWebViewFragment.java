/*
 * Shows a member-functions web page inside a WebView. onCreateView inflates the layout and
 * configures the WebView, and onViewCreated then sets the page title and loads a URL taken from
 * the second comma-separated field of AppData.app58. The context and activity references are
 * filled in on view creation or resume when null, and cleared in onDestroy.
 */
package com.dorsazo.app.TabFragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

public class MemberFunctionsWebViewFragment extends BaseFragment
{
    //宣告核心物件
    private Context mContext;
    private Activity mActivity;

    //宣告畫面物件
    private WebView webView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_member_functions_webview,null);

        /* WebView */
        webView = view.findViewById(R.id.wv_webview);
        // JavaScript and DOM storage are enabled, and the wide viewport with overview mode fits
        // the page to the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false); //隱藏縮放按鈕
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setDomStorageEnabled(true);


        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // These references are cleared here, and onViewCreated and onResume refill them when they
        // are null.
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
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_member_functions));

        /* 取出app58 組合內容 */
        String tempUrl  = "";
        if(AppData.app58.contains(","))
        {
            String[] postStrings = AppData.app58.split(",");
            if(postStrings.length >= 2 )
                tempUrl   = postStrings[1];
        }

        /* 載入連結Url */
        webView.loadUrl(tempUrl);
    }
}
