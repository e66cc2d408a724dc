/*
 * Shows a web page in a WebView by posting a form to the address held in AppData.app69, signing in
 * with the stored card number, password and device ID. onCreateView configures the WebView.
 * onViewCreated builds the form body and takes one of three paths: post at once when the address
 * is known, run GetAppDataAsync first and post from its callback when the address is empty, or
 * show a blocking no-network dialog. The WebView and context fields are shared by these callbacks
 * and cleared in onDestroy.
 */
package com.dorsazo.app.PageFragmentLuckyNumberRedeem;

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
import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LuckyNumberRedeemFragment extends BaseFragment {

    private WebView webView;
    private Context mContext;
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lucky_number_redeem, null);

        if (mContext == null)
            mContext = getContext();

        webView = (WebView) view.findViewById(R.id.wv_lucky_number_redeem);
        // JavaScript and DOM storage are on for the page's scripts. Overview mode with a wide
        // viewport scales the page to the screen width, and built-in zoom with hidden controls
        // gives pinch zoom without on-screen buttons.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Pages loaded from file URLs get no access to other origins or to other files.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing webView here makes the null checks before postUrl skip the load when the data
        // refresh finishes after the fragment is gone.
        mContext = null;
        mActivity = null;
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

        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();


        //頁面名稱
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_lucky_number_redeem));

        //判斷本地資料 app69是否有資料
        String memberCardNum;
        String memberPw;
        String memberLoginId;
        final String data;

        memberCardNum = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        memberPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);

        memberLoginId = ConnectData.getUDID(mContext);
        // The form body is key=value pairs joined by &. Only the three stored values are encoded,
        // and the fixed fields are appended as they stand, so a card number "12 3" becomes
        // "T0200=12+3". The string is final so that the anonymous task below can capture it.
        data = "T0200=" + encodeField(memberCardNum) + "&T0232=" + encodeField(memberPw) + "&T4100=" + encodeField(memberLoginId) + "&T4200=" + "90291319" + "&T5509=" + "A";

        if (CheckUtils.checkInternetConnection(mContext)) {
            if (AppData.app69 != null && !AppData.app69.equals("")) {
                // postUrl sends these bytes as the request body; every encoded value is ASCII, so
                // the default charset used by getBytes does not change them.
                if (webView != null)
                    webView.postUrl(AppData.app69, data.getBytes());
            } else {
                //重取App資訊
                if (mContext == null)
                    return;

                // onPostExecute runs once the task finishes, so the check sees the refreshed
                // AppData.app69.
                new GetAppDataAsync(mContext, false) {
                    @Override
                    protected void onPostExecute(Object result) {
                        // Only a result of "00" loads the page; any other result leaves the
                        // WebView empty.
                        if (result != null && result.equals("00")) {
                            if (webView != null)
                                webView.postUrl(AppData.app69, data.getBytes());
                        }
                    }
                }.execute();
            }
        } else {
            //無網路 說明視窗
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The dialog cannot be cancelled, so this button is the only way out,
                            // and it leaves the page through the shared fragment manager.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /** URL-encodes one form field's value for a posted page. */
    public static String encodeField(String value) {
        // String.valueOf turns a null value into the text "null", which is then encoded and sent.
        // UTF-8 is a charset every Java platform must support, so the raw fallback below is not
        // reached in practice.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }
}
