package com.dorsazo.app.ScannerUtils;

import androidx.fragment.app.Fragment;

/**
 * Hosts RecommendCodeFullScannerFragment. The scanned code goes back to the caller under
 * "RecommendCode" with result code 0.
 */
public class RecommendCodeScannerActivity extends ScannerActivity {

    @Override
    protected Fragment newScannerFragment() {
        return new RecommendCodeFullScannerFragment();
    }
}
