/*
 * Builds the one alert dialog shown after a scan, picking its title, message and button action
 * from the flag, result code and bundle given to newInstance. With the flag false it reports a
 * receipt number: code "00" shows the points gained, read from the bundle, and any other code
 * shows text from ErrorData. With the flag true it reports a QR scan: a null bundle gives a fixed
 * format-error dialog, a code other than "00" gives an error that shows the code, and "00" turns
 * the bundle's result map into a winning message. Every button notifies the optional listener
 * first. Depending on the code, it may then go back, or clear member data and open
 * AppCertificationActivity.
 */
package com.dorsazo.app.ScannerUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorsazo.app.Activity.AppCertificationActivity;
import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.R;

import java.util.HashMap;

//掃描等待、訊息顯示dialog
public class MessageDialogFragment extends DialogFragment {

    private String mTitle;
    private String mResult;
    private String mResultCode="";
    private String errorMsg="";

    private MessageDialogListener mListener;
    private boolean QRCodeOrNot;

    private Bundle mBundle;

    /**
     * Values go into plain fields rather than fragment arguments, so the setRetainInstance call in
     * onCreate is what carries them across a configuration change. A null QRCodeOrNot throws when
     * it is unboxed into the boolean field.
     */
    public static MessageDialogFragment newInstance(Boolean QRCodeOrNot, String title, String result, String resultCode, String errorMsg, Bundle bundle, MessageDialogListener listener){
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.QRCodeOrNot=QRCodeOrNot;
        fragment.mTitle = title;
        fragment.mResult = result;
        fragment.mResultCode=resultCode;
        fragment.errorMsg=errorMsg;
        fragment.mBundle = bundle;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // 屏幕旋转时保存Fragment
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The flag chooses between the receipt layout and the QR layout. The receipt branch never
        // returns early and reaches the final create at the end of the method.
        if(!QRCodeOrNot){
            builder.setTitle("掃描完成").setCancelable(false)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The listener runs before any navigation, whatever the code, so it
                            // still sees the current activity.
                            if (mListener != null) {
                                mListener.onDialogPositionClick(MessageDialogFragment.this);
                            }
                            // Code "00" only leaves the screen. Code "14" also resets stored
                            // member data, sets the first-time flag to true and restarts at
                            // AppCertificationActivity. Any other code just lets the button close
                            // the dialog, with no navigation.
                            if(mResultCode.equals("00")) {
                                getActivity().onBackPressed();
                            }
                            else if(mResultCode.equals("14")){
                                getActivity().onBackPressed();
                                MemberInfoData.clearData(getActivity());
                                SharePreferencesUtility.setGetInFirstTime(getContext(), SharedFunctions.mGetInFirstTime,true);
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), AppCertificationActivity.class);
                                getActivity().startActivity(intent);
                                // finish removes this activity, so it is not left underneath the
                                // certification screen.
                                getActivity().finish();
                            }
                        }
                    });
            // The receipt number always leads the message, followed by a blank line, whatever the
            // code.
            String resultText="發票號碼 : "+mResult+"\n\n";
            if(mResultCode.equals("00")) {
                // On code "00", mBundle must not be null here. A missing ReceiptScanGainPoint key
                // returns null, which %s prints as the text "null".
                String mResultNext = mBundle.getString("ReceiptScanGainPoint");
                String tmpStr=String.format("發票補登成功\n\n(本次獲得 %s 點 點數)\n\n", mResultNext);
                builder.setMessage(resultText + tmpStr);
            }
            else{
                // Every code other than "00" takes this path, including the default empty string.
                builder.setMessage(resultText + ErrorData.buildErrorMsg(mResultCode, errorMsg));
            }
        }else{

            // With no bundle, a fixed format-error dialog is returned at once, whatever
            // mResultCode holds.
            if(mBundle==null) {
                builder.setTitle(R.string.text_error_happen).setCancelable(false)
                        .setMessage("QRCODE格式錯誤\n\n"+"請重新掃描正確QRCODE")
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Here the listener replaces navigation: with a listener the
                                // screen stays, and without one it goes back.
                                if (mListener != null) {
                                    mListener.onDialogPositionClick(MessageDialogFragment.this);
                                } else {
                                    getActivity().onBackPressed();
                                }
                            }
                        });
                return builder.create();
            }else {

                // The map is read before the code check but is used only on the "00" path.
                HashMap<String, String> result = (HashMap) mBundle.getSerializable("QRCodeScanResult");

                if (!mResultCode.equals("00")) {
                    String tmpStr=String.format("QRCODE格式錯誤(錯誤代碼%s)\n\n請重新掃描正確QRCODE", mResultCode)
;                    builder.setTitle(R.string.text_error_happen).setMessage(tmpStr).setCancelable(false)
                            .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mListener != null) {
                                        mListener.onDialogPositionClick(MessageDialogFragment.this);
                                    }

                                    // Because contains is used, any code holding "14", such as
                                    // "140", takes the reset-and-certify path. All other codes
                                    // only go back.
                                    if(mResultCode.contains("14")){
                                        dialog.dismiss();
                                        getActivity().onBackPressed();
                                        MemberInfoData.clearData(getActivity());
                                        SharePreferencesUtility.setGetInFirstTime(getContext(), SharedFunctions.mGetInFirstTime,true);
                                        Intent intent = new Intent();
                                        intent.setClass(getActivity(), AppCertificationActivity.class);
                                        getActivity().startActivity(intent);
                                        getActivity().finish();
                                    }
                                    else {
                                        getActivity().onBackPressed();
                                    }


                                }
                            });
                } else {

                    // A null or empty map leaves the builder with no title, message or button, so
                    // a bare dialog is created.
                    if (result!= null && result.size() > 0) {
                        String scanType=result.get("tag");
                        String winningMsg = "";
                        String winningName="",amount="";
                        // A null, empty or unlisted tag leaves winningMsg as the empty string, so
                        // the message is only blank lines.
                        if(scanType!=null&&!scanType.equals("")) {
                            switch (scanType) {
                                // Tag T5532 takes the name from one key and the amount from
                                // another. A non-zero amount is appended after the name with the
                                // point label.
                                case "T5532":
                                    winningName=result.get("T553206");
                                    amount = result.get("T553202");
                                    winningMsg = winningName;
                                    if (amount != null && !amount.equals("")) {
                                        amount = StringParser.formatTheNumber(amount);
                                        // The check is made on the formatted string, so only an
                                        // amount that formats to exactly "0" is left off.
                                        if (!amount.equals("0"))
                                            winningMsg = winningMsg + " " + amount + " " + getActivity().getResources().getString(R.string.text_point);
                                    }
                                    break;
                                // Tag T5538 puts a non-zero amount on its own line, in parentheses
                                // between the prefix and postfix resource strings.
                                case "T5538":
                                    winningName=result.get("T553814");
                                    amount = result.get("T553805");
                                    winningMsg = winningName;
                                    if (amount != null && !amount.equals("")) {
                                        amount = StringParser.formatTheNumber(amount);
                                        if (!amount.equals("0"))
                                            winningMsg = winningMsg + " \n" + "(" + getActivity().getResources().getString(R.string.text_scan_qr_amount_prefix)
                                                    + amount + " " + getActivity().getResources().getString(R.string.text_scan_qr_amount_postfix) + ")";
                                    }
                                    break;
                                // A missing T554913 key makes winningMsg null, and the
                                // concatenation below shows it as "null".
                                case "T5549":
                                    winningMsg = result.get("T554913");
                                    break;
                            }
                        }
                        final String broadcastMessage="\n"+winningMsg+"\n\n";
                        builder.setTitle(R.string.lucky_game_alert_winning_text_1)
                                .setMessage(broadcastMessage)
                                .setCancelable(false)
                                .setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mListener != null) {
                                            mListener.onDialogPositionClick(MessageDialogFragment.this);
                                        }
                                        // Unlike the error branch, this button always goes back
                                        // after the listener has run.
                                        getActivity().onBackPressed();

                                    }
                                });
                    }
                }
            }
        }
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the bundle and listener after destruction stops the retained instance from
        // keeping them alive. Nothing may read these fields afterwards.
        mTitle = null;
        mResult = null;
        mResultCode=null;
        errorMsg=null;
        mBundle = null;
        mListener = null;
    }

    /**
     * Callback for the positive button. Each button here calls it, when one is set, before any
     * navigation.
     */
    public interface MessageDialogListener{
        public void onDialogPositionClick(DialogFragment dialog);
    }

}
