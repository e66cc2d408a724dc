/*
 * Shows the web page at AppData.app06 inside an embedded WebView. onCreateView sets up the
 * WebView: JavaScript on, page fitted to the view width, pinch zoom without on-screen buttons, and
 * default clients so navigation stays inside the view. onViewCreated sets the page title and, when
 * a network is available, loads the URL at once. If the URL is not known yet, it fetches app data
 * in the background and loads the URL after a successful reply. With no network, a dialog that
 * cannot be cancelled sends the user back through the shared fragment manager. onDestroy clears
 * webView, and the background callback checks that field before loading.
 */
package com.dorsazo.app.PageFragmentInvoiceCheck;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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

@SuppressWarnings("ALL")
public class InvoiceCheckFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;

    /**
     * Set in onCreateView and nulled in onDestroy; the background callback tests it because the
     * fetch can finish after the fragment is gone.
     */
    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invoice_check, null);

        webView = view.findViewById(R.id.wv_invoice_check);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Wide viewport follows the page's own viewport width, and overview mode zooms out so the
        // page's full width fits when it loads.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom is enabled while the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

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

        if(mContext == null){ mContext = getContext(); }
        if(mActivity == null){ mActivity = getActivity(); }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null){ mContext = getContext(); }
        if(mActivity == null){ mActivity = getActivity(); }

        // mContext must be non-null here; the lookup just above provides it on a fresh view.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_invoice_check));

        if(CheckUtils.checkInternetConnection(mContext)) {
            String url = AppData.app06;
            // A null or empty app06 means app data has not been loaded yet, so the fetch branch
            // runs instead.
            if(url != null && !url.equals("")) {
                webView.loadUrl(url);
            }
            else{
                // onPostExecute runs when the task finishes. Only status "00" leads to a load, and
                // app06 is read again because the fetch may have filled it.
                new GetAppDataAsync(mContext, false) {
                    @Override
                    protected void onPostExecute(Object openStatus) {
                        if(openStatus != null && openStatus.equals("00") && webView != null) {
                            webView.loadUrl(AppData.app06);
                        }
                    }
                }.execute();
            }
        }
        else{
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pops the shared fragment manager's back stack to leave this page;
                            // because the dialog cannot be cancelled, this button is its only
                            // exit.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
