/*
 * Shows a web page inside an embedded WebView, with the page's address taken from AppData.app57.
 * onCreateView inflates the layout and sets up the WebView. onViewCreated sets the page title and
 * then, when the device is online, loads the stored address at once, or fetches it first with
 * GetAppDataAsync when it is null or empty. When offline it shows a dialog that can't be
 * dismissed, whose button pops the back stack. mContext and mActivity are filled lazily in
 * onViewCreated and onResume and cleared in onDestroy.
 */
package com.dorsazo.app.PageFragmentFood;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;

/**
 * 美食WebView
 */
public class FoodInfoWebViewFragment extends BaseFragment {
    // ********** 初始 **********
    private Context mContext;
    private Activity mActivity;


    // ********** 美食相關 **********
    private WebView webView;     //美食 WebView


    // ********************
    // Fragment生命週期
    // ********************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加載layout
        View view = inflater.inflate(R.layout.fragment_food_info, null);

        // 取得UI物件
        webView = (WebView) view.findViewById(R.id.wv_food_info);
        webView.getSettings().setJavaScriptEnabled(true);// 允許JavaScript寫法
        webView.getSettings().setLoadWithOverviewMode(true);// 取得網頁實際大小
        webView.getSettings().setUseWideViewPort(true);// 符合螢幕大小
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing each
        // link to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// JS彈跳窗口
        // 縮放 browser
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on from the line above, while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);// 本地端網址不可跨來源存取
        webView.getSettings().setDomStorageEnabled(true);// 支持 html5 的 localStorage

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;

        // Clearing webView lets the async callback below detect a destroyed fragment through its
        // null check and skip loading.
        webView = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Filled here as well as in onResume because onViewCreated runs before onResume and needs
        // mContext straight away for the title and the network check.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // ********** 設定標題文字 **********
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_food));

        // ********** 呼叫 API 取得美食網址，並轉向執行美食功能 **********
        if (CheckUtils.checkInternetConnection(mContext)) {
            // A non-empty cached address is loaded directly; a null or empty value triggers a
            // fresh fetch instead.
            if (AppData.app57 != null && !AppData.app57.equals("")) {
                // ********** 網頁轉跳 **********
                webView.loadUrl(AppData.app57);

            } else {
                // onPostExecute runs on the main thread once the task returns, so the check below
                // runs after the task has finished.
                new GetAppDataAsync(mContext, false) {
                    @Override
                    protected void onPostExecute(Object result) {
                        // The page loads only when the task reports "00" and webView still exists;
                        // any other result leaves the WebView blank with no message.
                        if (result != null && result.equals("00") && webView != null) {
                            // ********** 網頁轉跳 **********
                            webView.loadUrl(AppData.app57);
                        }
                    }
                }.execute();
            }//end of if...else (AppData.app57)

        } else {
            // Because the dialog can't be cancelled, its button is the only way out, and it leaves
            // this page by popping the back stack.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();

                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

}//end of public class FoodInfoWebViewFragment extends BaseFragment
