/*
 * Walks the restaurant, floor, dining, parking and information pages of a logged-in app on
 * Robolectric, page by page, as a member would tap them. The tests reach pages through news links,
 * the side menu, tabs and buttons, and then wait for each page's asynchronous load. Web-based
 * pages are checked by the address their WebView last loaded, or by the JavaScript it last ran.
 * The web page side is acted out by calling the WebViewClient callbacks directly. Bookings, queue
 * entries and favourites are confirmed in the stub back-end's records, and a primed failure checks
 * the empty-list page.
 */
package com.dorsazo.app;

import static com.dorsazo.app.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.PageFragmentAbout.AboutFragment;
import com.dorsazo.app.PageFragmentAppInfo.AppInfoFragment;
import com.dorsazo.app.PageFragmentFloorInfo.FloorInfoFragment;
import com.dorsazo.app.PageFragmentFloorInfo.FloorInfoWebViewFragment;
import com.dorsazo.app.PageFragmentFood.FoodFragment;
import com.dorsazo.app.PageFragmentFood.FoodInfoWebViewFragment;
import com.dorsazo.app.PageFragmentOpinionFeedback.OpinionFeedbackFragment;
import com.dorsazo.app.PageFragmentSweetService.SweetServiceFragment;
import com.dorsazo.app.PageFragmentTrafficInfo.TrafficInfoInfoFragment;
import com.dorsazo.app.TabFragment.HomeFragment;
import com.dorsazo.app.TabFragment.ParkingFragment;
import com.dorsazo.app.TabFragment.ParkingSpaceInquiryFragment;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Calendar;
import android.widget.AdapterView;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantBookingCompleteFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantBookingConfirmFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantBookingEditFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantMenuImageFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantTakeoutFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantWaitingCheckFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantWaitingCompleteFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantWaitingEditFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Restaurants, dining and floor guides, parking, information pages. */
@RunWith(RobolectricTestRunner.class)
public class DiningFloorsParkingTest {

    private StubServer stub;

    @Before
    public void setUp() {
        // Set again before each test, so record counts such as the single queue entry count only
        // this test's requests.
        stub = server();
    }

    /** From the home page's restaurant link to the list; returns the list page once it shows R1. */
    private static RestaurantFragment restaurants(MainActivity main) {
        tapNews(main, "GO_TO_RESTAURANT");
        RestaurantFragment list = waitForPage(main, RestaurantFragment.class);
        waitFor("restaurant rows", () -> list.getListView().getAdapter() != null);
        return list;
    }

    /** The row view of restaurant position in the list page. */
    private static View row(RestaurantFragment list, int position) {
        // Builds a new row view from the adapter instead of reading the on-screen child. The row's
        // buttons carry the listeners the adapter gives them, so clicking them works even on a
        // list that is not laid out.
        ListAdapter adapter = list.getListView().getAdapter();
        return adapter.getView(position, null, list.getListView());
    }

    private static void tapCell(Fragment page, int gridId, String text) {
        AdapterView<?> grid = page.getView().findViewById(gridId);
        // Finds the first cell whose adapter item equals text. Items are compared with
        // String.equals, so the grid's items must be the slot strings themselves.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (text.equals(grid.getAdapter().getItem(i))) {
                // Passes a null view with the position as both position and id, which is enough
                // for an item-click listener that reads only the position.
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no cell " + text);
    }

    @Test
    public void bookATableThroughConfirmToTheCompletionPage() {
        MainActivity main = loginToMain();
        RestaurantFragment list = restaurants(main);
        assertTrue(allText(row(list, 0)).contains("鼎饌小館"));
        // The right button opens the takeout page, which is checked before the test returns to
        // book a table.
        click(list.getView(), R.id.bt_right);
        RestaurantTakeoutFragment takeout = waitForPage(main, RestaurantTakeoutFragment.class);
        // String.valueOf turns a URL not yet loaded into "null", so startsWith just returns false
        // while waiting instead of throwing.
        waitFor("takeout shop page", () -> String.valueOf(shadowOf((WebView) takeout.getView()
                .findViewById(R.id.wv_restaurant_takeout_fragment)).getLastLoadedUrl()).startsWith(AppData.app46));
        main.getSupportFragmentManager().popBackStackImmediate();
        list = waitForPage(main, RestaurantFragment.class);
        // Popping gives a new list fragment, so the wait reads the current page and not the
        // earlier list variable.
        waitFor("restaurant rows", () -> ((RestaurantFragment) page(main)).getListView().getAdapter() != null);

        row(list, 0).findViewById(R.id.bt_restaurant_row_booking).performClick();
        RestaurantBookingEditFragment edit = waitForPage(main, RestaurantBookingEditFragment.class);
        waitFor("time slots", () -> ((AdapterView<?>) edit.getView().findViewById(R.id.gv_eat_time)).getAdapter() != null);
        // Picking the 18:00 slot is what the booking record's slot of "1800" is checked against at
        // the end.
        tapCell(edit, R.id.gv_eat_time, "1800");
        type(edit.getView(), R.id.ed_order_name, "王小明");
        type(edit.getView(), R.id.ed_order_phone, MEMBER_PHONE);
        click(edit.getView(), R.id.bt_sure_to_order);

        RestaurantBookingConfirmFragment confirm = waitForPage(main, RestaurantBookingConfirmFragment.class);
        assertTrue(allText(confirm.getView()).contains("王小明"));
        click(confirm.getView(), R.id.bt_sure_to_order);

        RestaurantBookingCompleteFragment done = waitForPage(main, RestaurantBookingCompleteFragment.class);
        assertTrue(allText(done.getView()).contains("鼎饌小館"));
        // Passes if any booking record holds this member's card and the 1800 slot. On failure the
        // message shows every booking record.
        assertTrue(stub.records("booking").toString(), stub.records("booking").stream().anyMatch(b -> MEMBER_CARD.equals(b.get("card")) && "1800".equals(b.get("slot"))));
    }

    @Test
    public void joinTheWaitingListAndOpenAMenuImage() {
        MainActivity main = loginToMain();
        RestaurantFragment list = restaurants(main);
        row(list, 0).findViewById(R.id.bt_restaurant_row_waiting).performClick();
        RestaurantWaitingCheckFragment check = waitForPage(main, RestaurantWaitingCheckFragment.class);
        assertTrue(allText(check.getView()).contains("鼎饌小館"));

        tapRow(check, R.id.lv_restaurant_menus, 0);
        RestaurantMenuImageFragment menu = waitForPage(main, RestaurantMenuImageFragment.class);
        // The menu page gets its image address through its arguments under this key. The test
        // checks that argument rather than a loaded image.
        assertEquals("https://app.store.example/img/r1_menu.png",
                menu.getArguments().getSerializable("RestaurantMenuURLBundle"));
        main.getSupportFragmentManager().popBackStackImmediate();

        // After the pop, the check page is a new instance, so it is looked up again before its
        // button is clicked.
        check = waitForPage(main, RestaurantWaitingCheckFragment.class);
        click(check.getView(), R.id.bt_sure_to_waiting);
        RestaurantWaitingEditFragment edit = waitForPage(main, RestaurantWaitingEditFragment.class);
        type(edit.getView(), R.id.ed_order_name, "王小明");
        type(edit.getView(), R.id.ed_order_phone, MEMBER_PHONE);
        click(edit.getView(), R.id.bt_sure_to_waiting);
        RestaurantWaitingCompleteFragment done = waitForPage(main, RestaurantWaitingCompleteFragment.class);
        assertTrue(allText(done.getView()).contains("鼎饌小館"));
        // Exactly one queue record, since setUp started the stub afresh and this is the only
        // waiting-list sign-up in the test.
        assertEquals(1, stub.records("queue").size());
    }

    @Test
    public void aFailedRestaurantListShowsTheEmptyPage() {
        MainActivity main = loginToMain();
        // The next answer for the named request fails with the given code and message, so the list
        // page gets no restaurants.
        stub.failNext("279500", "99", "系統忙碌中");
        tapNews(main, "GO_TO_RESTAURANT");
        RestaurantFragment list = waitForPage(main, RestaurantFragment.class);
        waitFor("empty page", () -> list.getNoneInfoLayout().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getListView().getVisibility());
    }
    /** Opens the side menu and taps one of its rows. */
    private static void sideMenu(MainActivity main, int row) {
        // The menu button is looked up on the activity, not on a page, because the side menu
        // belongs to the main activity.
        click(main, R.id.bt_menu);
        ListView rows = main.findViewById(R.id.lv_rbm);
        // Row indexes follow the side menu's order. The tests use 1, 6, 7 and 8 for the floor,
        // service, about and app info pages.
        rows.performItemClick(null, row, row);
        // Runs the page change that the row's listener posts, so the caller's waitForPage sees the
        // new page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String loaded(Fragment page, int webId) {
        WebView web = page.getView().findViewById(webId);
        // Loads can be posted after the page opens, so this waits until the WebView has loaded any
        // URL before returning it.
        waitFor("a page loaded", () -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void parkingTabShowsLotsMyCarDetailNavigationFindMyCarAndDiscount() {
        MainActivity main = loginToMain();
        click(main, R.id.bt_tabbar_4);
        ParkingSpaceInquiryFragment parking = waitForPage(main, ParkingSpaceInquiryFragment.class);
        waitFor("parking lots", () -> ((ListView) parking.getView().findViewById(R.id.lv_parking_space_inquiry)).getAdapter() != null);
        ListView lots = parking.getView().findViewById(R.id.lv_parking_space_inquiry);
        // Builds row 0 from the adapter to read its text without needing the list to be laid out.
        assertTrue(allText(lots.getAdapter().getView(0, null, lots)).contains("信義停車場"));

        tapRow(parking, R.id.lv_parking_space_inquiry, 0);
        assertEquals(View.VISIBLE, parking.getView().findViewById(R.id.ll_parking_detail).getVisibility());
        assertEquals("信義停車場", text(parking.getView(), R.id.tv_local_name));
        click(parking.getView(), R.id.bt_navigation);
        // Robolectric records the started activity instead of opening it. The next started intent
        // is the navigation request.
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        // The lot's coordinates are written with six decimals as the driving destination.
        assertTrue(maps.getDataString().contains("daddr=25.033900,121.564500"));

        click(parking.getView(), R.id.bt_middle);
        // The middle tab shows the find-my-car page in its own WebView, loaded from the address in
        // AppData.
        assertEquals(AppData.app53, loaded(parking, R.id.wv_search_car_fragment));
        click(parking.getView(), R.id.bt_right);
        assertEquals(View.VISIBLE, parking.getView().findViewById(R.id.ll_my_park_discount).getVisibility());
    }

    @Test
    public void guidesAndInformationPagesLoadTheirAppPages() {
        MainActivity main = loginToMain();
        sideMenu(main, 1);
        assertEquals(AppData.app56, loaded(waitForPage(main, FloorInfoWebViewFragment.class), R.id.wv_floor_info));
        sideMenu(main, 6);
        assertEquals(AppData.app15, loaded(waitForPage(main, SweetServiceFragment.class), R.id.wv_sweet_service));
        sideMenu(main, 7);
        assertEquals(AppData.app09, loaded(waitForPage(main, AboutFragment.class), R.id.wv_about_fragment));
        sideMenu(main, 8);
        AppInfoFragment info = waitForPage(main, AppInfoFragment.class);
        // Only the first five characters of the version name are compared. A version name shorter
        // than five characters would make substring throw.
        assertTrue(allText(info.getView()).contains(BuildConfig.VERSION_NAME.substring(0, 5)));
        assertTrue(allText(info.getView()).contains(android.os.Build.VERSION.RELEASE));

        // Leaves the app info page before switching to tab 3, whose page has the dining tile.
        main.getSupportFragmentManager().popBackStackImmediate();
        click(main, R.id.bt_tabbar_3);
        click(page(main).getView(), R.id.ll_customized_2);
        assertEquals(AppData.app57, loaded(waitForPage(main, FoodInfoWebViewFragment.class), R.id.wv_food_info));
    }

    @Test
    public void trafficParkingInfoAndOpinionFeedbackFromTheirLinks() {
        MainActivity main = loginToMain();
        tapNews(main, "GO_TO_TRAFFIC");
        TrafficInfoInfoFragment traffic = waitForPage(main, TrafficInfoInfoFragment.class);
        click(traffic.getView(), R.id.bt_right);
        // Both tabs load into the same WebView, so each check reads the last URL after its own tab
        // click.
        assertEquals(AppData.app55, loaded(traffic, R.id.wv_traffic_info));
        click(traffic.getView(), R.id.bt_left);
        assertEquals(AppData.app54, loaded(traffic, R.id.wv_traffic_info));

        main.getSupportFragmentManager().popBackStackImmediate();
        // The test returns to the home page before each news link, because tapNews taps a link on
        // that page.
        waitForPage(main, HomeFragment.class);
        tapNews(main, "GO_TO_PARKING_INFO");
        waitForPage(main, ParkingFragment.class);

        main.getSupportFragmentManager().popBackStackImmediate();
        waitForPage(main, HomeFragment.class);
        tapNews(main, "GO_TO_OPINION");
        OpinionFeedbackFragment opinion = waitForPage(main, OpinionFeedbackFragment.class);
        assertEquals(AppData.app07, loaded(opinion, R.id.wv_opinion_feedback));
    }
    /** What the floor page's web content asks of the app: it navigates to a callback URL. */
    private static void pageAsks(WebView web, String url) {
        // Calls the client as if the page had navigated to this URL, which is how the web content
        // hands requests to the app. The main looper is then idled so the app's posted work runs.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String twice(String s) throws Exception {
        return URLEncoder.encode(URLEncoder.encode(s, "utf-8"), "utf-8");
    }

    @Test
    public void floorDirectoryBrandDetailSearchFavouriteAndDining() throws Exception {
        MainActivity main = loginToMain();
        tapNews(main, "GO_TO_FLOOR");
        FloorInfoFragment floors = waitForPage(main, FloorInfoFragment.class);
        WebView web = floors.getView().findViewById(R.id.wv_floor_info);
        String floorPage = main.getString(R.string.url_floor_info);
        assertEquals(floorPage, loaded(floors, R.id.wv_floor_info));
        // Robolectric does not run pages, so the finished callback is called by hand. Idling three
        // seconds then lets the delayed init script run.
        shadowOf(web).getWebViewClient().onPageFinished(web, floorPage);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The init script must include the brand from the stub's floor data, CO1.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("ChungYoInit("));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("CO1"));

        String brand = "<T4213><T421304>FLOOR</T421304><T421305>CO1</T421305></T4213>";
        // The brand XML is double-encoded into the floorInfo query. The app should answer by
        // loading the floor detail page into the same WebView.
        pageAsks(web, "app://redirectApi_2-19?floorInfo=" + twice(brand) + "&floor_detail");
        waitFor("brand page", () -> main.getString(R.string.url_floor_detail).equals(shadowOf(web).getLastLoadedUrl()));

        // The search term is encoded only once, unlike the XML requests.
        pageAsks(web, "app://searchFloorBrand=" + URLEncoder.encode("男裝", "utf-8"));
        waitFor("search result", () -> shadowOf(web).getLastEvaluatedJavascript().startsWith("UpdateSearchResult("));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("MW1"));

        String item = "<T5549><T554901>CO1</T554901></T5549>";
        pageAsks(web, "app://getFavoriteItemTag=" + twice(item));
        // The request only finishes on the back-end, so the wait lasts until a favourite record
        // holds exactly the tag the page sent.
        waitFor("favourite brand kept", () -> stub.records("favourite").stream().anyMatch(f -> item.equals(f.get("tag"))));

        // Asks the app to switch to side page 2, which opens the food page with its own WebView.
        pageAsks(web, "app://jumpToSidebarPage=2");
        FoodFragment food = waitForPage(main, FoodFragment.class);
        WebView foodWeb = food.getView().findViewById(R.id.wv_food);
        String foodPage = loaded(food, R.id.wv_food);
        // As with the floor page, the finished callback is called by hand, and the clock is moved
        // so the vegan data script runs.
        shadowOf(foodWeb).getWebViewClient().onPageFinished(foodWeb, foodPage);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(foodWeb).getLastEvaluatedJavascript().startsWith("getVegan("));
        assertTrue(shadowOf(foodWeb).getLastEvaluatedJavascript().contains("VG1"));
        main.onBackPressed();
        // Back returns to the floor page, which loads the floor address again.
        assertEquals(floorPage, loaded(waitForPage(main, FloorInfoFragment.class), R.id.wv_floor_info));
    }
    @Test
    public void aSlotFullOnTheNewDateIsNoLongerChosen() {
        MainActivity main = loginToMain();
        RestaurantFragment list = restaurants(main);
        row(list, 0).findViewById(R.id.bt_restaurant_row_booking).performClick();
        RestaurantBookingEditFragment edit = waitForPage(main, RestaurantBookingEditFragment.class);
        AdapterView<?> times = edit.getView().findViewById(R.id.gv_eat_time);
        waitFor("time slots", () -> times.getAdapter() != null);
        tapCell(edit, R.id.gv_eat_time, "1200");

        // tomorrow the 12:00 table is already booked
        click(edit.getView(), R.id.ed_eat_date);
        // Calendar.add rolls over month and year ends, so "tomorrow" is correct on the last day of
        // a month.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePicker picker = dialog().findViewById(R.id.picker_add_member_date_picker);
        // Calendar.MONTH is zero-based, the same as the month DatePicker.updateDate takes, so the
        // value is passed as is.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new date's list has 3 slots, without the 12:00 one chosen before, so the earlier
        // pick no longer counts.
        waitFor("the new date's slots", () -> times.getAdapter().getCount() == 3);

        type(edit.getView(), R.id.ed_order_name, "王小明");
        type(edit.getView(), R.id.ed_order_phone, MEMBER_PHONE);
        click(edit.getView(), R.id.bt_sure_to_order);
        // With no slot chosen, submitting shows this toast and the edit page stays open instead of
        // moving on to the confirm page.
        assertEquals("請選擇用餐時間", ShadowToast.getTextOfLatestToast());
        assertTrue(page(main) instanceof RestaurantBookingEditFragment);
    }
}
