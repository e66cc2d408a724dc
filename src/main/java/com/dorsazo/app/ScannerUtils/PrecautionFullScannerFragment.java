/*
 * Runs a full-screen ZBar camera scanner that accepts only results starting with "http". Such a
 * result goes back to the activity as a QRUrl extra with RESULT_CANCELED, and the screen closes.
 * Any other result opens a PrecautionMessageDialogFragment, whose listener resumes the camera
 * preview so the user can scan again. Flash, autofocus, selected formats and camera id are kept in
 * the saved state and applied in onCreateView and onResume. onPause stops the camera and dismisses
 * any open dialog. The reminder text and flash button are static views taken from ViewControl.
 */
package com.dorsazo.app.ScannerUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

//全螢幕條碼掃描畫面
public class PrecautionFullScannerFragment extends BaseFragment implements me.dm7.barcodescanner.zbar.ZBarScannerView.ResultHandler {

    /**
     * Bundle keys under which the scanner settings are saved and restored.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FOEMATS";
    private static final String CAMERA_ID = "CAMERA_ID";

    private Context mContext;
    private Activity mActivity;

    private ZBarScannerView mScannerView;
    private boolean mFlash;
    private boolean mAutoFocus;
    private ArrayList<Integer> mSelectedIndices;
    /**
     * Camera id passed to startCamera. It is -1 both on a fresh start and when no saved value
     * exists.
     */
    private int mCameraId = -1;
    private TextView tv_scanner_remind_text;

    /**
     * The preview is resumed only through the dialog listener, so after a non-URL result scanning
     * waits until the user confirms the dialog.
     */
    @Override
    public void handleResult(Result result) {
        //顯示搜尋結果
        try {
            // Without a context the method returns here before reading the result, so no sound
            // plays and nothing navigates.
            if(mContext == null) return;
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String scanResult = result.getContents();
        Log.d("###", "result.getText() = " + scanResult);

        // This is a prefix check, so both http and https schemes match.
        if(scanResult.startsWith("http")){
            Intent resultIntent = new Intent();
            resultIntent.putExtra("QRUrl",scanResult);
            // The result code is RESULT_CANCELED, so a receiver finds the link only through the
            // QRUrl extra.
            getActivity().setResult(Activity.RESULT_CANCELED,resultIntent);
            getActivity().onBackPressed();
        }else {
            // The bundle is null, so the dialog takes its error branch and shows this errorMsg,
            // with a button that resumes the preview through the listener.
            showMessageDialog(scanResult, "", "QRCODE格式錯誤\n請重新掃描正確QRCODE。", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context and activity are cached once, reused when the view is rebuilt, and cleared
        // in onDestroy.
        if(mContext == null) {
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }

        mScannerView = new ZBarScannerView(mContext);

        // Saved values take priority. Otherwise the defaults are flash off, autofocus on, all
        // formats and camera -1.
        if(savedInstanceState != null) {
            mFlash = savedInstanceState.getBoolean(FLASH_STATE, false);
            mAutoFocus = savedInstanceState.getBoolean(AUTO_FOCUS_STATE, true);
            mSelectedIndices = savedInstanceState.getIntegerArrayList(SELECTED_FORMATS);
            mCameraId = savedInstanceState.getInt(CAMERA_ID, -1);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mSelectedIndices = null;
            mCameraId = -1;
        }

        // This must run after mSelectedIndices is restored, because setupFormats fills it in when
        // it is null or empty.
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


    @Override
    public void onPause() {
        super.onPause();
        // This pairs with onResume, which restarts the camera, so the camera and its result dialog
        // are both torn down whenever the fragment leaves the foreground.
        if(mScannerView != null) {
            mScannerView.stopCamera();
        }
        closeMessageDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        // ViewControl's static views must already be set before resume, or setText and
        // setOnClickListener throw.
        tv_scanner_remind_text = ViewControl.tv_scanner_remind_text;
        View bt_scanner_switch = ViewControl.bt_scanner_switch;
        tv_scanner_remind_text.setText("條碼偵測中...");
        bt_scanner_switch.setOnClickListener(new MyOnClickListener());

        // The handler, camera, flash and autofocus are applied again on every resume, because
        // onPause stopped the camera.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(mCameraId);
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
    }


    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // A null or empty selection means every format. Indices 0 to ALL_FORMATS.size()-1 are
        // added, and the filled list is then kept for saving.
        if(mSelectedIndices == null || mSelectedIndices.isEmpty()) {
            mSelectedIndices = new ArrayList<Integer>();
            for(int i = 0; i < BarcodeFormat.ALL_FORMATS.size(); i++) {
                mSelectedIndices.add(i);
            }
        }

        for(int index : mSelectedIndices) {
            formats.add(BarcodeFormat.ALL_FORMATS.get(index));
        }
        if(mScannerView != null) {
            mScannerView.setFormats(formats);
        }
    }


    /**
     * Only bt_scanner_switch toggles the flash. The flag flips before the view check, so the new
     * value is saved and applied on the next resume even if the view is gone.
     */
    public class MyOnClickListener implements View.OnClickListener {

        private MyOnClickListener() {
            super();
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bt_scanner_switch:
                    mFlash = !mFlash;
                    if (mScannerView == null) return;
                    mScannerView.setFlash(mFlash);
                    break;
                default:
                    break;
            }
        }
    }

    public class ScannerMessageDialogListener implements PrecautionMessageDialogFragment.MessageDialogListener {

        private ScannerMessageDialogListener() {
            super();
        }

        @Override
        public void onDialogPositionClick(DialogFragment dialog) {
            // Resumes decoding once the user confirms the dialog. It does nothing after onDestroy
            // has cleared the view.
            if(mScannerView == null) return;
            mScannerView.resumeCameraPreview(PrecautionFullScannerFragment.this);
        }
    }


    public void showMessageDialog(String result, String resultCode, String errorMsg, Bundle bundle){
        PrecautionMessageDialogFragment messageDialog = PrecautionMessageDialogFragment.newInstance("掃描結果", result, resultCode, errorMsg, bundle, new PrecautionFullScannerFragment.ScannerMessageDialogListener());
        // The class name serves as the dialog tag, so closeMessageDialog can find the dialog and
        // dismiss it.
        messageDialog.show(getActivity().getSupportFragmentManager(), PrecautionFullScannerFragment.class.getName());
    }

    public void closeMessageDialog(){
        closeDialog(PrecautionFullScannerFragment.class.getName());
    }

    public void closeDialog(String tag){
        // A tag with no matching fragment does nothing.
        DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (dialogFragment != null)
            dialogFragment.dismiss();
    }
}
