/*
 * Shows a privacy statement web page and, once the user ticks the read checkbox and taps send,
 * saves the acceptance and then logs the member in. The send button calls login(), which starts
 * ModifyMemberInfoAsync with agreeGetEmail set to "1". Three broadcast receivers handle the
 * answers: a "00" success code starts MemberLoginAsync, a failure code shows an error dialog, and
 * a login status becomes handler message 1 or 2, which opens the main screen or the member info
 * screen. The receivers are registered in onResume and removed in onPause, so broadcasts sent
 * while the screen is paused are not seen. The loading dialog is shared by all these steps, and
 * whichever step ends the request dismisses it.
 */
package com.dorsazo.app.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.GetAppDataAsync;
import com.dorsazo.app.PostAsync.MemberLoginAsync;
import com.dorsazo.app.PostAsync.ModifyMemberInfoAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

// 登入前閱讀個資最新的聲明才進入APP操作
// 此畫面，會自動的顯示個資載明網頁內容
public class LoginPrivacyCheckActivity extends AppCompatActivity{
    private Context mContext;
    private CheckBox cb_already_read;
    private WebView webView;
    private Button bt_send;
    /**
     * Stays null until the first login attempt creates it, then is reused; every receiver checks
     * for null before dismissing.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Holds the context it was built with, and login() later uses that context for preferences,
     * dialogs and async calls.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;
        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Clicks from any other view id are ignored.
            if (id == R.id.bt_send) {
                performLogin(LoginPrivacyCheckActivity.this, context);
            }
        }
    }

    private void login(Context context) {
        // Returns silently if the views are not bound yet, so nothing is sent before onCreate has
        // run.
        if(cb_already_read == null) {
            return;
        }
        // Acceptance is required: an unticked box gives a toast and no network call.
        if(!cb_already_read.isChecked()) {
            Toast.makeText(this, R.string.send_privacy_alread_read_not_correct, Toast.LENGTH_SHORT).show();
            return;
        }
        // 檢查是否有網路
        if (CheckUtils.checkInternetConnection(context)) {
            // The context is cast to Activity, so it must be one. The finishing check avoids
            // showing a dialog on a window that is closing.
            if(!((Activity) context).isFinishing()) {
                // The first call builds the dialog through ViewControl.setLoadingDialog; later
                // calls show the same instance again.
                if(null == progressDialog) progressDialog = ViewControl.setLoadingDialog(context);
                else progressDialog.show();
            }
            if(null == context) {
                return;
            }
            // The card number, id number and login password come from shared preferences and
            // identify the member whose consent is saved.
            String actMemCardNo = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
            String idNo = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
            String idCard = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
            // Every profile field except agreeGetEmail is passed as an empty string, so the
            // consent flag is the only value this call carries.
            String password = "";
            String email = "";
            String tel1 = "";
            String cell = "";
            String xEmail = "";
            String xPhone = "";
            String agreeGetEmail = "1"; // 電子個資聲明，永遠都為1-->"我有詳閱並接受條款＋隱私權之聲明"
            String birthY = "";
            String birthM = "";
            String birthD = "";
            // 呼叫修改會員資訊-->更新agreeGetEmail參數
            (new ModifyMemberInfoAsync(context, actMemCardNo, idNo, idCard, password, email, tel1, cell, xEmail, xPhone, agreeGetEmail, birthY, birthM, birthD)).execute();
        } else {
            // Without a network the dialog only closes, and the user stays here and can tap send
            // again.
            new AlertDialog.Builder(context)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); // 點按鈕後,對話框結束
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_privacy_check);
        // Set only when null; onResume restores it in the same way after onDestroy has cleared it.
        if(null == mContext) {
            mContext = this;
        }
        cb_already_read = (CheckBox) findViewById(R.id.cb_already_read);
        bt_send = (Button) findViewById(R.id.bt_send);
        MyOnClickListener listener = new MyOnClickListener(mContext);
        bt_send.setOnClickListener(listener);
        webView = (WebView) findViewById(R.id.wv_privacy);
        // JavaScript is on, and the wide viewport with overview mode makes the page open zoomed
        // out to fit the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 沒有縮放按鈕
        webView.getSettings().setBuiltInZoomControls(true);
        // Built-in zoom is enabled while the on-screen zoom buttons stay hidden, so pinch zoom
        // still works.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // 連網取得APP_08的相關資訊
        if (CheckUtils.checkInternetConnection(mContext)) {
            // 顯示個資法內容網頁
            if(null != AppData.app08 && !AppData.app08.equals("")) {
                // 有找到，無須再去連網取得資料
                webView.loadUrl(AppData.app08);
            } else {
                // 沒找到，要再去連網取得資料
                // 連網取得APP_08的資訊
                new GetAppDataAsync(mContext, false) {
                    @Override
                    protected void onPostExecute(Object result) {
                        // Only the "00" result loads the page; any other result leaves the WebView
                        // blank. The null check covers the activity being destroyed before the
                        // fetch returns, since onDestroy clears webView.
                        if(null != result && result.equals("00") && null != webView) {
                            // 連網取得資料成功
                            webView.loadUrl(AppData.app08);
                        }
                    }
                }.execute();
            }
        } else {
            // With no network the page cannot be shown, so confirming the dialog closes this
            // screen.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginPrivacyCheckActivity.this.finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing webView also makes a pending GetAppDataAsync callback skip its loadUrl.
        super.onDestroy();
        // 拿掉所有monitor參考值
        mContext = null;
        webView = null;
    }

    @Override
    public void onResume() {
        // Registers the three receivers each time the screen comes to the front, and onPause
        // removes them, so the two calls must stay paired.
        super.onResume();
        if(mContext == null)
            mContext = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver needs an export flag, and RECEIVER_NOT_EXPORTED
            // limits delivery to broadcasts from this app.
            this.registerReceiver(apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);
            this.registerReceiver(getLoginFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"),Context.RECEIVER_NOT_EXPORTED);
            this.registerReceiver(getLoginStatus_BS, new IntentFilter("LOGIN_STATUS"), Context.RECEIVER_NOT_EXPORTED);
        }else {
            // Older versions have no export flag, so a sender must hold the BroadcastMSG
            // permission; the null scheduler delivers on the main thread.
            this.registerReceiver(apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            this.registerReceiver(getLoginFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            this.registerReceiver(getLoginStatus_BS, new IntentFilter("LOGIN_STATUS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onPause() {
        // Removes the receivers registered in onResume; unregistering a receiver that is not
        // registered would throw IllegalArgumentException.
        super.onPause();
        // 拿掉所有monitor
        if(null != apiResponseCodeSuccess) {
            mContext.unregisterReceiver(apiResponseCodeSuccess);
        }
        if(null != getLoginFailed) {
            unregisterReceiver(getLoginFailed);
        }
        if(null != getLoginStatus_BS) {
            unregisterReceiver(getLoginStatus_BS);
        }
    }

    // 個資接受存檔成功後，進行登入
    private BroadcastReceiver apiResponseCodeSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "00" goes on to log in, using the stored id number as the account and the
            // stored login password.
            String eMsg = intent.getStringExtra("ApiResponseCode");
            if (eMsg.equals("00")) {
                // 取得account & password-->進行登入動作
                String account = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
                String password = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
                (new MemberLoginAsync(context, account, password, "")).execute();
            }
            // The dialog is dismissed whatever the code, even right after the login call starts,
            // so that call runs without the loading dialog.
            if(getProgressDialog(LoginPrivacyCheckActivity.this) != null) {
                getProgressDialog(LoginPrivacyCheckActivity.this).dismiss();
            }
        }
    };

    // 失敗時顯示錯誤訊息
    private BroadcastReceiver getLoginFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(getProgressDialog(LoginPrivacyCheckActivity.this) != null) {
                getProgressDialog(LoginPrivacyCheckActivity.this).dismiss();
            }
            // Final because the dialog's click handler below reads it.
            final String errorCode = intent.getStringExtra("ApiResponseCode"); // 錯誤代碼
            String errorMsg = intent.getStringExtra("ApiResponseErrorMsg"); // 錯誤資訊
            String msgTitle = getResources().getString(R.string.text_error_happen);
            // A null message becomes an empty string before ErrorData.buildErrorMsg combines it
            // with the code.
            errorMsg = (null == errorMsg || errorMsg.equals("")) ? "" : errorMsg;
            String userMsg = ErrorData.buildErrorMsg(errorCode, errorMsg);
            String sureBtnDes = getResources().getString(R.string.text_sure);
            new AlertDialog.Builder(context)
                .setTitle(msgTitle)
                .setMessage(userMsg)
                .setPositiveButton(sureBtnDes,
                   new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           // "14" is checked first and opens the certification screen. Any other
                           // code that contains "N", for example "N1", opens the login screen, and
                           // every other code just closes this screen.
                           if (errorCode.equals("14")) {//轉至認證畫面
                               Intent intentApp = new Intent(LoginPrivacyCheckActivity.this, AppCertificationActivity.class);
                               startActivity(intentApp);
                               LoginPrivacyCheckActivity.this.finish();
                           }else if(errorCode.contains("N")) {//轉至登入畫面
                               Intent intentApp = new Intent(LoginPrivacyCheckActivity.this, MemberLoginActivity.class);
                               startActivity(intentApp);
                               LoginPrivacyCheckActivity.this.finish();
                           }else {
                               dialog.dismiss();
                               LoginPrivacyCheckActivity.this.finish();
                       }
                   }
               }).show();
        }
    };

    // 登入狀態
    private BroadcastReceiver getLoginStatus_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status;
            // "N3" maps to message 2 and every other code, success included, maps to 1; the
            // handler then does the navigation on the main thread.
            String error = intent.getStringExtra("ApiResponseCode");
            // N3-->須進入修改會員資訊畫面，其他-->進入主畫面
            if (error.equals("N3")) {
                status = 2;
            } else {
                status = 1;
            }
            (getHandler(LoginPrivacyCheckActivity.this)).sendEmptyMessage(status);
        }
    };

    /**
     * Created when the activity is constructed, so it is bound to the looper of the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        /** 接收訊息*/
        public void handleMessage(Message msg) {
            Intent intentNotice;
            intentNotice = null;
            // 1 opens MainActivity and 2 opens MemberInfoModifyForN3Activity; both finish this
            // screen, while 0 and other values are ignored.
            switch (msg.what) {
                case 1:
                    // Login成功
                    if(getProgressDialog(LoginPrivacyCheckActivity.this) != null) {
                        getProgressDialog(LoginPrivacyCheckActivity.this).dismiss();
                    }
                    // If the button is gone the method returns before navigating, so the user
                    // stays on this screen.
                    if(null == getSendButton(LoginPrivacyCheckActivity.this)) {
                        return;
                    }
                    // Binds the send button again to a fresh listener built on the current
                    // mContext before leaving.
                    getSendButton(LoginPrivacyCheckActivity.this).setOnClickListener(new MyOnClickListener(getContext(LoginPrivacyCheckActivity.this)));
                    intentNotice = new Intent(LoginPrivacyCheckActivity.this, MainActivity.class);
                    startActivity(intentNotice);
                    LoginPrivacyCheckActivity.this.finish();
                    break;
                case 2:
                    // 須進入修改會員資訊畫面
                    if(getProgressDialog(LoginPrivacyCheckActivity.this) != null) {
                        getProgressDialog(LoginPrivacyCheckActivity.this).dismiss();
                    }
                    if(null == getSendButton(LoginPrivacyCheckActivity.this)) {
                        return;
                    }
                    getSendButton(LoginPrivacyCheckActivity.this).setOnClickListener(new MyOnClickListener(getContext(LoginPrivacyCheckActivity.this)));
                    intentNotice = new Intent(LoginPrivacyCheckActivity.this, MemberInfoModifyForN3Activity.class);
                    startActivity(intentNotice);
                    // 進入修改會員資訊前，要finish自己
                    LoginPrivacyCheckActivity.this.finish();
                    break;
                case 0:
                default:
                    break;
            }
        }
    };

    /**
     * These static helpers take the activity explicitly, and the inner listeners, receivers and
     * handler use them to reach its private fields and login().
     */
    public static void performLogin(LoginPrivacyCheckActivity activity, Context context) {
        activity.login(context);
    }

    public static ProgressDialog getProgressDialog(LoginPrivacyCheckActivity activity) {
        return activity.progressDialog;
    }

    public static Handler getHandler(LoginPrivacyCheckActivity activity) {
        return activity.handler;
    }

    public static Button getSendButton(LoginPrivacyCheckActivity activity) {
        return activity.bt_send;
    }

    public static Context getContext(LoginPrivacyCheckActivity activity) {
        return activity.mContext;
    }
}
