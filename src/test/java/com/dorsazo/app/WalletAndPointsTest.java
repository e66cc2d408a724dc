/*
 * Robolectric tests that log a member in through the AppDriver helpers, drive MainActivity's pages
 * by clicking and typing, and then check both the texts on screen and the rows held by a
 * StubServer. Each test gets its server reference in setUp; tests use it to read tables with
 * record() and to make the next reply fail with failNext. The private helpers wait for lists,
 * dialogs and pages to fill before reading them, and settle or idle the main looper after each
 * action so that the resulting page or dialog exists before the next step. The tests cover cash
 * coupons, the e-wallet and its pay passwords, the gift box hub and the point statement.
 */
package com.dorsazo.app;

import static com.dorsazo.app.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.GiftUsageHistoryFragment.GiftUsageHistoryFragment;
import com.dorsazo.app.PageFragmentCashCoupon.*;
import com.dorsazo.app.PageFragmentCheckPoint.CheckPointDetailFragment;
import com.dorsazo.app.PageFragmentCheckPoint.CheckPointFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponFragment;
import com.dorsazo.app.PageFragmentDiscountCoupon.DiscountCouponMoreFragment;
import com.dorsazo.app.PageFragmentEWallet.*;
import com.dorsazo.app.PageFragmentGiftBox.GiftBoxFragment;
import com.dorsazo.app.TabFragment.MemberBarcodeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

import stub.StubServer;

/** Cash coupons, e-wallet, gift box, points. */
@RunWith(RobolectricTestRunner.class)
public class WalletAndPointsTest {

    /**
     * Assigned before each test; record() and the failNext and certCode calls in a test all go
     * through this reference.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = server();
    }

    /** The texts of one row of a page's list, as the adapter draws it. */
    private static String row(ListView lv, int pos) {
        // Passing null as the convertView makes the adapter build a new row for pos rather than
        // reuse one, so the text belongs to that position alone, whatever is drawn on screen.
        return allText(lv.getAdapter().getView(pos, null, lv));
    }

    /** Waits for a list to fill and taps the first row that shows text. */
    private static void tapRow(Fragment page, int listId, String text) {
        ListView lv = page.getView().findViewById(listId);
        // Without this wait the loop below could run over an empty or missing adapter and throw at
        // once, before the server's rows arrived.
        waitFor("list rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (row(lv, i).contains(text)) {
                // The row view, its position and an id equal to the position are handed to the
                // item listener, as a real tap would do.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                // Idling the main looper runs the page change the click posted, so callers can
                // wait for the next page straight away.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message carries every text of the list, so a failing run shows which rows were there
        // instead.
        throw new AssertionError("no row " + text + " in " + allText(lv));
    }

    /**
     * Returns every row's texts with one row per line, after waiting until the list shows at least
     * two rows, or a single row that contains 元; a one-row list without 元 keeps the wait going.
     */
    private static String listText(Fragment page, int listId) {
        ListView lv = page.getView().findViewById(listId);
        waitFor("list rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1
                || lv.getAdapter() != null && lv.getAdapter().getCount() == 1 && row(lv, 0).contains("元"));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            b.append(row(lv, i)).append('\n');
        }
        return b.toString();
    }

    /**
     * All texts of the page fragment currently shown in main.
     */
    private static String pageText(MainActivity main) {
        return allText(page(main).getView());
    }

    /**
     * Returns the first row of the stub table whose column key equals value, or null when none
     * does; value must not be null, while a row that lacks the column simply fails to match.
     */
    private Map<String, String> record(String table, String key, String value) {
        for (Map<String, String> r : server.records(table)) {
            if (value.equals(r.get(key))) {
                return r;
            }
        }
        return null;
    }

    /**
     * Settling after the back press lets the fragment pop finish, so the previous page is current
     * when the caller reads it.
     */
    private static void back(MainActivity main) {
        main.onBackPressed();
        settle();
    }

    /**
     * Expects the shown dialog to be an androidx AlertDialog; a custom dialog fails the cast, and
     * a missing dialog throws.
     */
    private static void positive() {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Waits for a dialog that shows the text and returns all its texts. */
    private static String dialogWith(String text) {
        // On a timeout the error is rethrown with the texts of whatever dialog is up, or null, so
        // a wrong message can be seen in the failure.
        try {
            waitFor("a dialog with " + text, () -> dialog() != null && allText(dialog().getWindow().getDecorView()).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shown: " + (dialog() == null ? null : dialogText()));
        }
        return dialogText();
    }

    /**
     * The returned texts come from the dialog showing after the click, which may be a different
     * one from the dialog typed into (the pay QR after the password), or "" when none is left.
     */
    private static String typeInDialog(int editId, String text, int buttonId) {
        waitFor("a dialog", () -> dialog() != null);
        View d = dialog().getWindow().getDecorView();
        type(d, editId, text);
        click(d, buttonId);
        settle();
        return dialog() == null ? "" : allText(dialog().getWindow().getDecorView());
    }

    /**
     * Waiting for 元 in the balance makes sure the wallet figures have loaded before a test reads
     * or taps them.
     */
    private static EWalletFragment openWallet(MainActivity main) {
        click(main, R.id.lo_phase_2);
        EWalletFragment w = waitForPage(main, EWalletFragment.class);
        waitFor("balance", () -> text(main, R.id.tv_ewallet_valid_point).contains("元"));
        return w;
    }

    @Test
    public void cashCouponsValidListDetailAndHistory() {
        MainActivity main = loginToMain();
        // lo_phase_4 opens the cash coupon list.
        click(main, R.id.lo_phase_4);
        String list = listText(waitForPage(main, CashCouponFragment.class), R.id.lv_cash_coupon);
        assertTrue(list, list.contains("週年慶抵用券") && list.contains("600元") && list.contains("美食街抵用券"));
        // That coupon is used up, so it shows only under history, with 0元 (checked below).
        assertFalse(list, list.contains("春節抵用券"));
        tapRow(page(main), R.id.lv_cash_coupon, "週年慶");
        waitForPage(main, CashCouponItemFragment.class);
        assertTrue(pageText(main), pageText(main).contains("餘額：600元"));
        // started and valid: it may be given
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_give_to_friend).getVisibility());
        // Back returns to the list, and page(main) is read again so the tap goes to the list now
        // shown.
        back(main);
        tapRow(page(main), R.id.lv_cash_coupon, "美食街");
        waitForPage(main, CashCouponItemFragment.class);
        // its use period starts tomorrow
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_give_to_friend).getVisibility());
        back(main);
        click(main, R.id.tv_history);
        String history = listText(waitForPage(main, CashCouponHistoryFragment.class), R.id.lv_cash_coupon);
        assertTrue(history, history.contains("春節抵用券") && history.contains("0元"));
        tapRow(page(main), R.id.lv_cash_coupon, "春節");
        waitForPage(main, CashCouponItemFragment.class);
        assertTrue(pageText(main), pageText(main).contains("已用完"));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_give_to_friend).getVisibility());
    }

    @Test
    public void giveCashCouponToFriendConvertsAmountToPoints() {
        MainActivity main = loginToMain();
        click(main, R.id.lo_phase_4);
        // The anniversary coupon holds 600, which the amounts below are checked against.
        tapRow(waitForPage(main, CashCouponFragment.class), R.id.lv_cash_coupon, "週年慶");
        waitForPage(main, CashCouponItemFragment.class);
        click(main, R.id.tv_give_to_friend);
        waitForPage(main, CashCouponItemToFriendFragment.class);
        type(main, R.id.ed_to_friend_phone, "0922333444");
        type(main, R.id.ed_to_friend_amt, "250");
        click(main, R.id.bt_discount_coupon_item_yes_to_friend);
        // 250 is not a multiple of 100, so the form rejects it before any friend is chosen.
        assertTrue(dialogText().contains("轉贈金額須為100的倍數"));
        dialog().dismiss();
        type(main, R.id.ed_to_friend_amt, "700");
        click(main, R.id.bt_discount_coupon_item_yes_to_friend);
        // 700 is over the 600 balance.
        assertTrue(dialogText().contains("餘額不足"));
        dialog().dismiss();
        type(main, R.id.ed_to_friend_amt, "200");
        click(main, R.id.bt_discount_coupon_item_yes_to_friend);
        // The friend row is picked by the 陳 in its text; the typed phone 0922333444 belongs to the
        // member with card 200000000024 used in a later test.
        tapRow(waitForPage(main, CashCouponItemToFriendChooseFragment.class), R.id.lv_friendList, "陳");
        // 200 at 10 points a 100 is 20
        assertTrue(dialogText(), dialogText().contains("轉贈金額：20"));
        click(dialog().getWindow().getDecorView(), R.id.tv_alertdialog_customview_havetitle_pos_btn);
        assertTrue(dialogText(), dialogText().contains("已成功贈送禮券"));
        positive();
        // The stub keeps the giver's coupon at 600 - 200 = 400.
        assertEquals("400", record("cash", "id", "V501").get("balance"));
        String list = listText(waitForPage(main, CashCouponFragment.class), R.id.lv_cash_coupon);
        assertTrue(list, list.contains("400元"));
        boolean friendGot = false;
        // The flag is ORed over every cash row, so any single row on the friend's card with a
        // balance of 200 is enough.
        for (Map<String, String> c : server.records("cash")) {
            friendGot |= "200000000024".equals(c.get("card")) && "200".equals(c.get("balance"));
        }
        assertTrue(friendGot);
    }

    @Test
    public void eWalletBalanceAndPayShowsCountingQrAtFullBrightness() {
        // a phone has a system brightness, which the pay dialog reads to restore it
        android.provider.Settings.System.putInt(context().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 120);
        MainActivity main = loginToMain();
        openWallet(main);
        assertEquals("1500 元", text(main, R.id.tv_ewallet_valid_point));
        click(main, R.id.iv_member_ewallet_pay);
        typeInDialog(R.id.ed_ewallet_pay_ask_password, "246810", R.id.tv_ewallet_pay_ask_password_dialog_pos_btn);
        View qr = dialog().getWindow().getDecorView();
        assertNotNull(qr.findViewById(R.id.iv_ewallet_pay_qrcode));
        // The pay dialog raises the window to full brightness, 1f, over the 120 system value set
        // above.
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0.001);
        String t1 = text(qr, R.id.tv_ewallet_pay_timer);
        // The countdown shows two-digit minutes and seconds.
        assertTrue(t1, t1.matches("\\d\\d 分 \\d\\d 秒"));
        // Advancing the looper clock by three seconds lets the countdown tick, so its text must
        // change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(t1, text(qr, R.id.tv_ewallet_pay_timer));
        assertNotNull(com.dorsazo.app.GlobalUtils.MemberInfoData.dynamicEWalletCardNumber);
    }

    @Test
    public void eWalletHistoriesWithDetailsAndInfoPage() {
        MainActivity main = loginToMain();
        openWallet(main);
        click(main, R.id.iv_member_ewallet_obtain);
        Fragment obtain = waitForPage(main, EWalletObtainHistoryFragment.class);
        String topUps = listText(obtain, R.id.lv_ewallet_obtain_history_separented);
        assertTrue(topUps, topUps.contains("線上儲值") && topUps.contains("$2,000"));
        tapRow(obtain, R.id.lv_ewallet_obtain_history_separented, "線上儲值");
        waitForPage(main, EWalletObtainHistoryDetailFragment.class);
        // The detail page repeats the top-up amount from the list.
        assertTrue(pageText(main), pageText(main).contains("$2,000"));
        // Two backs: detail to history, then history to the wallet.
        back(main);
        back(main);
        click(main, R.id.iv_member_ewallet_use);
        Fragment use = waitForPage(main, EWalletUsageHistoryFragment.class);
        String uses = listText(use, R.id.lv_ewallet_usage_history_separented);
        assertTrue(uses, uses.contains("B1 美食街") && uses.contains("$500"));
        tapRow(use, R.id.lv_ewallet_usage_history_separented, "美食街");
        waitForPage(main, EWalletUsageHistoryDetailFragment.class);
        String detail = pageText(main);
        // (?s) lets . match line breaks, so the date and time may sit anywhere in the page text.
        assertTrue(detail, detail.contains("$500") && detail.matches("(?s).*\\d{4}/\\d{1,2}/\\d{1,2} \\d\\d:\\d\\d.*"));
        back(main);
        back(main);
        click(main, R.id.iv_member_ewallet_info);
        waitForPage(main, EWalletInfoFragment.class);
        WebView web = main.findViewById(R.id.wv_ewallet_info);
        // The info page loads a fixed address into its WebView.
        assertEquals("https://app.store.example/player/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void cashCouponHistoriesByMonthForAllAndForOne() {
        MainActivity main = loginToMain();
        click(main, R.id.lo_phase_4);
        waitForPage(main, CashCouponFragment.class);
        click(main, R.id.tv_obtain);
        Fragment obtain = waitForPage(main, RedeemObtainHistoryFragment.class);
        String month = listText(obtain, R.id.lv_redeem_obtain_history_separented);
        // The current month lists a 200 obtained at the service desk.
        assertTrue(month, month.contains("服務台") && month.contains("200"));
        // "forward" steps to the month before
        click(main, R.id.bt_redeem_obtain_history_forward_month);
        // Settling lets the month change request finish before the list is read again.
        settle();
        String before = listText(obtain, R.id.lv_redeem_obtain_history_separented);
        // Either number format is accepted for the 1,000 of the month before.
        assertTrue(before, before.contains("1,000") || before.contains("1000"));
        // two months back nothing was obtained
        click(main, R.id.bt_redeem_obtain_history_forward_month);
        waitFor("empty month", () -> main.findViewById(R.id.tv_redeem_obtain_history_none_info).getVisibility() == View.VISIBLE);
        // Back goes from the obtain history to the coupon list.
        back(main);
        tapRow(page(main), R.id.lv_cash_coupon, "週年慶");
        waitForPage(main, CashCouponItemFragment.class);
        // tv_usage on an item page lists the uses of that one coupon: 400 spent at 2F.
        click(main, R.id.tv_usage);
        Fragment usage = waitForPage(main, RedeemUsageHistoryFragment.class);
        String used = listText(usage, R.id.lv_redeem_usage_history_separented);
        assertTrue(used, used.contains("2F 女裝") && used.contains("400"));
        back(main);
        // Opened from the item page, the obtain history is limited to that coupon.
        click(main, R.id.tv_obtain);
        // this month nothing of this coupon came in (the 200 of this month was another coupon)
        waitForPage(main, RedeemObtainHistoryFragment.class);
        waitFor("empty month", () -> main.findViewById(R.id.tv_redeem_obtain_history_none_info).getVisibility() == View.VISIBLE);
    }

    @Test
    public void eWalletPayWithWrongPasswordOrP1() {
        MainActivity main = loginToMain();
        openWallet(main);
        click(main, R.id.iv_member_ewallet_pay);
        // 111111 is not the member's pay password, 246810.
        typeInDialog(R.id.ed_ewallet_pay_ask_password, "111111", R.id.tv_ewallet_pay_ask_password_dialog_pos_btn);
        dialogWith("支付密碼錯誤");
        positive();
        // Confirming the error leaves no dialog behind.
        assertNull(dialog());
        // The next matching reply from the stub fails with result P1 and this message, which makes
        // the app send the member to change the password.
        server.failNext("207000", "P1", "支付密碼已逾期，請變更");
        click(main, R.id.iv_member_ewallet_pay);
        typeInDialog(R.id.ed_ewallet_pay_ask_password, "246810", R.id.tv_ewallet_pay_ask_password_dialog_pos_btn);
        dialogWith("支付密碼已逾期，請變更");
        positive();
        waitForPage(main, EWalletPasswordModifyFragment.class);
    }

    @Test
    public void memberWithoutPayPasswordSetsOneThenPays() {
        // A second member, card 200000000024, with an empty wallet and no pay password yet.
        MainActivity main = loginToMain("B223456789", "5678efgh", "0922333444");
        openWallet(main);
        assertEquals("0 元", text(main, R.id.tv_ewallet_valid_point));
        click(main, R.id.iv_member_ewallet_pay);
        // With no pay password, the pay button leads to setting one instead of asking for it.
        waitForPage(main, EWalletPasswordSettingFragment.class);
        type(main, R.id.ed_ewallet_pay_password_setting_pw, "135790");
        type(main, R.id.ed_ewallet_pay_password_setting_confirm_pw, "135790");
        click(main, R.id.bt_ewallet_pay_password_setting_confirm);
        dialogWith("支付密碼設定成功");
        positive();
        // The stub stored the new password on that member's row.
        assertEquals("135790", record("member", "card", "200000000024").get("payPw"));
        waitForPage(main, EWalletFragment.class);
        click(main, R.id.iv_member_ewallet_pay);
        typeInDialog(R.id.ed_ewallet_pay_ask_password, "135790", R.id.tv_ewallet_pay_ask_password_dialog_pos_btn);
        // The timer is shown only by the pay QR dialog, so the new password was accepted.
        assertNotNull(dialog().getWindow().getDecorView().findViewById(R.id.tv_ewallet_pay_timer));
    }

    @Test
    public void payPasswordChangeAndResetByCertificationCode() {
        MainActivity main = loginToMain();
        openWallet(main);
        click(main, R.id.iv_member_ewallet_password_modify);
        waitForPage(main, EWalletPasswordModifyFragment.class);
        type(main, R.id.ed_ewallet_pay_password_modify_old_pw, "246810");
        type(main, R.id.ed_ewallet_pay_password_modify_new_pw, "975310");
        type(main, R.id.ed_ewallet_pay_password_modify_confirm_new_pw, "975310");
        click(main, R.id.bt_ewallet_pay_password_modify_confirm);
        dialogWith("支付密碼修改成功");
        // The stored password is checked while the success dialog is still up.
        assertEquals("975310", record("member", "card", MEMBER_CARD).get("payPw"));
        positive();
        waitForPage(main, EWalletFragment.class);
        click(main, R.id.iv_member_ewallet_password_modify);
        click(waitForPage(main, EWalletPasswordModifyFragment.class).getView(), R.id.tv_ewallet_pay_password_modify_forget_pw);
        waitForPage(main, EWalletRequestPasswordFragment.class);
        type(main, R.id.ed_request_pw_phone, MEMBER_PHONE);
        click(main, R.id.bt_send_certification_code);
        dialogWith("認證碼已傳送");
        positive();
        // certCode reads the code the stub issued for that phone, standing in for the text
        // message.
        type(main, R.id.ed_certification_code, server.certCode(MEMBER_PHONE));
        type(main, R.id.ed_new_pw, "112233");
        type(main, R.id.ed_confirm_new_pw, "112233");
        click(main, R.id.bt_ewallet_pay_request_password_confirm);
        dialogWith("支付密碼重設成功");
        assertEquals("112233", record("member", "card", MEMBER_CARD).get("payPw"));
        positive();
        waitForPage(main, EWalletFragment.class);
    }

    @Test
    public void requestPayPasswordFailureGivesTheButtonsBack() {
        MainActivity main = loginToMain();
        openWallet(main);
        click(main, R.id.iv_member_ewallet_password_modify);
        click(waitForPage(main, EWalletPasswordModifyFragment.class).getView(), R.id.tv_ewallet_pay_password_modify_forget_pw);
        waitForPage(main, EWalletRequestPasswordFragment.class);
        type(main, R.id.ed_request_pw_phone, MEMBER_PHONE);
        // The next matching reply fails with code 02 and this message.
        server.failNext("390001", "02", "查無此手機號碼");
        click(main, R.id.bt_send_certification_code);
        // code 02 has its own message
        dialogWith("(02)");
        // After the failure the send button has a click listener again, so the member can retry.
        assertTrue(main.findViewById(R.id.bt_send_certification_code).hasOnClickListeners());
    }

    @Test
    public void giftHistoryFromTheHomeNewsAndGiftBoxHub() {
        MainActivity main = loginToMain();
        // A home news item with this action opens the gift history.
        tapNews(main, "GO_TO_GIFT_HISTORY");
        Fragment gifts = waitForPage(main, GiftUsageHistoryFragment.class);
        // nothing was exchanged this month
        waitFor("empty month", () -> main.findViewById(R.id.tv_gift_usage_history_none_info).getVisibility() == View.VISIBLE);
        // This button steps back to the month before, where one exchange is listed.
        click(main, R.id.bt_gift_usage_history_forward_month);
        String list = listText(gifts, R.id.lv_gift_usage_history_separented);
        // The row shows the day /03, the time, the gift name and a count of 1.
        assertTrue(list, list.contains("/03\n10:15:00\n電影票\n1"));
        // The gift box hub is reached through the member card tab.
        click(main, R.id.bt_member_card);
        waitForPage(main, MemberBarcodeFragment.class);
        click(main, R.id.ll_phase_3);
        waitForPage(main, GiftBoxFragment.class);
        click(main, R.id.ll_evoucher);
        waitForPage(main, CashCouponFragment.class);
        back(main);
        click(main, R.id.ll_discount_coupon);
        waitForPage(main, DiscountCouponFragment.class);
        back(main);
        click(main, R.id.ll_e_shop);
        // The e-shop tile starts an outside activity; Robolectric records its intent instead of
        // running it.
        Intent shop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.shop.example/store/", shop.getDataString());
    }

    @Test
    public void pointStatementExpiringPointsDetailAndUseNow() {
        MainActivity main = loginToMain();
        click(main, R.id.lo_phase_1);
        waitForPage(main, CheckPointFragment.class);
        waitFor("points", () -> text(main, R.id.tv_check_point_valid_point).contains("點"));
        // 1500 points are valid, 320 of them close to expiry.
        assertEquals("1500 點", text(main, R.id.tv_check_point_valid_point));
        assertTrue(pageText(main), pageText(main).contains("即將到期 320 點"));
        String month = listText(page(main), R.id.lv_check_point_separented);
        // The month shows both an earned +32 and a spent -50.
        assertTrue(month, month.contains("1F 化妝品") && month.contains("+32") && month.contains("-50"));
        click(main, R.id.tv_check_point_valid_point);
        waitForPage(main, CheckPointDetailFragment.class);
        String lots = listText(page(main), R.id.lv_check_point_detail);
        // The lots add up to the valid total: 320 from last year plus 1180 this year is 1500.
        assertTrue(lots, lots.contains("去年度紅利點數\n320 點") && lots.contains("本年度紅利點數\n1180 點"));
        back(main);
        click(main, R.id.bt_use_point_now);
        // Use now opens the page of discount coupons that points can buy.
        waitForPage(main, DiscountCouponMoreFragment.class);
    }
}
