/*
 * Shows the campaign page in a WebView. onCreateView configures JavaScript, zoom, DOM storage and
 * mixed content. onViewCreated sets the page title through ViewControl and loads AppData.app52.
 * WebViewClientForLine decides each navigation: share and app-scheme links are sent to other apps
 * as intents, office-document links open through the Google Docs viewer, and everything else loads
 * in the same WebView.
 */
package com.dorsazo.app.TabFragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

import java.net.URISyntaxException;

public class CampaignFragment extends BaseFragment {

    private WebView webView;
    private String ECLoginUrl,ECLoginResponseString,EcToken;
    private Context mContext;
    private Activity mActivity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campaign, null);
        webView = (WebView) view.findViewById(R.id.wv_campaign_fragment);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);  //讓內容符合載入框
        // Together with overview mode, a wide viewport zooms the page out so its full width fits
        // the view.
        webSettings.setUseWideViewPort(true);
        // This client is replaced at the next setWebViewClient call with WebViewClientForLine,
        // which is the one that handles navigation.
        webView.setWebViewClient(new WebViewClient());
        WebChromeClient client = new WebChromeClient();
        webView.setWebChromeClient(client);
        webView.setWebViewClient(new WebViewClientForLine());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);//啟用內建縮放裝置
        webView.getSettings().setDisplayZoomControls(false);//隱藏原生的縮放控制項
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //允許https頁面載入http圖片等被動內容，但不允許http腳本
        }
        // if >= Lollipop( 5.0). change webview setting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //允許https頁面載入http圖片等被動內容，但不允許http腳本
        }
        return view;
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
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_campaign));
        // The URL is loaded here rather than in onCreateView, after the view and the context have
        // both been obtained.
        webView.loadUrl(AppData.app52);
    }

    public class WebViewClientForLine extends WebViewClient{
        private WebViewClientForLine() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            if (url.contains("line.naver.jp") || url.contains("www.facebook.com/share") || url.contains("line.me/share") || url.contains("mailto:") || url.contains("intent://") || url.contains("line://") || url.contains("fb://")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url,0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // With the explicit component and selector cleared and the BROWSABLE category
                    // added, the intent resolves only through its action and data.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // True is returned even when parsing failed or no app handled the intent, so the
                // WebView never loads these links itself.
                return true;
            }else if (url.contains(".doc") || url.contains(".docx") || url.contains(".ppt") || url.contains(".pptx") ||
                    url.contains(".xls") || url.contains(".xlsx")) {
                // For example, a link to ".../report.xlsx" loads the docs viewer with the whole
                // link URI-encoded as its url parameter.
                view.loadUrl("https://docs.google.com/viewer?url=" + Uri.encode(url));
                return true;
            }
            // Other links load in this same WebView, and returning true stops the default handling
            // from loading them a second time.
            view.loadUrl(url);
            return true;
        }
    }
}
