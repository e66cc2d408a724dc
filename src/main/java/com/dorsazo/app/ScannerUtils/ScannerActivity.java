package com.dorsazo.app.ScannerUtils;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

/**
 * Hosts FullScannerFragment (receipt upload, QR code upload or coupon write-off, as the ViewControl
 * flags say). For the write-off the caller puts the coupon in the intent under "T5549", which the
 * fragment reads from this activity's intent.
 */
public class ScannerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        // The fragment takes these two views from ViewControl in its onResume.
        ViewControl.tv_scanner_remind_text = (TextView) findViewById(R.id.tv_scanner_remind_text);
        ViewControl.bt_scanner_switch = (Button) findViewById(R.id.bt_scanner_switch);

        // Added without a back stack, so the fragment's onBackPressed() closes this screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_scanner_contain, newScannerFragment())
                    .commit();
        }
    }

    /** The scanner page this screen hosts. */
    protected Fragment newScannerFragment() {
        return new FullScannerFragment();
    }
}
