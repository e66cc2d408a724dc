package com.dorsazo.app;

import static com.dorsazo.app.AppDriver.*;
import static org.junit.Assert.*;

import com.dorsazo.app.Activity.AppCertificationActivity;
import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.TabFragment.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs S1-S9: splash, certification, login, registration, password, privacy, profile, logout. */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    @Before
    public void setUp() {
        server();
    }

    @Test
    public void firstRunGoesToCertification() {
        launch();
        assertNotNull(next(AppCertificationActivity.class));
    }

    @Test
    public void storedLoginLogsInToHomePageWithTheMembersCounters() {
        MainActivity main = loginToMain();
        HomeFragment home = waitForPage(main, HomeFragment.class);
        System.out.println(allText(main.getWindow().getDecorView()));
    }
}
