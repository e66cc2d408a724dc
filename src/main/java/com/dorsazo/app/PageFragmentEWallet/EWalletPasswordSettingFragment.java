/*
 * Lets a member set an e-wallet payment password for the first time. The confirm button checks the
 * password and its repeat; if both pass, it starts EWalletPasswordSettingAsync with the member
 * card number and login password read from shared preferences. A receiver for
 * GET_EWALLET_PASSWORD_ERROR_CODE is registered in onResume and removed in onPause, and it treats
 * each broadcast as the outcome, showing an error or a success dialog. On success the shared
 * password flag is set and EWalletFragment is opened; the context cached in onViewCreated or
 * onResume is used throughout.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.EWalletPasswordSettingAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

public class EWalletPasswordSettingFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;

    private Button bt_confirm;
    private EditText ed_password, ed_re_password;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ewallet_password_setting, null);
        bt_confirm = view.findViewById(R.id.bt_ewallet_pay_password_setting_confirm);
        bt_confirm.setOnClickListener(new MyOnClickListener());

        ed_password = view.findViewById(R.id.ed_ewallet_pay_password_setting_pw);
        ed_re_password = view.findViewById(R.id.ed_ewallet_pay_password_setting_confirm_pw);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the context and view references; accessor calls after this return null.
        mContext = null;
        mActivity = null;

        ed_password = null;
        ed_re_password = null;
        bt_confirm = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cached lazily here and in onViewCreated, since registration and the click listener read
        // mContext.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
        // Registered on every resume without a flag, so each resume must be matched by the
        // unregister in onPause before the next resume. From Android 13, RECEIVER_NOT_EXPORTED
        // blocks other apps' broadcasts; earlier versions require senders to hold
        // BroadcastMSG.NOT_EXPORTED_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the registration made by the preceding onResume, keeping the pair balanced
        // across pause and resume cycles.
        if (getEWalletPasswordErrorCodeReturn != null)
            mContext.unregisterReceiver(getEWalletPasswordErrorCodeReturn);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses any progress dialog held in the field so it does not outlive the visible
        // screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
    }

    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.bt_ewallet_pay_password_setting_confirm) {
                String mPassword = getPassword(EWalletPasswordSettingFragment.this).getText().toString();
                String mReEnterPassword = getConfirmPassword(EWalletPasswordSettingFragment.this).getText().toString();

                // Checks run in order and stop at the first failure: either entry empty (shown
                // with the mismatch toast), then each length, then equality.
                if (!mPassword.equals("") && !mReEnterPassword.equals("")) {
                    // Length must be 6 to 14 characters inclusive: "abc12" (5) fails, "abcdef" (6)
                    // passes, and a 15-character entry fails.
                    if (mPassword.length()<6 || mPassword.length()>14) {
                        Toast.makeText(getFragmentContext(EWalletPasswordSettingFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();
                    } else if (mReEnterPassword.length()<6 || mReEnterPassword.length()>14) {
                        Toast.makeText(getFragmentContext(EWalletPasswordSettingFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();
                    } else if (!mPassword.equals(mReEnterPassword)) {
                        Toast.makeText(getFragmentContext(EWalletPasswordSettingFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                    } else {
                        // The request sends the member card number, the stored login password and
                        // the new payment password; the repeated entry is only compared locally.
                        String mMemberLoginPassword = SharePreferencesUtility.getMemberLoginPw(getFragmentContext(EWalletPasswordSettingFragment.this), SharedFunctions.mMemberLoginPw);
                        String mMemberCardNo = SharePreferencesUtility.getMemberCardNumber(getFragmentContext(EWalletPasswordSettingFragment.this), SharedFunctions.mMemberCardNumber);
                        new EWalletPasswordSettingAsync(getFragmentContext(EWalletPasswordSettingFragment.this), mMemberCardNo, mMemberLoginPassword, mPassword).execute();
                    }
                } else
                    Toast.makeText(getFragmentContext(EWalletPasswordSettingFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Treats any broadcast on the registered action as the setup result: an ApiResponseCode of
     * "00" shows success, and any other value shows an error; a missing code extra makes equals
     * throw NullPointerException.
     */
    private BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getStringExtra("ApiResponseCode").equals("00")) {
                //錯誤代碼
                String mMsg = "";
                // A null or empty server message leaves mMsg as "", and ErrorData.buildErrorMsg
                // builds the shown text from it and the code.
                String mCallBackMsg = intent.getStringExtra("ApiResponseErrorMsg");
                if (mCallBackMsg != null && !mCallBackMsg.equals("")) {
                    mMsg = mCallBackMsg;
                }

                mMsg = ErrorData.buildErrorMsg(intent.getStringExtra("ApiResponseCode"), mMsg);
                final Dialog mDialog = new AlertDialog.Builder(context).setTitle(R.string.text_error_happen).setMessage(mMsg)
                    .setCancelable(false).setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
                // The cast requires the registering context to be an Activity; the dialog is not
                // shown while that activity is finishing.
                if (!((Activity)context).isFinishing() && !mDialog.isShowing())
                    mDialog.show();
            } else {
                final Dialog mDialog = new AlertDialog.Builder(context).setTitle(R.string.text_remind).setMessage(R.string.text_ewallet_password_setting_success)
                        .setCancelable(false).setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Order matters here: the flag is set first, then
                                // ViewControl.popBackFragment(0) runs, and only then is
                                // EWalletFragment opened.
                                MemberInfoData.isMemberHasEWalletPayPassword = "1";
                                ViewControl.popBackFragment(0);
                                changeFragment(new EWalletFragment(), null);
                            }
                        }).create();
                if (!((Activity)context).isFinishing() && !mDialog.isShowing())
                    mDialog.show();
            }
        }
    };

    /**
     * Static accessors expose the fields through a passed instance, so they return null after
     * onDestroy.
     */
    public static EditText getPassword(EWalletPasswordSettingFragment classFragment) {return classFragment.ed_password;}
    public static EditText getConfirmPassword(EWalletPasswordSettingFragment classFragment) {return classFragment.ed_re_password;}
    public static Context getFragmentContext(EWalletPasswordSettingFragment classFragment) {return classFragment.mContext;}
}
