/*
 * Runs the screen where the user enters an SMS verification code, fills the code in from matching
 * incoming texts, and allows a timed resend. onCreate wires the buttons through findViews, which
 * also starts the countdown handler. onResume registers the SMS receiver and two app broadcasts,
 * and onPause unregisters them. A resend click detaches the resend button's listener, starts
 * AppCertificationAsync and restarts the countdown; the listener comes back when the success or
 * the failure broadcast arrives. A correct code opens MemberLoginActivity and closes this screen,
 * and several callbacks return early once onDestroy has nulled ed_get_certification_code.
 */
package com.dorsazo.app.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.AlertDialogUtils;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.PostAsync.AppCertificationAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.util.concurrent.TimeUnit;

public class GetCertificationCodeActivity extends AppCompatActivity {
    private EditText ed_get_certification_code;
    private MySmsReceiver smsReceiver;
    private Button bt_get_certification_resend;
    private TextView tv_resend_hint;

    /**
     * Remaining resend wait. The handler counts it down by 1000 per tick and formats it with
     * TimeUnit.MILLISECONDS, so it holds milliseconds. A resend is allowed only once it reaches
     * zero or below.
     */
    private int resendCountdownSec = 0;

    /**
     * Reads incoming SMS broadcasts and copies the code part of texts from the two sender numbers
     * into the code field.
     */
    public class MySmsReceiver extends BroadcastReceiver {

        private MySmsReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String phone;
            String message = "";
            Bundle bundle = intent.getExtras();

            // Multipart messages arrive as several PDUs, whose bodies are joined in order, and the
            // sender is taken from the first part only. With a null extras bundle both strings
            // become empty, so the sender check below returns.
            if (bundle != null) {
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage[] sms = new SmsMessage[pdus.length];

                for (int i = 0; i < pdus.length; i++) {
                    // Convert Object array
                    byte pdu[] = (byte[]) pdus[i];
                    // Convert protocol data unit to SmsMessage
                    sms[i] = SmsMessage.createFromPdu(pdu);
                    // Get message content
                    message += sms[i].getDisplayMessageBody();
                }

                phone = sms[0].getDisplayOriginatingAddress();
            } else {
                phone = "";
                message = "";
            }

            // Texts whose sender contains neither number are ignored before any parsing.
            if (!(phone.contains("900000001") || phone.contains("900000002"))) return;
            try {
                // The code is taken to sit between two marker characters: it starts two characters
                // after the first marker and ends two before the second. For example, markers at
                // indexes 10 and 20 give substring(12, 18), which is six characters.
                int index_start = message.indexOf("為") + 2;
                int index_finish = message.indexOf("輸") - 2;

                String substr = message.substring(index_start, index_finish);

                if (phone.contains("900000001") || phone.contains("900000002")) {
                    if(ed_get_certification_code == null) return;
                    ed_get_certification_code.setText(substr);
                }

            } catch (StringIndexOutOfBoundsException e) {
                // If a marker is missing, indexOf gives -1, so the bounds become 1 and -3 and
                // substring throws. That case is reported with a generic error dialog instead of
                // filling the field.
                e.printStackTrace();
                AlertDialogUtils.alertDialogNotCustomView(context, getString(R.string.text_error_happen), "", getString(R.string.text_sure));
            }
        }
    }

    /**
     * One listener serves all three buttons and branches on the view id; the given context is used
     * for toasts, dialogs and intents.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            Intent i;
            AlertDialog.Builder builder;
            switch (view.getId()) {
                // 確認
                case R.id.bt_get_certification_send:
                    if(ed_get_certification_code == null) return;
                    String certification_code = ed_get_certification_code.getText().toString();

                    // An empty entry only shows a hint toast. To move on, the entry must equal
                    // MemberInfoData.certificationCode exactly, with no trimming.
                    if(certification_code == null || (certification_code.equals(""))) {
                        Toast.makeText(context, R.string.get_certification_type_toast, Toast.LENGTH_SHORT).show();
                    }
                    else if(certification_code.equals(MemberInfoData.certificationCode)) {
                        i = new Intent(context, MemberLoginActivity.class);
                        startActivity(i);
                        finish();
                    }
                    else{
                        Toast.makeText(context, R.string.get_certification_wrong_msg_toast, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // 重新發送
                case R.id.bt_get_certification_resend:

                    // Clicks while the countdown is still running fall through and do nothing.
                    if(resendCountdownSec <= 0) {
                        // async
                        if (CheckUtils.checkInternetConnection(context)) {
                            String phone_number = SharePreferencesUtility.getMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber);

                            if(ed_get_certification_code == null) return;
                            // Detaching the listener blocks repeat taps until
                            // getResendCodeReceiver or apiResponseCodeFailed attaches a new one.
                            bt_get_certification_resend.setOnClickListener(null);

                            new AppCertificationAsync(context, phone_number, false).execute();
                        } else {
                            builder = new AlertDialog.Builder(context);
                            builder.setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false).show();
                        }

                        // The countdown restarts even when there is no network and no request was
                        // sent, so the user waits the full period either way.
                        resendCountdownSec = AppData.app61;
                        handler.sendEmptyMessage(1);
                    }
                    break;
                // 重新輸入手機
                case R.id.bt_get_certification_retype:
                    // Returns to phone number entry and closes this screen, so pressing back does
                    // not come here.
                    i = new Intent(context, AppCertificationActivity.class);
                    startActivity(i);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the RESEND_APP_CERTIFICATION broadcast: it restores the resend listener and shows
     * the send-success dialog.
     */
    private BroadcastReceiver getResendCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(ed_get_certification_code == null) return;
            bt_get_certification_resend.setOnClickListener(new MyOnClickListener(context));

            AlertDialogUtils.alertDialogNotCustomView(context, getResources().getString(R.string.app_certification_send_title_success_toast), getResources().getString(R.string.app_certification_send_msg_success_toast), getResources().getString(R.string.text_sure));
        }
    };

    private BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            // A failed resend gives the resend button its listener back.
            if (bt_get_certification_resend != null) bt_get_certification_resend.setOnClickListener(new MyOnClickListener(context));
            String apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            // A missing error message becomes empty, so ErrorData.buildErrorMsg receives a
            // non-null string together with the response code.
            apiResponseErrorMsg = (apiResponseErrorMsg == null) ? "" : apiResponseErrorMsg;
            apiResponseErrorMsg = ((apiResponseErrorMsg.equals("")) ? "" : apiResponseErrorMsg);

            AlertDialogUtils.alertDialogNotCustomView(context, getResources().getString(R.string.text_error_happen), ErrorData.buildErrorMsg(apiResponseCode, apiResponseErrorMsg), getResources().getString(R.string.text_sure));
        }
    };

    /**
     * Message 1 is one countdown tick and message 2 stops it. Each tick shows the value before
     * subtracting 1000 and posts the next tick a second later. For example, a value of 3000 shows
     * 03, 02 and 01, then at 0 clears the hint and sends 2.
     */
    private Handler handler = new Handler() {
        Runnable resendRunnable;

        @Override
        public void handleMessage(Message msg) {
            String text;

            switch (msg.what) {
                case 1:
                    text = String.format("已發送開通碼，請在%02d秒後再試一次", TimeUnit.MILLISECONDS.toSeconds(resendCountdownSec));
                    if( resendCountdownSec <= 0 ) {
                        tv_resend_hint.setText("");
                        handler.sendEmptyMessage(2);
                    } else {
                        resendCountdownSec -= 1000;
                        // If the hint view is gone, no next tick is posted, which ends the chain.
                        if(tv_resend_hint == null) return;
                        tv_resend_hint.setText(text);
                        resendRunnable = new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(1);
                            }
                        };
                        handler.postDelayed(resendRunnable, 1000);
                    }
                    break;
                case 2:
                    // Removes any still-queued posting of the last tick's runnable.
                    handler.removeCallbacks(resendRunnable);
                    break;
                default:
                    break;
            }
        }
    };

    private void doCountdown(){
        // 驗證碼倒數
    }

    /**
     * Besides binding views and listeners, this starts the first countdown, so resend is
     * unavailable when the screen first opens.
     */
    private void findViews(Context context){
        ed_get_certification_code   = findViewById(R.id.ed_get_certification_code);

        Button bt_get_certification_send    = findViewById(R.id.bt_get_certification_send);
        bt_get_certification_resend  = findViewById(R.id.bt_get_certification_resend);
        Button bt_get_certification_retype  = findViewById(R.id.bt_get_certification_retype);

        tv_resend_hint  = findViewById(R.id.tv_resend_hint);

        MyOnClickListener myOnClickListener = new MyOnClickListener(context);
        bt_get_certification_send.setOnClickListener(myOnClickListener);
        bt_get_certification_resend.setOnClickListener(myOnClickListener);
        bt_get_certification_retype.setOnClickListener(myOnClickListener);

        resendCountdownSec = AppData.app61;
        handler.sendEmptyMessage(1);
    }

    // 註冊接收簡訊廣播
    private void registerMySmsReceiver() {
        // A fresh receiver is made on each onResume and paired with the unregister in onPause.
        smsReceiver = new MySmsReceiver();

        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");

        // The receiver is registered as exported because SMS_RECEIVED comes from outside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(smsReceiver, filter, RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(smsReceiver, filter);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving needs confirmation: only the positive button finishes the activity, while cancel
        // just closes the dialog.
        new AlertDialog.Builder(this)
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
                }).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_certification_code);
        findViews(GetCertificationCodeActivity.this);

        // The send-success dialog appears as soon as the screen opens, on top of the countdown
        // that findViews has already started.
        AlertDialogUtils.alertDialogNotCustomView(this, getResources().getString(R.string.app_certification_send_title_success_toast), getResources().getString(R.string.app_certification_send_msg_success_toast), getResources().getString(R.string.text_sure));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling these makes the receivers and click handlers that check them return early after
        // teardown.
        ed_get_certification_code  = null;
        smsReceiver = null;
        bt_get_certification_resend = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 註冊接收簡訊廣播
        registerMySmsReceiver();

        // The two app broadcasts are limited to this app. On Android 13 and later this uses
        // RECEIVER_NOT_EXPORTED; otherwise the sender must hold
        // BroadcastMSG.NOT_EXPORTED_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), RECEIVER_NOT_EXPORTED);
            registerReceiver(getResendCodeReceiver, new IntentFilter("RESEND_APP_CERTIFICATION"), RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(getResendCodeReceiver, new IntentFilter("RESEND_APP_CERTIFICATION"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each receiver registered in onResume is unregistered here, keeping registration in step
        // with the visible lifecycle. Unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if(null != getResendCodeReceiver)
            unregisterReceiver(getResendCodeReceiver);
        if(null != apiResponseCodeFailed)
            unregisterReceiver(apiResponseCodeFailed);
        if(null != smsReceiver)
            unregisterReceiver(smsReceiver);
    }
}
