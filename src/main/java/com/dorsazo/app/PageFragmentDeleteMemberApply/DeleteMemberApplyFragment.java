/*
 * Shows the member-deletion terms page from AppData.app66 in a scroll-watching WebView, and lets
 * the user send a delete request only after scrolling near the end and ticking the read box.
 * sendData removes the send button's listener, shows a loading dialog, starts
 * DeleteMemberApplyAsync and sets sendRequested. Two broadcast receivers, registered in onResume
 * and dropped in onStop, carry the flow on. A "00" success code starts a new login with the stored
 * ID number and password. A login status or failure broadcast ends the loading state, and after a
 * send with "00" it confirms and leaves the page. A stored delete flag of "1" shows the request as
 * already sent, with both controls disabled.
 */
package com.dorsazo.app.PageFragmentDeleteMemberApply;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.ObservableWebView;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.DeleteMemberApplyAsync;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.PostAsync.MemberLoginAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

public class DeleteMemberApplyFragment extends BaseFragment
{
    private Activity mActivity;
    private Context mContext;

    private CheckBox cb_already_read;
    private Button bt_send;
    private ObservableWebView webView;


    private ProgressDialog progressDialog;
    /**
     * Set only by the scroll callback and never reset, so once the user has reached the end the
     * checkbox and the send button stay unlocked for this fragment instance.
     */
    private boolean isReadToEnd = false;
    /**
     * Set only after sendData starts a request, so a "00" relogin reply that arrives without one
     * ends the loading state but neither shows the toast nor leaves the page.
     */
    public boolean sendRequested = false;
    /**
     * Keeps a second onResume without an onStop in between from registering the same receivers
     * twice; onStop resets it.
     */
    private boolean receiversRegistered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_delete_member_apply, null);

        cb_already_read = (CheckBox) view.findViewById(R.id.cb_already_read);
        bt_send = (Button) view.findViewById(R.id.bt_send);

        webView = (ObservableWebView) view.findViewById(R.id.wv_delete_member_apply);

        // 允許WebView可以執行JS和開啟視窗
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setDomStorageEnabled(true);

        //This is listener to check if the webview scroll to the end yet
        webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
             @Override
             public void onScroll(int l, int t, int oldl, int oldt) {

                 // Content height is scaled to screen pixels. For example, with content 2000 tall
                 // at scale 1.5, the displayed height is 3000; with a view 1000 tall, scrollY must
                 // reach 1800 so that 1800 + 1000 meets the 3000 - 200 = 2800 threshold.
                 int wvDisplayHeight = (int) Math.floor(webView.getContentHeight() * webView.getScale());
                 int mwContextHeight = webView.getMeasuredHeight();

                 if ( (webView.getScrollY() + mwContextHeight) >= (wvDisplayHeight - 200)) {
                     isReadToEnd = true;
                 }
             }
         });
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // clear the reference
        mContext = null;
        mActivity = null;
        webView = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if ((mContext == null) && (getContext() != null))
            mContext = getContext();
        if ((mActivity == null) && (getActivity() != null))
            mActivity = getActivity();

        if (receiversRegistered)
            return;
        // Both receivers are registered once on resume and unregistered in onStop, so broadcasts
        // are handled only between those calls. A failed request ends the loading state too.
        IntentFilter reloginFilter = new IntentFilter("LOGIN_STATUS");
        reloginFilter.addAction("API_RESPONSE_CODE_FAILED");
        // On API 33 and later the receivers are registered as not exported. Earlier versions pass
        // a broadcaster permission instead, so only broadcasts from senders holding it are
        // delivered.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            mContext.registerReceiver(apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(reloginResponse, reloginFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            mContext.registerReceiver(apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            mContext.registerReceiver(reloginResponse, reloginFilter, BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
        receiversRegistered = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if(apiResponseCodeSuccess != null)
            mContext.unregisterReceiver(apiResponseCodeSuccess);

        if(reloginResponse != null)
            mContext.unregisterReceiver(reloginResponse);
        // Reset so that the next onResume registers the receivers again.
        receiversRegistered = false;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        if ((mContext == null) && (getContext() != null))
            mContext = getContext();
        if ((mActivity == null) && (getActivity() != null))
            mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_delete_member_apply));

        // One listener serves both views and tells them apart by view id in onClick.
        final MyOnClickListener listener = new MyOnClickListener(mContext);
        bt_send.setOnClickListener(listener);
        cb_already_read.setOnClickListener(listener);

        // if the delete request was already sent, show the view for that
        String sMemberDeleteFlag = SharePreferencesUtility.getDeleteMemberStatus(mContext, SharedFunctions.mDeleteMemberStatus);

        // A stored flag of "1" means a request was already sent, so the box is shown ticked and
        // both controls are disabled; the terms page still loads below.
        if ((sMemberDeleteFlag != null) && (sMemberDeleteFlag.equals("1")))
        {
            cb_already_read.setChecked(true);
            cb_already_read.setEnabled(false);

            bt_send.setText(R.string.text_already_delete_member_apply);
            bt_send.setEnabled(false);

            bt_send.setBackground(getResources().getDrawable(R.drawable.bt_standard_1));
            bt_send.setTextColor(getResources().getColor(R.color.color_text_normal));
        }

        // Offline, a non-cancelable dialog whose button pops the back stack is the only way out of
        // the page.
        if (CheckUtils.checkInternetConnection(mContext))
        {
            if ((AppData.app66 != null) && !AppData.app66.equals(""))
            {
                if (webView != null)
                    webView.loadUrl(AppData.app66);
            }
            else
            {
                if (mContext == null)
                    return;

                new GetAppDataAsync(mContext, false)
                {
                    @Override
                    protected void onPostExecute(Object dataResponse)
                    {
                        // The page loads only on a "00" reply, and the webView check skips the
                        // load if onDestroy cleared it before the fetch ended.
                        if((dataResponse != null) && dataResponse.equals("00"))
                        {
                            if (webView != null)
                                webView.loadUrl(AppData.app66);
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
                    GlobalData.fm.popBackStack();
                }
            }).setCancelable(false).show();
        }
    }

    private BroadcastReceiver apiResponseCodeSuccess = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String responseCode = intent.getStringExtra("ApiResponseCode");

            // Only "00" leads on; it starts a fresh login with the stored ID number and password,
            // and any other code is ignored here.
            if(responseCode.equals("00"))
            {
                String memberIdNo = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
                String pw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);

                new MemberLoginAsync(context, memberIdNo, pw, "").execute();
            }
        }
    };

    /**
     * Ends the loading state begun in sendData and restores the send listener removed there, on
     * the relogin result or on a failed request. It confirms and leaves only for "00" after this
     * page sent a request.
     */
    private BroadcastReceiver reloginResponse = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if(bt_send == null)
                return;

            // mContext may have been cleared by onDestroy, so it is taken again from the fragment
            // before a new listener is built with it.
            if(mContext == null)
                mContext = getContext();

            // Re-attaches the listener that sendData removed, so the button works again whether
            // the request succeeded or failed.
            bt_send.setOnClickListener(new MyOnClickListener(mContext));

            String responseCode = intent.getStringExtra("ApiResponseCode");

            // The toast and the pop happen only when the reply is "00" and this page sent a
            // request; otherwise the page stays open with the button usable again.
            if(responseCode.equals("00") && sendRequested)
            {
                Toast.makeText(context, R.string.text_success_delete_member_apply, Toast.LENGTH_LONG).show();
                GlobalData.fm.popBackStack();
            }
        }
    };

    /**
     * Holds the context it was built with and routes clicks by view id, either to sendData or to
     * the read-check on the checkbox.
     */
    public class MyOnClickListener implements View.OnClickListener
    {
        public Context context;

        public MyOnClickListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.bt_send:
                {
                    sendData(context);
                    break;
                }

                case R.id.cb_already_read:
                {
                    // A tap on the box before the user has scrolled near the end is undone and a
                    // reminder is shown; after that, the box toggles normally.
                    if (!isReadToEnd)
                    {
                        cb_already_read.setChecked(false);

                        (new AlertDialog.Builder(context))
                                .setTitle("提醒")
                                .setMessage(R.string.send_delete_member_apply_already_read_not_correct)
                                .setPositiveButton("確定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Checks in order that the box is ticked, that the page was read to the end and that a context
     * exists. The first two failures show the same reminder and return without sending anything.
     */
    private void sendData(Context context)
    {
        if (cb_already_read == null)
            return;

        if (!cb_already_read.isChecked())
        {
            (new AlertDialog.Builder(context))
                    .setTitle("提醒")
                    .setMessage(R.string.send_delete_member_apply_already_read_not_correct)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .show();

            return;
        }

        if (!isReadToEnd)
        {
            (new AlertDialog.Builder(context))
                    .setTitle("提醒")
                    .setMessage(R.string.send_delete_member_apply_already_read_not_correct)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .show();

            return;
        }

        if (context == null)
            return;

        String memberIdNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
        String loginPassword = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);

        if (bt_send == null)
            return;

        // Removing the listener blocks repeat sends while a request is in flight; reloginResponse
        // puts a new one back when its broadcast arrives.
        bt_send.setOnClickListener(null);

        // one progress dialog, dismissed once the relogin response or a failure arrives
        if ((progressDialog == null)    &&
                !((Activity)context).isFinishing())
            progressDialog = ViewControl.setLoadingDialog(context);

        // This call is not awaited, like the app data fetch, so the method returns right after
        // starting it.
        new DeleteMemberApplyAsync(context, memberCardNumber, memberIdNumber, loginPassword).execute();

        // remember that the user actually sent a request and should see the result
        sendRequested = true;
    }

}
