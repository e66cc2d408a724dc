/*
 * Robolectric tests for the logged-in main activity's home page, its links into shop web pages,
 * the brand list, the e-newsletter and the member pages, each checking shown texts and loaded URLs
 * against the StubServer's records. setUp takes the stub server and clears static page flags that
 * Back handling reads, since activities from earlier tests stay alive. The helpers tap
 * RecyclerView and news rows, switch tabs with the pause the tab bar needs, count cash coupon
 * records and cover-advert dialogs, and find the first WebView in a page. Shop links are expected
 * to carry the stored token appended to their URL, and Back is expected to step inside a WebView
 * before leaving it.
 */
package com.dorsazo.app;

import static com.dorsazo.app.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.MemberInfoData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.PageFragmentChildCardInfo.ChildCardInfoFragment;
import com.dorsazo.app.PageFragmentCobranderCard.CobranderCardFragment;
import com.dorsazo.app.PageFragmentHomeFloorList.HomeFloorListFragment;
import com.dorsazo.app.PageFragmentHomeFloorList.HomeFloorListWebViewFragment;
import com.dorsazo.app.PageFragmentInviteFriends.InviteFriendsFragment;
import com.dorsazo.app.PageFragmentMemberProfile.AccuAmtFragment;
import com.dorsazo.app.PageFragmentMemberProfile.MemberProfileFragment;
import com.dorsazo.app.PageFragmentMemberProfile.MemberRightFragment;
import com.dorsazo.app.PageFragmentMemberRightSinglePage.MemberRightSinglePageFragment;
import com.dorsazo.app.PageFragmentMyRecommendCode.MyRecommendCodeFragment;
import com.dorsazo.app.TabFragment.CampaignFragment;
import com.dorsazo.app.TabFragment.EDMChildFragment;
import com.dorsazo.app.TabFragment.EDMDetailFragment;
import com.dorsazo.app.TabFragment.EDMFragment;
import com.dorsazo.app.TabFragment.EDMZoomImageFragment;
import com.dorsazo.app.TabFragment.HomeFragment;
import com.dorsazo.app.TabFragment.MemberFunctionsFragment;
import com.dorsazo.app.TabFragment.MemberFunctionsWebViewFragment;
import com.dorsazo.app.TabFragment.OnlineStoreFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stub.StubServer;

/** Home page, its links and the online-shop login, brand list, e-newsletter, member pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndMemberPagesTest {

    /**
     * The stub backend of the current test; cashCoupons counts its records, and failNext on it
     * makes a later call fail.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = server();
        // Back reads these page flags; pages of earlier tests' activities are never destroyed
        EDMFragment.isVisibleToUser = false;
        EDMZoomImageFragment.isVisibleToUser = false;
        EDMDetailFragment.isVisibleToUser = false;
    }

    // ---- helpers ----

    private static String title(MainActivity main) {
        // The main activity's title bar text, which each page sets to its own name.
        return text(main, R.id.tv_title_page_name);
    }

    private static String url(View root, int webViewId) {
        // The last URL handed to the WebView, from its shadow; it is null before any load, which
        // is why callers wrap it in String.valueOf before matching.
        return shadowOf((WebView) root.findViewById(webViewId)).getLastLoadedUrl();
    }

    /** Shows a RecyclerView's rows and taps one, as a finger does. */
    private static void tapRow(RecyclerView rv, int pos) {
        // A RecyclerView creates view holders only on measure and layout; an exact 1080 by 600
        // pixel frame lays out the first rows, and findViewHolderForAdapterPosition returns null
        // for a row that falls outside it.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 600);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        settle();
    }

    /** Taps the home page's news row whose link is given. */
    private static void tapNews(MainActivity main, String title) {
        // Renders every news row through the adapter and clicks the first whose text contains the
        // given link, passing the position as the id.
        ListView lv = waitForPage(main, HomeFragment.class).getView().findViewById(R.id.lv_home_news);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (allText(lv.getAdapter().getView(i, null, lv)).contains(title)) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no news row " + title);
    }

    /** Taps a tab; the tab bar takes one tap a second. */
    private static void tab(MainActivity main, int id) {
        // 1100 ms of main-looper time is more than the one second the tab bar wants between taps,
        // so the click counts even right after the previous tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        click(main, id);
        settle();
    }

    private int cashCoupons() {
        // Counts the stub's cash records on the member's card, the number the cash-coupon counter
        // must show.
        return (int) server.records("cash").stream().filter(c -> MEMBER_CARD.equals(c.get("card"))).count();
    }

    private static void back(MainActivity main) {
        // settle after Back lets the popped page finish before the caller looks at it.
        main.onBackPressed();
        settle();
    }

    /**
     * Counts the shown dialogs that contain the cover advert image, so a second showing during the
     * same launch raises the count.
     */
    private static long coverAdverts() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.getWindow().getDecorView().findViewById(R.id.iv_cover_adv) != null).count();
    }

    // ---- home page ----

    @Test
    public void homePageShowsCountersNewsFloorsGoodsAndTheCoverAdvertOncePerLaunch() {
        GlobalData.ewalletPoint = 0; // as in a new process: no e-wallet page has been opened
        MainActivity main = loginToMain();
        HomeFragment home = waitForPage(main, HomeFragment.class);
        View v = home.getView();
        // The points counter fills when its call returns, so the test waits until it equals the
        // stub's points for the member.
        waitFor("counters", () -> text(v, R.id.tv_value_1).equals(String.valueOf(server.points(MEMBER_CARD))));
        assertEquals("1500", text(v, R.id.tv_value_2)); // the e-wallet balance, fetched for the counter
        // the cash-coupon counter counts the coupons, the gift counter shows their value
        assertEquals(String.valueOf(cashCoupons()), text(v, R.id.tv_value_4));
        assertNotEquals(text(v, R.id.tv_value_3), text(v, R.id.tv_value_4));
        assertEquals(2, ((ViewPager) v.findViewById(R.id.view_pager_home)).getAdapter().getCount());
        ListView news = v.findViewById(R.id.lv_home_news);
        assertTrue(allText(news.getAdapter().getView(0, null, news)).contains("週年慶開跑"));
        assertEquals(3, ((RecyclerView) v.findViewById(R.id.rv_floor)).getAdapter().getItemCount());
        RecyclerView goods = v.findViewById(R.id.rv_goods);
        // tapRow lays the goods list out, so row 0 has a view holder whose text can be read
        // afterwards.
        tapRow(goods, 0);
        assertTrue(allText(goods.findViewHolderForAdapterPosition(0).itemView).contains("保溫杯"));
        assertEquals(1, coverAdverts());
        tab(main, R.id.bt_tabbar_3);
        // The tab creates a new home page; waiting for a different page object keeps waitForPage
        // from accepting the old one.
        waitFor("new home page", () -> page(main) != home);
        waitForPage(main, HomeFragment.class);
        // The new home page does not show the cover advert again, so the count stays 1.
        assertEquals(1, coverAdverts());
    }

    @Test
    public void loginGiftOfTheMemberShowsOnTheHomePage() {
        // A member with a login gift is stored and the app launched from the start, so the gift
        // dialog appears over the home page.
        storeLogin("E123456789", "gift5678", "0955123456");
        launch();
        MainActivity main = next(MainActivity.class);
        waitForPage(main, HomeFragment.class);
        Dialog gift = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.tv_lucky_game_item_dialog_text2) != null)
                .findFirst().orElseThrow(() -> new AssertionError("no gift dialog"));
        assertEquals("首次登入禮 50 點及幸運號碼一組", text(gift.getWindow().getDecorView(), R.id.tv_lucky_game_item_dialog_text2));
        gift.findViewById(R.id.tv_lucky_game_item_dialog_position_bt).performClick();
        // The dialog's button dismisses it and clears MemberInfoData.loginGetPresent, and the stub
        // has credited 50 points to that member's card.
        assertFalse(gift.isShowing());
        assertFalse(MemberInfoData.loginGetPresent);
        assertEquals(50, server.points("200000000055"));
    }

    // ---- links and the online shop ----

    @Test
    public void shopLinkOpensInTheHomeWebViewWithTokenAndBackGoesBackInsideFirst() {
        MainActivity main = loginToMain();
        HomeFragment home = waitForPage(main, HomeFragment.class);
        tapRow(home.getView().findViewById(R.id.rv_goods), 0);
        // The page's URL is set only once the token is known, so the wait is for the token
        // parameter.
        waitFor("shop page", () -> String.valueOf(home.webView.getUrl()).contains(";T3700="));
        String token = SharePreferencesUtility.getEcToken(main, SharedFunctions.mEcToken);
        assertTrue(token.startsWith("EC"));
        // The goods link gets the T4100 and T3700 values appended after semicolons, the second
        // being the token kept in the preferences.
        assertEquals("https://www.shop.example/goods/1;T4100=EC000017;T3700=" + token, home.webView.getUrl());
        assertEquals(View.VISIBLE, home.webView.getVisibility());
        // the shop page opens its cart; a WebView keeps both pages in its history
        shadowOf(home.webView).pushEntryToHistory(home.webView.getUrl());
        // The shadow WebView does not navigate, so the app's WebViewClient is handed the cart link
        // directly and the test records the history entry a real WebView would add.
        shadowOf(home.webView).getWebViewClient().shouldOverrideUrlLoading(home.webView, "https://www.shop.example/cart");
        shadowOf(home.webView).pushEntryToHistory("https://www.shop.example/cart");
        assertEquals("https://www.shop.example/cart", home.webView.getUrl());
        // With that history the first Back goes back inside the WebView to the goods page, and the
        // second hides the WebView.
        back(main);
        assertEquals(View.VISIBLE, home.webView.getVisibility());
        assertTrue(home.webView.getUrl().startsWith("https://www.shop.example/goods/1;"));
        back(main);
        assertEquals(View.GONE, home.webView.getVisibility());
        // a link outside the shop opens unchanged
        tapRow(home.getView().findViewById(R.id.rv_floor), 1);
        // This floor link is loaded as it is, with no token values added.
        assertEquals("https://app.store.example/floor/1F", home.webView.getUrl());
    }

    // ---- brand list ----

    @Test
    public void brandListOpensTheBrandsPage() {
        MainActivity main = loginToMain();
        click(waitForPage(main, HomeFragment.class).getView(), R.id.tv_floor_more);
        HomeFloorListFragment list = waitForPage(main, HomeFloorListFragment.class);
        ListView lv = list.getView().findViewById(R.id.lv_home_floor_list);
        // The brand rows arrive from a load, so the adapter is waited for before the three rows
        // are counted.
        waitFor("brand rows", () -> lv.getAdapter() != null);
        assertEquals(3, lv.getAdapter().getCount());
        // Tapping the third row opens its floor's page in a WebView.
        lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
        HomeFloorListWebViewFragment page = waitForPage(main, HomeFloorListWebViewFragment.class);
        assertEquals("https://app.store.example/floor/2F", shadowOf(findWebView(page.getView())).getLastLoadedUrl());
    }

    private static WebView findWebView(View v) {
        // Searches depth-first in child order and returns the first WebView found, or null when
        // the page holds none.
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    // ---- brand deals tab, online store link ----

    @Test
    public void brandDealsTabAndOnlineStoreLink() {
        MainActivity main = loginToMain();
        tab(main, R.id.bt_tabbar_2);
        CampaignFragment deals = waitForPage(main, CampaignFragment.class);
        assertEquals("卡友專屬", title(main));
        // The brand deals tab loads its fixed page into the first WebView of its fragment.
        assertEquals("https://app.store.example/brand/deals/", shadowOf(findWebView(deals.getView())).getLastLoadedUrl());
        tab(main, R.id.bt_tabbar_3);
        tapNews(main, "線上商城");
        OnlineStoreFragment store = waitForPage(main, OnlineStoreFragment.class);
        assertEquals("線上購物", title(main));
        // The store page loads only after the token is known, hence the wait for the token
        // parameter.
        waitFor("shop page", () -> String.valueOf(shadowOf(findWebView(store.getView())).getLastLoadedUrl()).contains(";T3700="));
        String token = SharePreferencesUtility.getEcToken(main, SharedFunctions.mEcToken);
        assertEquals("https://www.shop.example/store/;T4100=EC000017;T3700=" + token,
                shadowOf(findWebView(store.getView())).getLastLoadedUrl());

        // Without the store address in the app data, the store page fetches it first.
        main.getSupportFragmentManager().popBackStackImmediate();
        waitForPage(main, HomeFragment.class);
        AppData.app10 = null;
        tapNews(main, "線上商城");
        OnlineStoreFragment again = waitForPage(main, OnlineStoreFragment.class);
        waitFor("shop page", () -> String.valueOf(shadowOf(findWebView(again.getView())).getLastLoadedUrl()).contains(";T3700="));
        assertTrue(shadowOf(findWebView(again.getView())).getLastLoadedUrl().startsWith("https://www.shop.example/store/;T4100=EC000017;T3700="));
    }

    // ---- e-newsletter ----

    @Test
    public void newsletterPagesWithOneRowOfDotsZoomThumbnailsAndShopLink() {
        storeLogin(MEMBER_ID, MEMBER_PW, MEMBER_PHONE);
        launch();
        // launch() starts the app's first activity; the loop drains the started-activity queue
        // until the MainActivity intent appears, skipping the others, and keeps it in a
        // one-element array because the lambda cannot assign a local.
        Intent[] found = new Intent[1];
        waitFor("main", () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && MainActivity.class.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The activity is built from that intent with its own controller so the test can pause and
        // resume it later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, found[0]).setup();
        MainActivity main = controller.get();
        click(waitForPage(main, HomeFragment.class).getView(), R.id.ll_customized_3);
        EDMFragment edm = waitForPage(main, EDMFragment.class);
        assertEquals("電子報", title(main));
        ViewGroup dots = main.findViewById(R.id.edm_circles);
        assertEquals(2, ((ViewPager) edm.getView().findViewById(R.id.edm_pager)).getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        // Pausing and resuming must not add a second set of dots: still one dot per newsletter
        // page.
        controller.pause().resume();
        settle();
        assertEquals(2, dots.getChildCount());
        // Picks the child page whose text holds the first newsletter's title; tapping its image
        // opens the zoom page.
        EDMChildFragment first = (EDMChildFragment) edm.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EDMChildFragment && allText(f.getView()).contains("本週電子報"))
                .findFirst().orElseThrow(() -> new AssertionError("no first newsletter"));
        click(first.getView(), R.id.iv_edm_child);
        EDMZoomImageFragment zoom = waitForPage(main, EDMZoomImageFragment.class);
        View z = zoom.getView();
        // The first table row holds one thumbnail per page of the newsletter, two here.
        TableRow thumbs = (TableRow) ((ViewGroup) z.findViewById(R.id.tl_edm_zoom_image)).getChildAt(0);
        assertEquals(2, thumbs.getChildCount());
        assertEquals(View.VISIBLE, z.findViewById(R.id.tv_go_to_ec).getVisibility());
        // Choosing the second thumbnail hides the shop link; choosing the first brings it back
        // before the link is tapped.
        thumbs.getChildAt(1).performClick();
        assertEquals(View.GONE, z.findViewById(R.id.tv_go_to_ec).getVisibility());
        thumbs.getChildAt(0).performClick();
        click(z, R.id.tv_go_to_ec);
        waitFor("shop page", () -> String.valueOf(url(z, R.id.wv_edm)).contains(";T3700="));
        String token = SharePreferencesUtility.getEcToken(main, SharedFunctions.mEcToken);
        assertEquals("https://www.shop.example/edm/1;T4100=EC000017;T3700=" + token, url(z, R.id.wv_edm));
        // While the shop page shows, the newsletter's main layout is hidden.
        assertEquals(View.GONE, z.findViewById(R.id.ll_main_page).getVisibility());
        // Back shows the newsletter's own pages, and Back again the newsletter list
        back(main);
        EDMDetailFragment detail = waitForPage(main, EDMDetailFragment.class);
        assertEquals(2, ((ViewPager) detail.getView().findViewById(R.id.edm_detail_pager)).getAdapter().getCount());
        back(main);
        waitForPage(main, EDMFragment.class);
    }

    // ---- member functions ----

    @Test
    public void memberFunctionsTabShowsTierProgressPointsAndBannerPage() {
        MainActivity main = loginToMain();
        tab(main, R.id.bt_tabbar_1);
        MemberFunctionsFragment f = waitForPage(main, MemberFunctionsFragment.class);
        View v = f.getView();
        assertEquals("會員資訊", title(main));
        assertEquals("超級匯金卡", text(v, R.id.tv_member_grade));
        assertEquals("累計 1,200 元", text(v, R.id.tv_accu_amt));
        // The card text gives the amount still missing to keep the card tier, here 28,800.
        assertEquals("尚差28,800即可續會金卡", text(v, R.id.tv_card_desc));
        waitFor("points", () -> text(v, R.id.tv_value_1).equals("1500"));
        // The cash counter must equal the stub's count of cash records on the member's card.
        assertEquals(String.valueOf(cashCoupons()), text(v, R.id.tv_value_4));
        click(v, R.id.iv_banner);
        MemberFunctionsWebViewFragment banner = waitForPage(main, MemberFunctionsWebViewFragment.class);
        assertEquals("https://app.store.example/member/banner/", url(banner.getView(), R.id.wv_webview));
    }

    // ---- child cards ----

    @Test
    public void childCardsListTheMembersCards() {
        MainActivity main = loginToMain();
        tab(main, R.id.bt_tabbar_1);
        click(waitForPage(main, MemberFunctionsFragment.class).getView(), R.id.ll_child_card_info);
        ChildCardInfoFragment cards = waitForPage(main, ChildCardInfoFragment.class);
        View v = cards.getView();
        assertEquals("附卡資訊", title(main));
        assertEquals("1", text(v, R.id.tv_card_num));
        ListView lv = v.findViewById(R.id.lv_child);
        String row = allText(lv.getAdapter().getView(0, null, lv));
        assertTrue(row, row.contains(MEMBER_CARD) && row.contains("王小明") && row.contains("1990/3/15"));
        assertEquals(View.GONE, v.findViewById(R.id.wv_child_card_info).getVisibility());
    }

    // ---- invite friends, my recommend code ----

    @Test
    public void inviteFriendsShowsTheRecommendCodeAndSharesIt() {
        MainActivity main = loginToMain();
        tab(main, R.id.bt_tabbar_1);
        click(waitForPage(main, MemberFunctionsFragment.class).getView(), R.id.ll_button_region_3_phase_7);
        View v = waitForPage(main, InviteFriendsFragment.class).getView();
        // The recommend code shown is the member's phone number, and its QR image has been drawn.
        assertEquals(MEMBER_PHONE, text(v, R.id.tv_recommend_code));
        assertNotNull(((ImageView) v.findViewById(R.id.iv_recommend_code)).getDrawable());
        // the friend B registered with this member's code
        assertTrue(text(v, R.id.tv_invite_people_count).endsWith("年度已邀請成功：1人"));
        // Sharing starts a chooser whose inner intent carries the text built below.
        click(v, R.id.bt_share);
        String shared = "王小明邀請您加入會員，註冊時輸入推薦碼" + MEMBER_PHONE;
        assertEquals(shared, sharedText());
        tab(main, R.id.bt_tabbar_3);
        tapNews(main, "邀請好友");
        waitForPage(main, InviteFriendsFragment.class);
        // Reached from a news row, Back from the invite page lands on the recommend code page,
        // which shares the same text.
        back(main);
        View code = waitForPage(main, MyRecommendCodeFragment.class).getView();
        assertEquals(MEMBER_PHONE, text(code, R.id.ed_recommend_code));
        click(code, R.id.bt_share);
        assertEquals(shared, sharedText());
    }

    private static String sharedText() {
        // The next started activity must be the chooser; its EXTRA_INTENT holds the send intent
        // whose EXTRA_TEXT is returned.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    // ---- member rights, profile, co-brand card ----

    @Test
    public void memberRightsProfileWithAmountAndRightsTabsAndCobrandCard() {
        MainActivity main = loginToMain();
        tab(main, R.id.bt_tabbar_1);
        click(waitForPage(main, MemberFunctionsFragment.class).getView(), R.id.ll_button_region_3_phase_4);
        MemberRightSinglePageFragment rights = waitForPage(main, MemberRightSinglePageFragment.class);
        assertEquals("https://app.store.example/member/rights/", shadowOf(findWebView(rights.getView())).getLastLoadedUrl());

        tab(main, R.id.bt_tabbar_3);
        tapNews(main, "會員專區");
        MemberProfileFragment profile = waitForPage(main, MemberProfileFragment.class);
        View p = profile.getView();
        assertEquals("王小明 貴賓您好", text(p, R.id.tv_name));
        assertEquals("您目前等級為 金級會員", text(p, R.id.tv_member_grade));
        android.widget.GridView grid = p.findViewById(R.id.gv_member_profile_functions);
        assertEquals(3, grid.getAdapter().getCount());
        // Grid row 1 is the accumulated amount and row 2 the rights page.
        assertTrue(allText(grid.getAdapter().getView(1, null, grid)).contains("累積消費"));
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        View a = waitForPage(main, AccuAmtFragment.class).getView();
        // The amount arrives from a load and shows without separators, as 1200.
        waitFor("amount", () -> text(a, R.id.tv_accu_amt).equals("1200"));
        assertEquals("王小明 貴賓您好", text(a, R.id.tv_name));
        back(main);
        // Back creates the profile page anew, so its grid is looked up again and waited for.
        View p2 = waitForPage(main, MemberProfileFragment.class).getView();
        android.widget.GridView grid2 = p2.findViewById(R.id.gv_member_profile_functions);
        waitFor("grid", () -> grid2.getAdapter() != null);
        grid2.performItemClick(grid2.getAdapter().getView(2, null, grid2), 2, 2);
        View r = waitForPage(main, MemberRightFragment.class).getView();
        // A gold member gets the middle tab selected and the gold rights page loaded.
        assertTrue(r.findViewById(R.id.bt_middle).isSelected());
        assertEquals("https://app.store.example/member/rights/gold/", shadowOf(findWebView(r)).getLastLoadedUrl());
        // a grade N member gets the left (silver) tab
        SharePreferencesUtility.setMemberGrade(main, SharedFunctions.mMemberGrade, "N");
        back(main);
        View p3 = waitForPage(main, MemberProfileFragment.class).getView();
        android.widget.GridView grid3 = p3.findViewById(R.id.gv_member_profile_functions);
        waitFor("grid", () -> grid3.getAdapter() != null);
        grid3.performItemClick(grid3.getAdapter().getView(2, null, grid3), 2, 2);
        View n = waitForPage(main, MemberRightFragment.class).getView();
        assertTrue(n.findViewById(R.id.bt_left).isSelected());
        assertEquals("https://app.store.example/member/rights/silver/", shadowOf(findWebView(n)).getLastLoadedUrl());

        tab(main, R.id.bt_tabbar_3);
        ViewPager banners = waitForPage(main, HomeFragment.class).getView().findViewById(R.id.view_pager_home);
        // The home tab's banners arrive from a load; the second banner's image opens the co-brand
        // card page, which loads an intro video in its WebView.
        waitFor("banners", () -> banners.getAdapter() != null && banners.getAdapter().getCount() == 2);
        banners.setCurrentItem(1);
        settle();
        banners.getChildAt(1).findViewById(R.id.iv_home_page).performClick();
        CobranderCardFragment cobrand = waitForPage(main, CobranderCardFragment.class);
        assertEquals("聯名卡申辦", title(main));
        assertEquals("https://app.store.example/video/intro.mp4", shadowOf(findWebView(cobrand.getView())).getLastLoadedUrl());
    }

    // ---- error paths ----

    @Test
    public void homePageWithoutNetworkSaysSoAndLoadsNothing() {
        MainActivity main = loginToMain();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        tab(main, R.id.bt_tabbar_3);
        // Switching to the home tab then shows the no-network message, and the banner pager never
        // gets an adapter because nothing was loaded.
        String shown = dialogText();
        assertTrue(shown, shown.contains(main.getString(R.string.dialog_not_connect_network_msg)));
        HomeFragment home = waitForPage(main, HomeFragment.class);
        assertNull(((ViewPager) home.getView().findViewById(R.id.view_pager_home)).getAdapter());
    }
    @Test
    public void failedBalanceCallShowsTheServersMessage() {
        MainActivity main = loginToMain();
        // The stub fails the next 207100 call with code 99; the home tab opened next shows that
        // failure as the message with the code in parentheses.
        server.failNext("207100", "99", "系統忙碌中");
        tab(main, R.id.bt_tabbar_3);
        String shown = dialogText();
        assertTrue(shown, shown.contains("系統忙碌中(99)"));
    }
}
