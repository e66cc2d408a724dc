package com.dorsazo.app.ScannerUtils;

import androidx.fragment.app.Fragment;

/**
 * Hosts PrecautionFullScannerFragment. A scanned http link goes back to the caller under "QRUrl"
 * with RESULT_CANCELED.
 */
public class PrecautionScannerActivity extends ScannerActivity {

    @Override
    protected Fragment newScannerFragment() {
        return new PrecautionFullScannerFragment();
    }
}
