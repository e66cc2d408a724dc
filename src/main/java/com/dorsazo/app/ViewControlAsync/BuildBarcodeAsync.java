package com.dorsazo.app.ViewControlAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorsazo.app.GlobalUtils.BarcodeUtils;
import com.dorsazo.app.GlobalUtils.DynamicCardNumberUtils;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;

/**
 * Builds the dynamic card number from the stored card number, then its QR code and barcode, off the
 * main thread. The result goes out as a "FINISH_BUILD_BARCODE_TASK_BS" broadcast with the boolean
 * extra "FinishBuildBarcodeTask": true when a number was built, false when the caller should retry.
 */
public class BuildBarcodeAsync extends AsyncTask<Void, Void, Boolean> {

    public Context context;

    // true when started by opening the drawer, false on a timer reset; the build is the same.
    public boolean isDrawerOpened;

    public BuildBarcodeAsync(Context context, boolean isDrawerOpened) {
        this.context = context;
        this.isDrawerOpened = isDrawerOpened;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String cardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
            String dynamicCardNumber = DynamicCardNumberUtils.getDynamicCardNumbr(cardNumber);
            if (dynamicCardNumber == null || dynamicCardNumber.equals("")) {
                return false;
            }

            MemberInfoData.dynamicCardNumber = dynamicCardNumber;
            MemberInfoData.QRCode = BarcodeUtils.buildQRcode(context, dynamicCardNumber);
            MemberInfoData.barcode = BarcodeUtils.buildBarcode(context, dynamicCardNumber);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("FINISH_BUILD_BARCODE_TASK_BS");
        intent.putExtra("FinishBuildBarcodeTask", result != null && result);
        context.sendBroadcast(intent);
    }
}
