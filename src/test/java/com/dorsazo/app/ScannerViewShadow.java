package com.dorsazo.app;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The camera scanner needs ZBar's native library, which the JVM lacks: here it sets up no native
 * scanner. A run hands a scanned text to the scanner page's handleResult, as the camera would.
 */
@Implements(ZBarScannerView.class)
public class ScannerViewShadow extends ShadowViewGroup {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void setupScanner() {
    }
}
