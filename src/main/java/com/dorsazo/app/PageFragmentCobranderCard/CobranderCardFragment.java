/*
 * Shows the co-brand card application page in a WebView. onCreateView configures the WebView for
 * JavaScript, a wide viewport, zoom without on-screen controls and DOM storage. onViewCreated sets
 * the page name and loads AppData.app11, or, when that address is empty, fetches app data without
 * blocking and loads the page on a "00" reply. Offline, a non-cancelable dialog pops the back
 * stack instead. The context and activity fields are filled lazily and cleared with the WebView in
 * onDestroy.
 */
package com.dorsazo.app.PageFragmentCobranderCard;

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

public class CobranderCardFragment extends BaseFragment
{
    private Activity mActivity;
    private Context mContext;
    private WebView  webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_cobrander_card, null);
        webView = (WebView) view.findViewById(R.id.wv_cobrander_card);

        // 允許WebView可以執行JS和開啟視窗
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // address to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setDomStorageEnabled(true);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // clear the reference
        mContext = null;
        mActivity = null;
        // Clearing webView makes a fetch that finishes later skip its load, since onPostExecute
        // checks it for null.
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if ((mContext == null) && (getContext() != null))
            mContext = getContext();
        if ((mActivity == null) && (getActivity() != null))
            mActivity = getActivity();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        if ((mContext == null) && (getContext() != null))
            mContext = getContext();
        if ((mActivity == null) && (getActivity() != null))
            mActivity = getActivity();

        // mContext is dereferenced right away, so it must have been set from getContext just
        // above.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_coBrander_card_apply));

        if (CheckUtils.checkInternetConnection(mContext))
        {
            // When app11 is missing, the page runs GetAppDataAsync without waiting and loads only
            // on a "00" reply, reading app11 again when the task finishes.
            if ((AppData.app11 != null) && !AppData.app11.equals(""))
            {
                webView.loadUrl(AppData.app11);
            }
            else
            {
                // Nothing waits on this task, so onViewCreated returns right after starting it and
                // the page appears only when onPostExecute runs.
                new GetAppDataAsync(mContext, false)
                {
                    @Override
                    protected void onPostExecute(Object dataResponse)
                    {
                        if((dataResponse != null) && dataResponse.equals("00") && (webView != null))
                        {
                            webView.loadUrl(AppData.app11);
                        }
                    }
                }.execute();
            }
        }
        else
        {
            (new AlertDialog.Builder(mContext)).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The dialog can't be cancelled, so pressing this button, which pops the
                    // shared back stack, is the only way off this page while offline.
                    GlobalData.fm.popBackStack();
                }
            }).setCancelable(false).show();
        }
    }
}
