/*
 * Runs a password-reset screen: the user enters a phone number to ask for a certification code,
 * then submits that code with a new password typed twice. All taps go through one click listener,
 * which calls requestCertificateCode or setPW. Each of these validates the fields, shows the
 * shared loading dialog, detaches its button's listener and starts an async task. The results come
 * back to two receivers registered in onCreate and unregistered in onDestroy. Each receiver
 * dismisses the dialog, gives its button a listener again and shows a success or error alert, and
 * a successful reset leaves the screen through onBackPressed.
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
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.GetCertificationCodeForRequestPasswordAsync;
import com.dorsazo.app.PostAsync.RequestPasswordNewAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

public class RequestPasswordActivity extends AppCompatActivity {
    private EditText ed_phone, ed_certification_code, ed_new_pw, ed_confirm_new_pw;
    private Button bt_send, bt_send_certification_code;
    private ImageView iv_password_eye, iv_confirm_password_eye;
    /**
     * Shared by both request paths and both receivers: non-null means a loading dialog is up, so a
     * second request reuses it instead of stacking another. Whichever receiver fires first
     * dismisses it and sets it to null, so the next request creates a fresh one.
     */
    private ProgressDialog progressDialog;

    /**
     * Looks views up in the inflated layout, so it must run after setContentView. One listener
     * instance serves all five clickable views; the back button stays local because its listener
     * is never swapped out.
     */
    private void findViews(Context context) {
        Button bt_back = findViewById(R.id.bt_request_pw_back);

        bt_send = findViewById(R.id.bt_request_pw_resend);
        bt_send_certification_code = findViewById(R.id.bt_send_certification_code);

        ed_phone = findViewById(R.id.ed_request_pw_phone);
        ed_certification_code = findViewById(R.id.ed_certification_code);
        ed_new_pw = findViewById(R.id.ed_new_pw);
        ed_confirm_new_pw = findViewById(R.id.ed_confirm_new_pw);
        iv_password_eye = findViewById(R.id.iv_password_eye);
        iv_confirm_password_eye = findViewById(R.id.iv_confirm_password_eye);

        MyOnClickListener onclick = new MyOnClickListener(context);
        bt_back.setOnClickListener(onclick);
        bt_send.setOnClickListener(onclick);
        bt_send_certification_code.setOnClickListener(onclick);
        iv_password_eye.setOnClickListener(onclick);
        iv_confirm_password_eye.setOnClickListener(onclick);
    }

    /**
     * Only checks that the phone field is non-empty. Unlike setPW it neither checks the number's
     * format nor checks the network first.
     */
    private void requestCertificateCode(Context context) {
        if (ed_phone == null) {
            return;
        }
        String phone = ed_phone.getText().toString();

        if (phone != null && !phone.equals("")) {
            // The cast assumes the context is an Activity, and skipping the dialog while finishing
            // avoids showing it on a closing window.
            if (progressDialog == null && !((Activity) context).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(context);
            }
            // Removing the listener blocks repeated taps while the request runs. Only
            // getResponseCodeReceiver puts one back, so the button stays inert until a matching
            // broadcast arrives.
            bt_send_certification_code.setOnClickListener(null);
            new GetCertificationCodeForRequestPasswordAsync(context, phone).execute();

        } else {
            Toast.makeText(context, R.string.request_pw_failed_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with a toast, starting no
     * request. The order is phone, code, new password presence, length, confirmation presence,
     * match, then allowed characters.
     */
    private void setPW(Context context) {

        if (ed_phone == null) {
            return;
        }
        String phone = ed_phone.getText().toString();
        String cerfiCode = ed_certification_code.getText().toString();
        String newPW = ed_new_pw.getText().toString();
        String cerfiNew_Pw = ed_confirm_new_pw.getText().toString();

        if (phone != null && !phone.equals("")) {
            // Requires exactly 10 characters starting with "09": for example 0912345678 passes,
            // while 912345678 (9 chars) or +886912345678 fails.
            if (!phone.equals("") && phone.length() == 10 && phone.startsWith("09")) {
            } else {
                Toast.makeText(context, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
                return;
            }
            if (cerfiCode != null && !cerfiCode.equals("")) {
            } else {
                Toast.makeText(context, R.string.hint_typing_certifiCode, Toast.LENGTH_SHORT).show();
                return;
            }
            if (newPW != null && !newPW.equals("")) {
            } else {
                Toast.makeText(context, R.string.hint_please_typing_new_pw, Toast.LENGTH_SHORT).show();
                return;
            }
            // Length is 8 to 12 inclusive: "abcd1234" (8) passes, while "abc1234" (7) and any
            // 13-character value fail.
            if (newPW.length() >= 8 && 12 >= newPW.length()) {
            } else {
                Toast.makeText(context, R.string.text_password_hint, Toast.LENGTH_SHORT).show();
                return;
            }
            if (cerfiNew_Pw != null && !cerfiNew_Pw.equals("")) {
            } else {
                Toast.makeText(context, R.string.hint_please_typing_confirm_new_pw, Toast.LENGTH_SHORT).show();
                return;
            }
            // String.equals is case-sensitive, so "Abcd1234" and "abcd1234" count as different.
            if (!newPW.equals(cerfiNew_Pw)) {
                Toast.makeText(context, R.string.modify_member_info_new_pw_n_confirm_not_the_same_msg, Toast.LENGTH_SHORT).show();
                return;
            }
            // The character class admits ASCII letters, digits, the pipe character and the dot;
            // "*" would allow empty, but empty was already rejected above.
            if (!newPW.matches("[a-zA-Z0-9|\\.]*")) {
                Toast.makeText(context, R.string.text_password_no_special_text, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!cerfiNew_Pw.matches("[a-zA-Z0-9|\\.]*")) {
                Toast.makeText(context, R.string.text_password_no_special_text, Toast.LENGTH_SHORT).show();
                return;
            }
            if (progressDialog == null && !((Activity) context).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(context);
            }
            // Same guard as in requestCertificateCode; getRequestResultReceiver reattaches the
            // listener when the result broadcast arrives.
            bt_send.setOnClickListener(null);
            new RequestPasswordNewAsync(context, phone, cerfiCode, newPW).execute();
        } else {
            Toast.makeText(context, R.string.request_pw_failed_toast, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_password);
        findViews(this);
        // These action strings must match the broadcasts the async tasks send; the receivers take
        // the result from the "ApiResponseCode" and "ApiResponseErrorMsg" extras. A failed code
        // request comes as API_RESPONSE_CODE_FAILED.
        IntentFilter codeFilter = new IntentFilter("GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD");
        codeFilter.addAction("API_RESPONSE_CODE_FAILED");
        // From API 33 a runtime receiver must state whether it is exported. Older versions instead
        // limit senders to those holding the permission named by
        // BroadcastMSG.NOT_EXPORTED_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(getResponseCodeReceiver, codeFilter, Context.RECEIVER_NOT_EXPORTED);
            this.registerReceiver(getRequestResultReceiver, new IntentFilter("GET_REQUEST_PW_RESPONSE_CODE_BS"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(getResponseCodeReceiver, codeFilter, BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            this.registerReceiver(getRequestResultReceiver, new IntentFilter("GET_REQUEST_PW_RESPONSE_CODE_BS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }


    /**
     * Both receivers are assigned at declaration, so the null checks pass and both get
     * unregistered. The views are then cleared, which the receivers test before touching their
     * buttons.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getResponseCodeReceiver != null) {
            this.unregisterReceiver(getResponseCodeReceiver);
        }
        if (getRequestResultReceiver != null) {
            this.unregisterReceiver(getRequestResultReceiver);
        }
        ed_phone = null;
        ed_certification_code = null;
        ed_new_pw = null;
        ed_confirm_new_pw = null;
        bt_send = null;
        bt_send_certification_code = null;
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
     * Handles the result of a code request. The dialog is dismissed before the null check, so the
     * spinner goes away even when the views have already been cleared.
     */
    private BroadcastReceiver getResponseCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("ApiResponseCode");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (bt_send_certification_code == null) {
                return;
            }
            // A new listener is built from the receiver's context, and the tap on this button
            // again reaches requestCertificateCode.
            bt_send_certification_code.setOnClickListener(new MyOnClickListener(context));
            // Only "00" means success; calling equals on the literal sends a missing code extra
            // (null) to the error branch instead of throwing.
            if ("00".equals(code)) {
                new AlertDialog.Builder(context).
                        setTitle("提醒").
                        setMessage("驗證碼發送成功, 請至簡訊功能查看!").
                        setPositiveButton("了解", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                String apiResponseMsg = intent.getStringExtra("ApiResponseErrorMsg");
                // A null or empty error message is passed on as an empty string, so buildErrorMsg
                // never receives null here.
                String message = ErrorData.buildErrorMsg(code, (apiResponseMsg == null || apiResponseMsg.equals("")) ? "" : apiResponseMsg);
                new AlertDialog.Builder(context).
                        setTitle(R.string.text_error_happen).
                        setMessage(message).
                        setCancelable(false).
                        setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }

        }
    };
    /**
     * Same structure as getResponseCodeReceiver, but for the password submission and the send
     * button.
     */
    private BroadcastReceiver getRequestResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("ApiResponseCode");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (bt_send == null) {
                return;
            }
            bt_send.setOnClickListener(new MyOnClickListener(context));
            if ("00".equals(code)) {
                new AlertDialog.Builder(context).
                        setTitle(getResources().getString(R.string.text_remind)).
                        setMessage(getResources().getString(R.string.text_request_password_success)).
                        setPositiveButton(getResources().getString(R.string.text_understand), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Leaving the screen only happens through this button. The success
                                // dialog keeps the default cancelable setting, so closing it with
                                // the back key leaves the user on the form.
                                onBackPressed();
                            }
                        }).show();
            } else {
                String apiResponseMsg = intent.getStringExtra("ApiResponseErrorMsg");
                String message = ErrorData.buildErrorMsg(code, (apiResponseMsg == null || apiResponseMsg.equals("")) ? "" : apiResponseMsg);
                new AlertDialog.Builder(context).
                        setTitle(R.string.text_error_happen).
                        setMessage(message).
                        setCancelable(false).
                        setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }

        }
    };

    /**
     * Holds the context it was built with and passes it to setPW, requestCertificateCode and the
     * dialogs, so that context must be usable as an Activity.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bt_request_pw_resend: {
                    // Only the submit path checks connectivity first; without a connection no
                    // validation runs and only the notice dialog appears.
                    if (CheckUtils.checkInternetConnection(context)) {
                        setPW(context);
                    } else {
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.dialog_not_connect_network_msg)
                                .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                                    // The handler is empty because the positive button already
                                    // closes the dialog on its own.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                    break;
                }
                case R.id.bt_send_certification_code:
                    requestCertificateCode(context);
                    break;
                case R.id.bt_request_pw_back:
                    // Calls onBackPressed, then finish, so the screen closes even if back handling
                    // is changed to stay.
                    onBackPressed();
                    finish();
                    break;
                case R.id.iv_confirm_password_eye:
                    // The constants add up to 1 + 128 = 129 for a hidden password and 1 + 144 =
                    // 145 for a visible one. Any type other than exactly 129 takes the else branch
                    // and becomes hidden, with the closed-eye icon.
                    if (ed_confirm_new_pw.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT) {
                        ed_confirm_new_pw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_CLASS_TEXT);
                        iv_confirm_password_eye.setImageResource(R.drawable.ic_eye_open);
                    } else {
                        ed_confirm_new_pw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
                        iv_confirm_password_eye.setImageResource(R.drawable.ic_eye_close);
                    }
                    break;
                case R.id.iv_password_eye:
                    // Same toggle as for the confirmation field, applied to the new-password field
                    // and its own eye icon.
                    if (ed_new_pw.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT) {
                        ed_new_pw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_CLASS_TEXT);
                        iv_password_eye.setImageResource(R.drawable.ic_eye_open);
                    } else {
                        ed_new_pw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
                        iv_password_eye.setImageResource(R.drawable.ic_eye_close);
                    }
                    break;
            }
        }
    }
}
