/*
 * Builds a single alert dialog that reports the outcome of a QR code scan and then navigates away
 * when its one button is pressed. The caller passes everything through newInstance: an error text,
 * a result code, a bundle that may hold the parsed scan fields, and an optional listener.
 * onCreateDialog picks one of three layouts: a plain error when there is no bundle, a format error
 * when the code is not "00", or a success message built from the parsed fields. Every button calls
 * the listener (when there is one) before the dialog navigates, so the host sees the click before
 * the activity moves on.
 */
package com.dorsazo.app.ScannerUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorsazo.app.Activity.AppCertificationActivity;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.R;

import java.util.HashMap;

public class EInvoiceCarrierSettingMessageDialogFragment extends DialogFragment {

    private String mTitle;
    private String mResult;
    private String mResultCode = "";
    private String errorMsg = "";
    private Bundle mBundle;

    /**
     * Notified on the positive button before any navigation. It may be null, and each branch
     * checks for that.
     */
    private MessageDialogListener mListener;

    public interface MessageDialogListener {
        void onDialogPositionClick(DialogFragment dialog);
    }

    /**
     * Fields are assigned directly rather than through setArguments. They survive activity
     * recreation only because onCreate retains the instance.
     */
    public static EInvoiceCarrierSettingMessageDialogFragment newInstance(String title, String result,
                                                                          String resultCode, String errorMsg, Bundle bundle, MessageDialogListener listener) {
        EInvoiceCarrierSettingMessageDialogFragment fragment = new EInvoiceCarrierSettingMessageDialogFragment();
        fragment.mTitle = title;
        fragment.mResult = result;
        fragment.mResultCode = resultCode;
        fragment.errorMsg = errorMsg;
        fragment.mBundle = bundle;
        fragment.mListener = listener;

        return fragment;
    }

    public EInvoiceCarrierSettingMessageDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, a recreated fragment would come back through the empty constructor with
        // every field unset. The dialog would then fall into the null-bundle branch with no
        // message.
        setRetainInstance(true); //Retain the Fragment instance across Activity re-creations
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A missing bundle means there is no scan data to show, so errorMsg from the caller is
        // displayed as is.
        if (mBundle == null) {
            builder.setTitle(R.string.text_error_happen)
                    .setCancelable(false)
                    .setMessage(errorMsg)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) {
                                mListener.onDialogPositionClick(EInvoiceCarrierSettingMessageDialogFragment.this);
                            } else {
                                // This branch either calls the listener or goes back, never both,
                                // unlike the other two branches.
                                getActivity().onBackPressed();
                            }
                        }
                    });

        } else {

            // The map is read up front but is used only when the result code is "00".
            HashMap hashMap = (HashMap) mBundle.getSerializable("QRCodeScanResult");

            if (!mResultCode.equals("00")) {

                // This local shadows the errorMsg field. A code of "07" is shown in the message as
                // error code 07.
                String errorMsg = String.format("QRCODE格式錯誤(錯誤代碼%s)\n\n請重新掃描正確QRCODE", mResultCode);

                builder.setTitle(R.string.text_error_happen)
                        .setMessage(errorMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener != null) {
                                    mListener.onDialogPositionClick(EInvoiceCarrierSettingMessageDialogFragment.this);
                                }
                                // This is a substring test, so "14", "214" and "140" all take the
                                // logout path.
                                if(mResultCode.contains("14")){
                                    dialog.dismiss();
                                    // Goes back first, then clears member data and sets the
                                    // first-time flag to true. AppCertificationActivity is then
                                    // started and the current activity finished, so the user ends
                                    // up on that screen.
                                    getActivity().onBackPressed();
                                    MemberInfoData.clearData(getActivity());
                                    SharePreferencesUtility.setGetInFirstTime(getContext(), SharedFunctions.mGetInFirstTime,true);

                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), AppCertificationActivity.class);
                                    getActivity().startActivity(intent);
                                    getActivity().finish();
                                }else{
                                    getActivity().onBackPressed();
                                }
                            }
                        });

            } else {

                // A null or empty map leaves the builder with no title, message or button.
                if (hashMap != null && hashMap.size() > 0) {

                    // Each tag reads its message from different keys in the map. An unknown tag
                    // leaves the message as an empty string.
                    String type = (String) hashMap.get("tag"); // QR code format tag
                    String message = "";

                    if (type != null && !type.equals("")) {

                        switch (type) {

                            case "T5532":
                                message = (String)hashMap.get("T553206");
                                String point = (String)hashMap.get("T553202");
                                if(point != null && !point.equals("")){
                                    point = StringParser.formatTheNumber(point);
                                    // The point count is appended only when it is non-empty and
                                    // its formatted value is not "0". Otherwise the message from
                                    // T553206 is shown alone.
                                    if(!point.equals("0")){
                                        message += (" " + point + " " +  getActivity().getResources().getString(R.string.text_point));
                                    }
                                }
                                break;

                            case "T5538":
                                String name = (String)hashMap.get("T553814");
                                String price = StringParser.formatTheNumber((String) hashMap.get("T553811"));
                                // The name is the fallback. It is replaced by "name price unit"
                                // only when the formatted price is non-empty and not "0".
                                message = name;

                                if(price != null && !price.equals("")){
                                    price = StringParser.formatTheNumber(price);
                                    if(!price.equals("0")){
                                        message = (name + " " + price + " " +  getActivity().getResources().getString(R.string.text_dollor));
                                    }
                                }
                                break;

                            case "T5549":
                                message = (String)hashMap.get("T554913");
                                break;
                        }
                    }

                    // Pads the text with one blank line above and two below inside the dialog
                    // body.
                    message = "\n" + message + "\n\n";

                    builder.setTitle(R.string.lucky_game_alert_winning_text_1)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("關閉", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mListener != null) {
                                        mListener.onDialogPositionClick(EInvoiceCarrierSettingMessageDialogFragment.this);
                                    }
                                    // Going back here happens whether or not a listener was given.
                                    getActivity().onBackPressed();
                                }
                            });
                }
            }
        }
        return builder.create();
    }

    @Override
    public void onDestroy() {
        // Because the instance is retained, this runs only on real destruction. Clearing the
        // listener drops the fragment's reference to whatever object implemented it.
        super.onDestroy();
        mTitle = null;
        mResult = null;
        mResultCode = null;
        errorMsg = null;
        mBundle = null;
        mListener = null;
    }
}
