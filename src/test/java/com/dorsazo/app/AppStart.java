package com.dorsazo.app;

import static com.dorsazo.app.AppDriver.*;

import android.app.Activity;

import com.dorsazo.app.Activity.AppCertificationActivity;
import com.dorsazo.app.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start in its host, as the README runs it (not part of the test suite):
 * `mvn -B test -Dtest=AppStart` starts the stand-in back-end and launches the launcher activity as
 * a phone would on its first run; with -Dstart=login the phone holds the seeded member's login, so
 * the app logs in by itself. It prints the screen it reached and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        server();
        Activity reached;
        if ("login".equals(System.getProperty("start"))) {
            MainActivity main = loginToMain();
            reached = main;
            System.out.println("== page: " + page(main).getClass().getSimpleName());
        } else {
            launch();
            reached = next(AppCertificationActivity.class);
            settle();
        }
        System.out.println("== screen reached: " + reached.getClass().getSimpleName());
        System.out.println("== texts shown:\n" + allText(reached.getWindow().getDecorView()));
        if (dialog() != null) {
            System.out.println("== dialog:\n" + allText(dialog().getWindow().getDecorView()));
        }
    }
}
