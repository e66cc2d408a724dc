/*
 * Drives the logged-in main screen under Robolectric through helpers statically imported from
 * AppDriver, with a stub server that each test gets fresh in setUp. Each test starts from
 * loginToMain, taps views, then advances the main looper with idleFor or waits on a condition with
 * waitFor before it asserts on pages, dialogs, colors and started activities. Simulated time
 * carries the long waits: the one-tap-a-second tab bar, the five-minute member code period and the
 * countdowns that follow it. Alert helpers search Robolectric's shown dialogs, so the checks run
 * against whatever alert is on screen at that moment.
 */
package com.dorsazo.app;

import static com.dorsazo.app.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dorsazo.app.Activity.AppCertificationActivity;
import com.dorsazo.app.Activity.FlashPictureActivity;
import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.GlobalUtils.DynamicCardNumberUtils;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentAbout.AboutFragment;
import com.dorsazo.app.PageFragmentAppInfo.AppInfoFragment;
import com.dorsazo.app.PageFragmentCashCoupon.CashCouponFragment;
import com.dorsazo.app.PageFragmentCheckPoint.CheckPointFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponFragment;
import com.dorsazo.app.PageFragmentEInvoiceCarrierSetting.EInvoiceCarrierSettingFragment;
import com.dorsazo.app.PageFragmentEWallet.EWalletFragment;
import com.dorsazo.app.PageFragmentEvent.EventWebFragment;
import com.dorsazo.app.PageFragmentFloorInfo.FloorInfoWebViewFragment;
import com.dorsazo.app.PageFragmentGiftBox.GiftBoxFragment;
import com.dorsazo.app.PageFragmentLicensePlateSetting.LicensePlateSettingFragment;
import com.dorsazo.app.PageFragmentNews.NewsFragment;
import com.dorsazo.app.PageFragmentSweetService.SweetServiceFragment;
import com.dorsazo.app.PageFragmentPrecautionWebview.PrecautionWebviewFragment;
import com.dorsazo.app.ScannerUtils.PrecautionFullScannerFragment;
import com.dorsazo.app.ScannerUtils.PrecautionScannerActivity;
import com.dorsazo.app.ScannerUtils.ScannerActivity;
import com.dorsazo.app.TabFragment.CampaignFragment;
import com.dorsazo.app.TabFragment.EDMFragment;
import com.dorsazo.app.TabFragment.HomeFragment;
import com.dorsazo.app.TabFragment.MemberBarcodeFragment;
import com.dorsazo.app.TabFragment.MemberFunctionsFragment;
import com.dorsazo.app.TabFragment.ParkingSpaceInquiryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import me.dm7.barcodescanner.zbar.Result;

import stub.StubServer;

/** Tab bar, side menu, member QR drawer, error dialog, Back, member card page. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    /**
     * The stub server for the current test; failNext on it makes the next call to a given
     * operation return the given code and message.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = server();
    }

    /**
     * Runs the main looper forward by the given simulated milliseconds, firing every posted task
     * and timer that falls due in that span.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A tap on the tab bar: its listener takes one tap a second. */
    private static void tap(MainActivity main, int id) {
        // Waiting 1100 ms of simulated time first means the listener's one-tap-per-second limit
        // never drops a tap, even when two taps come back to back.
        idleFor(1100);
        click(main, id);
    }

    private static String title(MainActivity main) {
        return text(main, R.id.tv_title_page_name);
    }

    /** The drawer's countdown, "mm 分 ss 秒", in seconds. */
    private static int secondsLeft(MainActivity main) {
        // Splitting on spaces gives the minutes at index 0, the unit at 1 and the seconds at 2;
        // "04 分 30 秒" yields 4 * 60 + 30 = 270.
        String[] t = text(main, R.id.tv_main_drawer_timer).split(" ");
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[2]);
    }

    private static int color(MainActivity main, int res) {
        return main.getResources().getColor(res);
    }

    /** The alert dialog on screen (the page's loading dialog may have come after it). */
    private static androidx.appcompat.app.AlertDialog alert() {
        // Polls until some AlertDialog is showing, then reads it again, because the condition
        // lambda cannot hand back the dialog it found.
        waitFor("an alert", () -> alertOrNull() != null);
        return alertOrNull();
    }

    private static androidx.appcompat.app.AlertDialog alertOrNull() {
        androidx.appcompat.app.AlertDialog found = null;
        // Goes through every shown dialog and keeps the last AlertDialog still showing, so a
        // loading dialog or a closed alert does not hide the live one.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof androidx.appcompat.app.AlertDialog) {
                found = (androidx.appcompat.app.AlertDialog) d;
            }
        }
        return found;
    }

    /** The message of the alert dialog on screen. */
    private static String alertText() {
        // The platform id android.R.id.message points to the message view inside an AlertDialog.
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a button of the alert dialog on screen. */
    private static void press(int which) {
        // which is a DialogInterface.BUTTON_* constant; settle afterwards lets the button's
        // handler finish before the caller checks anything.
        alert().getButton(which).performClick();
        settle();
    }

    private static void openMenu(MainActivity main) {
        tap(main, R.id.bt_menu);
        // The short idle lets the menu finish showing before its visibility is checked.
        idleFor(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu).getVisibility());
    }

    @Test
    public void tabBarOpensItsPagesAndHighlightsTheTappedTab() {
        MainActivity main = loginToMain();
        // tabs and pages are paired by index: tab 1 opens MemberFunctionsFragment and so on, up to
        // tab 5, which opens NewsFragment.
        int[] tabs = {R.id.bt_tabbar_1, R.id.bt_tabbar_2, R.id.bt_tabbar_3, R.id.bt_tabbar_4, R.id.bt_tabbar_5};
        Class<?>[] pages = {MemberFunctionsFragment.class, CampaignFragment.class, HomeFragment.class,
                ParkingSpaceInquiryFragment.class, NewsFragment.class};
        for (int t = 0; t < tabs.length; t++) {
            tap(main, tabs[t]);
            waitForPage(main, pages[t].asSubclass(Fragment.class));
            System.out.println("== tab " + (t + 1) + ": " + title(main) + " | " + allText(page(main).getView()));
            // Checks every tab after each tap, so exactly the tapped tab has the selected text
            // color and every other tab has the unselected color.
            for (int o = 0; o < tabs.length; o++) {
                assertEquals("tab " + (o + 1) + " after tapping tab " + (t + 1),
                        color(main, o == t ? R.color.color_tab_bar_content_selected : R.color.color_tab_bar_content_unselected),
                        ((Button) main.findViewById(tabs[o])).getCurrentTextColor());
            }
        }
        // The member card button is not one of the five tabs, so opening its page leaves the last
        // tapped tab, tab 5, unselected.
        tap(main, R.id.bt_member_card);
        waitForPage(main, MemberBarcodeFragment.class);
        assertEquals(main.getString(R.string.page_member_barcode), title(main));
        assertEquals(color(main, R.color.color_tab_bar_content_unselected),
                ((Button) main.findViewById(R.id.bt_tabbar_5)).getCurrentTextColor());
    }

    @Test
    public void sideMenuRowsOpenTheirPagesAndIconsOpenTheirLinks() {
        MainActivity main = loginToMain();
        openMenu(main);
        String version = text(main, R.id.tv_rbm);
        // The version line starts with two spaces, followed by a fixed version and a build number
        // in parentheses.
        assertTrue(version, version.matches("  Version 3\\.0\\.7 \\(\\d+\\)"));
        ListView rows = main.findViewById(R.id.lv_rbm);
        String[] names = main.getResources().getStringArray(R.array.side_bar_pages_array);
        assertEquals(9, rows.getAdapter().getCount());
        // Pages are listed in the same order as the side_bar_pages_array rows, and the row count
        // is pinned at 9 so the two stay aligned.
        Class<?>[] pages = {MemberFunctionsFragment.class, FloorInfoWebViewFragment.class, EventWebFragment.class,
                CampaignFragment.class, EDMFragment.class, ParkingSpaceInquiryFragment.class,
                SweetServiceFragment.class, AboutFragment.class, AppInfoFragment.class};
        for (int i = 0; i < names.length; i++) {
            // The menu closes when a row is picked, so each row after the first needs it opened
            // again.
            if (i > 0) {
                openMenu(main);
            }
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.tv_side_menu_row_name)).getText().toString());
            // The row's view, its position and its id are all passed in, with the id equal to the
            // position.
            rows.performItemClick(row, i, i);
            waitForPage(main, pages[i].asSubclass(Fragment.class));
            idleFor(100);
            System.out.println("== row " + i + ": " + title(main));
            assertEquals(names[i], title(main));
            assertEquals(View.GONE, main.findViewById(R.id.menu).getVisibility());
            // Whichever row was picked before, the back stack holds exactly one entry, so each
            // menu page replaces the one before it rather than stacking on top.
            assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        }
        openMenu(main);
        int[] icons = {R.id.iv_facebook, R.id.iv_instagram};
        String[] links = {"https://social.example/facebook/store", "https://social.example/instagram/store"};
        for (int i = 0; i < icons.length; i++) {
            // Each icon should start an ACTION_VIEW intent for its link; getNextStartedActivity
            // takes that intent off Robolectric's queue.
            click(main, icons[i]);
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }
    }

    @Test
    public void memberQrDrawerShowsTheDynamicNumberAndCountsDownOverApp01() {
        String card = MEMBER_CARD;
        MainActivity main = loginToMain();
        TextView shown = main.findViewById(R.id.tv_main_drawer_qrcode);
        click(main, R.id.ll_main_drawer_handle);
        // Besides the handle click, the drawer is opened directly through the shared ViewControl
        // reference, and only then is its number awaited.
        ViewControl.mainSlidingDrawer.open();
        // The shown number must equal the one DynamicCardNumberUtils builds for the same card.
        waitFor("drawer number", () -> DynamicCardNumberUtils.getDynamicCardNumbr(card).equals(shown.getText().toString()));
        assertEquals(18, shown.getText().length());
        ImageView qr = main.findViewById(R.id.iv_main_drawer_qrcode);
        // assertSame requires the drawer to show the very Bitmap instance held in
        // MemberInfoData.QRCode, not an equal copy.
        assertSame(MemberInfoData.QRCode, ((BitmapDrawable) qr.getDrawable()).getBitmap());
        int start = secondsLeft(main);
        // The period is 300 seconds, and the first tick may already have happened, so 299 is
        // accepted too.
        assertTrue(start >= 299 && start <= 300);
        idleFor(90000);
        // After 90 simulated seconds the count should be 90 lower, within one second: from 300 it
        // should read 210 or 211 or 209.
        assertEquals(start - 90, secondsLeft(main), 1);

        // RESET_TIMER_BS builds the number again and starts the count from the full period.
        main.sendBroadcast(new Intent("RESET_TIMER_BS"));
        // Any value of 299 or more counts as a restart, since the count was far lower before the
        // broadcast.
        waitFor("timer reset", () -> secondsLeft(main) >= 299);

        // At the end of the period the codes are built again and the count starts over.
        android.graphics.Bitmap before = MemberInfoData.QRCode;
        // 303 s is longer than the whole period, so the end of the period is sure to pass while
        // the looper runs.
        idleFor(303000);
        settle();
        System.out.println("== drawer after the period: " + shown.getText() + " " + text(main, R.id.tv_main_drawer_timer));
        assertNotSame(before, MemberInfoData.QRCode);
        assertEquals(MemberInfoData.dynamicCardNumber, shown.getText().toString());
        // A new period began less than a minute ago, so more than 240 seconds remain.
        assertTrue(secondsLeft(main) > 240);
    }

    @Test
    public void failedCallShowsItsErrorAndOnlyCode14SignsOut() {
        MainActivity main = loginToMain();
        // A message that holds "14" under another code keeps the member.
        server.failNext("250170", "01", "本卡第14次查詢失敗");
        tap(main, R.id.bt_member_card);
        // The card page loads its data in the background; the error comes after the empty alert.
        waitFor("the card error", () -> !alertText().isEmpty());
        assertEquals("本卡第14次查詢失敗(01)", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        // Code 01 starts no activity and leaves the stored member card number as it was, even
        // though its message contains 14.
        assertNull(nextStarted());
        assertFalse(main.isFinishing());
        // Waits for the loading dialog to go away before the stored card number is read.
        waitFor("cards or no loading dialog", () -> dialog() == null);
        assertEquals(MEMBER_CARD, SharePreferencesUtility.getMemberCardNumber(main, SharedFunctions.mMemberCardNumber));

        server.failNext("250170", "14", "驗證碼錯誤，請重新認證");
        tap(main, R.id.bt_member_card);
        waitFor("the card error", () -> !alertText().isEmpty());
        assertEquals("驗證碼錯誤，請重新認證(14)", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        // Code 14 sends the member to AppCertificationActivity, finishes the main screen and
        // clears the stored card number to an empty string.
        assertEquals(AppCertificationActivity.class.getName(), nextStarted());
        assertTrue(main.isFinishing());
        assertEquals("", SharePreferencesUtility.getMemberCardNumber(main, SharedFunctions.mMemberCardNumber));
    }

    @Test
    public void protocolFailureRestartsAtTheSplash() {
        MainActivity main = loginToMain();
        // The stub server's address is kept here so that the finally block can put it back for the
        // rest of the run.
        String url = System.getProperty("dorsazo.server");
        // An address without a host: the HTTP client refuses it with a ClientProtocolException.
        System.setProperty("dorsazo.server", "http:///WSChiefPos.asmx");
        try {
            tap(main, R.id.bt_member_card);
            // A protocol failure is shown with code -10.
            assertTrue(alertText().contains("網路發生錯誤，請稍後再試。(-10)"));
        } finally {
            // Put back even when the assertion fails, so later calls in the run still reach the
            // stub server.
            System.setProperty("dorsazo.server", url);
        }
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        // After that alert is confirmed, the app starts again at FlashPictureActivity and the main
        // screen finishes.
        assertEquals(FlashPictureActivity.class.getName(), nextStarted());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backWalksThePageStackAndAsksBeforeLeaving() {
        MainActivity main = loginToMain();
        // A side-menu page goes back to the home page.
        openMenu(main);
        ListView rows = main.findViewById(R.id.lv_rbm);
        // Row 7 of the side menu is AboutFragment, as in the page list of the side-menu test.
        rows.performItemClick(rows.getAdapter().getView(7, null, rows), 7, 7);
        waitForPage(main, AboutFragment.class);
        main.onBackPressed();
        HomeFragment home = waitForPage(main, HomeFragment.class);
        // (the home page sizes its background once its sections are measured)
        waitFor("home page measured", () -> home.getView().findViewById(R.id.ll_home_bg_2).getLayoutParams().height > 0);

        // A tile of the member card page goes back to the card page.
        tap(main, R.id.bt_member_card);
        MemberBarcodeFragment card = waitForPage(main, MemberBarcodeFragment.class);
        // ll_phase_1 is the tile that opens CheckPointFragment; Back from that page returns to the
        // card page, not to home.
        click(card.getView(), R.id.ll_phase_1);
        waitForPage(main, CheckPointFragment.class);
        main.onBackPressed();
        waitForPage(main, MemberBarcodeFragment.class);

        // The e-newsletter page asks before leaving, as does the root page.
        openMenu(main);
        // Row 4 of the side menu is EDMFragment.
        rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, 4);
        waitForPage(main, EDMFragment.class);
        main.onBackPressed();
        assertTrue(alertText().contains(main.getString(R.string.alert_dialog_on_back_pressed_msg)));
        // The negative button keeps both the activity and the e-newsletter page.
        press(DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertFalse(main.isFinishing());
        assertTrue(page(main) instanceof EDMFragment);

        tap(main, R.id.bt_tabbar_3);
        waitForPage(main, HomeFragment.class);
        idleFor(1000);
        main.onBackPressed();
        settle();
        // Pressing Back on the root page clears the highlight of tab 3 and asks before leaving;
        // the positive button finishes the activity.
        assertEquals(color(main, R.color.color_tab_bar_content_unselected),
                ((Button) main.findViewById(R.id.bt_tabbar_3)).getCurrentTextColor());
        assertTrue(alertText().contains(main.getString(R.string.alert_dialog_on_back_pressed_msg)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationTappedOnTheMainScreenOpensTheNews() {
        MainActivity main = loginToMain();
        // The flag is cleared first, and then an intent carrying the GcmIntentExtras extra,
        // delivered to the already running activity, opens the news page.
        ViewControl.setOpenNewsFromMainActivity(false);
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("GcmIntentExtras", "週年慶開跑"));
        waitForPage(main, NewsFragment.class);
    }

    @Test
    public void memberCardPageShowsCardsCodesMessageAndShortcuts() {
        // A system brightness of 102 on the 0-255 scale is the 0.4 window brightness expected once
        // the card page is left, since 102 / 255 = 0.4.
        Settings.System.putInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        MainActivity main = loginToMain();
        tap(main, R.id.bt_member_card);
        MemberBarcodeFragment card = waitForPage(main, MemberBarcodeFragment.class);
        View v = card.getView();
        ViewPager pager = v.findViewById(R.id.view_pager_card);
        waitFor("cards", () -> pager.getAdapter() != null);
        settle();
        System.out.println("== card page: " + allText(v));
        // While the card page is up, the window brightness is forced to full.
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0f);
        // The stub returns two cards: the electronic card first, then the physical one, both with
        // the same number.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(allText(pager).startsWith("電子會員卡-王小明\n" + MEMBER_CARD));
        assertTrue(allText(pager).contains("會員卡-王小明\n" + MEMBER_CARD));
        assertEquals("本週會員日點數加倍", text(v, R.id.tv_member_card_hint).trim());
        assertEquals("綁定車號：ABC-1234", text(v, R.id.tv_car_no));
        assertEquals("手機條碼載具：/ABC1234", text(v, R.id.tv_einvoice_carrier));

        // The big barcode shows the card number padded to 14 digits.
        click(v, R.id.bt_show_barcode);
        String big = dialogText();
        assertTrue(big, big.contains("0" + MEMBER_CARD));
        click(dialog().getWindow().getDecorView(), R.id.tv_pos_btn);
        assertNull(dialog());

        // The countdown shown here follows the drawer's and reloads the cards when it runs out.
        String before = text(v, R.id.tv_member_barcode_timer);
        // Waits up to five simulated seconds for the countdown text to change, which shows that it
        // is ticking.
        for (int k = 0; k < 5 && before.equals(text(v, R.id.tv_member_barcode_timer)); k++) {
            idleFor(1000);
        }
        assertNotEquals(before, text(v, R.id.tv_member_barcode_timer));
        // Within a 300-second period the remaining time must read 04:mm or 05:mm.
        assertTrue(text(v, R.id.tv_member_barcode_timer).matches("0[45]:\\d\\d"));
        Object first = pager.getAdapter();
        // One full period; once it runs out the pager should get a new adapter, which shows the
        // cards were loaded again.
        idleFor(300000);
        waitFor("cards reloaded", () -> pager.getAdapter() != first);

        // MainActivity asks the page to reload its cards when a number could not be built.
        Object second = pager.getAdapter();
        main.sendBroadcast(new Intent("GET_RETURN_RESET_TIMER_BS"));
        waitFor("cards reloaded on request", () -> pager.getAdapter() != second);

        // Shortcuts and tiles.
        int[] links = {R.id.tv_car_no, R.id.tv_einvoice_carrier, R.id.ll_phase_1, R.id.ll_phase_2, R.id.ll_phase_3,
                R.id.ll_phase_5, R.id.ll_phase_6};
        Class<?>[] pages = {LicensePlateSettingFragment.class, EInvoiceCarrierSettingFragment.class,
                CheckPointFragment.class, EWalletFragment.class, GiftBoxFragment.class, CashCouponFragment.class,
                DiscountCouponFragment.class};
        for (int i = 0; i < links.length; i++) {
            click(page(main).getView(), links[i]);
            waitForPage(main, pages[i].asSubclass(Fragment.class));
            System.out.println("== link " + i + ": " + title(main));
            if (i == 0) {
                // Leaving the card page gives the screen its own brightness back (0-255 setting).
                assertEquals(0.4f, main.getWindow().getAttributes().screenBrightness, 0.001f);
            }
            main.onBackPressed();
            waitForPage(main, MemberBarcodeFragment.class);
        }
        // With CAMERA granted, tile 4 starts the scanner itself instead of asking for the
        // permission.
        shadowOf((android.app.Application) context()).grantPermissions(android.Manifest.permission.CAMERA);
        // Calls nextStarted until it yields null, so the assertion below cannot be answered by an
        // activity started earlier in the test.
        while (nextStarted() != null) {
        }
        click(page(main).getView(), R.id.ll_phase_4);
        assertEquals(ScannerActivity.class.getName(), nextStarted());
    }
    @Test
    public void precautionScanFromItsLinkOpensTheScannedPage() {
        MainActivity main = loginToMain();
        tapNews(main, "GO_TO_PRECAUTION");
        MemberBarcodeFragment card = waitForPage(main, MemberBarcodeFragment.class);
        // The request intent is kept so the scanner's result can be delivered back against it
        // later.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Builds the scanner activity from the started intent, and a zbar Result with a page URL
        // is then handed straight to its full-screen fragment.
        PrecautionScannerActivity scanner = next(PrecautionScannerActivity.class);
        Result scan = new Result();
        scan.setContents("https://app.store.example/checkin/A1");
        ((PrecautionFullScannerFragment) scanner.getSupportFragmentManager().getFragments().get(0)).handleResult(scan);
        // Handling one result finishes the scanner.
        assertTrue(scanner.isFinishing());

        // Sends the scanner's result code and result intent back to the main screen as the reply
        // to the kept request.
        shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        PrecautionWebviewFragment web = waitForPage(main, PrecautionWebviewFragment.class);
        // The precaution page's WebView must load exactly the scanned URL.
        waitFor("the scanned page", () -> "https://app.store.example/checkin/A1".equals(
                shadowOf((android.webkit.WebView) web.getView().findViewById(R.id.wv_home_floor_list_webview)).getLastLoadedUrl()));
    }
}
