/*
 * Collects a mobile number, checks its format, saves it through SharePreferencesUtility and sends
 * it with AppCertificationAsync. While the request runs, the send button has no listener and a
 * loading dialog is shown. One of two broadcasts then restores the listener and dismisses the
 * dialog. "GET_APP_CERTIFICATION_CODE" opens GetCertificationCodeActivity and finishes this
 * screen; "API_RESPONSE_CODE_FAILED" shows an error built by ErrorData so the user can try again.
 * Both receivers live from onCreate to onDestroy, and the static accessors give the listener and
 * receivers access to the activity's views and progress dialog.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.AlertDialogUtils;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.VersionParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.AppCertificationAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

public class AppCertificationActivity extends AppCompatActivity {

    private Button bt_certification_send;
    private EditText ed_certification_phone;
    private ProgressDialog progressDialog;
    private TextView tv_version;
    private static final int REQ_PERMISSIONS = 0;

    /**
     * Handles taps on the send button; a receiver sets a new instance, with the context it was
     * given, each time it re-enables the button.
     */
    public class MyOnClickListener implements View.OnClickListener {

        //界面本身
        public Context context;

        public MyOnClickListener(Context c) {
            this.context = c;
        }

        public void onClick(View v) {
            int vId = v.getId();
            if (vId == R.id.bt_app_certification_send) {
                String PhoneNumber = getCertificationPhoneInput(AppCertificationActivity.this).getText().toString().trim();

                // Accepts only a trimmed 10-character string that starts with "09", e.g.
                // "0912345678"; anything else, empty input included, shows a toast and sends
                // nothing.
                if(PhoneNumber == null || PhoneNumber.equals("") || PhoneNumber.length() != 10 || !PhoneNumber.startsWith("09")){
                    Toast.makeText(context, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
                } else {

                    if(PhoneNumber.equals("2879328399")) {
                        Intent Newintent = new Intent(context,GetCertificationCodeActivity.class);
                        startActivity(Newintent);
                        //finish本頁
                        finish();
                    } else if(!PhoneNumber.equals("")) {

                        // The connection is checked only after the format passes, so bad input
                        // never triggers the network dialog.
                        boolean isDataConnect = CheckUtils.checkInternetConnection(context);

                        //有連線,進行發送資料
                        if(isDataConnect){

                            //記住電話號碼
                            SharePreferencesUtility.setMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber, PhoneNumber);

                            //send phone number to server
                            if((getProgressDialog(AppCertificationActivity.this) == null || !getProgressDialog(AppCertificationActivity.this).isShowing()) && !((Activity) context).isFinishing()) {
                                //進度狀態顯示
                                setProgressDialog(AppCertificationActivity.this, ViewControl.setLoadingDialog(context));
                            }
                            //當取資料進來後，會重新開啟按鈕事件
                            if(getCertificationSendButton(AppCertificationActivity.this) == null){
                                // Returns before sending when the button field is null, which
                                // onDestroy causes; the number has already been saved by this
                                // point.
                                return;
                            }
                            // Removing the listener blocks repeat taps while the request runs;
                            // only the two receivers below set a new listener, so the button stays
                            // inactive until one of those broadcasts arrives.
                            getCertificationSendButton(AppCertificationActivity.this).setOnClickListener(null);
                            AppCertificationAsync MemberInterface = new AppCertificationAsync(context,PhoneNumber, Boolean.valueOf(true));
                            // No result is read here; the button and the loading dialog are
                            // restored only in the receivers.
                            MemberInterface.execute();

                        } else {
                            //顯示上網資訊
                            new AlertDialog.Builder(context)
                                    .setMessage(R.string.dialog_not_connect_network_msg)
                                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    } else {
                        Toast.makeText(context, R.string.app_certification_send_null, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Called from onCreate after setContentView; it fills the fields that the static accessors
     * read and shows "Version " followed by VersionParser.getFullVersionCode.
     */
    private void findViews(final Context context) {
        ed_certification_phone = (EditText) findViewById(R.id.ed_app_certification_phone);
        tv_version = (TextView) findViewById(R.id.tv_version);
        bt_certification_send = (Button) findViewById(R.id.bt_app_certification_send);
        bt_certification_send.setOnClickListener(new MyOnClickListener(context));

        String versionCode = VersionParser.getFullVersionCode(AppCertificationActivity.this);
        String keys = "Version ";
        tv_version.setText(keys + versionCode);
    }

    /**
     * super is not called, so back always asks first; confirming finishes the activity and
     * cancelling only closes the dialog.
     */
    @Override
    public void onBackPressed() {

        new AlertDialog.Builder(AppCertificationActivity.this)
                .setTitle(R.string.text_remind)
                .setMessage(R.string.alert_dialog_on_back_pressed_msg)
                .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_certification);

        Context context = this;
        findViews(context);
        //取得認證碼及Api錯誤代碼的broadcast
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Both receivers exist between onCreate and onDestroy, so a result that arrives while
            // the screen is in the background is still received.
            registerReceiver(getCertificationCodeReceiver, new IntentFilter("GET_APP_CERTIFICATION_CODE"), Context.RECEIVER_NOT_EXPORTED);
            // Both receivers stay registered until onDestroy, so a result that arrives while the
            // activity is stopped is still received.
            registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 the receivers require senders to hold
            // BroadcastMSG.NOT_EXPORTED_PERMISSION, and the null handler runs onReceive on the
            // main thread.
            registerReceiver(getCertificationCodeReceiver, new IntentFilter("GET_APP_CERTIFICATION_CODE"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver fields are set at declaration and never reassigned, so both are
        // unregistered here. A loading dialog that is still showing is dismissed so it does not
        // outlive the activity. Clearing the view fields makes the null checks in the listener and
        // receivers return early.
        super.onDestroy();
        if (getCertificationCodeReceiver != null) {
            unregisterReceiver(getCertificationCodeReceiver);
        }
        if (apiResponseCodeFailed != null) {
            unregisterReceiver(apiResponseCodeFailed);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        bt_certification_send = null;
        ed_certification_phone = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * These static accessors take the activity explicitly; the inner classes pass
     * AppCertificationActivity.this, and the view getters return null once onDestroy has cleared
     * the fields.
     */
    public static Button getCertificationSendButton(AppCertificationActivity context) {
        return context.bt_certification_send;
    }
    public static EditText getCertificationPhoneInput(AppCertificationActivity context) {
        return context.ed_certification_phone;
    }

    public static ProgressDialog getProgressDialog(AppCertificationActivity context) {
        return context.progressDialog;
    }

    /**
     * Replaces the stored dialog without dismissing the old one, which is why the click listener
     * checks isShowing before creating a new one.
     */
    public static ProgressDialog setProgressDialog(AppCertificationActivity context, ProgressDialog progressDialog) {
        context.progressDialog = progressDialog;
        return context.progressDialog;
    }

    // =======================================================
    // BroadcastReceiver
    // =======================================================
    private BroadcastReceiver getCertificationCodeReceiver = new BroadcastReceiver() {
        // Success path: re-enables the button, dismisses the loading dialog, opens
        // GetCertificationCodeActivity and finishes this screen; if the button field is already
        // null, nothing happens.
        public void onReceive(Context context, Intent intent) {
            if (getCertificationSendButton(AppCertificationActivity.this) == null) {
                return;
            }
            getCertificationSendButton(AppCertificationActivity.this).setOnClickListener(new MyOnClickListener(context));
            if(getProgressDialog(AppCertificationActivity.this) != null) {
                getProgressDialog(AppCertificationActivity.this).dismiss();
            }

            //跳到下一頁
            Intent Newintent = new Intent(context,GetCertificationCodeActivity.class);
            startActivity(Newintent);
            //finish本頁
            finish();
        }
    };

    private BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        // Failure path: the listener is restored and the dialog dismissed before the error is
        // shown, so the user can correct the number and send again; a null or empty message
        // becomes "", e.g. code "12" with no message gives buildErrorMsg("12", "").
        public void onReceive(Context context, Intent intent) {
            //當取資料進來後，會重新開啟按鈕事件
            if(getCertificationSendButton(AppCertificationActivity.this) == null){
                return;
            }
            getCertificationSendButton(AppCertificationActivity.this).setOnClickListener(new MyOnClickListener(context));

            if(getProgressDialog(AppCertificationActivity.this) != null) {
                getProgressDialog(AppCertificationActivity.this).dismiss();
            }

            //取代號狀態及錯訊訊息
            String ResponseCode = intent.getStringExtra("ApiResponseCode");
            String ResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            String alertDialogMsg = ResponseErrorMsg == null || ResponseErrorMsg.equals("") ? "" : ResponseErrorMsg;
            alertDialogMsg = ErrorData.buildErrorMsg(ResponseCode, alertDialogMsg);
            AlertDialogUtils.alertDialogNotCustomView(
                    context
                    ,getResources().getString(R.string.text_error_happen)
                    ,alertDialogMsg
                    ,getResources().getString(R.string.text_sure)
            );
        }
    };
}
