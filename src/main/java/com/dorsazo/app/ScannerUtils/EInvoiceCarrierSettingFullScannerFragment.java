/*
 * Hosts a full-screen ZBar camera view that scans one barcode and returns its text to the host
 * activity as "EInvoiceCarrier". onCreateView creates the scanner and restores the flash,
 * autofocus, format and camera settings, and onResume starts the camera with them. Each decoded
 * barcode arrives in handleResult. A non-empty result is handed back and the screen is closed,
 * while an empty one opens a message dialog whose positive button resumes the preview. The flash
 * button and the status text are not in this fragment's layout; they are read from static fields
 * on ViewControl each time the fragment resumes.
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
import androidx.fragment.app.FragmentManager;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class EInvoiceCarrierSettingFullScannerFragment extends BaseFragment implements ZBarScannerView.ResultHandler {

    /**
     * Bundle keys shared by onSaveInstanceState and onCreateView, so saved state is read back
     * under the same names.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FOEMATS";
    private static final String CAMERA_ID = "CAMERA_ID";
    private ZBarScannerView mScannerView;
    private boolean mFlash;
    private boolean mAutoFocus;
    private ArrayList<Integer> mSelectedIndices;
    /**
     * -1 is the starting value and the fallback when restoring; it is passed unchanged to
     * startCamera.
     */
    private int mCameraId = -1;

    private Context mContext;
    private Activity mActivity;
    private TextView tv_scanner_remind_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            if (mContext == null) {
                mContext = getContext();
            }

            if (mActivity == null) {
                mActivity = getActivity();
            }

            mScannerView = new ZBarScannerView(mContext);
            // Without saved state the defaults are flash off, autofocus on, every format and
            // camera -1.
            if (savedInstanceState != null) {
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
            // Must run after mScannerView is created, or setFormats would be skipped.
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

        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
        // Dismisses any result dialog so that it does not stay open while the camera is stopped.
        closeMessageDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        // ViewControl must already hold the host's views, because both are used without a null
        // check.
        tv_scanner_remind_text = ViewControl.tv_scanner_remind_text;
        View bt_scanner_switch = ViewControl.bt_scanner_switch;

        tv_scanner_remind_text.setText("條碼偵測中...");
        bt_scanner_switch.setOnClickListener(new MyOnClickListener());

        // The handler is registered before startCamera so that decoded results reach handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(mCameraId);
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
    }

    /**
     * A null or empty selection is replaced by every index into ALL_FORMATS; for example, with 5
     * formats the indices are 0 to 4. The list is kept in mSelectedIndices, so it is also what
     * gets saved.
     */
    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        if (mSelectedIndices == null || mSelectedIndices.isEmpty()) {
            mSelectedIndices = new ArrayList<Integer>();
            for (int i = 0; i < BarcodeFormat.ALL_FORMATS.size(); i++) {
                mSelectedIndices.add(i);
            }
        }

        for (int index : mSelectedIndices) {
            formats.add(BarcodeFormat.ALL_FORMATS.get(index));
        }
        if (mScannerView != null) {
            mScannerView.setFormats(formats);
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        try {
            if (mContext == null) {
                return;
            }
            // The notification sound is best effort; any failure is only printed so that the
            // result is still handled.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String myResult = rawResult.getContents();
        Log.d("###", "result.getText() = " + myResult);

        // Empty contents open a dialog instead, and scanning continues only after its positive
        // button is pressed.
        if (myResult == null || myResult.equals("")) {
            showMessageDialog(myResult, "", "條碼格式錯誤\n請重新掃描正確條碼。", null);

        } else {

            // The host reads the scanned text under "EInvoiceCarrier", and onBackPressed then
            // closes the scanner screen.
            Intent result = new Intent();
            result.putExtra("EInvoiceCarrier", myResult);
            getActivity().setResult(0, result);
            getActivity().onBackPressed();
        }
    }

    public void showMessageDialog(String title, String isInclude, String message, Bundle args) {
        DialogFragment dialog = EInvoiceCarrierSettingMessageDialogFragment.newInstance("掃描結果", title, isInclude, message, args, new ScannerMessageDialogListener());
        // The dialog is tagged with this class name, which closeMessageDialog uses to find it
        // again.
        dialog.show(getActivity().getSupportFragmentManager(), EInvoiceCarrierSettingFullScannerFragment.class.getName());
    }

    public class ScannerMessageDialogListener implements EInvoiceCarrierSettingMessageDialogFragment.MessageDialogListener {

        private ScannerMessageDialogListener() {
        }

        @Override
        public void onDialogPositionClick(DialogFragment dialog) {

            if (mScannerView == null) {
                return;
            }
            // The preview is resumed with this fragment as the handler so that the next barcode is
            // delivered again.
            mScannerView.resumeCameraPreview(EInvoiceCarrierSettingFullScannerFragment.this);
        }
    }

    public void closeMessageDialog() {
        closeDialog(EInvoiceCarrierSettingFullScannerFragment.class.getName());
    }

    /**
     * Does nothing if no dialog with this tag is showing.
     */
    public void closeDialog(String tag) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment baseDialog = (DialogFragment) fm.findFragmentByTag(tag);
        if (baseDialog != null) {
            baseDialog.dismiss();
        }
    }

    public class MyOnClickListener implements View.OnClickListener {

        private MyOnClickListener() {
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_scanner_switch:
                    EInvoiceCarrierSettingFullScannerFragment fragment = EInvoiceCarrierSettingFullScannerFragment.this;
                    // The flag is flipped even when the view is null, so the new state is applied
                    // at the next onResume and saved with instance state.
                    setFlashState(fragment, !isFlash(fragment));

                    if (getScannerView(fragment) == null) {
                        return;
                    }
                    getScannerView(fragment).setFlash(isFlash(fragment));
                    break;
            }
        }
    }

    /**
     * Static accessors used by the inner click listener to read and change the fragment's flash
     * state and scanner view.
     */
    public static ZBarScannerView getScannerView(EInvoiceCarrierSettingFullScannerFragment fullScannerFragment) {
        return fullScannerFragment.mScannerView;
    }

    public static boolean isFlash(EInvoiceCarrierSettingFullScannerFragment fullScannerFragment) {
        return fullScannerFragment.mFlash;
    }

    /**
     * Returns the value that was stored, so the caller gets the new flash state.
     */
    public static boolean setFlashState(EInvoiceCarrierSettingFullScannerFragment fullScannerFragment, boolean flash) {
        fullScannerFragment.mFlash = flash;
        return flash;
    }
}
