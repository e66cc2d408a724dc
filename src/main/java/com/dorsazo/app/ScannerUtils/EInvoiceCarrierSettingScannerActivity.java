package com.dorsazo.app.ScannerUtils;

import androidx.fragment.app.Fragment;

/**
 * Hosts EInvoiceCarrierSettingFullScannerFragment. The scanned carrier goes back to the caller under
 * "EInvoiceCarrier" with result code 0.
 */
public class EInvoiceCarrierSettingScannerActivity extends ScannerActivity {

    @Override
    protected Fragment newScannerFragment() {
        return new EInvoiceCarrierSettingFullScannerFragment();
    }
}
