/*
 * Robolectric tests that log in, reach the coupon pages from home tiles, the member card tab or
 * news links, and drive them as a user would: opening coupons, using one at the counter, writing
 * one off by a typed or scanned store code, giving one to a friend, exchanging points and paging
 * free coupons. Each test checks what the pages show and also the records the app changed in the
 * StubServer taken in setUp, such as a coupon's used flag, its owner or the member's points. The
 * helpers read a page's texts together with the rows its adapters would draw, find rows by name,
 * and wait for pages and dialogs before clicking, since each step may finish asynchronously.
 */
package com.dorsazo.app;

import static com.dorsazo.app.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.BaseView.BatchListView;
import com.dorsazo.app.PageFragmentDiscountCoupon.*;
import com.dorsazo.app.ScannerUtils.FullScannerFragment;
import com.dorsazo.app.ScannerUtils.ScannerActivity;
import com.dorsazo.app.TabFragment.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import me.dm7.barcodescanner.zbar.Result;

import stub.StubServer;

/** Discount coupons (list, use, write-off, give, exchange, free, history, coupon home). */
@RunWith(RobolectricTestRunner.class)
public class DiscountCouponTest {

    /**
     * The stub backend of the current test; the coupon() lookup and the failNext calls both work
     * on this instance.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = server();
    }

    /** Home tile -> my coupons (no online or used ones) -> use one at the counter. */
    @Test
    public void listAndUseAtCounter() {
        // Each test starts from a fresh login, and the home tile then opens the member's own
        // coupon list.
        MainActivity main = loginToMain();
        click(main, R.id.lo_phase_5);
        // shown() also renders the list's rows through its adapter, so coupon names count even for
        // rows that were never laid out.
        String list = shown(waitForList(main).getView());
        assertTrue(list, list.contains("咖啡兌換券") && list.contains("美食街百元券") && list.contains("網購免運券"));
        // Online-shop coupons and coupons already used must not be in this list.
        assertFalse(list, list.contains("線上購物九折") || list.contains("電影票"));

        Fragment item = openCoupon(main, "咖啡兌換券");
        View v = item.getView();
        // For a counter coupon the use and give buttons show and the scan button stays hidden.
        assertEquals(View.VISIBLE, v.findViewById(R.id.bt_discount_coupon_item_use).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.bt_discount_coupon_item_scan).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.bt_discount_coupon_item_to_friend).getVisibility());
        click(v, R.id.bt_discount_coupon_item_use);
        // Pressing use first warns that the barcode lasts five minutes; confirming opens the
        // barcode dialog, which names the coupon and its id.
        assertTrue(dialogText().contains("倒數 5 分鐘後失效"));
        dialogClick(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        String barcode = dialogText();
        assertTrue(barcode, barcode.contains("咖啡兌換券") && barcode.contains("C9001"));
        // Advancing the main looper clock by 61 seconds runs the countdown: 5:00 minus 1:01 leaves
        // 3:59, so the dialog must show 03:5 followed by one digit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(dialogText().matches("(?s).*\\b03:5\\d\\b.*"));
        // Five more minutes take the countdown past zero, so the dialog switches to the timed-out
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(dialogText().contains("條碼已逾時!"));
        // Dismissing the timeout and then the next dialog returns to the list, where the coupon is
        // still present because it was not written off.
        dialogClick(R.id.tv_discount_coupon_item_dialog_pos_btn);
        dialogClick(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        assertTrue(shown(waitForList(main).getView()).contains("咖啡兌換券"));
    }

    /** Member card tab -> coupon tile -> an online-shop coupon opens the shop logged in by token (390018). */
    @Test
    public void onlineShopLinkLogsInByToken() {
        MainActivity main = loginToMain();
        // Here the coupon list is reached from the member card tab's tile; settle lets the tab
        // switch finish before that tile is clicked.
        click(main, R.id.bt_member_card);
        settle();
        click(main, R.id.ll_phase_6);
        waitForList(main);
        Fragment item = openCoupon(main, "網購免運券");
        // An online-shop coupon's use button carries the go-now label rather than the counter
        // wording.
        assertEquals(main.getString(R.string.text_use_immediately_go), text(item.getView(), R.id.bt_discount_coupon_item_use));
        click(item.getView(), R.id.bt_discount_coupon_item_use);
        WebView web = item.getView().findViewById(R.id.wv_discount_coupon);
        // The WebView loads after the button press, so the test waits until the shadow has
        // recorded a URL.
        waitFor("shop page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL must carry the coupon id C9006 and two values that both start with EC, the last
        // one in uppercase hex, so any token of that shape passes.
        assertTrue(url, url.matches("https://www\\.shop\\.example/coupon/C9006;T4100=EC\\d+;T3700=EC[0-9A-F]+"));
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /** Type the store code; a wrong code is refused and the coupon stays, the right one writes it off. */
    @Test
    public void writeOffByTypedStoreCode() {
        MainActivity main = loginToMain();
        click(main, R.id.lo_phase_5);
        waitForList(main);
        Fragment item = openCoupon(main, "停車一小時");
        // The key-in button opens a dialog; typing goes through the dialog's decor view because
        // the code field lives in the dialog's window, not in the fragment.
        click(item.getView(), R.id.bt_discount_coupon_item_key_in);
        dialog().findViewById(R.id.ed_qrcode);
        type(dialog().getWindow().getDecorView(), R.id.ed_qrcode, "FC1");
        dialogClick(R.id.tv_pos_btn);
        // A wrong store code is refused with the server's message and code C4, and the stub record
        // keeps used as N.
        assertTrue(dialogText().contains("櫃位代碼錯誤(C4)"));
        ok();
        assertEquals("N", coupon("C9005").get("used"));

        // The item page stays open after the refusal, so the key-in dialog is opened again from
        // it.
        click(item.getView(), R.id.bt_discount_coupon_item_key_in);
        type(dialog().getWindow().getDecorView(), R.id.ed_qrcode, "SV1");
        dialogClick(R.id.tv_pos_btn);
        assertTrue(dialogText().contains("核銷成功"));
        ok();
        // After the success dialog the app is back on the list, which no longer holds the coupon,
        // and the stub has marked the record used.
        String list = shown(waitForList(main).getView());
        assertFalse(list, list.contains("停車一小時"));
        assertEquals("Y", coupon("C9005").get("used"));
    }

    /** News link -> coupon home (my, online and free coupons) -> online list -> online coupon; Back leaves it. */
    @Test
    public void couponHomeFromNewsLink() {
        MainActivity main = loginToMain();
        // The news row whose link is the coupon-home target opens the coupon home page.
        tapNews(main, "GO_TO_COUPON_HOME");
        DiscountCouponHomeFragment home = waitForPage(main, DiscountCouponHomeFragment.class);
        // The home page fills after its loads; the first name of the second section is what the
        // test waits for before reading the names.
        waitFor("coupon home", () -> text(home.getView(), R.id.tv_name_1_1).length() > 0);
        assertEquals("咖啡兌換券", text(home.getView(), R.id.tv_name_1));
        assertEquals("線上購物九折", text(home.getView(), R.id.tv_name_1_1));
        ViewPager pager = home.getView().findViewById(R.id.view_pager_2);
        assertEquals(10, pager.getAdapter().getCount());

        // The more link of the online section opens a list with only online coupons, which is why
        // the counter coupon is absent from it.
        click(home.getView(), R.id.tv_more_1_1);
        String online = shown(waitForList(main).getView());
        assertTrue(online, online.contains("線上購物九折"));
        assertFalse(online, online.contains("咖啡兌換券"));
        openRow(main, "線上購物九折");
        // A row of this list opens the online coupon item page, not the counter coupon page.
        Fragment item = waitForPage(main, DiscountOnlineCouponItemFragment.class);
        assertEquals("線上購物九折優惠", text(item.getView(), R.id.tv_discount_coupon_item_description));

        // Each Back pops one page: online item, online list, coupon home, ending on the home page.
        main.onBackPressed();
        waitForList(main);
        main.onBackPressed();
        waitForPage(main, DiscountCouponHomeFragment.class);
        main.onBackPressed();
        waitForPage(main, HomeFragment.class);
    }

    /** Scan the store code; the scanner writes the coupon off and the list comes back without it. */
    @Test
    public void writeOffByScanning() {
        // The camera permission is granted first, so the scanner activity can start without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = loginToMain();
        click(main, R.id.lo_phase_5);
        waitForList(main);
        click(openCoupon(main, "美食街百元券").getView(), R.id.bt_discount_coupon_item_scan);
        // The scan button starts ScannerActivity, which next() returns so the test can drive it
        // directly.
        ScannerActivity scanner = next(ScannerActivity.class);
        assertEquals("QR CODE偵測中...", text(scanner, R.id.tv_scanner_remind_text));
        Result scan = new Result();
        // Robolectric has no camera frames, so a zbar Result holding the store code is handed
        // straight to the scanner fragment's result handler, as a decoded frame would be.
        scan.setContents("FC1");
        ((FullScannerFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.frame_scanner_contain)).handleResult(scan);
        assertTrue(dialogText().contains("核銷成功"));
        ok();
        // After the success dialog the scanner activity finishes itself; back() returns to the
        // main activity, whose reloaded list lacks the written-off coupon.
        assertTrue(scanner.isFinishing());
        back();
        String list = shown(waitForList(main).getView());
        assertFalse(list, list.contains("美食街百元券"));
        assertEquals("Y", coupon("C9002").get("used"));
    }

    /** An unknown phone is refused; the friend found by phone gets the coupon, on a second try after a failed one. */
    @Test
    public void giveToFriend() {
        MainActivity main = loginToMain();
        click(main, R.id.lo_phase_5);
        waitForList(main);
        click(openCoupon(main, "咖啡兌換券").getView(), R.id.bt_discount_coupon_item_to_friend);
        View to = waitForPage(main, DiscountCouponItemToFriendFragment.class).getView();
        // A phone number with no member behind it is refused with code 02, shown as the message
        // followed by the code in parentheses.
        type(to, R.id.ed_to_friend_phone, "0900000000");
        click(to, R.id.bt_discount_coupon_item_yes_to_friend);
        settle();
        assertTrue(dialogText().contains("查無此手機號碼的會員(02)"));
        ok();

        // The stub fails the next 515050 call with code 99, so the first real give attempt through
        // giveTo ends in that error and the owner stays the logged-in member.
        server.failNext("515050", "99", "系統忙碌中");
        // After that error the app is back on the coupon item page, so the give button is pressed
        // there again.
        click(waitForPage(main, DiscountCouponItemFragment.class).getView(), R.id.bt_discount_coupon_item_to_friend);
        giveTo(main, waitForPage(main, DiscountCouponItemToFriendFragment.class).getView());
        assertTrue(dialogText().contains("系統忙碌中(99)"));
        ok();
        assertEquals(MEMBER_CARD, server.couponOwner("C9001"));

        // The third attempt starts from the list and succeeds: the coupon leaves the list and the
        // stub moves it to the friend's card.
        waitForList(main);
        click(openCoupon(main, "咖啡兌換券").getView(), R.id.bt_discount_coupon_item_to_friend);
        giveTo(main, waitForPage(main, DiscountCouponItemToFriendFragment.class).getView());
        assertTrue(dialogText().contains("您已成功贈送給 陳美玲"));
        ok();
        String list = shown(waitForList(main).getView());
        assertFalse(list, list.contains("咖啡兌換券"));
        assertEquals("200000000024", server.couponOwner("C9001"));
    }

    /** Home tile -> point ranges -> 50 ~ 99 -> exchange two; points go down and both show in my coupons. */
    @Test
    public void exchangePointsForCoupons() {
        MainActivity main = loginToMain();
        // openGift goes through the 50 to 99 points cell to the food-court coupon; the title bar
        // must show the range written with spaces.
        View item = openGift(main, "50~99點", "50 ~ 99 點", "美食街百元券");
        // a cleared quantity is set back to 1
        ((EditText) item.findViewById(R.id.ed_discount_coupon_item_exchange_number)).setText("");
        click(item, R.id.bt_discount_coupon_item_exchange_number_plus);
        assertEquals("1", text(item, R.id.ed_discount_coupon_item_exchange_number));
        // A second plus raises the quantity to 2, which the confirm dialog repeats.
        click(item, R.id.bt_discount_coupon_item_exchange_number_plus);
        assertEquals("2", text(item, R.id.ed_discount_coupon_item_exchange_number));
        click(item, R.id.bt_discount_coupon_item_exchange);
        assertTrue(dialogText().contains("兌換數量：2"));
        dialogClick(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        // Two dialogs follow: the titled confirmation and then the exchange result, whose button
        // leads to my coupons.
        dialogClick(R.id.tv_birthday_gift_exchange_pos_btn);
        // The member already held one such coupon, so two exchanged ones give three rows of it.
        assertEquals(3, rowsWith(waitForList(main).getListView(), "美食街百元券"));
        // Each coupon costs 80 points: 1500 - 2 * 80 leaves 1340 on the member's card in the stub.
        assertEquals(1500 - 2 * 80, server.points(MEMBER_CARD));
    }

    /** A gift dearer than the member's points is refused with the server's message. */
    @Test
    public void exchangeRefusedWithoutEnoughPoints() {
        MainActivity main = loginToMain();
        // The gift of the range above 1000 points is exchanged at the default quantity; the server
        // refuses it with code 51, and the stub points stay at 1500.
        click(openGift(main, "1000點以上", "1000 點以上", "五百元抵用"), R.id.bt_discount_coupon_item_exchange);
        dialogClick(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        assertTrue(dialogText().contains("點數不足(51)"));
        assertEquals(1500, server.points(MEMBER_CARD));
    }

    /** News link -> free coupons, ten a page; a failed page load shows the server's message and keeps the rows; the next visit pages on. */
    @Test
    public void freeCouponsWithPaging() {
        MainActivity main = loginToMain();
        // freeList opens the list from a news link and waits for its first ten rows.
        BatchListView lv = freeList(main);
        // The stub fails the next 247100 call, so the page load started by reaching the end shows
        // that error.
        server.failNext("247100", "99", "系統忙碌中");
        scrollToEnd(lv);
        assertTrue(dialogText().contains("系統忙碌中(99)"));
        // After the failure the list must clear its loading flag and drop its footer, while the
        // ten loaded rows stay.
        waitFor("failed page", () -> !lv.isloading && lv.getFooterViewsCount() == 0);
        assertEquals(10, rowCount(lv));
        ok();
        // Dismissing the error leaves the free list and lands on the home page.
        waitForPage(main, HomeFragment.class);
        BatchListView again = freeList(main);
        scrollToEnd(again);
        // A new visit loads the first page again and, at the end, the next one; eleven rows means
        // that page adds exactly one coupon.
        waitFor("second page", () -> rowCount(again) == 11);
        assertTrue(shown(again).contains("修鞋服務券"));
    }

    /** My coupons -> obtained this month and last month; used this month (none) and last month; each row names its counter. */
    @Test
    public void obtainAndUsageHistoryByMonth() {
        MainActivity main = loginToMain();
        click(main, R.id.lo_phase_5);
        // The obtain link on my coupons opens the obtained history for the current month.
        click(waitForList(main).getView(), R.id.tv_obtain);
        View got = waitForPage(main, CouponObtainHistoryFragment.class).getView();
        waitFor("obtained", () -> shown(got).contains("咖啡兌換券"));
        // Each history row names the counter where the coupon came from.
        assertTrue(shown(got).contains("B1 咖啡館"));
        assertFalse(shown(got).contains("電影票"));
        // The forward-month button steps to the previous month, where the last-month coupon shows
        // and this month's one does not.
        click(got, R.id.bt_coupon_obtain_history_forward_month);
        waitFor("obtained last month", () -> shown(got).contains("電影票"));
        assertFalse(shown(got).contains("咖啡兌換券"));

        // Back returns to my coupons, whose usage link opens the used history.
        main.onBackPressed();
        click(waitForList(main).getView(), R.id.tv_usage);
        View used = waitForPage(main, CouponUsageHistoryFragment.class).getView();
        // Nothing was used this month, so only the empty notice shows until the month is stepped
        // back.
        waitFor("nothing used", () -> used.findViewById(R.id.tv_coupon_usage_history_none_info).getVisibility() == View.VISIBLE);
        click(used, R.id.bt_coupon_usage_history_forward_month);
        waitFor("used last month", () -> shown(used).contains("電影票"));
        assertTrue(shown(used).contains("7F 影城"));
    }

    // ---- helpers ----

    /** What the page shows: its texts and those of every row of its lists. */
    private static String shown(View root) {
        // The page's own texts come first, then one line per adapter row, so an assertion can
        // match a name anywhere on the page.
        StringBuilder sb = new StringBuilder(allText(root));
        rows(root, sb);
        return sb.toString();
    }

    private static void rows(View v, StringBuilder sb) {
        // Hidden subtrees add nothing, so a list behind a GONE or INVISIBLE view leaves no rows in
        // the result.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // An adapter view is read through its adapter instead of its children, so laid-out rows
        // are not counted twice; one with no adapter falls to the ViewGroup branch and its
        // children are walked.
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> lv = (AdapterView<?>) v;
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                // getView with no recycled view renders every position, off-screen rows included;
                // with a HeaderViewListAdapter the header and footer positions are rendered too.
                sb.append('\n').append(allText(((ListAdapter) lv.getAdapter()).getView(i, null, (ViewGroup) lv)));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                rows(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private static DiscountCouponFragment waitForList(MainActivity main) {
        DiscountCouponFragment f = waitForPage(main, DiscountCouponFragment.class);
        // The list fragment counts as ready once its list has an adapter or its empty layout
        // shows, which covers a member with no coupons.
        waitFor("coupon list", () -> f.getListView() != null && f.getListView().getAdapter() != null
                || f.getEmptyLayout() != null && f.getEmptyLayout().getVisibility() == View.VISIBLE);
        // settle after the wait lets pending main-thread work finish before callers read rows.
        settle();
        return f;
    }

    private static void openRow(MainActivity main, String name) {
        // The current page must be a DiscountCouponFragment; the click passes no row view and id
        // 0, so only the position found by name reaches the list.
        AdapterView<?> lv = ((DiscountCouponFragment) page(main)).getListView();
        lv.performItemClick(null, position(lv, name), 0);
        settle();
    }

    private static Fragment openCoupon(MainActivity main, String name) {
        openRow(main, name);
        // openCoupon expects the counter coupon item page to follow; an online coupon opens a
        // different page.
        return waitForPage(main, DiscountCouponItemFragment.class);
    }

    private static long rowsWith(AdapterView<?> lv, String name) {
        ListAdapter a = (ListAdapter) lv.getAdapter();
        // Counts every matching row instead of stopping at the first, e.g. three when the same
        // coupon is held three times.
        return java.util.stream.IntStream.range(0, a.getCount()).filter(i -> allText(a.getView(i, null, lv)).contains(name)).count();
    }

    private static int position(AdapterView<?> lv, String name) {
        ListAdapter a = (ListAdapter) lv.getAdapter();
        // Returns the first row whose text contains the name, so a name that is part of another
        // row's text matches that earlier row.
        for (int i = 0; i < a.getCount(); i++) {
            if (allText(a.getView(i, null, lv)).contains(name)) {
                return i;
            }
        }
        // A name matching no row fails the test at once, naming it.
        throw new AssertionError("no row " + name);
    }

    private static void ok() {
        // android.R.id.button1 is the positive button of a framework AlertDialog; the current
        // dialog must have one.
        dialog().findViewById(android.R.id.button1).performClick();
        settle();
    }

    private static void dialogClick(int id) {
        // Dialogs can appear after asynchronous replies, so the click waits until a dialog with
        // that button id exists.
        waitFor("dialog button", () -> dialog() != null && dialog().findViewById(id) != null);
        dialog().findViewById(id).performClick();
        settle();
    }

    private static void giveTo(MainActivity main, View toFriend) {
        // This phone number finds a member, so the friend chooser opens and its list must load
        // before a row can be tapped.
        type(toFriend, R.id.ed_to_friend_phone, "0922333444");
        click(toFriend, R.id.bt_discount_coupon_item_yes_to_friend);
        Fragment choose = waitForPage(main, DiscountCouponItemToFriendChooseFragment.class);
        AdapterView<?> friends = choose.getView().findViewById(R.id.lv_friendList);
        waitFor("friends", () -> friends.getAdapter() != null);
        assertTrue(shown(choose.getView()).contains("陳美玲"));
        // Taps the first friend row, checks that the confirm dialog names the recipient, and
        // confirms the gift with its positive button.
        tapRow(choose, R.id.lv_friendList, 0);
        assertTrue(dialogText().contains("受贈者姓名：陳美玲"));
        dialogClick(R.id.tv_alertdialog_customview_havetitle_pos_btn);
    }

    /** Home tile -> exchange page -> the range cell -> its gift list (the page titled by the range) -> the gift. */
    private static View openGift(MainActivity main, String cell, String range, String gift) {
        // This home tile opens the points exchange page.
        click(main, R.id.ll_customized_1);
        View more = waitForPage(main, DiscountCouponMoreFragment.class).getView();
        AdapterView<?> grid = more.findViewById(R.id.gv_choose_not_free_discount_coupon);
        waitFor("point ranges", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // The grid must hold exactly four point ranges.
        assertEquals(4, grid.getAdapter().getCount());
        tapRow(page(main), R.id.gv_choose_not_free_discount_coupon, position(grid, cell));
        // The gift list sits in the same page as the grid, so it is read from the view found
        // before the tap.
        BatchListView lv = more.findViewById(R.id.lv_not_free_discount_coupon);
        waitFor("gift list", () -> rowCount(lv) > 0);
        // Once a range is chosen, the title bar shows its label and its list holds exactly one
        // gift.
        assertEquals(range, text(main, R.id.tv_title_page_name));
        assertEquals(1, rowCount(lv));
        tapRow(page(main), R.id.lv_not_free_discount_coupon, position(lv, gift));
        return waitForPage(main, MoreCouponItemFragment.class).getView();
    }

    private static BatchListView freeList(MainActivity main) {
        tapNews(main, "GO_TO_COUPON_FREE");
        BatchListView lv = waitForPage(main, DiscountCouponFreeFragment.class).getView().findViewById(R.id.lv_free_discount_coupon);
        // The first page must hold exactly ten rows.
        waitFor("first page", () -> rowCount(lv) == 10);
        return lv;
    }

    private static int rowCount(AdapterView<?> lv) {
        ListAdapter a = (ListAdapter) lv.getAdapter();
        // A list with a footer wraps its adapter in a HeaderViewListAdapter; counting the wrapped
        // adapter leaves the loading footer out, so ten coupons plus a footer count 10, and a list
        // with no adapter counts 0.
        return a == null ? 0 : (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a).getCount();
    }

    /** The user scrolls to the last row: the list is told so, as the framework tells it. */
    private static void scrollToEnd(BatchListView lv) {
        // First visible 0 with a visible count equal to the total is the at-the-end case, e.g. 10
        // of 10, which makes the list request its next page.
        lv.onScroll(lv, 0, lv.getCount(), lv.getCount());
        settle();
    }

    private java.util.Map<String, String> coupon(String id) {
        // Takes the first stub coupon record with this id; a missing id throws
        // NoSuchElementException from get().
        return server.records("coupon").stream().filter(c -> id.equals(c.get("id"))).findFirst().get();
    }
}
