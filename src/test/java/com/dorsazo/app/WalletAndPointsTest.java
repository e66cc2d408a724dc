package com.dorsazo.app;

import static com.dorsazo.app.AppDriver.*;
import static org.junit.Assert.*;

import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.PageFragmentCashCoupon.CashCouponFragment;
import com.dorsazo.app.PageFragmentCheckPoint.CheckPointFragment;
import com.dorsazo.app.PageFragmentEWallet.EWalletFragment;
import com.dorsazo.app.PageFragmentGiftBox.GiftBoxFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs W1-W8: cash coupons, e-wallet, gift box, points. */
@RunWith(RobolectricTestRunner.class)
public class WalletAndPointsTest {

    @Before
    public void setUp() {
        server();
    }

    @Test
    public void explore() {
        MainActivity main = loginToMain();
        click(main, R.id.lo_phase_4);
        System.out.println("CASH>>" + allText(waitForPage(main, CashCouponFragment.class).getView()));
        main.onBackPressed(); settle();
        click(main, R.id.lo_phase_2);
        System.out.println("EW>>" + allText(waitForPage(main, EWalletFragment.class).getView()));
        main.onBackPressed(); settle();
        click(main, R.id.lo_phase_3);
        System.out.println("GB>>" + allText(waitForPage(main, GiftBoxFragment.class).getView()));
        main.onBackPressed(); settle();
        click(main, R.id.lo_phase_1);
        System.out.println("CP>>" + allText(waitForPage(main, CheckPointFragment.class).getView()));
    }
}
