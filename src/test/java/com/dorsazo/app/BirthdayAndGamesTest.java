/*
 * Drives the birthday, game, lucky-number and QR pages through the real activities on Robolectric
 * and checks both the screens and what the stub back-end recorded. Each test logs in through
 * AppDriver, reaches a page by a news link or a tile, acts on it, and then waits for the page's
 * asynchronous work. Time-driven steps such as reels, wheels, delayed posts and timers only
 * advance when clockUntil moves the main looper's clock. Games are played through a shake sent to
 * the accelerometer, a drag on the slot bar or a tap on the wheel. Prizes are checked in the
 * result dialog and again in the stub's points, coupon, signup and gameplay records.
 */
package com.dorsazo.app;

import static com.dorsazo.app.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.PageFragmentBirthdayGift.BirthdayDetailFragment;
import com.dorsazo.app.PageFragmentBirthdayGift.BirthdayEventFragment;
import com.dorsazo.app.PageFragmentBirthdayGift.BirthdayEventWebFragment;
import com.dorsazo.app.PageFragmentBirthdayGift.BirthdayGiftFragment;
import com.dorsazo.app.PageFragmentBirthdayGift.BirthdayGiftHomeFragment;
import com.dorsazo.app.PageFragmentBirthdayGift.BirthdayMultipleFragment;
import com.dorsazo.app.PageFragmentLuckyGame.LuckyGameFragment;
import com.dorsazo.app.PageFragmentLuckyGame.LuckyGameItemSlotFragment;
import com.dorsazo.app.PageFragmentLuckyGame.LuckyGameItemUsePointFragment;
import com.dorsazo.app.PageFragmentLuckyGame.LuckyGameItemWheelFragment;
import com.dorsazo.app.PageFragmentLuckyNumber.LuckyNumberDetailFragment;
import com.dorsazo.app.PageFragmentLuckyNumber.LuckyNumberFragment;
import com.dorsazo.app.PageFragmentLuckyNumberRedeem.LuckyNumberRedeemFragment;
import com.dorsazo.app.ScannerUtils.FullScannerFragment;
import com.dorsazo.app.ScannerUtils.ScannerActivity;
import com.dorsazo.app.ShakeDetector.ShakeService;

import me.dm7.barcodescanner.zbar.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/** Birthday gifts and event pages, lucky game, lucky numbers and draw page, QR prizes. */
@RunWith(RobolectricTestRunner.class)
public class BirthdayAndGamesTest {

    /** The games member: every free play of today used, 5000 points (seed.txt). */
    private static final String PLAYER_CARD = "200000000079";

    /**
     * Set again before each test from the AppDriver server, so the points and records the tests
     * read come from the same back-end the app talks to.
     */
    private StubServer stub;

    @Before
    public void setUp() {
        stub = server();
        // Robolectric's sensor manager may have no accelerometer. One is added once, because
        // shake() sends its event to the default accelerometer and would pass a null sensor
        // without one.
        SensorManager sm = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // On a phone, binding ShakeService hands over the service's own binder; Robolectric must be told it.
        ShakeService service = Robolectric.setupService(ShakeService.class);
        // Without this mapping, bindService to ShakeService would give the app no binder, and the
        // shake-driven slot play could not start.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), ShakeService.class), service.onBind(new Intent()));
    }

    /** Moves the clock half a second at a time (timers, delayed posts) until cond holds. */
    private static void clockUntil(String what, BooleanSupplier cond) {
        // Each check first advances the main looper by 500 ms and then tests cond. This lets
        // postDelayed work and timers fire between checks, which a plain wait would leave pending.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return cond.getAsBoolean();
        });
    }

    /** Lets a play run until its result (prize or error) shows in a dialog. */
    private static String result() {
        // A play only ends once its animation timers have run, so the clock is moved until any
        // dialog shows. The prize, or the error from a primed failure, is then read from its text.
        clockUntil("the result", () -> dialog() != null);
        return dialogText();
    }

    private static void shake() {
        // The event goes straight to the registered listeners through the shadow sensor manager.
        // Only listeners on this SensorManager receive it.
        SensorManager sm = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = Shadow.extract(sm);
        // The values are large on x and y with about gravity on z, so the reading is well past a
        // phone at rest. The timestamp is taken now so it lies after any earlier reading.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{40f, 40f, 9.8f}).setTimestamp(System.nanoTime()).build());
        // Runs the tasks the listener posted to the main thread, so the play has begun before the
        // caller starts moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags down the slot machine's bar to its end. */
    private static void pullBar(View page) {
        // A single ACTION_MOVE at (40, 300) with no DOWN before it. The bar's touch handler treats
        // this move as the pull to the bottom.
        page.findViewById(R.id.ll_lucky_game_item_scroll)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the home page's game tile to the lobby. */
    private static LuckyGameFragment openLobby(MainActivity main) {
        click(page(main).getView(), R.id.ll_customized_4);
        return lobby(main);
    }

    /** The lobby, once its buttons are wired. */
    private static LuckyGameFragment lobby(MainActivity main) {
        // Tests call this again after Back, because the fragment that comes back can be a new
        // instance whose buttons are wired only after its data loads.
        LuckyGameFragment lobby = waitForPage(main, LuckyGameFragment.class);
        View free = lobby.getView().findViewById(R.id.bt_lucky_game_play_free);
        waitFor("lobby buttons", free::hasOnClickListeners);
        return lobby;
    }

    /**
     * Returns the count of the first gameplay record for this card and game, or 0 when none
     * exists. A matching record with no count makes parseInt throw.
     */
    private int plays(String card, String game) {
        for (Map<String, String> p : stub.records("gameplay")) {
            if (card.equals(p.get("card")) && game.equals(p.get("game"))) {
                return Integer.parseInt(p.get("count"));
            }
        }
        return 0;
    }

    /**
     * Only the default member's coupons are searched, so a coupon under another card never counts
     * here.
     */
    private static boolean hasCoupon(StubServer stub, String name) {
        for (Map<String, String> c : stub.records("coupon")) {
            if (MEMBER_CARD.equals(c.get("card")) && name.equals(c.get("name"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void birthdayGiftFromTheListIsRedeemed() {
        MainActivity main = loginToMain();
        tapNews(main, "GO_TO_BIRTHDAY");
        BirthdayGiftHomeFragment home = waitForPage(main, BirthdayGiftHomeFragment.class);
        click(home.getView(), R.id.ll_birthday_gift);
        BirthdayGiftFragment gifts = waitForPage(main, BirthdayGiftFragment.class);
        waitFor("gift rows", () -> allText(gifts.getView()).contains("生日蛋糕兌換券"));
        assertTrue(allText(gifts.getView()).contains("生日雙倍點數"));

        // Row 0 is the cake voucher row whose text the first wait looked for.
        tapRow(gifts, R.id.lv_birthday_gift, 0);
        BirthdayDetailFragment detail = waitForPage(main, BirthdayDetailFragment.class);
        assertEquals("生日當月兌換六吋蛋糕", text(detail.getView(), R.id.tv_birthday_detail_item_description));
        main.onBackPressed();
        waitFor("gift rows after Back", () -> allText(gifts.getView()).contains("生日蛋糕兌換券"));
        ListView list = gifts.getView().findViewById(R.id.lv_birthday_gift);
        // After Back the list reloads, and a loading footer can still be attached. Waiting until
        // no footer remains lets the second tap land on a fully loaded list.
        waitFor("no loading row after Back", () -> list.getFooterViewsCount() == 0);
        tapRow(gifts, R.id.lv_birthday_gift, 0);
        redeem(waitForPage(main, BirthdayDetailFragment.class));
        assertTrue(hasCoupon(stub, "生日蛋糕兌換券"));
    }

    /** Uses the gift of a detail page and waits for the exchange's result dialog. */
    private static void redeem(BirthdayDetailFragment detail) {
        // The use button opens a confirm dialog first, and the exchange itself is sent only from
        // that dialog's positive button.
        click(detail.getView(), R.id.bt_birthday_item_use);
        click(dialog().getWindow().getDecorView(), R.id.tv_alertdialog_customview_havetitle_pos_btn);
        // Done means a dialog with the exchange result's button is showing, which is not the
        // confirm dialog that was just tapped.
        waitFor("exchange done", () -> dialog() != null
                && dialog().findViewById(R.id.tv_birthday_gift_exchange_pos_btn) != null);
    }

    /** The batch page once its list shows: its title and the rows' names and places. */
    private static String batchPage(MainActivity main) {
        BirthdayMultipleFragment batch = waitForPage(main, BirthdayMultipleFragment.class);
        ListView lv = batch.getView().findViewById(R.id.lv_birthday_gift);
        // The rows' text is only read once the list has laid out one child per adapter item.
        // Otherwise allText could miss rows that have not been drawn yet.
        waitFor("batch items", () -> lv.getAdapter() != null && lv.getChildCount() == lv.getAdapter().getCount());
        // Every line starting with the label in the pattern is dropped together with the newline
        // before it, leaving only the title, the names and the places to compare.
        return allText(batch.getView()).replaceAll("\n使用期限：[^\n]*", "");
    }

    @Test
    public void birthdayGiftBatchOpensItsItemsAndShowsThemAgainOnBack() {
        MainActivity main = loginToMain();
        tapNews(main, "GO_TO_BIRTHDAY");
        click(waitForPage(main, BirthdayGiftHomeFragment.class).getView(), R.id.ll_birthday_gift);
        BirthdayGiftFragment gifts = waitForPage(main, BirthdayGiftFragment.class);
        waitFor("gift rows", () -> allText(gifts.getView()).contains("壽星好禮任選"));
        // The batch's own items must not show in the gift list. They appear only after the batch
        // row is opened.
        assertFalse(allText(gifts.getView()).contains("壽星拿鐵兌換券"));

        // Row 2 is the batch row. On the batch page, rows 0 and 1 are then its two items in the
        // order of the items string.
        tapRow(gifts, R.id.lv_birthday_gift, 2);
        String items = "壽星好禮任選\n壽星拿鐵兌換券\n活動地點：B1 咖啡館\n壽星電影票\n活動地點：7F 影城";
        assertEquals(items, batchPage(main));
        tapRow(page(main), R.id.lv_birthday_gift, 0);
        BirthdayDetailFragment detail = waitForPage(main, BirthdayDetailFragment.class);
        assertEquals("B1 咖啡館中杯拿鐵一杯", text(detail.getView(), R.id.tv_birthday_detail_item_description));
        main.onBackPressed();
        // The same text after Back shows the batch page rebuilt its rows from the batch, not from
        // the full gift list.
        assertEquals(items, batchPage(main));

        tapRow(page(main), R.id.lv_birthday_gift, 1);
        redeem(waitForPage(main, BirthdayDetailFragment.class));
        assertTrue(hasCoupon(stub, "壽星電影票"));
    }

    @Test
    public void birthdayEventPagePostsTheMemberFormEvenAfterFetchingItsUrl() {
        MainActivity main = loginToMain();
        // The stored value is blanked before the page opens. The asserted post must still follow.
        AppData.app68 = "";
        // The name includes a space and an ampersand. It is posted URL-encoded as
        // "%E6%9E%97+A%26B", so the ampersand cannot split the form into an extra field.
        SharePreferencesUtility.setMemberUsername(main, SharedFunctions.mMemberUsername, "林 A&B");
        tapNews(main, "GO_TO_BIRTHDAY");
        click(waitForPage(main, BirthdayGiftHomeFragment.class).getView(), R.id.ll_birthday_event);
        BirthdayEventWebFragment web = waitForPage(main, BirthdayEventWebFragment.class);
        waitFor("a posted page", () -> WebViewShadow.postedUrl != null);
        assertEquals("https://app.store.example/event/signup/", WebViewShadow.postedUrl);
        String body = WebViewShadow.postedBody;
        assertTrue(body, body.startsWith("T0200=" + MEMBER_CARD + "&T0232=" + MEMBER_PW));
        assertTrue(body, body.endsWith("&T0233=%E6%9E%97+A%26B&T0203=" + MEMBER_PHONE + "&activeType=BIRTHDAY"));
    }

    @Test
    public void birthdayEventPageGetsItsDataAndSignsUp() {
        MainActivity main = loginToMain();
        tapNews(main, "GO_TO_BIRTHDAY_EVENT");
        BirthdayEventFragment events = waitForPage(main, BirthdayEventFragment.class);
        WebView web = events.getView().findViewById(R.id.wv_event);
        // The event page's load is posted with a delay, so the clock is moved until the web view
        // has loaded this address.
        clockUntil("event page", () -> "https://app.store.example/AppWeb/event.html".equals(shadowOf(web).getLastLoadedUrl()));
        // Robolectric's WebView does not load pages, so the finished callback is called by hand.
        // That call starts the page's data scripts.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Two evaluated scripts are expected: the activity data for E4 and the user's info. Both
        // are checked in the joined text.
        clockUntil("the page's data", () -> WebViewShadow.scripts.size() >= 2);
        String js = String.join("\n", WebViewShadow.scripts);
        assertTrue(js, js.contains("getActivity('") && js.contains("E4") && js.contains("getUserInfo('"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://requestData=" + enc(enc(
                "<T5568><T556801>E4</T556801><T556807>000</T556807><T556808>000</T556808></T5568>")));
        assertTrue(dialogText().contains("報名成功"));
        click(dialog().getWindow().getDecorView(), R.id.tv_event_dialog_pos_btn);
        waitForPage(main, BirthdayEventWebFragment.class);
        boolean signed = false;
        for (Map<String, String> s : stub.records("signup")) {
            // OR-ing over every signup record passes if any of them is this member's signup to E4.
            signed |= MEMBER_CARD.equals(s.get("card")) && "E4".equals(s.get("event"));
        }
        assertTrue(signed);
    }

    @Test
    public void birthdayEventPageWithoutTheMembersDataShowsNoActivity() {
        MainActivity main = loginToMain();
        // The next back-end answer for the named request fails with the given code and message, so
        // the page gets no member data.
        stub.failNext("390001", "99", "系統忙碌中");
        tapNews(main, "GO_TO_BIRTHDAY_EVENT");
        View page = waitForPage(main, BirthdayEventFragment.class).getView();
        clockUntil("the no-activity text", () -> page.findViewById(R.id.tv_event).getVisibility() == View.VISIBLE);
        // The no-activity text replaces the web view, so the web view must be gone rather than
        // just empty.
        assertEquals(View.GONE, page.findViewById(R.id.wv_event).getVisibility());
    }

    @Test
    public void slotPlaysOnAShakeThenTheLobbyOpensTheWheel() {
        MainActivity main = loginToMain();
        openLobby(main).getView().findViewById(R.id.bt_lucky_game_play_free).performClick();
        LuckyGameItemSlotFragment slot = waitForPage(main, LuckyGameItemSlotFragment.class);
        // The default member starts with one free slot play today.
        assertEquals("今天還有 1 次免費機會", text(slot.getView(), R.id.tv_lucky_game_item_count));
        int before = stub.points(MEMBER_CARD);

        shake();
        assertTrue(result().contains("20點紅利 20 點"));
        WebView reels = slot.getView().findViewById(R.id.wv_lucky_game_item);
        // The reels web page is reloaded with the drawn result in its query, and this play's
        // result is asserted in the URL's end.
        assertTrue(shadowOf(reels).getLastLoadedUrl().endsWith("?slots=000000"));
        assertEquals("今天還有 0 次免費機會", text(slot.getView(), R.id.tv_lucky_game_item_count));
        // The 20-point prize is added on the back-end, and the stub's balance for the card rises
        // by exactly 20.
        assertEquals(before + 20, stub.points(MEMBER_CARD));
        assertEquals(1, plays(MEMBER_CARD, "GM1"));
        dialog().dismiss();

        // the slot machine's play is used: the lobby opens the next game, the wheel
        main.onBackPressed();
        // With the slot's free play used up, the same free-play button in the lobby now opens the
        // wheel, which has two free plays of its own.
        lobby(main).getView().findViewById(R.id.bt_lucky_game_play_free).performClick();
        LuckyGameItemWheelFragment wheel = waitForPage(main, LuckyGameItemWheelFragment.class);
        assertEquals("今天還有 2 次免費機會", text(wheel.getView(), R.id.tv_lucky_game_item_count));
        click(wheel.getView(), R.id.start);
        assertTrue(result().contains("100元抵用券 100 元"));
        assertEquals("今天還有 1 次免費機會", text(wheel.getView(), R.id.tv_lucky_game_item_count));
        assertEquals(1, plays(MEMBER_CARD, "GM2"));
    }

    @Test
    public void failedPlayStopsTheReelsAndGivesTheBarBack() {
        MainActivity main = loginToMain();
        openLobby(main).getView().findViewById(R.id.bt_lucky_game_play_free).performClick();
        LuckyGameItemSlotFragment slot = waitForPage(main, LuckyGameItemSlotFragment.class);
        // Only the next play request fails, so the second pull below reaches the back-end
        // normally.
        stub.failNext("249271", "G9", "遊戲暫停服務");
        pullBar(slot.getView());
        assertTrue(result().contains("遊戲暫停服務"));
        // After the failure the light is hidden and the free count stays at 1, so the failed play
        // cost no play.
        assertEquals(View.INVISIBLE, slot.getView().findViewById(R.id.giv_lucky_game_item_light).getVisibility());
        assertEquals("今天還有 1 次免費機會", text(slot.getView(), R.id.tv_lucky_game_item_count));
        dialog().dismiss();

        pullBar(slot.getView());
        assertTrue(result().contains("20點紅利 20 點"));
    }

    @Test
    public void paidExtraPlayWithoutAPrizeShowsItsTextAndReturnsToTheLobby() {
        // Stores the games member's login before launch, so the app signs in as that member and
        // not as the default one.
        storeLogin("G123456785", "play5678", "0977123456");
        launch();
        MainActivity main = next(MainActivity.class);
        // Waits until the home page shows and the member's 5000 points are loaded, since the
        // paid-play button depends on that balance.
        waitFor("home page and points", () -> page(main) != null && GlobalData.checkPoint == 5000);
        settle();
        LuckyGameFragment lobby = openLobby(main);
        click(lobby.getView(), R.id.bt_lucky_game_play_free);
        // This member has used all of today's free plays, so the free button only shows this
        // message.
        assertTrue(dialogText().contains(context().getString(R.string.text_response_over_play_today_count)));
        dialog().dismiss();

        assertEquals("扣 3000 點再玩一次", text(lobby.getView(), R.id.bt_lucky_game_play_use_point));
        click(lobby.getView(), R.id.bt_lucky_game_play_use_point);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LuckyGameItemUsePointFragment paid = waitForPage(main, LuckyGameItemUsePointFragment.class);
        pullBar(paid.getView());
        assertTrue(result().contains("銘謝惠顧"));
        // 5000 - 3000 = 2000 points left: the paid play is charged 3000 and its no-prize result
        // adds nothing.
        assertEquals(5000 - 3000, stub.points(PLAYER_CARD));
        click(dialog().getWindow().getDecorView(), R.id.tv_lucky_game_item_dialog_position_bt);
        lobby(main);
    }

    @Test
    public void extraPlayNeedsEnoughPoints() {
        MainActivity main = loginToMain();
        LuckyGameFragment lobby = openLobby(main);
        assertEquals("扣 3000 點再玩一次", text(lobby.getView(), R.id.bt_lucky_game_play_use_point));
        click(lobby.getView(), R.id.bt_lucky_game_play_use_point);
        // The default member's balance does not cover the 3000-point price, so only the not-enough
        // dialog shows and no play page opens.
        assertTrue(dialogText().contains(context().getString(R.string.alert_dialog_on_point_not_enough_msg)));
    }

    @Test
    public void luckyNumbersShowPerCampaignAndAnEndedCampaignSaysSo() {
        MainActivity main = loginToMain();
        tapNews(main, "GO_TO_LUCKY");
        LuckyNumberFragment list = waitForPage(main, LuckyNumberFragment.class);
        waitFor("campaigns", () -> allText(list.getView()).contains("春季抽獎"));
        tapRow(list, R.id.lv_campaign, 0);
        LuckyNumberDetailFragment running = waitForPage(main, LuckyNumberDetailFragment.class);
        waitFor("numbers", () -> allText(running.getView()).contains("A0012346"));
        assertTrue(allText(running.getView()).contains("A0012345"));
        assertFalse(allText(running.getView()).contains("活動已結束"));

        // Popping brings back the list as a fresh page, which must load its campaigns again before
        // row 1 can be tapped.
        main.getSupportFragmentManager().popBackStackImmediate();
        LuckyNumberFragment again = waitForPage(main, LuckyNumberFragment.class);
        waitFor("campaigns", () -> allText(again.getView()).contains("春季抽獎"));
        tapRow(again, R.id.lv_campaign, 1);
        LuckyNumberDetailFragment ended = waitForPage(main, LuckyNumberDetailFragment.class);
        waitFor("numbers", () -> allText(ended.getView()).contains("S0000777"));
        // The ended campaign still lists its numbers but replaces its expiry line with the ended
        // text.
        assertEquals("活動已結束", text(ended.getView(), R.id.tv_exp_date_desc));
    }

    @Test
    public void luckyDrawPagePostsTheMemberFormEvenAfterFetchingItsUrl() {
        MainActivity main = loginToMain();
        AppData.app69 = "";
        tapNews(main, "GO_TO_LUCKY_REDEEM");
        LuckyNumberRedeemFragment draw = waitForPage(main, LuckyNumberRedeemFragment.class);
        waitFor("a posted page", () -> WebViewShadow.postedUrl != null);
        assertEquals("https://app.store.example/lucky/draw/", WebViewShadow.postedUrl);
        String body = WebViewShadow.postedBody;
        // The post starts with the member's card and password and then the T4100 field. Only the
        // start is compared.
        assertTrue(body, body.startsWith("T0200=" + MEMBER_CARD + "&T0232=" + MEMBER_PW + "&T4100="));
    }

    @Test
    public void scannedQrPrizeShowsThePrize() {
        MainActivity main = loginToMain();
        // Granted before the scanner opens, so the scanner starts without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tapNews(main, "GO_TO_QRCODE");
        ScannerActivity scanner = next(ScannerActivity.class);
        FullScannerFragment scan = (FullScannerFragment) scanner.getSupportFragmentManager()
                .findFragmentById(R.id.frame_scanner_contain);
        int before = stub.points(MEMBER_CARD);
        Result code = new Result();
        code.setContents("QR20240001,x");
        // Hands the code straight to the scanner's result handler, as the camera would after a
        // read.
        scan.handleResult(code);
        String prize = dialogText();
        assertTrue(prize, prize.contains("50點紅利 50 點"));
        // The 50-point prize is credited on the back-end, and the stub's balance rises by exactly
        // 50.
        assertEquals(before + 50, stub.points(MEMBER_CARD));
    }

    private static String enc(String s) {
        // Java platforms must support UTF-8, so the catch cannot happen in practice; it is wrapped
        // in an AssertionError only to satisfy the checked exception.
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

}
