/*
 * Builds the alert the precaution scanner shows after a scan, picking title, message and button
 * from the bundle and result code given to newInstance. A null bundle shows errorMsg as an error.
 * With a bundle, a code other than "00" shows an error that includes the code, and "00" turns the
 * bundle's result map into a winning message chosen by its tag. Every button notifies the optional
 * listener first. Depending on the case, it then goes back, or for codes containing "14" clears
 * member data and opens AppCertificationActivity.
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
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.R;

import java.util.HashMap;

//掃描等待、訊息顯示dialog
public class PrecautionMessageDialogFragment extends DialogFragment {

    private String mTitle;
    private String mResult;
    private String mResultCode="";
    private String errorMsg="";

    private MessageDialogListener mListener;

    private Bundle mBundle;

    /**
     * Fields are set directly rather than through arguments, so the setRetainInstance call in
     * onCreate is what keeps them across a configuration change.
     */
    public static PrecautionMessageDialogFragment newInstance( String title, String result, String resultCode, String errorMsg, Bundle bundle, MessageDialogListener listener){
        PrecautionMessageDialogFragment fragment = new PrecautionMessageDialogFragment();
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
        // A null bundle returns early, showing errorMsg as given and ignoring mResultCode.
        // PrecautionFullScannerFragment uses this path for every non-URL scan.
        if(mBundle==null) {
            builder.setTitle(R.string.text_error_happen).setCancelable(false)
                    .setMessage(errorMsg)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener lets the scanner resume its preview so the user can
                            // rescan; without a listener the screen navigates back.
                            if (mListener != null) {
                                mListener.onDialogPositionClick(PrecautionMessageDialogFragment.this);
                            } else {
                                getActivity().onBackPressed();
                            }
                        }
                    });
            return builder.create();
        }else{

            // The map is read before the code check but is used only when the code is "00".
            HashMap<String, String> result = (HashMap) mBundle.getSerializable("QRCodeScanResult");

            // mResultCode must not be null here, because equals is called on it. The empty default
            // counts as an error code.
            if (!mResultCode.equals("00")) {

                String tmpStr=String.format("QRCODE格式錯誤(錯誤代碼%s)\n\n請重新掃描正確QRCODE", mResultCode)
;                builder.setTitle(R.string.text_error_happen).setMessage(tmpStr).setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener != null) {
                                    mListener.onDialogPositionClick(PrecautionMessageDialogFragment.this);
                                }

                                // contains matches any code holding "14", such as "140" or "214".
                                // Those codes reset member data, set the first-time flag to true
                                // and open AppCertificationActivity; other codes just go back.
                                if(mResultCode.contains("14")){
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                    MemberInfoData.clearData(getActivity());
                                    SharePreferencesUtility.setGetInFirstTime(getContext(), SharedFunctions.mGetInFirstTime,true);
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), AppCertificationActivity.class);
                                    getActivity().startActivity(intent);
                                    // finish drops this activity, so it is not left underneath the
                                    // certification screen.
                                    getActivity().finish();
                                }
                                else {
                                    getActivity().onBackPressed();
                                }


                            }
                        });
            } else {

                // A null or empty map adds no title, message or button, so the created dialog is
                // bare.
                if (result!= null && result.size() > 0) {
                    String scanType=result.get("tag");
                    String winningMsg = "";
                    String winningName="",amount="";
                    // A null, empty or unlisted tag leaves winningMsg as the empty string.
                    if(scanType!=null&&!scanType.equals("")) {
                        switch (scanType) {
                            case "T5532":
                                winningName=result.get("T553206");
                                amount = result.get("T553202");
                                winningMsg = winningName;
                                if (amount != null && !amount.equals("")) {
                                    amount = StringParser.formatTheNumber(amount);
                                    // The check is made on the formatted string, so only an amount
                                    // that formats to exactly "0" is left off the point text.
                                    if (!amount.equals("0"))
                                        winningMsg = winningMsg + " " + amount + " " + getActivity().getResources().getString(R.string.text_point);
                                }
                                break;
                            case "T5538":
                                winningName=result.get("T553814");
                                // For tag T5538 the amount comes from T553811. It is formatted
                                // here and again below, and only a non-empty, non-zero result gets
                                // the text_dollor label appended.
                                String dollar=StringParser.formatTheNumber(result.get("T553811"));
                                winningMsg = winningName;
                                if (dollar != null && !dollar.equals("")) {
                                    String tmpStr=StringParser.formatTheNumber(dollar);
                                    if (!tmpStr.equals("0"))
                                        winningMsg = winningMsg + " " + tmpStr + " " + getActivity().getResources().getString(R.string.text_dollor);
                                }
                                break;
                            case "T5549":
                                // A missing T554913 key leaves winningMsg null, which the
                                // concatenation below shows as "null".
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
                                        mListener.onDialogPositionClick(PrecautionMessageDialogFragment.this);
                                    }
                                    // This button always goes back after the listener runs. With
                                    // the scanner's listener, the preview is resumed and then the
                                    // screen closes.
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
        // Clearing these lets the retained instance release the bundle and the listener. The
        // listener is an inner class, so it also refers to its host fragment when
        // PrecautionFullScannerFragment creates it.
        super.onDestroy();
        mTitle = null;
        mResult = null;
        mResultCode=null;
        errorMsg=null;
        mBundle = null;
        mListener = null;
    }

    /**
     * Positive-button callback. PrecautionFullScannerFragment implements it to resume its camera
     * preview.
     */
    public interface MessageDialogListener{
        public void onDialogPositionClick(DialogFragment dialog);
    }

}
