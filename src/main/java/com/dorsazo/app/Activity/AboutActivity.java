/*
 * Shows a back button and a WebView that loads the page whose address is held in AppData.app09. If
 * that address is still empty, GetAppDataAsync fetches it first. With no connection, a dialog
 * closes the screen instead. Between onResume and onStop the activity listens for the
 * "API_RESPONSE_CODE_FAILED" broadcast. Any code other than "00" is turned into a message by
 * ErrorData.buildErrorMsg and shown in a dialog whose button leaves the screen. The
 * receiversRegistered flag pairs each registration in onResume with the unregistration in onStop.
 */
package com.dorsazo.app.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

public class AboutActivity extends AppCompatActivity {

    /**
     * Set true once the receiver is registered in onResume and reset in onStop, so a second
     * onResume without an onStop in between does not register the same receiver again.
     */
    private boolean receiversRegistered = false;

    /**
     * Called once from onCreate after setContentView, because findViewById needs the inflated
     * layout; the context passed in is the activity itself and is also used for the dialog and the
     * async task.
     */
    private void findViews(final Context context) {
        Button back = (Button) findViewById(R.id.bt_about_cheng_yo_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        WebView wv = (WebView) findViewById(R.id.wv_about_cheng_yo);
        wv.getSettings().setJavaScriptEnabled(true);
        //以下設定能讓web寬高符合webView
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        //會加上這個client,是為了讓引用的外部連結能繼續在webView中開啟,而不是開啓1個新的activity
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(new WebChromeClient());

        // Lets page scripts open new windows without a user gesture.
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        wv.getSettings().setBuiltInZoomControls(true);  //支援縮放
        wv.getSettings().setDisplayZoomControls(false); //隱藏原生的縮放控制器（+ -）

        //假如你在APP的/assets下放的東西需要給網頁使用時,那加上以下這行
        wv.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // DOM storage is on so pages that use localStorage or sessionStorage keep working inside
        // the view.
        wv.getSettings().setDomStorageEnabled(true);
            if (CheckUtils.checkInternetConnection(context)) {
                String webUrl = AppData.app09;
                // An empty cached URL triggers a fetch in the background. When the task finishes,
                // only response code "00" loads the page. Any other result leaves the view blank.
                if (webUrl == null || webUrl.equals("")) {
                    new GetAppDataAsync(context, false) {
                        @Override
                        protected void onPostExecute(Object ResponseCode) {
                    // ResponseCode arrives as an Object, so equals compares it with the String
                    // "00" after a null check; the URL is read from AppData.app09 again, not from
                    // the empty local webUrl, so the page uses whatever value that field holds
                    // once the task is done.
                    if (ResponseCode != null && ResponseCode.equals("00")) {
                        wv.loadUrl(AppData.app09);
                    }
                        }
                    }.execute();
                } else {
                    wv.loadUrl(webUrl);
                }
            } else {
                // Without a connection nothing is loaded; the dialog cannot be dismissed by back
                // or outside touch, and its only button finishes the activity.
                new AlertDialog.Builder(context)
                        .setMessage(R.string.dialog_not_connect_network_msg)
                        .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Context context = this;
        findViews(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (receiversRegistered) return;
        receiversRegistered = true;

        //取得Api回傳錯誤代碼的broadcast
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 (TIRAMISU) a runtime receiver must declare its export state;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
            registerReceiver(getErrorCodeReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 the receiver instead requires senders to hold
            // BroadcastMSG.NOT_EXPORTED_PERMISSION; the null handler makes onReceive run on the
            // main thread, which the dialog needs.
            registerReceiver(getErrorCodeReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getErrorCodeReturn != null) {
            unregisterReceiver(getErrorCodeReturn);
        }
        // Cleared so the next onResume registers the receiver again.
        receiversRegistered = false;
    }

    /*----------------------------
    | [ BroadcastReceiver ] 取得Api回傳代碼
    ----------------------------*/
    //取得Api回傳代碼廣播
    private BroadcastReceiver getErrorCodeReturn = new BroadcastReceiver() {
        // Only codes other than "00" produce a dialog, so "00" counts as success and is ignored; a
        // null or empty error message becomes "" before buildErrorMsg combines it with the code,
        // e.g. code "99" with no message gives buildErrorMsg("99", "").
        public void onReceive(Context context, Intent intent) {

            String ResponseCode = intent.getStringExtra("ApiResponseCode");

            if (!ResponseCode.equals("00")) {

                String ResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                String alertDialogMsg = ResponseErrorMsg == null || ResponseErrorMsg.equals("") ? "" : ResponseErrorMsg;
                alertDialogMsg = ErrorData.buildErrorMsg(ResponseCode, alertDialogMsg);

                new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(alertDialogMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is dismissed before leaving, and onBackPressed takes
                                // the user off this page once the error is acknowledged.
                                dialog.dismiss();
                                onBackPressed();
                            }
                        })
                        .show();
            }
        }
    };
}
