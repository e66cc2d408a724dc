/*
 * Shows a restaurant menu in a WebView, using the URL passed in the fragment arguments. The
 * WebView is set up when the view is created, and the page is loaded in onViewCreated only when a
 * network connection is present. If the URL is null or empty, an app-data request runs first, and
 * the load happens only when that request returns the string "00" and the WebView still exists.
 * With no network, a dialog that cannot be cancelled pops the page off the back stack.
 */
package com.dorsazo.app.PageFragmentRestaurant;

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
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;

/**
 * 餐廳菜單圖片頁面
 */
public class RestaurantMenuImageFragment extends BaseFragment {
    private String menuURL;
    private WebView webView;
    private Context mContext;
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewKit = inflater.inflate(R.layout.fragment_restaurant_menu_image, null);
        if(getArguments() != null){
            // The URL is stored as a Serializable under the menu key; if there are no arguments at
            // all, no view is returned.
            menuURL = (String) getArguments().getSerializable("RestaurantMenuURLBundle");
        }else{
            return null;
        }
        webView = (WebView) viewKit.findViewById(R.id.wv_restaurant_menu_image);
        webView.getSettings().setJavaScriptEnabled(true); //是否可以執行JS (bool)
        // Combined with the wide viewport setting below, this scales the page to fit the screen
        // width.
        webView.getSettings().setLoadWithOverviewMode(true); //設置整個網頁加載到WebView中，縮小到適合屏幕內
        webView.getSettings().setUseWideViewPort(true); //是否啟用看板模式 (bool)
        webView.setWebViewClient(new WebViewClient()); //可以攔截URL (set WebViewClient)
        webView.setWebChromeClient(new WebChromeClient()); //可以彈出視窗 (set chromeClient)
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //JavaScript 可以彈出視窗 (bool)
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true); //是否啟用內建縮放功能 (bool)
        webView.getSettings().setDisplayZoomControls(false); //是否啟用縮放功能的UI (bool)
        //不允許檔案網址跨來源存取
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);

        return viewKit;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        // Clearing the WebView lets the pending app-data callback see null and skip loading on a
        // destroyed page.
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null){mContext = getContext();}
        if(mActivity == null){mActivity = getActivity();}
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null){mContext = getContext();}
        if(mActivity == null){mActivity = getActivity();}

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_menu));
        if(CheckUtils.checkInternetConnection(mContext)) {
            // A null or empty URL takes the app-data path; otherwise the URL from the arguments is
            // loaded directly.
            if(menuURL != null && !menuURL.equals("")){
                webView.loadUrl(menuURL);
            } else{
                new GetAppDataAsync(mContext, false) {
                    @Override
                    protected void onPostExecute(Object appEnable) {
                        if(appEnable != null && appEnable.equals("00") && webView != null) {
                            webView.loadUrl(menuURL);
                        }
                    }
                }.execute();
            }
        } else {
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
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
