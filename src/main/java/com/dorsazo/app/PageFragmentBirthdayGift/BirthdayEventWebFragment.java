/*
 * Opens the birthday event page in a WebView by POSTing member details to the address held in
 * AppData.app68. onViewCreated reads the stored card number, password, name and phone, and adds
 * the device id from ConnectData.getUDID and fixed fields. It then joins them into a form body,
 * passing each member value and the device id through LuckyNumberRedeemFragment.encodeField. If
 * the address is empty, a GetAppDataAsync task runs first, and the POST happens in its callback on
 * a "00" result. With no network, a non-cancelable dialog pops the back stack.
 */
package com.dorsazo.app.PageFragmentBirthdayGift;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentLuckyNumberRedeem.LuckyNumberRedeemFragment;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;

public class BirthdayEventWebFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;

    /**
     * Cleared in onDestroy so the async callback skips posting after the fragment is gone.
     */
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_birthday_event_web, null);

        webView = (WebView) view.findViewById(R.id.wv_birthday_event_web);
        webView.getSettings().setJavaScriptEnabled(true);//支援 JavaScript 語法
        webView.getSettings().setLoadWithOverviewMode(true);//將圖片調整到 適合 webView的大小
        webView.getSettings().setUseWideViewPort(true);//支援 HTML 的 viewport 標籤 ，<meta name="viewport" content="width=device-width, initial-scale=1.0" />
        // A plain WebViewClient keeps navigation from the posted page inside this WebView rather
        // than handing links to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//支援 javascript的 window.open 類型的視窗
        webView.getSettings().setBuiltInZoomControls(true);//支援 縮放顯示功能
        webView.getSettings().setDisplayZoomControls(false);//隱藏 縮放顯示功能的鈕
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);//不允許 file URL 中的 JS 跨域存取
        webView.getSettings().setDomStorageEnabled(true);//開啟 DOM 儲存API功能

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

        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Filled here because onViewCreated runs before onResume; the reads below all need
        // mContext.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        //在ActionBar上顯示
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_event));
        //getData for postData
        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext,SharedFunctions.mMemberCardNumber);
        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
        String memberName = SharePreferencesUtility.getMemberUsername(mContext, SharedFunctions.mMemberUsername);
        String memberPhone = SharePreferencesUtility.getMemberPhoneNumber(mContext, SharedFunctions.mMemberPhoneNumber);

        // These two values are placed in the body as they are, without encodeField.
        String appId = "90291319";
        String activeType = "BIRTHDAY";

        // Final so the anonymous callback below posts exactly the same body.
        final String postData;

        // The body is key=value pairs joined by "&", with T5509 always "A". Only the member values
        // and the device id are encoded; appId and activeType are not.
        String UDID = ConnectData.getUDID(mContext);
        //Generate postData
        postData = (
                "T0200" + "=" + LuckyNumberRedeemFragment.encodeField(memberCardNumber) + "&" +
                        "T0232" + "=" + LuckyNumberRedeemFragment.encodeField(memberLoginPw) + "&" +
                        "T4200" + "=" + appId + "&" +
                        "T4100" +"=" + LuckyNumberRedeemFragment.encodeField(UDID) + "&" +
                        "T5509" +"=" + "A" + "&" +
                        "T0233" +"=" + LuckyNumberRedeemFragment.encodeField(memberName) + "&" +
                        "T0203" +"=" + LuckyNumberRedeemFragment.encodeField(memberPhone) + "&" +
                        "activeType" + "=" + activeType
        );

        // Only a connected device tries to post; otherwise the dialog in the else branch is the
        // only outcome.
        if (CheckUtils.checkInternetConnection(mContext)) {

            String appUrl = AppData.app68;
            // A null or empty static address means app data has not been loaded yet, so it is
            // fetched before posting.
            if (appUrl != null && !appUrl.equals("")) {
                if (webView != null)
                    webView.postUrl(AppData.app68, postData.getBytes());

            } else {    //若app ini有問題，則呼叫getAppdataAsyncTask
                if (mContext == null)
                    return;
                // The callback runs later on the main thread. Only the result "00" posts; null or
                // any other value leaves the WebView empty.
                new GetAppDataAsync(mContext, false) { //GetAppDataAsync 處理完了後於 onPostExecute 再處理
                    @Override
                    protected void onPostExecute(Object result_appinfo) {
                        if (result_appinfo != null) {
                            //正確回應
                            if (result_appinfo.equals("00")) {

                                if (webView != null)
                                    webView.postUrl(AppData.app68, postData.getBytes());
                            }
                        }
                    }
                }.execute();
            }
        } else {
            // Not cancelable, so the button, which pops the fragment back stack, is the only way
            // to dismiss it.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false)
                    .show();

        }
    }
}
