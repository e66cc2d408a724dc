/*
 * Shows a single web page in an embedded WebView, with its address taken from AppData.app59. When
 * the view is created, the page name is set and the network is checked. With a connection, the
 * page loads at once if app59 is already filled, or after GetAppDataAsync finishes if it is not.
 * Without a connection, a modal dialog sends the user back by popping GlobalData.fm's back stack.
 * Context and activity references are cached during the lifecycle and cleared in onDestroy,
 * together with the WebView.
 */
package com.dorsazo.app.PageFragmentMemberRightSinglePage;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;

public class MemberRightSinglePageFragment extends BaseFragment {
    private Activity mActivity = null;
    private Context mContext = null;
    /**
     * Set to null in onDestroy, so any callback that runs later must check it before use.
     */
    private WebView webView;

    public MemberRightSinglePageFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes are not resolved against
        // container; the fragment manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.fragment_member_right_single_page, null);
        webView = root.findViewById(R.id.wv_member_right_single_page);
        // JavaScript is enabled, and the page is fitted to the view width: wide viewport plus
        // overview mode zooms out until the page's width fits the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        //新增多數functions
        //支援多點觸控
        webView.getSettings().setBuiltInZoomControls(true);
        //隱藏webview縮放比例
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        //启动DOM
        webView.getSettings().setDomStorageEnabled(true);
        return root;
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
        // Fills the cached references only when they are empty; onViewCreated does the same, so
        // whichever runs first sets them.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //init object and variable
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // The string resource is passed to ViewControl as this page's name before any loading
        // starts.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_member_right));

        // Without a connection, a non-cancelable dialog is shown instead; its only button pops the
        // back stack of GlobalData.fm and leaves this page.
        if (CheckUtils.checkInternetConnection(mContext)) {
            // A null or empty app59 means the address is not known yet, so the app data is fetched
            // first.
            if (AppData.app59 == null || AppData.app59.equals("")) {

                // The page is loaded only when the task's result equals "00" and the WebView still
                // exists. onDestroy sets webView to null, so a result arriving after destruction
                // is ignored, and any other result leaves the WebView blank.
                new GetAppDataAsync(mContext, false) {
                    @Override
                    protected void onPostExecute(Object resultStr) {
                        if (resultStr != null && resultStr.equals("00") && webView != null)
                            webView.loadUrl(AppData.app59);
                    }
                }.execute();
            }
            else {
                webView.loadUrl(AppData.app59);
            }
        } else {
            /**沒有網路 - Dialog**/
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
}
