/*
 * Loads the AppData.app38 web page in a WebView, with the stored member card number added as the
 * T0200 query parameter, and shows a loading dialog while it loads. onCreateView sets up the
 * WebView like a plain web page, creates the loading dialog and installs a client that closes the
 * dialog when a page finishes loading. onViewCreated reads the card number and loads the built URL
 * at once. If app38 is still empty, it fetches app data first and loads only after a "00" reply.
 * The loading dialog is reached through the static getter and is closed in one of three ways: a
 * finished page, a failed fetch, or the offline dialog's button.
 */
package com.dorsazo.app.PageFragmentInvoiceReturn;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;

@SuppressWarnings("ALL")
public class InvoiceReturnFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;

    private WebView webView;

    /**
     * Created once while the fragment lives; a later view of the same fragment reuses the existing
     * dialog instead of making a new one.
     */
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invoice_return, null);

        webView = view.findViewById(R.id.wv_invoice_return);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // onViewCreated, which normally fills mContext, runs after this, so it is looked up here
        // for the dialog check below.
        if (mContext == null) {
            mContext = getContext();
        }

        // The cast requires the fragment's context to be an Activity; no loading dialog is made if
        // that activity is already finishing.
        if (progressDialog == null && !((Activity) mContext).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(mContext);
        }
        // Replaces the plain client set above, so this one is the active client: navigation stays
        // in the view and each finished load closes the loading dialog.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Null when no dialog was created because the activity was finishing.
                if (getProgressDialog(InvoiceReturnFragment.this) != null) {
                    getProgressDialog(InvoiceReturnFragment.this).dismiss();
                }
            }
        });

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

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_invoice_return));

        // Read before the branch so both the direct load and the background callback use the same
        // card number.
        String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

        if(CheckUtils.checkInternetConnection(mContext)) {
            String url = AppData.app38;
            if(url != null && !url.equals("")) {
                // The card number is appended without encoding; base "X" with card "123" gives
                // "X?T0200=123".
                url = AppData.app38 + "?T0200=" + cardNumber;
                webView.loadUrl(url);
            }
            else{
                new GetAppDataAsync(mContext, false) {
                    @Override
                    protected void onPostExecute(Object openStatus) {
                        if(openStatus != null && openStatus.equals("00") && webView != null) {
                            // Uses app38 as refreshed by the fetch, with the same T0200 suffix as
                            // the direct path.
                            webView.loadUrl(AppData.app38 + "?T0200=" + cardNumber);
                        } else if (progressDialog != null) {
                            // Nothing loads, so no page-finished call closes the loading dialog.
                            progressDialog.dismiss();
                        }
                    }
                }.execute();
            }
        }
        else{
            // The dialog cannot be dismissed without its button, which closes the loading dialog,
            // pops the back stack and leaves this page.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Null when the activity was finishing at view creation, so no loading
                            // dialog exists to close.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    public static ProgressDialog getProgressDialog(InvoiceReturnFragment fragment) {
        return fragment.progressDialog;
    }
}
