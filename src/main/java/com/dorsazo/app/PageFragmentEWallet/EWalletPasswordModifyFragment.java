/*
 * Lets a member change an existing e-wallet payment password. The confirm button checks the old
 * password, the new one and its repeat; if all pass, it starts EWalletPasswordModifyAsync with the
 * member ID number and login password read from shared preferences. A broadcast receiver is
 * registered in onResume and removed in onStop, and it treats each broadcast on
 * GET_EWALLET_PASSWORD_ERROR_CODE as the outcome, showing an error or a success dialog. The
 * context cached in onViewCreated or onResume serves registration, toasts and the request, and a
 * link opens EWalletRequestPasswordFragment instead.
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

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.PostAsync.EWalletPasswordModifyAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

public class EWalletPasswordModifyFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;

    private Button bt_confirm;
    private TextView tv_forget_pw;
    private EditText ed_old_password, ed_new_password, ed_re_new_password;
    private ProgressDialog progressDialog;
    /**
     * Tracks whether the receiver is registered, so a second onResume without an onStop in between
     * (for example after a pause) does not register it twice, and onStop only unregisters what was
     * registered.
     */
    private boolean isReceiverRegistered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ewallet_password_modify, null);
        bt_confirm = view.findViewById(R.id.bt_ewallet_pay_password_modify_confirm);
        tv_forget_pw = view.findViewById(R.id.tv_ewallet_pay_password_modify_forget_pw);
        // One listener class serves both the confirm button and the forgot-password link; onClick
        // tells them apart by view id.
        bt_confirm.setOnClickListener(new MyOnClickListener());
        tv_forget_pw.setOnClickListener(new MyOnClickListener());

        ed_old_password = view.findViewById(R.id.ed_ewallet_pay_password_modify_old_pw);
        ed_new_password = view.findViewById(R.id.ed_ewallet_pay_password_modify_new_pw);
        ed_re_new_password = view.findViewById(R.id.ed_ewallet_pay_password_modify_confirm_new_pw);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the context and view references; accessor calls after this return null.
        mContext = null;
        mActivity = null;

        ed_new_password = null;
        ed_re_new_password = null;
        bt_confirm = null;
        ed_old_password = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The context is filled lazily here and in onViewCreated, because the registration below
        // and the listener's toasts read mContext rather than calling getContext().
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
        if (!isReceiverRegistered) {
            // From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
            // from other apps are not delivered; older versions instead require senders to hold
            // BroadcastMSG.NOT_EXPORTED_PERMISSION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            }
            isReceiverRegistered = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Pairs with registration in onResume; the flag avoids unregistering a receiver that is
        // not registered, which would throw IllegalArgumentException.
        if (getEWalletPasswordErrorCodeReturn != null && isReceiverRegistered) {
            mContext.unregisterReceiver(getEWalletPasswordErrorCodeReturn);
            isReceiverRegistered = false;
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
            if (view.getId() == R.id.bt_ewallet_pay_password_modify_confirm) {
                String mOldPassword = getOldPassword(EWalletPasswordModifyFragment.this).getText().toString();
                String mPassword = getNewPassword(EWalletPasswordModifyFragment.this).getText().toString();
                String mReEnterPassword = getConfirmNewPassword(EWalletPasswordModifyFragment.this).getText().toString();

                // Checks run in order and stop at the first failure: empty old password, then an
                // empty new or repeated password, then the length of each, then equality. A
                // request is sent only when all of them pass.
                if (!mOldPassword.equals("")) {
                    if (!mPassword.equals("") && !mReEnterPassword.equals("")) {
                        // Length must be 6 to 14 characters inclusive: "abc12" (5) fails, "abcdef"
                        // (6) and a 14-character entry pass, and a 15-character entry fails.
                        if (mPassword.length()<6 || mPassword.length()>14) {
                            Toast.makeText(getFragmentContext(EWalletPasswordModifyFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();
                        } else if (mReEnterPassword.length()<6 || mReEnterPassword.length()>14) {
                            Toast.makeText(getFragmentContext(EWalletPasswordModifyFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();
                        } else if (!mPassword.equals(mReEnterPassword)) {
                            Toast.makeText(getFragmentContext(EWalletPasswordModifyFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                        } else {
                            // The request carries the stored login password and ID number along
                            // with the old and new payment passwords; the repeated entry is only
                            // compared locally.
                            String mMemberLoginPassword = SharePreferencesUtility.getMemberLoginPw(getFragmentContext(EWalletPasswordModifyFragment.this), SharedFunctions.mMemberLoginPw);
                            String mMemberIdNo = SharePreferencesUtility.getMemberIdNumber(getFragmentContext(EWalletPasswordModifyFragment.this), SharedFunctions.mMemberIdNumber);
                            new EWalletPasswordModifyAsync(getFragmentContext(EWalletPasswordModifyFragment.this), mMemberIdNo, mMemberLoginPassword, mOldPassword, mPassword).execute();
                        }
                    } else
                        Toast.makeText(getFragmentContext(EWalletPasswordModifyFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getFragmentContext(EWalletPasswordModifyFragment.this), R.string.send_add_member_pw_not_the_same_toast_n3, Toast.LENGTH_SHORT).show();
                }
            } else if (view.getId() == R.id.tv_ewallet_pay_password_modify_forget_pw) {
                changeFragment(new EWalletRequestPasswordFragment(), null);
            }
        }
    }

    /**
     * Any broadcast on the registered action is treated as the result of the change request. An
     * ApiResponseCode of "00" takes the success branch and any other value the error branch; if
     * the extra is missing, the equals call throws NullPointerException.
     */
    private BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getStringExtra("ApiResponseCode").equals("00")) {
                //錯誤代碼
                String mMsg = "";
                // A null or empty server message leaves mMsg as "", and ErrorData.buildErrorMsg
                // then receives it together with the code to build the dialog text.
                String mCallBackMsg = intent.getStringExtra("ApiResponseErrorMsg");
                if (mCallBackMsg != null && !mCallBackMsg.equals("")) {
                    mMsg = mCallBackMsg;
                }

                mMsg = ErrorData.buildErrorMsg(intent.getStringExtra("ApiResponseCode"), mMsg);
                // Non-cancelable, so only the positive button closes the dialog.
                final Dialog mDialog = new AlertDialog.Builder(context).setTitle(R.string.text_error_happen).setMessage(mMsg)
                        .setCancelable(false).setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                // The receiver's context is cast to Activity, so it must be the Activity-backed
                // context used at registration; the dialog is skipped if that activity is
                // finishing.
                if (!((Activity)context).isFinishing() && !mDialog.isShowing())
                    mDialog.show();
            } else {
                final Dialog mDialog = new AlertDialog.Builder(context).setTitle(R.string.text_remind).setMessage(R.string.text_ewallet_password_modify_success)
                        .setCancelable(false).setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Records in shared static state that the member now has a payment
                                // password, then leaves this screen through the activity's back
                                // handling.
                                MemberInfoData.isMemberHasEWalletPayPassword = "1";
                                getActivity().onBackPressed();
                            }
                        }).create();
                if (!((Activity)context).isFinishing() && !mDialog.isShowing())
                    mDialog.show();
            }
        }
    };

    /**
     * Static accessors read the fragment's fields through a passed instance; the listener reads
     * inputs and context through them, so they return null once onDestroy has run.
     */
    public static EditText getOldPassword(EWalletPasswordModifyFragment classFragment) {return classFragment.ed_old_password;}
    public static EditText getNewPassword(EWalletPasswordModifyFragment classFragment) {return classFragment.ed_new_password;}
    public static EditText getConfirmNewPassword(EWalletPasswordModifyFragment classFragment) {return classFragment.ed_re_new_password;}
    public static Context getFragmentContext(EWalletPasswordModifyFragment classFragment) {return classFragment.mContext;}
}
