/*
 * Runs a full-screen ZBar barcode scanner that reads a recommend code and returns it to the
 * hosting activity. onCreateView builds the scanner view and restores flash, autofocus, format and
 * camera choices, and setupFormats turns the selected indices into barcode formats. onResume
 * starts the camera with this fragment as the result handler, and onPause stops it. A non-empty
 * scan is put in the result intent and the fragment backs out. An empty scan opens a message
 * dialog, and that dialog's positive button restarts the preview so scanning can continue.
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

public class RecommendCodeFullScannerFragment extends BaseFragment implements ZBarScannerView.ResultHandler {

    private Context mContext;
    private Activity mActivity;
    private ZBarScannerView mScannerView;
    // 閃光燈
    private boolean mFlash;
    // 自動對焦
    private  boolean mAutoFocus;
    // 相機
    private int mCameraId = -1;
    // 解碼
    private ArrayList<Integer> mSelectedIndices;

    /*** for zbar ***/
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FOEMATS";
    private static final String CAMERA_ID = "CAMERA_ID";


    private TextView tv_scanner_remind_text;

    // ***** Close Dialog ***** //
    public void closeDialog(String tag) {
        // The tag must match the one used in showMessageDialog, which is this class's name.
        // getActivity() must be non-null here.
        DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    // ***** handleResult ***** //
    @Override
    public void handleResult(Result result) {
        try {
            // Returning here skips the whole result, not just the sound, so a scan arriving
            // without a context is dropped.
            if (mContext == null) {
                return ;
            }
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 接收掃描的資料進行處理
        String text = result.getContents();
        Log.d("###", "result.getText() = " + text);



        // Only a non-null, non-empty code ends the scan; anything else falls through to the error
        // dialog and the preview stays paused until the dialog's positive click.
        if(text != null && !text.equals("")){

            Intent intent = new Intent();
            intent.putExtra("RecommendCode", text);
            // The caller reads the code from the "RecommendCode" extra; the result code passed is
            // 0.
            getActivity().setResult(0, intent);

            getActivity().onBackPressed();
        }else {
            // The scanned text, possibly null or empty, is used as the dialog title.
            showMessageDialog(text, "", "條碼格式錯誤\n請重新掃描正確條碼。", null);

        }
    }

    // ***** onCreateView ***** //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        mScannerView = new ZBarScannerView(mContext);
        // After recreation the four values saved in onSaveInstanceState come back; on a fresh
        // start, flash is off, autofocus is on, all formats are used and camera is -1.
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
        // Must run after mScannerView is created, or the formats would be computed but never
        // applied.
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


    // ***** onDestroy ***** //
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

    // ***** onPause ***** //
    @Override
    public void onPause() {
        super.onPause();

        if(mScannerView != null) {
            mScannerView.stopCamera();
        }
        closeMessageDialog();
    }

    // ***** onResume ***** //
    @Override
    public void onResume() {
        super.onResume();

        // Both views come from static fields on ViewControl, so the hosting screen must have set
        // them before this fragment resumes.
        tv_scanner_remind_text = ViewControl.tv_scanner_remind_text;
        View bt_scanner_switch = ViewControl.bt_scanner_switch;

        tv_scanner_remind_text.setText("偵測條碼中...");
        bt_scanner_switch.setOnClickListener(new MyOnClickListener());


        // The handler is registered before startCamera so the first decoded frame is delivered
        // here; flash and autofocus are applied after the camera starts.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera(mCameraId);         // Start camera on resume
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);

    }

    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // With no saved selection, every index is added. For example, if ALL_FORMATS has 5
        // entries, the indices become 0 to 4 and all 5 formats are enabled. The filled list is
        // also what onSaveInstanceState stores.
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

    // ***** ScannerMessageDialogListener ***** //
    public class ScannerMessageDialogListener implements EInvoiceCarrierSettingMessageDialogFragment.MessageDialogListener {
        private ScannerMessageDialogListener() {}

        @Override
        public void onDialogPositionClick(DialogFragment dialog) {
            if (mScannerView == null) {
                return ;
            }
            // The scanner pauses after a result, so without this call no further codes would be
            // read after an error.
            mScannerView.resumeCameraPreview(RecommendCodeFullScannerFragment.this);
        }
    }

    // ***** showMessageDialog ***** //
    public void showMessageDialog(String title, String subTitle, String message, Bundle bundle) {
        // The dialog is tagged with this class name so closeMessageDialog, called from onPause,
        // can find and dismiss it.
        EInvoiceCarrierSettingMessageDialogFragment.newInstance("掃描結果", title, subTitle, message, bundle, new ScannerMessageDialogListener())
                .show(getActivity().getSupportFragmentManager(), RecommendCodeFullScannerFragment.class.getName());
    }
    public void closeMessageDialog() {
        closeDialog(RecommendCodeFullScannerFragment.class.getName());
    }

    // ***** MyOnClickListener ***** //
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.bt_scanner_switch) {
                // The flag flips even when the scanner view is gone, so the new state is still
                // applied by onResume's setFlash.
                mFlash = !mFlash;
                if (mScannerView == null) {
                    return ;
                }
                mScannerView.setFlash(mFlash);
            }
        }
    }

}
