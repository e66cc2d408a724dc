/*
 * Drives the app end to end under Robolectric against a stub server. It covers messages on the
 * news tab, the event sign-up web page, event types and sign-ups, favourites, and push
 * notifications from both messaging services. Each test logs in through AppDriver, walks the
 * screens with taps, Back presses and callback URLs fed to a WebView's client, then checks what is
 * shown and what the server recorded. The private helpers absorb the waits these pages need: the
 * tab bar's one-second tap lock, delayed page work run by stepping the main looper clock, and
 * lists whose adapters fill in only after a server reply. Server failures are queued with failNext
 * before the action that sends the request.
 */
package com.dorsazo.app;

import static com.dorsazo.app.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.MyFirebaseInstanceIdService;
import com.dorsazo.app.GlobalUtils.MyFirebaseMessagingService;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentCheckPoint.CheckPointFragment;
import com.dorsazo.app.PageFragmentEvent.EventAlreadySignUpFragment;
import com.dorsazo.app.PageFragmentEvent.EventFragment;
import com.dorsazo.app.PageFragmentEvent.EventTypeFragment;
import com.dorsazo.app.PageFragmentEvent.EventWebFragment;
import com.dorsazo.app.PageFragmentFavorite.FavoriteFragment;
import com.dorsazo.app.PageFragmentFloorInfo.FloorInfoFragment;
import com.dorsazo.app.PageFragmentNews.NewsDetailTextFragment;
import com.dorsazo.app.PageFragmentNews.NewsDetailWebFragment;
import com.dorsazo.app.PageFragmentNews.NewsFragment;
import com.dorsazo.app.TabFragment.HomeFragment;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/** Messages, event sign-up pages, favourites, push notifications. */
@RunWith(RobolectricTestRunner.class)
public class NewsEventsPushTest {

    /**
     * The server every test talks to; failNext queues an error for a request code and records
     * lists what the app stored, so both must refer to the instance set up before the test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = server();
    }

    // ---- messages ----

    @Test
    public void messagesOpenAsWebTextOrPageAndTurnRead() {
        // Three kinds of message are covered: one opens a web page, one shows text and one jumps
        // to another page; the unread marker is the row's icon.
        MainActivity main = loginToMain();
        ListView lv = newsList(main);
        assertTrue(unread(lv, "會員講座"));
        assertFalse(unread(lv, "生日禮已發送"));

        tapRow(lv, "會員講座");
        NewsDetailWebFragment web = waitForPage(main, NewsDetailWebFragment.class);
        WebView wv = web.getView().findViewById(R.id.wv_news_detail);
        // A web message is known by its page address, so the wait ends only once the web view has
        // loaded that exact address.
        waitFor("message page", () -> "https://app.store.example/news/3".equals(shadowOf(wv).getLastLoadedUrl()));

        // After Back the list is drawn again, so the rows reflect the read state the visit set.
        main.onBackPressed();
        lv = newsList(main);
        assertFalse(unread(lv, "會員講座"));

        tapRow(lv, "會員日公告");
        NewsDetailTextFragment text = waitForPage(main, NewsDetailTextFragment.class);
        assertEquals("本週六會員日全館點數加倍", text(text.getView(), R.id.tv_news_detail_msg));

        main.onBackPressed();
        // This message leads to the points page rather than a detail page, yet still counts as
        // read on return.
        tapRow(newsList(main), "點數即將到期");
        waitForPage(main, CheckPointFragment.class);
        main.onBackPressed();
        waitForPage(main, NewsFragment.class); // the kept page, which shows its list again
        lv = newsList(main);
        assertFalse(unread(lv, "點數即將到期"));
        assertFalse(unread(lv, "會員日公告"));
        assertTrue(unread(lv, "週年慶開跑"));
    }

    @Test
    public void selectedMessagesAreMarkedReadOrDeleted() {
        // Rows are selected by ticking their check boxes; each bulk button asks for confirmation
        // first and reports success in a second dialog.
        MainActivity main = loginToMain();
        ListView lv = newsList(main);
        choose(lv, "週年慶開跑");
        click(page(main).getView(), R.id.bt_read_all);
        assertTrue(dialogText().contains("確定要將選取的訊息標示為已讀嗎？"));
        // The custom dialog's positive button is a text view, pressed by id inside the dialog's
        // decor view.
        click(dialog().getWindow().getDecorView(), R.id.tv_alertdialog_customview_havetitle_pos_btn);
        // confirm waits for the result dialog, which appears only after the server has replied.
        confirm("訊息已成功已讀");
        lv = newsList(main);
        assertFalse(unread(lv, "週年慶開跑"));
        // Only the ticked row changes: an unticked unread row keeps its marker.
        assertTrue(unread(lv, "會員講座"));

        // Two rows are ticked together so the delete covers several messages at once.
        choose(lv, "會員日公告");
        choose(lv, "會員講座");
        click(page(main).getView(), R.id.bt_delete_all);
        click(dialog().getWindow().getDecorView(), R.id.tv_alertdialog_customview_havetitle_pos_btn);
        confirm("訊息已成功刪除");
        // listText draws every row, so rows that would be off screen are checked too.
        String shown = listText(newsList(main));
        assertFalse(shown.contains("會員日公告"));
        assertFalse(shown.contains("會員講座"));
        assertTrue(shown.contains("週年慶開跑"));

        // One message: a long press on its row
        ListView list = newsList(main);
        int one = row(list, "點數即將到期");
        // The long-press listener is called directly with a freshly drawn row, position and id
        // both set to the row index; it asks to delete just that message.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(one, null, list), one, one);
        assertTrue(dialogText().contains("確定要刪除選取的訊息嗎？"));
        click(dialog().getWindow().getDecorView(), R.id.tv_alertdialog_customview_havetitle_pos_btn);
        confirm("訊息已成功刪除");
        assertFalse(listText(newsList(main)).contains("點數即將到期"));
    }

    @Test
    public void failedMessageListShowsTheErrorAndNoList() {
        MainActivity main = loginToMain();
        // Queued before the tab tap, because the tap is what sends the message-list request; the
        // dialog shows the server message followed by its code in parentheses.
        server.failNext("270123", "M9", "訊息服務暫停");
        click(main, R.id.bt_tabbar_5);
        NewsFragment news = waitForPage(main, NewsFragment.class);
        showing("訊息服務暫停(M9)");
        // On failure the page shows its empty panel and hides the list, rather than showing an
        // empty list.
        waitFor("empty page", () -> news.getView().findViewById(R.id.ll_none_info).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, news.getView().findViewById(R.id.lv_news).getVisibility());
    }

    // ---- event sign-up web page ----

    @Test
    public void eventWebPagePostsTheMembersFieldsAndShares() {
        MainActivity main = loginToMain();
        // The home list must have its adapter before the side menu is used.
        ListView homeNews = home(main).getView().findViewById(R.id.lv_home_news);
        waitFor("home page data", () -> homeNews.getAdapter() != null);
        AppData.app68 = null; // app data not fetched yet: the page fetches it first
        // The name holds a space, an ampersand and a CJK character so the post body shows form
        // encoding: the space becomes +, & becomes %26 and the character becomes its UTF-8 bytes,
        // as the end of the body is checked for.
        SharePreferencesUtility.setMemberUsername(main, SharedFunctions.mMemberUsername, "林 A&B");
        ListView menu = main.findViewById(R.id.lv_rbm);
        // Entry 2 of the side menu opens the event web page.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        EventWebFragment page = waitForPage(main, EventWebFragment.class);
        // The page is posted rather than loaded; WebViewShadow keeps the address and the body of
        // that post.
        waitFor("post", () -> WebViewShadow.postedUrl != null);
        assertEquals("https://app.store.example/event/signup/", WebViewShadow.postedUrl);
        // Card number and password lead the body; the encoded name and the phone number close it.
        assertTrue(WebViewShadow.postedBody, WebViewShadow.postedBody.startsWith("T0200=" + MEMBER_CARD + "&T0232=" + MEMBER_PW));
        assertTrue(WebViewShadow.postedBody.endsWith("&T0233=%E6%9E%97+A%26B&T0203=" + MEMBER_PHONE));

        WebView wv = page.getView().findViewById(R.id.wv_event_web);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "app://shareToOthers=%E7%90%86%E8%B2%A1%E8%AC%9B%E5%BA%A7");
        Intent chooser;
        // Other activities may have been started earlier, so started intents are skipped until the
        // chooser.
        do {
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("理財講座", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- event types, sign-up, my sign-ups ----

    @Test
    public void signUpForFreeAndPaidEventsThenSeeThemInMySignUps() {
        MainActivity main = loginToMain();
        // Besides the event types, the list carries a row for the member's sign-up record.
        ListView types = eventTypes(main);
        String shown = listText(types);
        assertTrue(shown, shown.contains("講座") && shown.contains("親子") && shown.contains("報名紀錄"));

        EventFragment ev = openEvents(main, types, "講座");
        WebView wv = ev.getView().findViewById(R.id.wv_event);
        // A fee of 000 means a free event, so the sign-up goes straight to the success dialog.
        pageAsks(wv, "requestData=" + eventBlock("E1", "000"));
        assertTrue(dialogText().contains("報名成功"));
        click(dialog().getWindow().getDecorView(), R.id.tv_event_dialog_pos_btn);
        // Confirming opens a fresh events page on top, hence a different fragment instance.
        assertNotSame(ev, waitForPage(main, EventFragment.class));
        main.onBackPressed();
        // Back shows the page underneath, which loads its events address again; until steps the
        // clock so that reload can happen.
        WebView under = waitForPage(main, EventFragment.class).getView().findViewById(R.id.wv_event);
        until("events page after Back", () -> "https://app.store.example/AppWeb/event.html".equals(shadowOf(under).getLastLoadedUrl()));

        ev = openEvents(main, eventTypes(main), "親子");
        WebView paid = ev.getView().findViewById(R.id.wv_event);
        // The fee is sent times 100, so 30000 becomes TransAmt=300 on the payment address.
        pageAsks(paid, "requestData=" + eventBlock("E3", "30000"));
        waitFor("payment page", () -> String.valueOf(shadowOf(paid).getLastLoadedUrl()).contains("Pay.aspx"));
        String pay = shadowOf(paid).getLastLoadedUrl();
        assertTrue(pay, pay.startsWith("https://app.store.example/pay/Pay.aspx?Shop=01&OrderID=APP"));
        assertTrue(pay, pay.endsWith("&TransAmt=300"));

        // The record row lists both sign-ups, the paid one with its amount of 300.
        tapRow(eventTypes(main), "報名紀錄");
        EventAlreadySignUpFragment mine = waitForPage(main, EventAlreadySignUpFragment.class);
        ListView lv = mine.getView().findViewById(R.id.lv_event_type);
        waitFor("my sign-ups", () -> lv.getAdapter() != null);
        // rows draws every row into one parent, so the text spans the whole list.
        shown = allText(rows(lv));
        assertTrue(shown, shown.contains("理財講座") && shown.contains("親子烘焙") && shown.contains("金額：300"));
        assertTrue(shown, shown.contains("已報名"));
    }

    @Test
    public void fullEventShowsTheServersMessage() {
        MainActivity main = loginToMain();
        EventFragment ev = openEvents(main, eventTypes(main), "講座");
        pageAsks(ev.getView().findViewById(R.id.wv_event), "requestData=" + eventBlock("E2", "000"));
        // E2 is full: the server's message is shown and no sign-up record is written.
        showing("活動名額已滿");
        assertTrue(server.records("signup").isEmpty());
    }

    // ---- favourites ----

    @Test
    public void favouritesListedAddedAndRemovedWithTheTopBarButton() {
        MainActivity main = loginToMain();
        FavoriteFragment fav = openFavourites(main);
        WebView wv = fav.getView().findViewById(R.id.wv_favorite);
        // One favourite item tag; it is sent URL-encoded twice, the same form eventBlock uses.
        String tag = "<T5549><T554901>CF1</T554901></T5549>";
        // Finishing the page load and running 2.1 s of delayed work lets the page set itself up
        // before callbacks are fed in.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://app.store.example/AppWeb/brand.html");
        clock(2100);
        // Status 0 means the item is not a favourite, so the top-bar button must show the
        // unselected icon.
        pageAsks(wv, "getInitFavoriteStatus=0");
        assertEquals(R.drawable.icon_favorite_unselected, favButton());
        // The top-bar button asks the page for the item's tag by evaluating getTag(); the page
        // answers with a callback address.
        ViewControl.bt_main_menu_favorite.performClick();
        assertEquals("getTag()", shadowOf(wv).getLastEvaluatedJavascript());
        // A tag for an item not yet favoured adds it, shows the added dialog and flips the icon to
        // selected.
        pageAsks(wv, "getFavoriteItemTag=" + enc(enc(tag)));
        assertTrue(dialogText().contains("已加入我的最愛"));
        assertEquals(R.drawable.icon_favorite_selected, favButton());
        click(dialog().getWindow().getDecorView(), R.id.tv_my_favorite_dialog_pos_btn);
        // Confirming opens a new favourites page; Back returns to the earlier one, whose fresh
        // start call must now list CF1.
        assertNotSame(fav, waitForFavourites(main));
        main.onBackPressed();
        fav = waitForFavourites(main);
        assertTrue(initCall(fav).contains("CF1"));

        wv = fav.getView().findViewById(R.id.wv_favorite);
        // Status 1 marks the item as favoured, so the same tag now removes it.
        pageAsks(wv, "getInitFavoriteStatus=1");
        assertEquals(R.drawable.icon_favorite_selected, favButton());
        pageAsks(wv, "getFavoriteItemTag=" + enc(enc(tag)));
        assertTrue(dialogText().contains("已從我的最愛移除"));
        assertEquals(R.drawable.icon_favorite_unselected, favButton());
        click(dialog().getWindow().getDecorView(), R.id.tv_my_favorite_dialog_pos_btn);
        // After removal the start call no longer lists CF1 but still lists BR1.
        String init = initCall(waitForFavourites(main));
        assertFalse(init.contains("CF1"));
        assertTrue(init.contains("BR1"));
    }

    @Test
    public void favouriteButtonWorksAfterAReturnAndTheEventPageCanBeLeftAtOnce() {
        MainActivity main = loginToMain();
        FavoriteFragment fav = openFavourites(main);
        WebView wv = fav.getView().findViewById(R.id.wv_favorite);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://app.store.example/AppWeb/brand.html");
        clock(2100);
        pageAsks(wv, "getInitFavoriteStatus=0");
        // the user switches to another app and back
        int scripts = WebViewShadow.scripts.size();
        awayAndBack();
        // Coming back from another app makes the page ask for the favourite status again.
        assertEquals("getInitFavoriteStatus()", WebViewShadow.scripts.get(scripts));
        pageAsks(wv, "getInitFavoriteStatus=0");
        // Once the status reply arrives, the button is still shown and still asks the page for its
        // tag.
        assertEquals(View.VISIBLE, ViewControl.bt_main_menu_favorite.getVisibility());
        ViewControl.bt_main_menu_favorite.performClick();
        assertEquals("getTag()", shadowOf(wv).getLastEvaluatedJavascript());

        // an event page left before its data is handed to it
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://app.store.example/AppWeb/events.html");
        main.onBackPressed();
        clock(2100);
        waitForPage(main, HomeFragment.class);
    }

    @Test
    public void brandFavouredOnTheFloorPageShowsInMyFavourites() {
        MainActivity main = loginToMain();
        // The brand tag is sent from the floor page, URL-encoded twice.
        String brand = enc(enc("<T5549><T554901>VG1</T554901></T5549>"));
        pageAsks(floorPage(main), "getFavoriteItemTag=" + brand);
        // Waits until the server's favourite records hold the brand; 390001/L is only the label
        // shown if the wait fails.
        waitFor("390001/L", () -> server.records("favourite").toString().contains("VG1"));
        // The favourites page's start call then lists the new brand next to BR1.
        String init = initCall(openFavourites(main));
        assertTrue(init, init.contains("VG1") && init.contains("BR1"));
    }

    // ---- push ----

    @Test
    public void firebaseMessageNotifiesAndOpensNews() {
        // The service is built and created by Robolectric, and its handler is called directly with
        // a built message.
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Only the part of the body before ||| becomes the notification text; the image address
        // points at push.png on the stub server by swapping the service path in its URL.
        fcm.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "週年慶開跑").addData("body", "全館滿千送百|||EXTRA")
                .addData("image_url", server.url().replace("WSChiefPos.asmx", "push.png")).build());
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Exactly one notification is posted for the message.
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("週年慶開跑", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("全館滿千送百", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap intent is marked as coming from FCM; with a stored login, launching it opens the
        // main activity on the messages page.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("FCM", tap.getStringExtra("from"));
        storeLogin(MEMBER_ID, MEMBER_PW, MEMBER_PHONE);
        launch(tap);
        MainActivity main = next(MainActivity.class);
        NewsFragment news = waitForPage(main, NewsFragment.class);
        waitFor("messages", () -> ((ListView) news.getView().findViewById(R.id.lv_news)).getAdapter() != null);
    }

    @Test
    public void refreshedTokenIsStored() {
        // A known old token is stored first so the check proves it was overwritten.
        SharePreferencesUtility.setGcmRegisterid(context(), SharedFunctions.mGcmRegisterid, "old-token");
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        // Off a device the instance ID may have no token; the expected value is then an empty
        // string.
        String token = FirebaseInstanceId.getInstance().getToken(); // none on this host
        assertEquals(token == null ? "" : token,
                SharePreferencesUtility.getGcmRegisterid(context(), SharedFunctions.mGcmRegisterid));
    }

    @Test
    public void gcmMessageIsHandedToTheServiceWhichNotifies() {
        // A RECEIVE broadcast carrying a message extra; the receiver must start GCMIntentService,
        // which is then run by hand with that same intent.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.putExtra("message", "您有新的優惠券");
        new GcmBroadcastReceiver().onReceive(context(), gcm);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on this thread, so the notification exists once it
        // returns.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 0.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("您有新的優惠券", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap intent's extra routes the launch to the messages page.
        assertEquals("go to news(own msg)", tap.getStringExtra("GcmIntentExtras"));
        storeLogin(MEMBER_ID, MEMBER_PW, MEMBER_PHONE);
        launch(tap);
        waitForPage(next(MainActivity.class), NewsFragment.class);
    }

    // ---- helpers ----

    /** Runs the main looper's clock forward, for the pages' postDelayed work. */
    private static void clock(long ms) {
        // Steps 100 ms at a time, so ms rounds up to whole steps: 2100 gives 21 steps and 1100
        // gives 11, each running the tasks that fall due in it.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Runs whatever the steps left queued.
        settle();
    }

    /**
     * Like waitFor, but moves the clock 100 ms before each check, for conditions met only by
     * delayed work such as a page reload.
     */
    private static void until(String what, BooleanSupplier cond) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cond.getAsBoolean();
        });
    }

    /** The page's callback URL, as the web page would navigate to it. */
    private static void pageAsks(WebView wv, String callback) {
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "app://" + callback);
        settle();
    }

    /**
     * URL-encodes as UTF-8; that encoding is always present, so the checked exception is turned
     * into an assertion error.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** The event's block as the sign-up page sends it back (T556807 000 and the fee x100). */
    private static String eventBlock(String id, String fee) {
        // The block is built as the page's XML, then URL-encoded twice; a fee of "000" is free and
        // "30000" stands for an amount of 300.
        return enc(enc("<T5568><T556801>" + id + "</T556801><T556807>000</T556807><T556808>" + fee
                + "</T556808></T5568>"));
    }

    private static ListView newsList(MainActivity main) {
        // Switches to the messages tab only when another page is showing, waiting out the tab lock
        // first.
        if (!(page(main) instanceof NewsFragment)) {
            clock(1100); // the tab bar drops a tap within a second of the last one
            click(main, R.id.bt_tabbar_5);
        }
        NewsFragment news = waitForPage(main, NewsFragment.class);
        ListView lv = news.getView().findViewById(R.id.lv_news);
        // Both the list's adapter and the fragment's own adapter field must be set before rows are
        // read or ticked.
        waitFor("messages", () -> lv.getAdapter() != null && news.adapter != null);
        settle();
        return lv;
    }

    private static ListView eventTypes(MainActivity main) {
        HomeFragment home = home(main);
        ListView news = home.getView().findViewById(R.id.lv_home_news);
        waitFor("home news", () -> news.getAdapter() != null);
        // The home list row that opens the event types.
        tapRow(news, "活動報名");
        EventTypeFragment types = waitForPage(main, EventTypeFragment.class);
        ListView lv = types.getView().findViewById(R.id.lv_event_type);
        waitFor("event types", () -> lv.getAdapter() != null);
        return lv;
    }

    /** Opens the events of a type; the page, once loaded, gets the events and the member's data. */
    private static EventFragment openEvents(MainActivity main, ListView types, String type) {
        tapRow(types, type);
        EventFragment ev = waitForPage(main, EventFragment.class);
        WebView wv = ev.getView().findViewById(R.id.wv_event);
        until("event page", () -> "https://app.store.example/AppWeb/event.html".equals(shadowOf(wv).getLastLoadedUrl()));
        // onPageFinished is called by hand with the loaded address; after the delayed work, the
        // scripts must pass the events and the member's data to the page.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        clock(2100);
        String js = String.join("\n", WebViewShadow.scripts);
        assertTrue(js, js.contains("getActivity('") && js.contains("getUserInfo('"));
        return ev;
    }

    private static WebView floorPage(MainActivity main) {
        home(main);
        // GO_TO_FLOOR names the home-list action that opens the floor page.
        tapNews(main, "GO_TO_FLOOR");
        FloorInfoFragment floor = waitForPage(main, FloorInfoFragment.class);
        WebView wv = floor.getView().findViewById(R.id.wv_floor_info);
        until("floor page", () -> "https://app.store.example/AppWeb/floor_info.html".equals(shadowOf(wv).getLastLoadedUrl()));
        return wv;
    }

    private static HomeFragment home(MainActivity main) {
        // Switches to the home tab only when another page is showing, waiting out the tab lock
        // first.
        if (!(page(main) instanceof HomeFragment)) {
            clock(1100); // the tab bar drops a tap within a second of the last one
            click(main, R.id.bt_tabbar_3);
        }
        return waitForPage(main, HomeFragment.class);
    }

    private static FavoriteFragment openFavourites(MainActivity main) {
        HomeFragment home = home(main);
        ListView news = home.getView().findViewById(R.id.lv_home_news);
        waitFor("home news", () -> news.getAdapter() != null);
        // The home list row that opens the favourites.
        tapRow(news, "我的收藏");
        return waitForFavourites(main);
    }

    private static FavoriteFragment waitForFavourites(MainActivity main) {
        FavoriteFragment fav = waitForPage(main, FavoriteFragment.class);
        WebView wv = fav.getView().findViewById(R.id.wv_favorite);
        // A new favourites page must load its address itself, so each new instance is waited for.
        until("favourites page", () -> "https://app.store.example/AppWeb/favorite.html".equals(shadowOf(wv).getLastLoadedUrl()));
        return fav;
    }

    /** The page's start call, with the member's favourites (390001/J). */
    private static String initCall(FavoriteFragment fav) {
        WebView wv = fav.getView().findViewById(R.id.wv_favorite);
        // Finishing the load and 2.1 s of delayed work make the page receive its start call, which
        // is then the last script evaluated.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        clock(2100);
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("ChungYoInit('"));
        return js;
    }

    private static int favButton() {
        // The resource id the button's background was created from, which tells the selected and
        // unselected icons apart.
        return shadowOf(ViewControl.bt_main_menu_favorite.getBackground()).getCreatedFromResId();
    }

    /** Waits for a shown dialog with the text (loading dialogs come and go meanwhile). */
    private static Dialog showing(String text) {
        // A one-element array, because the lambda can only hand a dialog out through an object it
        // captures.
        Dialog[] found = new Dialog[1];
        waitFor(text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // A dialog counts only while it is showing and when text in its window contains
                // the wanted text; the first such dialog is returned.
                if (d.isShowing() && AppDriver.allText(d.getWindow().getDecorView()).contains(text)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Waits for the dialog with the message, presses its positive button and settles; the dialog
     * must be an androidx AlertDialog or the cast fails.
     */
    private static void confirm(String message) {
        ((AlertDialog) showing(message)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Each row as the list's adapter draws it, in one parent view. */
    private static android.widget.LinearLayout rows(ListView lv) {
        // Views come fresh from the adapter for each position, not from the list's children, so
        // rows off screen are included.
        android.widget.LinearLayout all = new android.widget.LinearLayout(lv.getContext());
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            all.addView(a.getView(i, null, lv));
        }
        return all;
    }

    private static String listText(ListView lv) {
        return AppDriver.allText(rows(lv));
    }

    /**
     * Index of the first row whose drawn text contains the text; with substring matching, the
     * first hit wins, and the failure message lists every row.
     */
    private static int row(ListView lv, String text) {
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (AppDriver.allText(a.getView(i, null, lv)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text + " in " + listText(lv));
    }

    private static Object itemOf(ListView lv, String text) {
        return lv.getAdapter().getItem(row(lv, text));
    }

    private static void tapRow(ListView lv, String text) {
        int i = row(lv, text);
        // Position and id are both the row index.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        settle();
    }

    private static boolean unread(ListView lv, String title) {
        View v = lv.getAdapter().getView(row(lv, title), null, lv);
        // A row counts as unread when its icon holds a drawable; read rows show none.
        return ((ImageView) v.findViewById(R.id.iv_news_icon)).getDrawable() != null;
    }

    /** Ticks the row's check box, as a user does. */
    private static void choose(ListView lv, String title) {
        // The click reaches the check box of a freshly drawn row, so the row's own listener
        // handles it as it would a user's tick.
        View v = lv.getAdapter().getView(row(lv, title), null, lv);
        v.findViewById(R.id.cb_choose).performClick();
        settle();
    }
}
