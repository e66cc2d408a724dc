/*
 * Runs the member login screen, where the member id comes from preferences and the user enters a
 * password and phone number. login() checks the input, shows a loading dialog, blocks the login
 * button and starts MemberLoginAsync. The outcome comes back only through three broadcasts
 * registered in onResume. A status broadcast goes through the Handler to MainActivity, or to
 * MemberInfoModifyForN3Activity when the code is "N3". A failure broadcast shows an error dialog,
 * and a privacy broadcast opens LoginPrivacyCheckActivity. Each outcome path, and also onStop,
 * dismisses the dialog and restores the button's click listener.
 */
package com.dorsazo.app.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.AlertDialogUtils;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.MemberLoginAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

public class MemberLoginActivity extends AppCompatActivity {

    private Context mContext;
    private ProgressDialog progressDialog;
    private EditText ed_userid;
    private EditText ed_pw;
    private EditText ed_phone;
    private ImageView iv_password_eye;
    private Button bt_login;
    /**
     * Set in onResume and cleared in onStop, so the three receivers are registered at most once
     * per visible period.
     */
    private boolean receiversRegistered = false;

    /**
     * Handles a completed login. It clears the first-time flag and hands the screen change to the
     * Handler on the main thread: "N3" sends message 2 and any other code sends message 1.
     */
    private BroadcastReceiver getLoginStatus_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ResponseCode = intent.getStringExtra("ApiResponseCode");
            SharePreferencesUtility.setGetInFirstTime(context, SharedFunctions.mGetInFirstTime, false);
            if (ResponseCode.equals("N3")) {
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Handles a rejected login or API error and keeps the user on this screen. The click listener
     * that login() removed is put back so the user can try again.
     */
    private BroadcastReceiver getLoginFailed_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bt_login == null) { return; }
            bt_login.setOnClickListener(new MyOnClickListener(mContext));

            String ResponseCode = intent.getStringExtra("ApiResponseCode");
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            // A null message becomes "", so ErrorData.buildErrorMsg always receives a non-null
            // string along with the response code.
            if(errorMsg == null || errorMsg.equals("") ){
                errorMsg = "";
            }
            errorMsg = ErrorData.buildErrorMsg(ResponseCode, errorMsg);
            AlertDialogUtils.alertDialogNotCustomView(context, MemberLoginActivity.this.getResources().getString(R.string.text_error_happen), errorMsg, MemberLoginActivity.this.getResources().getString(R.string.text_sure));
        }
    };

    /**
     * Replaces this screen with the privacy check screen instead of stacking on top of it. The
     * login went through, so the first-time flag is cleared as on LOGIN_STATUS.
     */
    private BroadcastReceiver mPrivacyCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharePreferencesUtility.setGetInFirstTime(context, SharedFunctions.mGetInFirstTime, false);
            // Unlike the other receivers, this one leaves the login button without a listener,
            // because the screen is finished right after.
            if(progressDialog != null){
                progressDialog.dismiss();
            }

            Intent n3_intent = new Intent(context, LoginPrivacyCheckActivity.class);
            startActivity(n3_intent);
            finish();
        }
    };

    /**
     * Wires the views and shares one MyOnClickListener among all four clickable views; that
     * listener tells them apart by view id. The forgot-password text is drawn underlined by adding
     * UNDERLINE_TEXT_FLAG to its existing paint flags.
     */
    private void findViews(Context context) {
        ed_userid = findViewById(R.id.ed_member_login_userid);
        ed_pw = findViewById(R.id.ed_member_login_pw);
        ed_phone = findViewById(R.id.ed_member_login_phone);
        iv_password_eye = findViewById(R.id.iv_password_eye);
        Button bt_add_member_card = findViewById(R.id.bt_member_login_add_card);
        bt_login = findViewById(R.id.bt_member_login_login);
        TextView tv_forget_pw = findViewById(R.id.tv_member_login_forget_pw);
        tv_forget_pw.setPaintFlags(tv_forget_pw.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        MyOnClickListener myOnClickListener = new MyOnClickListener(context);
        bt_add_member_card.setOnClickListener(myOnClickListener);
        bt_login.setOnClickListener(myOnClickListener);
        tv_forget_pw.setOnClickListener(myOnClickListener);
        String savePhoneNumber = SharePreferencesUtility.getMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber);
        // The user id field is filled from the saved phone number and disabled, so the id sent by
        // login() can only be that stored value.
        ed_userid.setText(savePhoneNumber);
        ed_userid.setEnabled(false);
        iv_password_eye.setOnClickListener(myOnClickListener);
    }

    /**
     * Receives the message codes posted by getLoginStatus_BS. Each case dismisses the dialog,
     * restores the login listener and replaces this screen with the next one. Codes other than 1
     * and 2 are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //登入成功
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // bt_login is null after onDestroy. A message arriving that late returns
                    // before any activity is started.
                    if (bt_login == null) { return; }
                    bt_login.setOnClickListener(new MyOnClickListener(mContext));
                    Intent M3Intent = new Intent(MemberLoginActivity.this, MainActivity.class);
                    startActivity(M3Intent);
                    finish();
                    break;
                case 2:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (bt_login == null) { return; }
                    bt_login.setOnClickListener(new MyOnClickListener(mContext));
                    Intent N3Intent = new Intent(MemberLoginActivity.this, MemberInfoModifyForN3Activity.class);
                    startActivity(N3Intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_login);
        // mContext is the context the click listeners and receivers use. onDestroy sets it back to
        // null.
        if (mContext == null) { mContext = this; }
        findViews(mContext);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run again after onPause without onStop in between. Without this guard, the
        // same receivers would be registered a second time.
        if (receiversRegistered) return;
        receiversRegistered = true;
        // RECEIVER_NOT_EXPORTED is honoured from API 33; below that the NOT_EXPORTED_PERMISSION
        // registration keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(getLoginStatus_BS, new IntentFilter("LOGIN_STATUS"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(getLoginFailed_BS, new IntentFilter("API_RESPONSE_CODE_FAILED"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mPrivacyCheckReceiver, new IntentFilter("PRIVACY_CHECK"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(getLoginStatus_BS, new IntentFilter("LOGIN_STATUS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(getLoginFailed_BS, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(mPrivacyCheckReceiver, new IntentFilter("PRIVACY_CHECK"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onStop() {
        // Stops login broadcasts from reaching this screen once it is no longer visible. A login
        // still in flight can then no longer report here, so the button and the loading dialog
        // are given back and the user can log in again on return.
        super.onStop();
        receiversRegistered = false;
        if (getLoginStatus_BS != null) {
            unregisterReceiver(getLoginStatus_BS);
        }
        if (getLoginFailed_BS != null) {
            unregisterReceiver(getLoginFailed_BS);
        }
        if (mPrivacyCheckReceiver != null) {
            unregisterReceiver(mPrivacyCheckReceiver);
        }
        if (bt_login != null) bt_login.setOnClickListener(new MyOnClickListener(mContext));
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the views lets late callbacks hit the null checks on bt_login and the edit
        // texts and return early.
        mContext = null;
        ed_userid = null;
        ed_pw = null; //密碼
        ed_phone = null;
        bt_login = null;
    }

    @Override
    public void onBackPressed() {
        // Back does not leave at once; the screen closes only if the user confirms, and Cancel
        // just closes the dialog.
        new AlertDialog.Builder(MemberLoginActivity.this)
                .setTitle(R.string.text_remind)
                .setMessage(R.string.alert_dialog_on_back_pressed_msg)
                .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MemberLoginActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shared click handler for the add-card button, login button, forgot-password text and
     * password eye icon.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {

            // Runs before the switch, so every click clears the EC token, even a plain tap on the
            // eye icon.
            SharePreferencesUtility.setEcToken(context, SharedFunctions.mEcToken, "");
            switch (v.getId()) {
                case R.id.bt_member_login_add_card:
                    Intent toAddCardActivity = new Intent(context, AddMemberCardActivity.class);
                    startActivity(toAddCardActivity);
                    // Add card replaces this screen, while forgot password below opens on top of
                    // it, so Back returns here.
                    finish();
                    break;
                case R.id.bt_member_login_login:
                    login(context);
                    break;
                case R.id.tv_member_login_forget_pw:
                    Intent toRequestPW = new Intent(context, RequestPasswordActivity.class);
                    startActivity(toRequestPW);
                    break;
                case R.id.iv_password_eye:
                    // 129 is TYPE_CLASS_TEXT (1) | TYPE_TEXT_VARIATION_PASSWORD (128), the hidden
                    // state. Any other type, such as the visible 1 | 144 = 145, switches back to
                    // hidden.
                    if (ed_pw.getInputType() == 129) { //textPassword
                        ed_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        iv_password_eye.setImageResource(R.drawable.ic_eye_open);
                    } else { //textVisiblePassword
                        ed_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        iv_password_eye.setImageResource(R.drawable.ic_eye_close);
                    }
                    break;
            }
        }
    }

    /**
     * Validates the fields and starts the network login. The context must be an Activity, because
     * it is cast to one before the dialog is shown.
     */
    private void login(Context context) {
        if (ed_userid == null || ed_pw == null || ed_phone == null) { return; }
        // Uppercases and then trims the id; for example " ab12 " becomes "AB12".
        String userPW = ed_userid.getText().toString().toUpperCase().trim();
        String pw = ed_pw.getText().toString().trim();
        String phone = ed_phone.getText().toString().trim();

        if (pw == null || pw.equals("")) {
            Toast.makeText(context, R.string.send_add_member_pw_not_the_same_toast_n3, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only letters, digits, '|' and '.' are allowed. For example, "abc.12" passes and "abc#1"
        // shows the special-character toast.
        if(!pw.matches("[a-zA-Z0-9|\\.]*")){
            Toast.makeText(context, R.string.text_password_no_special_text, Toast.LENGTH_SHORT).show();
            return;
        }

        if (userPW.equals("") || pw.equals("")) {
            Toast.makeText(context, R.string.member_login_failed_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        if (CheckUtils.checkInternetConnection(context)) {
            // The dialog is created once and shown again on later tries, never while the activity
            // is finishing.
            if (!((Activity)context).isFinishing()) {
                if (progressDialog == null) progressDialog = ViewControl.setLoadingDialog(context);
                else progressDialog.show();
            }
            if (bt_login == null) { return; }
            // Removing the listener makes further taps do nothing until a receiver, the Handler or
            // onStop sets a new one. This way only one login task runs at a time.
            bt_login.setOnClickListener(null);
            MemberLoginAsync memberLoginAsync = new MemberLoginAsync(context, userPW, pw, phone);
            memberLoginAsync.execute();
        } else {
            // With no connection nothing is sent, the button keeps its listener, and the dialog
            // closes only through its button.
            new AlertDialog.Builder(context)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
