/*
 * Loads an event sign-up web page into a WebView with a POST request to the address in
 * AppData.app68. The request body holds the stored member credentials, name, phone number, device
 * id and two fixed fields. onCreateView logs an analytics event and sets up the WebView. If the
 * address is still empty, onViewCreated first runs GetAppDataAsync. MyWebViewClient turns links
 * containing shareToOthers into a system share sheet and loads every other link in the same
 * WebView.
 */
package com.dorsazo.app.PageFragmentEvent;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GAUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentLuckyNumberRedeem.LuckyNumberRedeemFragment;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class EventWebFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private WebView webView;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_event_web, null);

        if(mContext == null) mContext = getContext();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        // GA
        Bundle params = new Bundle();
        // params is replaced by the bundle that GAUtils returns, and that bundle goes with the
        // Event_registration event.
        params = GAUtils.GetGlobleGAData(mContext, params);
        mFirebaseAnalytics.logEvent("Event_registration", params);

        webView = (WebView) view.findViewById(R.id.wv_event_web);

        // The page needs JavaScript and DOM storage, which are set here and below.
        webView.getSettings().setJavaScriptEnabled(true);

        // These two settings fit a wide page to the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Allows pinch zoom without showing the on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Stops scripts in file URLs from reading other files or origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        // Replaces the plain client set above, so MyWebViewClient handles link navigation.
        webView.setWebViewClient(new MyWebViewClient());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the references so the destroyed fragment no longer holds the context or the view.
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null) mContext = getContext();
        if(mActivity == null) mActivity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null) mContext = getContext();

        if(mActivity == null) mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_event));

        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
        String memberUserName = SharePreferencesUtility.getMemberUsername(mContext, SharedFunctions.mMemberUsername);
        String memberPhoneNumebr = SharePreferencesUtility.getMemberPhoneNumber(mContext, SharedFunctions.mMemberPhoneNumber);

        // Form-encoded body that looks like
        // T0200=<card>&T0232=<pw>&T4200=90291319&T4100=<udid>&T5509=A&T0233=<name>&T0203=<phone>.
        // Each variable value goes through encodeField, and the T4200 and T5509 values are
        // literals.
        String postData = "T0200=" + LuckyNumberRedeemFragment.encodeField(memberCardNumber)
                    + "&T0232=" + LuckyNumberRedeemFragment.encodeField(memberLoginPw) + "&T4200="
                    + "90291319" + "&T4100=" + LuckyNumberRedeemFragment.encodeField(ConnectData.getUDID(mContext))
                    + "&T5509=" + "A" + "&T0233=" + LuckyNumberRedeemFragment.encodeField(memberUserName)
                    + "&T0203=" + LuckyNumberRedeemFragment.encodeField(memberPhoneNumebr);

        if(CheckUtils.checkInternetConnection(mContext)){

            // If the address is already known, the page is posted at once.
            if(AppData.app68 != null && !AppData.app68.equals("")){

                if(webView != null){
                    // postUrl sends the body bytes as a form POST to the address.
                    webView.postUrl(AppData.app68, postData.getBytes());
                }

            }else{

                if(mContext == null) return;

                // Fetches app data first. onPostExecute runs on the UI thread, and only a result
                // of "00" posts to AppData.app68 as it reads then.
                new GetAppDataAsync(mContext, false){
                    @Override
                    protected void onPostExecute(Object result){
                        if(result != null && result.equals("00")){

                            // The view may have been destroyed while the request was running.
                            if(webView != null){
                                webView.postUrl(AppData.app68, postData.getBytes());
                            }
                        }
                    }
                }.execute(new String[0]);
            }
        }else{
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

    public class MyWebViewClient extends WebViewClient{

        private MyWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            String shareTxt = "";
            Intent intent;

            // Matches shareToOthers anywhere in the URL.
            if (url.contains("shareToOthers")){

                String[] flagAry = url.split("=");
                String shareTxtEncode = flagAry[1];

                try {
                    // If decoding fails, shareTxt stays empty and the share sheet opens with empty
                    // text.
                    shareTxt = URLDecoder.decode(shareTxtEncode, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, shareTxt);
                intent.setType("text/plain");

                Intent chooser = Intent.createChooser(intent, null);

                // Returning false here lets the WebView handle the URL itself.
                if(getFragmentContext() == null) return false;

                getFragmentContext().startActivity(chooser);

                // True tells the WebView not to navigate to the share link.
                return true;
            }

            // Loads the URL in this WebView instead of handing it to another app.
            view.loadUrl(url);
            return false;
        }
    }

    private Context getFragmentContext() {
        return mContext;
    }
}
