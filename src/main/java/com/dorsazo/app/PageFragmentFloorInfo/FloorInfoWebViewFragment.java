/*
 * Shows a web page in a WebView whose address is read from AppData.app56. onCreateView configures
 * the WebView, and onViewCreated sets the page name and checks connectivity. When online, it loads
 * the stored address, or, if that is null or empty, first runs GetAppDataAsync and loads the
 * address once the task reports "00". When offline, it shows a dialog that cannot be cancelled,
 * whose button calls popBackStack on GlobalData.fm. mContext and mActivity are cached lazily and
 * cleared in onDestroy together with webView.
 */
package com.dorsazo.app.PageFragmentFloorInfo;

import android.annotation.SuppressLint;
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

public class FloorInfoWebViewFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private WebView webView;

    //VIEW
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_floor_info, null);

        webView = (WebView) view.findViewById(R.id.wv_floor_info);

        // Script, DOM storage and window.open support are all enabled here, so the page's
        // JavaScript can store data and open windows.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true); // zooms out to fit device width.
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // allow window.open()
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        webView.getSettings().setDomStorageEnabled(true);   // enable local Storage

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
        // Filled only when still null, so a value cached in onViewCreated is kept; onDestroy
        // resets both fields.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_floor_info));

        if(CheckUtils.checkInternetConnection(mContext)){
            // An address that is null or empty means the app data has not been fetched yet, so it
            // is requested before loading.
            if(AppData.app56 != null && !AppData.app56.equals("")){
                webView.loadUrl(AppData.app56);
            }else{
                new GetAppDataAsync(mContext, false){
                    @Override
                    protected void onPostExecute(Object workStatus){
                        // webView is rechecked because onDestroy sets it to null and the task can
                        // finish after the fragment is gone; any result other than "00" leaves the
                        // page blank.
                        if(workStatus != null && workStatus.equals("00") && webView != null){
                            webView.loadUrl(AppData.app56);
                        }
                    }
                }.execute();
            }
        }else{
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }

    }

}
