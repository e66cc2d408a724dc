/*
 * Shows the member's e-wallet balance and, once the pay password is checked, a full-brightness
 * payment QR code with a countdown that updates every second. When the view is created, a worker
 * thread runs CheckEWalletBalanceAsync with an empty password and then writes
 * GlobalData.ewalletPoint into the balance label; with no network, a blocking dialog pops the back
 * stack instead. The pay button runs the same check with the typed password. On code "00" it opens
 * the QR dialog and broadcasts GET_RETURN_RESET_TIMER2_BS, whose receiver tells the Handler to
 * restart its ticks. Three receivers registered in onStart and removed in onStop link these steps,
 * and the other buttons replace this fragment with history, info or password fragments.
 */
package com.dorsazo.app.PageFragmentEWallet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.BarcodeUtils;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.CheckEWalletBalanceAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.util.concurrent.TimeUnit;

public class EWalletFragment extends BaseFragment {
    /**
     * Cleared in onStop and set again in onStart and onViewCreated. The loadData worker checks it
     * before starting the balance request, so a fragment stopped before the thread runs skips the
     * load.
     */
    private boolean isFragmentNotStop = true;
    /**
     * Balance label, nulled in onDestroy so that the UI runnable posted from loadData returns
     * early instead of writing to a discarded view.
     */
    private TextView tv_point;
    private Context mContext;
    private Activity mActivity;
    /**
     * Loading dialog shown while the first balance check runs. It is dismissed and nulled either
     * when loadData finishes or in onStop, whichever comes first; each side checks for null before
     * dismissing.
     */
    private ProgressDialog progressDialog;
    /**
     * Last trimmed password typed in the pay dialog. It is passed to the balance check and is not
     * cleared anywhere here.
     */
    private String pay_password;
    /**
     * System brightness, from 0 to 255, read just before the QR dialog raises the window to full
     * brightness; it is reset to 0 in onDestroy.
     */
    private int curBrightnessValue;
    /**
     * Set each time a QR dialog is built, and read by the Handler to hide the code when the
     * countdown runs out.
     */
    private ImageView iv_qrcode;
    /**
     * Countdown label inside the current QR dialog. Every Handler step returns without doing
     * anything while this is null.
     */
    private TextView tv_timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ewallet, null);
        tv_point = (TextView) view.findViewById(R.id.tv_ewallet_valid_point);
        TextView iv_ewallet_pay = (TextView) view.findViewById(R.id.iv_member_ewallet_pay);
        LinearLayout iv_ewallet_obtain = (LinearLayout) view.findViewById(R.id.iv_member_ewallet_obtain);
        LinearLayout iv_ewallet_use = (LinearLayout) view.findViewById(R.id.iv_member_ewallet_use);
        LinearLayout iv_ewallet_password_modify = (LinearLayout) view.findViewById(R.id.iv_member_ewallet_password_modify);
        LinearLayout iv_ewallet_info = (LinearLayout) view.findViewById(R.id.iv_member_ewallet_info);

        // Each view gets its own listener instance, but all of them dispatch on the clicked view's
        // id, so they behave the same.
        iv_ewallet_pay.setOnClickListener(new MyOnClickListener());
        iv_ewallet_obtain.setOnClickListener(new MyOnClickListener());
        iv_ewallet_use.setOnClickListener(new MyOnClickListener());
        iv_ewallet_password_modify.setOnClickListener(new MyOnClickListener());
        iv_ewallet_info.setOnClickListener(new MyOnClickListener());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping these references makes pending Handler steps return silently, since they check
        // tv_timer first, and makes a loadData thread that has not started its request yet return
        // early.
        tv_point = null;
        mContext = null;
        mActivity = null;
        progressDialog = null;
        curBrightnessValue = 0;
        tv_timer = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Context and activity are captured once and reused later by listeners, receivers and
        // worker threads instead of calling getContext() each time.
        if(mContext == null){
            mContext = this.getContext();
        }
        if(mActivity == null){
            mActivity = this.getActivity();
        }
        isFragmentNotStop = true;
        // From Android 13 (TIRAMISU), the export flag is passed directly and RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out. Older versions instead require senders to hold
        // BroadcastMSG.NOT_EXPORTED_PERMISSION.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The three receivers handle, in order: API error codes shown as dialogs, a restart of
            // the QR countdown, and the jump to the password modify screen.
            mContext.registerReceiver(getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(getReturnResetTimer, new IntentFilter("GET_RETURN_RESET_TIMER2_BS"), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(gotoPasswordModify, new IntentFilter("GOTO_PASSWORD_MODIFY"), Context.RECEIVER_NOT_EXPORTED);
        }else{
            mContext.registerReceiver(getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            mContext.registerReceiver(getReturnResetTimer, new IntentFilter("GET_RETURN_RESET_TIMER2_BS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            mContext.registerReceiver(gotoPasswordModify, new IntentFilter("GOTO_PASSWORD_MODIFY"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the loading dialog from outliving the visible fragment, and the
        // loadData worker then finds null and skips its own dismiss.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        isFragmentNotStop = false;
        // Every receiver registered in onStart is unregistered here, so each start/stop cycle
        // registers each receiver once.
        if(getEWalletPasswordErrorCodeReturn != null) {
            mContext.unregisterReceiver(getEWalletPasswordErrorCodeReturn);
        }
        if(getReturnResetTimer != null){
            mContext.unregisterReceiver(getReturnResetTimer);
        }
        if(gotoPasswordModify != null){
            mContext.unregisterReceiver(gotoPasswordModify);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null){
            mContext = this.getContext();
        }
        if(mActivity == null){
            mActivity = this.getActivity();
        }
        // When online, the balance is requested. When offline, a non-cancelable dialog appears
        // whose only button pops the back stack through GlobalData.fm.
        if(CheckUtils.checkInternetConnection(mContext)){
            if(progressDialog == null) {
                // The cast assumes the context is an Activity; the loading dialog is not created
                // while that activity is finishing.
                if (!((Activity) mContext).isFinishing()) {
                    progressDialog = ViewControl.setLoadingDialog(mContext);
                }
            }
            // Set before loadData because its worker thread returns without loading when the flag
            // is false.
            isFragmentNotStop = true;
            loadData();
        }else{
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * Shared click handler for all five buttons. Pay either asks for the password or opens the
     * password setup screen; each other button replaces this fragment through changeFragment with
     * no arguments.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {
            float screenSize = GlobalData.pxHeight;
            switch (view.getId()) {
                case R.id.iv_member_ewallet_pay:
                    String checkEWalletHasPayPassword = MemberInfoData.isMemberHasEWalletPayPassword;
                    // "1" opens the password dialog and "0" opens the password setting fragment.
                    // Any other value, null included, does nothing, because equals is called on
                    // the literal.
                    if ("1".equals(checkEWalletHasPayPassword)) {
                        if(mActivity == null){
                            mActivity = getActivity();
                        }
                        if(mContext == null){
                            mContext = getContext();
                        }
                        // Builds a custom dialog from item_ewallet_pay_ask_password. Its buttons
                        // are plain views inside the layout, so each click listener has to dismiss
                        // the dialog itself.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View DialogView = inflater.inflate(R.layout.item_ewallet_pay_ask_password, null);
                        builder.setView(DialogView);
                        TextView tv_dialog_title = (TextView) DialogView.findViewById(R.id.tv_ewallet_pay_ask_password_title);
                        final TextView tv_dialog_confirm = (TextView) DialogView.findViewById(R.id.tv_ewallet_pay_ask_password_dialog_pos_btn);
                        final TextView tv_dialog_cancel = (TextView) DialogView.findViewById(R.id.tv_ewallet_pay_ask_password_dialog_neg_btn);
                        final EditText ed_dialog_pay_password = (EditText) DialogView.findViewById(R.id.ed_ewallet_pay_ask_password);

                        final AlertDialog dialog = builder.create();
                        tv_dialog_title.setText(mContext.getResources().getString(R.string.page_ewallet));

                        tv_dialog_confirm.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                pay_password = ed_dialog_pay_password.getText().toString().trim();
                                // A password that is empty after trimming shows a toast and sends
                                // no request; for example, "  " becomes "" and is refused.
                                if (!pay_password.equals("")) {
                                    try {
                                        if (mContext == null) {
                                            mContext = getContext();
                                        }
                                        // The stored login value and card number go to
                                        // CheckEWalletBalanceAsync together with the typed
                                        // password, whereas loadData passes "" as the password.
                                        String AndroidID = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                                        String MemberID = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                                        final CheckEWalletBalanceAsync async = new CheckEWalletBalanceAsync(mContext, MemberID, AndroidID, pay_password);
                                        // execute() starts the balance check; its code is awaited
                                        // on a worker thread and handled back on the UI thread.
                                        async.execute();
                                        // Copied into a final local so the worker keeps the
                                        // activity from the moment of the click, even if onDestroy
                                        // later nulls mActivity.
                                        final Activity activity = mActivity;
                                        new Thread(new Runnable() {
                                            public void run() {
                                                try {
                                                    // get() blocks this extra thread, not the UI thread,
                                                    // until the task finishes and yields its return
                                                    // code.
                                                    final String returnCode = async.get();
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            try {

                                        // "00" shows the payment code and "P1" only closes the
                                        // password dialog. Any other code leaves the dialog open
                                        // so the password can be typed again.
                                        if (returnCode.equals("00")) {
                                            Intent broadcastIntent = new Intent();
                                            // RESET_TIMER_BS goes to whatever else listens for it;
                                            // this fragment registers no receiver for that action.
                                            broadcastIntent.setAction("RESET_TIMER_BS");
                                            mContext.sendBroadcast(broadcastIntent);

                                            try {
                                                // Saves the current system brightness so the confirm
                                                // button can restore it. If the setting cannot be
                                                // read, the exception is caught, the previous
                                                // curBrightnessValue stays, and the QR code is still
                                                // shown.
                                                curBrightnessValue = Settings.System.getInt(
                                                        mActivity.getContentResolver(),
                                                        Settings.System.SCREEN_BRIGHTNESS);
                                                WindowManager.LayoutParams layoutpars = mActivity.getWindow().getAttributes();
                                                // 255 / 255f is 1.0, the window's maximum
                                                // brightness. This changes only this window's
                                                // attributes, not the system setting.
                                                layoutpars.screenBrightness = 255 / (float) 255;
                                                mActivity.getWindow().setAttributes(layoutpars);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                            // Closes the password dialog before the QR dialog
                                            // appears, so only one of them is on screen.
                                            dialog.dismiss();
                                            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            View DialogView = inflater.inflate(R.layout.item_ewallet_pay_qrcode, null);
                                            builder.setView(DialogView);
                                            TextView test = (TextView) DialogView.findViewById(R.id.tv_ewallet_pay_test);
                                            // The test label appears only when
                                            // ConnectData.isFormat is false.
                                            if (!ConnectData.isFormat) {
                                                test.setVisibility(View.VISIBLE);
                                                test.setText(R.string.text_test);
                                            }
                                            TextView tv_ewallet = (TextView) DialogView.findViewById(R.id.tv_ewallet_pay_qrcode_title);
                                            // Stored in a field rather than a local because the
                                            // Handler's timeout step hides this image after this
                                            // method has returned.
                                            iv_qrcode = (ImageView) DialogView.findViewById(R.id.iv_ewallet_pay_qrcode);
                                            final TextView tv_qrcode_dialog_confirm = (TextView) DialogView.findViewById(R.id.tv_ewallet_pay_qrcode_dialog_pos_btn);
                                            final AlertDialog qrcodeDialog = builder.create();
                                            // Not cancelable, so the back key cannot close it.
                                            // Only the confirm button closes it, and that button
                                            // is also the only place brightness is restored.
                                            qrcodeDialog.setCancelable(false);

                                            // Encodes MemberInfoData.dynamicEWalletCardNumber as
                                            // it stands when the dialog opens; a new dialog is
                                            // needed to pick up a different value.
                                            String content = MemberInfoData.dynamicEWalletCardNumber;
                                            Bitmap qrcode = BarcodeUtils.buildQRcode(mContext, content);
                                            iv_qrcode.setImageBitmap(qrcode);
                                            tv_ewallet.setText(mContext.getResources().getString(R.string.page_ewallet));

                                            // Must be assigned before the broadcast below, because
                                            // every Handler step returns at once while tv_timer is
                                            // null.
                                            tv_timer = (TextView) DialogView.findViewById(R.id.tv_ewallet_pay_timer);
                                            tv_qrcode_dialog_confirm.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    qrcodeDialog.dismiss();
                                                    dialog.dismiss();
                                                    // If the fragment has been destroyed meanwhile,
                                                    // there is no window left to restore.
                                                    if (mActivity == null) {
                                                        return;
                                                    }
                                                    // restore the brightness read before showing the QR code
                                                    WindowManager.LayoutParams layoutpars = mActivity.getWindow().getAttributes();
                                                    // Converts the saved 0 to 255 system value back to a
                                                    // window fraction, e.g. 128 / 255 is about 0.50. If no
                                                    // value was read, the system setting applies again.
                                                    layoutpars.screenBrightness = curBrightnessValue > 0
                                                            ? curBrightnessValue / 255.0F
                                                            : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                                                    mActivity.getWindow().setAttributes(layoutpars);
                                                }
                                            });
                                            qrcodeDialog.show();
                                            // The getReturnResetTimer receiver of this fragment
                                            // catches this broadcast and sends Handler message 2,
                                            // which starts or restarts the countdown.
                                            Intent intent = new Intent();
                                            intent.setAction("GET_RETURN_RESET_TIMER2_BS");
                                            mContext.sendBroadcast(intent);
                                        } else if (returnCode.equals("P1")) {
                                            dialog.dismiss();
                                        }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(mContext, mContext.getResources().getString(R.string.hint_ewallet_pay_ask_password_message), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        // Cancel only closes the dialog; no request is made.
                        tv_dialog_cancel.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                    } else if ("0".equals(checkEWalletHasPayPassword)) {
                        changeFragment(new EWalletPasswordSettingFragment(), null);
                    }
                    break;
                case R.id.iv_member_ewallet_obtain:
                    changeFragment(new EWalletObtainHistoryFragment(), null);
                    break;
                case R.id.iv_member_ewallet_use:
                    changeFragment(new EWalletUsageHistoryFragment(), null);
                    break;
                case R.id.iv_member_ewallet_password_modify:
                    changeFragment(new EWalletPasswordModifyFragment(), null);
                    break;
                case R.id.iv_member_ewallet_info:
                    changeFragment(new EWalletInfoFragment(), null);
                    break;
            }

        }
    }

    /**
     * Turns API results into dialogs. "00" shows nothing, and other codes get their text from
     * ErrorData.buildErrorMsg. "P1" gets a reminder dialog whose button leads to the password
     * modify screen; every other code gets a plain error dialog.
     */
    private BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Expects the ApiResponseCode extra to be present, since equals is called on it.
            String ApiResponseCode = intent.getStringExtra("ApiResponseCode");
            if (!ApiResponseCode.equals("00")) {
                String responseErrorMessage = intent.getStringExtra("ApiResponseErrorMsg");
                // A missing message becomes "", so buildErrorMsg always receives non-null text.
                if (responseErrorMessage == null || responseErrorMessage.equals("")) {
                    responseErrorMessage = "";
                }
                String dialogMsg = ErrorData.buildErrorMsg(ApiResponseCode, responseErrorMessage);
                if(ApiResponseCode.equals("P1")){
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.text_remind)
                            .setMessage(dialogMsg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    // The GOTO_PASSWORD_MODIFY broadcast is turned by
                                    // gotoPasswordModify into a switch to
                                    // EWalletPasswordModifyFragment, but only while that receiver
                                    // is registered, that is, between onStart and onStop.
                                    intent.setAction("GOTO_PASSWORD_MODIFY");
                                    context.sendBroadcast(intent);
                                }
                            }).create();
                    // The context is cast to Activity, and the dialog is skipped when that
                    // activity is finishing.
                    if (!((Activity) context).isFinishing() && !dialog.isShowing()) {
                        dialog.show();
                    }
                }else {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.text_error_happen)
                            .setMessage(dialogMsg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    if (!((Activity) context).isFinishing() && !dialog.isShowing()) {
                        dialog.show();
                    }
                }
            }
        }
    };



    // what 1: update the QR code countdown every second; what 2: restart the countdown
    private Handler handler = new Handler() {
        // Holds the one queued tick so that message 2 can cancel it before ticking again. Without
        // that, each restart would add a second chain, and the label would update twice a second.
        public Runnable pendingTick;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Splits MemberInfoData.dynamicMillis, read fresh on every tick, into minutes
                    // and leftover seconds. For example, 125000 ms gives 2 minutes and 125 - 120 =
                    // 5 seconds, which shows as "02 分 05 秒".
                    String s = String.format("%02d 分 %02d 秒",
                            TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis),
                            TimeUnit.MILLISECONDS.toSeconds(MemberInfoData.dynamicMillis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis))
                    );
                    // Both parts must match, so 61000 ms ("01 分 01 秒") keeps ticking, while
                    // anything from 1000 to 1999 ms gives "00 分 01 秒" and starts the ending. The
                    // ending shows that text, shows zero one second later, and one more second
                    // later hides the QR image and shows the timeout text.
                    if (s.contains("01 秒") && s.contains("00 分")) {
                        if(tv_timer == null){
                            return;
                        }
                        tv_timer.setText(s);
                        // These ending runnables are not stored in pendingTick and never send
                        // message 1, so the tick chain ends with them.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(tv_timer == null){
                                    return;
                                }
                                tv_timer.setText("00 分 00 秒");
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(tv_timer == null){
                                            return;
                                        }
                                        iv_qrcode.setVisibility(View.GONE);
                                        tv_timer.setText("QR CODE已逾時，請重新開啟");
                                    }
                                }, 1000);
                            }
                        }, 1000);
                    } else {
                        if(tv_timer == null){
                            return;
                        }
                        tv_timer.setText(s);
                        // Each ordinary tick posts exactly one follow-up that sends message 1 a
                        // second later, so the label keeps refreshing until the last second is
                        // reached.
                        pendingTick = new Runnable() {
                            @Override
                            public void run() {
                                sendEmptyMessage(1);
                            }
                        };
                        postDelayed(pendingTick, 1000);
                    }
                    break;
                }
                case 2:{
                    // Removes the queued follow-up before ticking at once, so only one tick chain
                    // runs after a restart.
                    handler.removeCallbacks(pendingTick);
                    handler.sendEmptyMessage(1);
                    break;
                }
            }
        }
    };

    /**
     * Runs the balance check with an empty password on a new thread and waits on get() until it
     * finishes. It then posts a label update to the UI thread showing GlobalData.ewalletPoint
     * followed by " 元"; for example, 150 shows "150 元".
     */
    private void loadData() {
        new Thread(new Runnable() {
            public void run() {
                // Skipped entirely if the fragment stopped before this thread ran.
                if (isFragmentNotStop) {
                    try {
                        // mContext is nulled in onDestroy, and returning here avoids starting a
                        // request for a destroyed fragment.
                        if (mContext == null) {
                            return;
                        }
                        String AndroidID = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String MemberID = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        CheckEWalletBalanceAsync async = new CheckEWalletBalanceAsync(mContext, MemberID, AndroidID, "");
                        // Any exception from the task or from the wait goes to the catch below,
                        // and then the label is not updated.
                        async.execute().get();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (tv_point == null) {
                                    return;
                                }
                                tv_point.setText(Integer.toString(GlobalData.ewalletPoint) + " 元");
                            }
                        });
                        // Reached only when the check and the post succeed. After an exception,
                        // the loading dialog stays until onStop dismisses it.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Set back to true after each run, whatever the outcome.
                    isFragmentNotStop = true;
                }
            }
        }).start();
    }

    /**
     * Turns the GET_RETURN_RESET_TIMER2_BS broadcast, sent by the pay flow after the QR code is
     * shown, into Handler message 2.
     */
    private BroadcastReceiver getReturnResetTimer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.sendEmptyMessage(2);
        }
    };

    /**
     * Replaces this fragment with a new EWalletPasswordModifyFragment whenever
     * GOTO_PASSWORD_MODIFY arrives, such as from the button of the P1 reminder dialog.
     */
    private BroadcastReceiver gotoPasswordModify = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeFragment(new EWalletPasswordModifyFragment(), null);
        }
    };

}
