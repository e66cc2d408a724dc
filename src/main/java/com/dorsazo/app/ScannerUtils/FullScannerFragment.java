/*
 * Scans barcodes with a ZBar camera view and sends each decoded string to one of three background
 * requests: receipt update, QR code submission or coupon write-off. The mode comes from
 * ViewControl flags read in onCreateView. handleResult passes the scanned text to the Handler,
 * whose message code picks the request. Each request reports back by broadcast to a receiver that
 * is registered in onResume and unregistered in onPause. Each receiver shows a
 * MessageDialogFragment or an AlertDialog, and the dialog listener restarts the paused camera
 * preview. Flash, autofocus, format indices and camera id survive recreation through the
 * saved-state bundle.
 */
package com.dorsazo.app.ScannerUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.DiscountCouponItem;
import com.dorsazo.app.PostAsync.ChequeScanWriteOffAsync;
import com.dorsazo.app.PostAsync.ReceiptDetailUpdateAsync;
import com.dorsazo.app.PostAsync.SendQRCodeAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class FullScannerFragment extends Fragment implements ZBarScannerView.ResultHandler {

    /**
     * Bundle keys shared by onCreateView and onSaveInstanceState; restored state is read back only
     * if both use the exact same strings.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FOEMATS";
    private static final String CAMERA_ID = "CAMERA_ID";

    private Context mContext;
    private Activity mActivity;
    private ZBarScannerView mScannerView;

    /**
     * Mode flags copied from ViewControl once per view creation; handleResult checks
     * scanFromQRCode before scanComeFromChequeWriteOff, so QR mode wins if both are set.
     */
    private boolean scanFromQRCode;
    private boolean scanComeFromChequeWriteOff;
    private boolean mFlash;
    private boolean mAutoFocus;
    /**
     * Indices into BarcodeFormat.ALL_FORMATS; null or empty means every format, and setupFormats
     * fills the list in that case.
     */
    private ArrayList<Integer> mSelectedIndices;
    /**
     * -1 is the value passed to startCamera when no camera id has been saved.
     */
    private int mCameraId = -1;

    private TextView tv_scanner_remind_text;

    /**
     * Created without an explicit Looper, so messages run on the looper of the thread that builds
     * the fragment. The what code is 1 for receipt update, 2 for QR submission and 3 for
     * write-off, and obj is always the scanned string.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    String getReceiptContent = (String)msg.obj;

                    // mContext is cleared in onDestroy, so a message handled after destruction
                    // stops here instead of starting a request.
                    if(getHostContext() == null){
                        return;
                    }

                    // Member credentials come from shared preferences, with the SharedFunctions
                    // values passed as defaults.
                    String memberPassword = SharePreferencesUtility.getMemberLoginPw(getHostContext(), SharedFunctions.mMemberLoginPw);
                    String memberCardNum = SharePreferencesUtility.getMemberCardNumber(getHostContext(), SharedFunctions.mMemberCardNumber);

                    ReceiptDetailUpdateAsync receiptDetailUpdateAsync = new ReceiptDetailUpdateAsync(getHostContext(), memberCardNum, memberPassword, getReceiptContent);
                    receiptDetailUpdateAsync.execute();

                    break;
                case 2:
                    String getQRCodeContent = (String)msg.obj;

                    // Only text containing both "QR" and a comma goes to the server. For example
                    // "QR,12345" is sent as "QR" and "12345"; any other text is shown directly in
                    // a dialog.
                    if(getQRCodeContent.contains("QR") && getQRCodeContent.contains(",")) {
                        // The limit of -1 keeps trailing empty fields, so "QR," yields ["QR", ""].
                        // Because a comma is guaranteed, index 1 always exists; fields past the
                        // second are ignored.
                        String[] itemCodeSplit = getQRCodeContent.trim().split(",", -1);

                        String qrCodeBeforeTag = itemCodeSplit[0];
                        String qrCodeAfterTag = itemCodeSplit[1];

                        if(getHostContext() == null){
                            return;
                        }

                        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(getHostContext(), SharedFunctions.mMemberLoginPw);
                        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(getHostContext(), SharedFunctions.mMemberCardNumber);

                        SendQRCodeAsync sendQRCodeAsync = new SendQRCodeAsync(getHostContext(), memberCardNumber, memberLoginPw, qrCodeBeforeTag, qrCodeAfterTag);
                        sendQRCodeAsync.execute();

                    }else {

                        // The empty response code is not "00", so the dialog gets the failure
                        // title.
                        showMessageDialog(isScanFromQRCode(), getQRCodeContent, "", "", null);
                    }

                    break;
                case 3:
                    String getQRCodeForWriteOff = (String)msg.obj;

                    if(getHostContext() == null){
                        return;
                    }

                    SharePreferencesUtility.getMemberLoginPw(getHostContext(), SharedFunctions.mMemberLoginPw);
                    SharePreferencesUtility.getMemberCardNumber(getHostContext(), SharedFunctions.mMemberCardNumber);

                    // The coupon comes from the host activity's intent extra "T5549" and is passed
                    // to the request as is, null included if the extra is absent.
                    Intent intent = getHostActivity().getIntent();
                    DiscountCouponItem getCouponItem = (DiscountCouponItem)intent.getSerializableExtra("T5549");

                    ChequeScanWriteOffAsync chequeScanWriteOffAsync = new ChequeScanWriteOffAsync(getHostContext(), getCouponItem, getQRCodeForWriteOff);
                    chequeScanWriteOffAsync.execute();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Caches the context and activity only once, reads the mode flags, restores or resets the
     * camera settings and returns a new scanner view as the fragment's root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(mContext == null){
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }

        scanFromQRCode = ViewControl.scanComeFromQRcodeOrNot;
        scanComeFromChequeWriteOff = ViewControl.scanComeFromChequeWriteOff;

        mScannerView = new ZBarScannerView(mContext);

        if (savedInstanceState != null) {
            mFlash = savedInstanceState.getBoolean(FLASH_STATE, false);
            // Autofocus defaults to on and flash to off, both after restore and on a fresh start.
            mAutoFocus = savedInstanceState.getBoolean(AUTO_FOCUS_STATE, true);
            mSelectedIndices =  savedInstanceState.getIntegerArrayList(SELECTED_FORMATS);
            mCameraId = savedInstanceState.getInt(CAMERA_ID, -1);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mSelectedIndices = null;
            mCameraId = -1;
        }

        // Runs after mScannerView is created so the chosen formats reach the new view.
        setupFormats();
        return mScannerView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FLASH_STATE, mFlash);
        outState.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
        outState.putIntegerArrayList(SELECTED_FORMATS, mSelectedIndices);
        outState.putInt(CAMERA_ID, mCameraId);
    }

    /**
     * Clears the cached references; later handler messages and dialog callbacks then find nulls
     * and return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        mScannerView = null;
        mSelectedIndices = null;
        mCameraId = 0;

        tv_scanner_remind_text = null;
    }

    /**
     * Expects the host to have set ViewControl.tv_scanner_remind_text and bt_scanner_switch before
     * resume, because both are used without null checks.
     */
    @Override
    public void onResume() {
        super.onResume();

        tv_scanner_remind_text = ViewControl.tv_scanner_remind_text;
        View bt_scanner_switch = ViewControl.bt_scanner_switch;

        if(scanFromQRCode) {
            tv_scanner_remind_text.setText("QR CODE偵測中...");
        }

        if(scanComeFromChequeWriteOff){
            tv_scanner_remind_text.setText("QR CODE偵測中...");
        }

        bt_scanner_switch.setOnClickListener(new MyOnClickListener());

        // From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED. Older versions
        // instead limit senders to holders of BroadcastMSG.NOT_EXPORTED_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(getReceiptUpdate, new IntentFilter("RECEIPT_UPDATE_RESULT"), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(chequeWriteOff, new IntentFilter("GET_CHEQUE_WRITEOFF_RESULT"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(getReceiptUpdate, new IntentFilter("RECEIPT_UPDATE_RESULT"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            mContext.registerReceiver(chequeWriteOff, new IntentFilter("GET_CHEQUE_WRITEOFF_RESULT"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }

        // The result handler is set before the camera starts so the first decode is delivered. The
        // restored flash and autofocus values are reapplied on every resume.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera(mCameraId);
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
    }

    /**
     * Undoes onResume: both receivers registered there are unregistered and the camera is stopped.
     * Any open result dialog is dismissed so it is not left over the paused scanner.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(getReceiptUpdate != null){
            mContext.unregisterReceiver(getReceiptUpdate);
        }

        if(mScannerView != null){
            mScannerView.stopCamera();           // Stop camera on pause
        }

        if(chequeWriteOff != null){
            mContext.unregisterReceiver(chequeWriteOff);
        }

        closeMessageDialog();
    }

    /**
     * Handles RECEIPT_UPDATE_RESULT for both QR mode and receipt mode, and uses the current mode
     * flag to read the extras.
     */
    private BroadcastReceiver getReceiptUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(isScanFromQRCode()){
                String getApiResponseCode = intent.getStringExtra("ApiResponseCode");
                HashMap<String, String> singleHashMap = (HashMap<String, String>) intent.getSerializableExtra("QRCodeScanResult");

                // A non-empty result map counts as success and is forwarded to the dialog in a
                // bundle; an empty or missing map is a failure.
                if(singleHashMap != null && singleHashMap.size() > 0){

                    Bundle bundle = new Bundle();
                    bundle.putString("ApiResponseCode", getApiResponseCode);
                    bundle.putSerializable("QRCodeScanResult", singleHashMap);

                    showMessageDialog(isScanFromQRCode(), "", getApiResponseCode, "", bundle);

                }else {
                    String getApiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");

                    // A null error text becomes empty before being passed to
                    // ErrorData.buildErrorMsg.
                    if(getApiResponseErrorMsg == null || getApiResponseErrorMsg.equals("")){
                        getApiResponseErrorMsg = "";
                    }

                    String errorMessage = ErrorData.buildErrorMsg(getApiResponseCode, getApiResponseErrorMsg);
                    String resultDialogMessage = getResources().getString(R.string.text_error_happen);
                    String resultMessage = getResources().getString(R.string.text_sure);

                    // On failure, confirming the dialog finishes the host activity instead of
                    // resuming the scanner.
                    new AlertDialog.Builder(getHostContext())
                            .setTitle(resultDialogMessage)
                            .setMessage(errorMessage)
                            .setPositiveButton(resultMessage,new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialoginterface, int i){
                                    dialoginterface.dismiss();

                                    if(getHostActivity() == null){
                                        return;
                                    }

                                    getHostActivity().finish();
                                }
                            }).show();
                }

            }else {

                String getApiResponseCode = intent.getStringExtra("ApiResponseCode");
                String getApiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");

                String getReceiptScanResult = intent.getStringExtra("ReceiptScanResult");
                String getReceiptScanGainPoint = intent.getStringExtra("ReceiptScanGainPoint");

                // "00" is the success code. A missing ApiResponseCode extra would throw here,
                // since it is dereferenced directly.
                if(getApiResponseCode.equals("00")){
                    Bundle bundle = new Bundle();
                    bundle.putString("ApiResponseCode", getApiResponseCode);
                    bundle.putString("ReceiptScanResult", getReceiptScanResult);
                    bundle.putString("ReceiptScanGainPoint", getReceiptScanGainPoint);

                    // Shortens the receipt number shown in the dialog: 14 characters keeps the
                    // first 10, 19 keeps characters 5 to 14, and more than 20 keeps the first 10.
                    // For example "ABCDE1234567890XXXX" shows "1234567890". Lengths such as 20
                    // stay unchanged, and the bundle keeps the untrimmed value because it was
                    // filled first.
                    if(getReceiptScanResult.length() == 14){
                        getReceiptScanResult = getReceiptScanResult.substring(0, 10);

                    }else if(getReceiptScanResult.length() == 19){
                        getReceiptScanResult = getReceiptScanResult.substring(5, 15);

                    }else if(getReceiptScanResult.length() > 20){
                        getReceiptScanResult = getReceiptScanResult.substring(0, 10);
                    }

                    showMessageDialog(isScanFromQRCode(), getReceiptScanResult, getApiResponseCode, "", bundle);

                }else {
                    // On failure the dialog shows the raw receipt text and the remind label also
                    // shows the built error message.
                    showMessageDialog(isScanFromQRCode(), getReceiptScanResult, getApiResponseCode, getApiResponseErrorMsg, null);

                    if(getRemindText() == null){
                        return;
                    }

                    getRemindText().setText(ErrorData.buildErrorMsg(getApiResponseCode, getApiResponseErrorMsg));
                }
            }

        }
    };

    /**
     * Handles GET_CHEQUE_WRITEOFF_RESULT. Both success and failure show an AlertDialog whose
     * confirm button finishes the host activity, so scanning does not resume in this mode.
     */
    private BroadcastReceiver chequeWriteOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String getApiResponseCode = intent.getStringExtra("ApiResponseCode");

            if(getApiResponseCode.equals("00")){
                String resultDialogMessage = getResources().getString(R.string.text_remind);
                String resultMessage = getResources().getString(R.string.text_sure);

                new AlertDialog.Builder(getHostContext())
                        .setTitle(resultDialogMessage)
                        .setMessage("核銷成功")
                        .setPositiveButton(resultMessage,new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialoginterface, int i){
                                dialoginterface.dismiss();

                                if(getHostActivity() == null){
                                    return;
                                }

                                getHostActivity().finish();
                            }
                        }).show();

            }else {
                String getApiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");

                if(getApiResponseErrorMsg == null || getApiResponseErrorMsg.equals("")){
                    getApiResponseErrorMsg = "";
                }

                String resultDialogMessage = getResources().getString(R.string.text_error_happen);
                String resultMessage = getResources().getString(R.string.text_sure);
                String errorMessage = ErrorData.buildErrorMsg(getApiResponseCode, getApiResponseErrorMsg);

                new AlertDialog.Builder(getHostContext())
                        .setTitle(resultDialogMessage)
                        .setMessage(errorMessage)
                        .setPositiveButton(resultMessage,new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialoginterface, int i){
                                dialoginterface.dismiss();

                                if(getHostActivity() == null){
                                    return;
                                }

                                getHostActivity().finish();

                            }
                        }).show();
            }
        }
    };

    /**
     * Plays the default notification sound inside a try block, so a null ringtone or a playback
     * error is logged and scanning still goes on. The decoded text is then posted to the handler
     * with the code for the current mode.
     */
    @Override
    public void handleResult(Result result) {

        try {

            if(mContext == null){
                return;
            }

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext, notification);
            r.play();

        } catch (Exception e) {
            e.printStackTrace();
        }

        String getResultString = result.getContents();
        Log.d("###", "result.getText() = " +getResultString);

        // Checked in this order: QR mode first, then write-off, and receipt update when neither
        // flag is set.
        if(scanFromQRCode){

            Message getDetailResult = handler.obtainMessage(2 , getResultString);
            handler.sendMessage(getDetailResult);

        }else if(scanComeFromChequeWriteOff){

            Message getScanResult = handler.obtainMessage(3, getResultString);
            handler.sendMessage(getScanResult);

        }else {
            Message getDetailResult = handler.obtainMessage(1 , getResultString);
            handler.sendMessage(getDetailResult);
        }
    }

    /**
     * When no indices are chosen, mSelectedIndices is filled with 0 to n-1 for the n entries in
     * ALL_FORMATS. Writing them back means onSaveInstanceState saves the full list. Any saved
     * index outside ALL_FORMATS makes get throw.
     */
    public void setupFormats() {

        List<BarcodeFormat> formats = new ArrayList<>();

        if(mSelectedIndices == null || mSelectedIndices.isEmpty()) {
            mSelectedIndices = new ArrayList<>();
            for(int i = 0; i < BarcodeFormat.ALL_FORMATS.size(); i++) {
                mSelectedIndices.add(i);
            }
        }

        for(int index : mSelectedIndices) {
            formats.add(BarcodeFormat.ALL_FORMATS.get(index));
        }

        // Called from onCreateView after the view exists; before that the format list is built but
        // not applied.
        if(mScannerView != null) {
            mScannerView.setFormats(formats);
        }
    }

    /**
     * The title depends only on whether the code equals "00", so getApiResponseCode must not be
     * null. The class name is used as the tag so closeMessageDialog can find this dialog later.
     * The listener restarts the camera preview when the user confirms.
     */
    public void showMessageDialog(boolean getScanFromQRCode, String resultMessage, String getApiResponseCode, String getApiResponseErrorMsg, Bundle getScanResult){
        String resultDialogMessage = getApiResponseCode.equals("00") ? "掃描結果" : "掃描失敗";

        MessageDialogFragment.newInstance(getScanFromQRCode, resultDialogMessage, resultMessage, getApiResponseCode, getApiResponseErrorMsg, getScanResult, new ScannerMessageDialogListener()).show(getActivity().getSupportFragmentManager(), FullScannerFragment.class.getName());
    }

    public void closeMessageDialog(){
        closeDialog(FullScannerFragment.class.getName());
    }

    /**
     * Finds a dialog by tag in the activity's fragment manager and dismisses it; does nothing if
     * none is showing.
     */
    public void closeDialog(String fragmentTag){
        DialogFragment messageDialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(fragmentTag);

        if(messageDialogFragment != null){
            messageDialogFragment.dismiss();
        }
    }

    /**
     * Restarts the camera preview with this fragment as the result handler once the user confirms
     * the result dialog. It returns early if onDestroy has already cleared the view.
     */
    public class ScannerMessageDialogListener implements MessageDialogFragment.MessageDialogListener{

        private ScannerMessageDialogListener(){}

        @Override
        public void onDialogPositionClick(DialogFragment dialog) {

            if(getScannerView() == null){
                return;
            }

            getScannerView().resumeCameraPreview(FullScannerFragment.this);
        }
    }

    /**
     * Responds only to the view with id bt_scanner_switch. It flips mFlash first so the saved
     * state matches what the user picked, and applies it only if the scanner view still exists.
     */
    public class MyOnClickListener implements View.OnClickListener{

        private MyOnClickListener(){}

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.bt_scanner_switch) {
                setFlashState(!isFlash());

                if(getScannerView() == null){
                    return;
                }

                getScannerView().setFlash(isFlash());
            }
        }
    }

    private Context getHostContext(){
        return mContext;
    }

    private boolean isScanFromQRCode(){
        return scanFromQRCode;
    }

    private Activity getHostActivity(){
        return mActivity;
    }

    private ZBarScannerView getScannerView(){
        return mScannerView;
    }

    private boolean isFlash(){
        return mFlash;
    }

    /**
     * Returns the value just stored; callers here ignore it.
     */
    private boolean setFlashState(boolean flashState){
        mFlash = flashState;
        return mFlash;
    }

    private TextView getRemindText(){
        return tv_scanner_remind_text;
    }
}
