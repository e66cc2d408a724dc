package com.dorsazo.app;

import static com.dorsazo.app.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantBookingCompleteFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantBookingConfirmFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantBookingEditFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantMenuImageFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantWaitingCheckFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantWaitingCompleteFragment;
import com.dorsazo.app.PageFragmentRestaurant.RestaurantWaitingEditFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Jobs D1-D5: restaurants, dining and floor guides, parking, information pages. */
@RunWith(RobolectricTestRunner.class)
public class DiningFloorsParkingTest {

    private StubServer stub;

    @Before
    public void setUp() {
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
        ListAdapter adapter = list.getListView().getAdapter();
        return adapter.getView(position, null, list.getListView());
    }

    private static void tapCell(Fragment page, int gridId, String text) {
        AdapterView<?> grid = page.getView().findViewById(gridId);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (text.equals(grid.getAdapter().getItem(i))) {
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

        row(list, 0).findViewById(R.id.bt_restaurant_row_booking).performClick();
        RestaurantBookingEditFragment edit = waitForPage(main, RestaurantBookingEditFragment.class);
        waitFor("time slots", () -> ((AdapterView<?>) edit.getView().findViewById(R.id.gv_eat_time)).getAdapter() != null);
        tapCell(edit, R.id.gv_eat_time, "1800");
        type(edit.getView(), R.id.ed_order_name, "王小明");
        type(edit.getView(), R.id.ed_order_phone, MEMBER_PHONE);
        click(edit.getView(), R.id.bt_sure_to_order);

        RestaurantBookingConfirmFragment confirm = waitForPage(main, RestaurantBookingConfirmFragment.class);
        assertTrue(allText(confirm.getView()).contains("王小明"));
        click(confirm.getView(), R.id.bt_sure_to_order);

        RestaurantBookingCompleteFragment done = waitForPage(main, RestaurantBookingCompleteFragment.class);
        assertTrue(allText(done.getView()).contains("鼎饌小館"));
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
        assertEquals("https://app.store.example/img/r1_menu.png",
                menu.getArguments().getSerializable("RestaurantMenuURLBundle"));
        main.getSupportFragmentManager().popBackStackImmediate();

        check = waitForPage(main, RestaurantWaitingCheckFragment.class);
        click(check.getView(), R.id.bt_sure_to_waiting);
        RestaurantWaitingEditFragment edit = waitForPage(main, RestaurantWaitingEditFragment.class);
        type(edit.getView(), R.id.ed_order_name, "王小明");
        type(edit.getView(), R.id.ed_order_phone, MEMBER_PHONE);
        click(edit.getView(), R.id.bt_sure_to_waiting);
        RestaurantWaitingCompleteFragment done = waitForPage(main, RestaurantWaitingCompleteFragment.class);
        assertTrue(allText(done.getView()).contains("鼎饌小館"));
        assertEquals(1, stub.records("queue").size());
    }

    @Test
    public void aFailedRestaurantListShowsTheEmptyPage() {
        MainActivity main = loginToMain();
        stub.failNext("279500", "99", "系統忙碌中");
        tapNews(main, "GO_TO_RESTAURANT");
        RestaurantFragment list = waitForPage(main, RestaurantFragment.class);
        waitFor("empty page", () -> list.getNoneInfoLayout().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getListView().getVisibility());
    }
}
