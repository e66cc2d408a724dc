/*
 * Shows the e-wallet info page as a web page inside a WebView. onCreateView sets up the WebView.
 * onViewCreated sets the page title and then, if online, loads the URL in AppData.app37, running
 * GetAppDataAsync first when that value is missing. Offline, it shows a dialog that leads back out
 * of the page. onDestroy clears the stored Context, Activity and WebView.
 */
package com.dorsazo.app.PageFragmentEWallet;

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

public class EWalletInfoFragment  extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private WebView webView;

    public EWalletInfoFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View _layout = inflater.inflate(R.layout.fragment_ewallet_info, null);

        webView = (WebView) _layout.findViewById(R.id.wv_ewallet_info);
        // JavaScript and DOM storage are enabled so scripts on the loaded page can run and use
        // local storage, and the overview and wide-viewport settings scale the page to the screen
        // width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setDomStorageEnabled(true);

        return _layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once these are cleared, the pending async callback can find webView null, which is why
        // it checks for that before loading.
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null)
            mContext = getContext();

        if(mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null)
            mContext = getContext();

        if(mActivity == null)
            mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_ewallet_info));

        if(CheckUtils.checkInternetConnection(mContext)) {
            // A null value and an empty string both lead to fetching app data before anything is
            // loaded.
            if(AppData.app37 != null && !AppData.app37.equals("")) {
                webView.loadUrl(AppData.app37);
            } else {
                // onPostExecute runs once the task finishes, so AppData.app37 is read only
                // after the task has returned.
                new GetAppDataAsync(mContext, false) {
                    @Override
                    protected void onPostExecute(Object _result) {
                        // The page loads only when the task returns "00" and the view still
                        // exists, so any other result leaves the WebView blank.
                        if(_result!=null && _result.equals("00") && webView != null) {
                            webView.loadUrl(AppData.app37);
                        }
                    }
                }.execute();
            }
        }  else {
            // Because the dialog is not cancelable, its button is the only way to dismiss it, and
            // pressing it pops this page off the back stack through GlobalData.fm.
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
}
