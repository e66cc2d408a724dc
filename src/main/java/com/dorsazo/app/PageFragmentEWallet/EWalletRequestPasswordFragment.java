/*
 * Lets the user set a new e-wallet password after proving the phone number with a certification
 * code. One button asks for a code for the typed phone number; the other checks the form and sends
 * the stored card number and login password together with the phone, code and new password. Both
 * requests answer by broadcast to receivers registered in onResume and unregistered in onPause, so
 * results are only handled while the page is in the foreground. Each receiver closes the shared
 * loading dialog and puts back the click listener that was removed when the request started.
 */
package com.dorsazo.app.PageFragmentEWallet;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.EWalletRequestPasswordAsync;
import com.dorsazo.app.PostAsync.GetCertificationCodeForRequestPasswordAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

public class EWalletRequestPasswordFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;
    private Button bt_confirm;
    private EditText ed_phone;
    private EditText ed_certification_code;
    private EditText ed_new_pw;
    private EditText ed_confirm_new_pw;
    private TextView tv_modify_pw;

    /**
     * Shared by both requests: it is created only when null, so two requests in flight use one
     * dialog, and whichever handler runs first dismisses it and sets it to null.
     */
    private ProgressDialog progressDialog;
    private Button bt_send_certification_code;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_ewallet_request_password, null);

        bt_send_certification_code = (Button) mView.findViewById(R.id.bt_send_certification_code);
        bt_confirm = (Button) mView.findViewById(R.id.bt_ewallet_pay_request_password_confirm);
        tv_modify_pw = (TextView) mView.findViewById(R.id.tv_ewallet_pay_password_modify_pw);

        // A new listener per view, but all of them route through MyOnClickListener.onClick by view
        // id, so adding a clickable view also needs a case there.
        bt_send_certification_code.setOnClickListener(new MyOnClickListener());
        bt_confirm.setOnClickListener(new MyOnClickListener());
        tv_modify_pw.setOnClickListener(new MyOnClickListener());

        ed_phone = (EditText) mView.findViewById(R.id.ed_request_pw_phone);
        ed_certification_code = (EditText) mView.findViewById(R.id.ed_certification_code);
        ed_new_pw = (EditText) mView.findViewById(R.id.ed_new_pw);
        ed_confirm_new_pw = (EditText) mView.findViewById(R.id.ed_confirm_new_pw);
        return mView;
    }

    /**
     * The receivers and the two request methods check these fields for null and return early, so
     * clearing them here stops late callbacks from touching views that no longer exist.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        bt_confirm = null;

        ed_phone = null;
        ed_certification_code = null;
        ed_new_pw = null;
        ed_confirm_new_pw = null;
        bt_send_certification_code = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receivers below are registered on mContext, so it must be set before registration;
        // it is also taken in onViewCreated.
        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        // RECEIVER_NOT_EXPORTED is honoured from API 33; below that the NOT_EXPORTED_PERMISSION
        // registration keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only intents whose action matches one of these three strings exactly reach the
            // receivers.
            mContext.registerReceiver(getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(getResponseCodeReceiver, new IntentFilter("GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD"), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            mContext.registerReceiver(getResponseCodeReceiver, new IntentFilter("GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            mContext.registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * Dismissing here keeps the dialog from outliving the page's window; setting it to null lets
     * the next request build a fresh one and makes the receivers skip the dismiss.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Unregisters the same three instances onResume registered; Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered, so the two
     * methods must stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getEWalletPasswordErrorCodeReturn != null) {
            mContext.unregisterReceiver(getEWalletPasswordErrorCodeReturn);
        }

        if (getResponseCodeReceiver != null) {
            mContext.unregisterReceiver(getResponseCodeReceiver);
        }
        mContext.unregisterReceiver(apiResponseCodeFailed);
    }

    /**
     * Failed requests come as API_RESPONSE_CODE_FAILED, whose message MainActivity shows: this
     * closes the loading dialog and gives both buttons their listeners back.
     */
    private BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // onDestroy clears both buttons together, so this single check covers the two lines
            // after it.
            if (bt_confirm == null) {
                return;
            }
            bt_confirm.setOnClickListener(new MyOnClickListener());
            bt_send_certification_code.setOnClickListener(new MyOnClickListener());
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }
    }

    /**
     * Handles the answer to the new-password request started in setPW.
     */
    private BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "00" is the only success code; any other value, including a missing extra (null),
            // takes the error branch.
            String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Puts back the listener setPW removed before sending, so the user can submit again
            // after either outcome.
            bt_confirm.setOnClickListener(new MyOnClickListener());
            if (!"00".equals(apiResponseCode)) {
                String msg = intent.getStringExtra("ApiResponseErrorMsg");
                // A null or empty message becomes "" before ErrorData.buildErrorMsg combines it
                // with the response code.
                msg = msg == null || msg.equals("") ? "" : msg;
                msg = ErrorData.buildErrorMsg(apiResponseCode, msg);
                Dialog dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                // The cast relies on the receiver's context being the hosting Activity, the one
                // mContext was taken from; no dialog is shown while that Activity is finishing.
                if (!((Activity) context).isFinishing() && !dialog.isShowing()) {
                    dialog.show();
                }
            } else {
                // close page and reload ewallet page
                Dialog dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_remind)
                        .setMessage(R.string.text_ewallet_request_password_success)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Runs only from the button of a non-cancelable dialog, so the
                                // user must confirm before the page is popped and a new
                                // EWalletFragment is opened.
                                ViewControl.popBackFragment(0);
                                changeFragment(new EWalletFragment(), null);
                            }
                        })
                        .create();

                if (!((Activity) context).isFinishing() && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
    };

    /**
     * Checks run in order and stop at the first failure with a toast; the request is sent only
     * when all pass.
     */
    private void setPW(Context context) {
        if (ed_phone == null) {
            return;
        }

        String phone_no = ed_phone.getText().toString();
        String certifiCode = ed_certification_code.getText().toString();
        String newPw = ed_new_pw.getText().toString();
        String confirmNewPw = ed_confirm_new_pw.getText().toString();

        if (phone_no == null || phone_no.equals("")) {
            Toast.makeText(context, R.string.request_pw_failed_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        // Exactly 10 characters starting with "09": "0912345678" passes, "912345678" fails on
        // length and "0812345678" on the prefix.
        if (phone_no.equals("") || phone_no.length() != 10 || !phone_no.startsWith("09")) {
            Toast.makeText(context, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
            return;
        }

        if (certifiCode == null || certifiCode.equals("")) {
            Toast.makeText(context, R.string.hint_typing_certifiCode, Toast.LENGTH_SHORT).show();
            return;
        }

        if (newPw == null || newPw.equals("") ) {
            Toast.makeText(context, R.string.hint_please_typing_new_pw, Toast.LENGTH_SHORT).show();
            return;
        }

        // Bounds are inclusive: 6 and 14 characters pass, 5 and 15 fail.
        if (newPw.length() < 6 || newPw.length() > 14) {
            Toast.makeText(context, R.string.text_ewallet_password_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        if (confirmNewPw == null || confirmNewPw.equals("")) {
            Toast.makeText(context, R.string.hint_please_typing_confirm_new_pw, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!newPw.equals(confirmNewPw)) {
            Toast.makeText(context, R.string.modify_member_info_new_pw_n_confirm_not_the_same_msg, Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading dialog is not built while the Activity is finishing, so progressDialog can
        // stay null here.
        if (progressDialog == null && !((Activity) context).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(context);
        }

        // lock button
        bt_confirm.setOnClickListener(null);

        // Card number and login password come from SharePreferencesUtility rather than the form;
        // only phone, code and new password are typed on this page.
        String loginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);

        // request new e-wallet password
        new EWalletRequestPasswordAsync(context,
                memberCardNumber, loginPw, phone_no, certifiCode, newPw)
                .execute();
    }

    /**
     * Only checks that the phone field is not empty; the 10-digit "09" rule is applied later in
     * setPW.
     */
    private void requestCertificateCode(Context context) {
        if (ed_phone == null) {
            return;
        }

        String phone_no = ed_phone.getText().toString();

        if (phone_no == null || phone_no.equals("")) {
            Toast.makeText(context, R.string.request_pw_failed_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        if (progressDialog == null && !((Activity) context).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(context);
        }

        // lock button
        bt_send_certification_code.setOnClickListener(null);

        // request certification code
        new GetCertificationCodeForRequestPasswordAsync(context,
                phone_no)
                .execute();
    }

    /**
     * Handles the answer to the certification-code request; "00" shows a success reminder,
     * anything else an error built by ErrorData.buildErrorMsg.
     */
    private BroadcastReceiver getResponseCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String apiResponseCode = intent.getStringExtra("ApiResponseCode");

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (bt_send_certification_code == null) {
                return;
            }

            // The send button is re-enabled before the result is checked, so the user can ask for
            // another code after success or failure.
            bt_send_certification_code.setOnClickListener(new MyOnClickListener());
            if ("00".equals(apiResponseCode)) {
                // Unlike the error dialog, this one leaves setCancelable at its default, so the
                // user may also dismiss it with back.
                new AlertDialog.Builder(context)
                        .setTitle(getResources().getString(R.string.text_remind))
                        .setMessage(getResources().getString(R.string.text_certification_code_send_success))
                        .setPositiveButton(getResources().getString(R.string.text_understand), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                String msg = intent.getStringExtra("ApiResponseErrorMsg");
                msg = msg == null || msg.equals("") ? "" : msg;
                msg = ErrorData.buildErrorMsg(apiResponseCode, msg);
                new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    };

    /**
     * Passes mContext, which onViewCreated or onResume sets, to the request methods; the private
     * constructor limits creation to this fragment.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bt_send_certification_code:
                    requestCertificateCode(mContext);
                    break;

                case R.id.bt_ewallet_pay_request_password_confirm:
                    setPW(mContext);
                    break;

                case R.id.tv_ewallet_pay_password_modify_pw:
                    // Opens the password-modify page in place of this one, with no arguments.
                    changeFragment(new EWalletPasswordModifyFragment(), null);
                    break;
            }
        }
    }
}
