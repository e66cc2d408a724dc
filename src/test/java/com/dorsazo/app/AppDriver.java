package com.dorsazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorsazo.app.Activity.FlashPictureActivity;
import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Drives the app as a user would under Robolectric: starts the stand-in back-end, launches the
 * launcher activity, follows the activities it starts, waits for the back-end calls, and reads
 * what the screens show.
 */
public final class AppDriver {

    public static final String MEMBER_ID = "A123456789";
    public static final String MEMBER_PW = "1234abcd";
    public static final String MEMBER_PHONE = "0912345678";
    public static final String MEMBER_CARD = "200000000017";

    private AppDriver() {}

    /** The stand-in back-end, started once and set back to its seed data. */
    public static StubServer server() {
        StubServer server = StubServer.start();
        server.reset();
        // A phone has an ANDROID_ID, which every request sends; Robolectric's is empty.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Robolectric's MediaPlayer plays any sound file it is told about.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        WebViewShadow.clear();
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until cond holds; background calls go on meanwhile. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper run a little, for work that shows no sign of its end. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity of the given class and starts it as Android would. */
    public static <T extends Activity> T next(Class<T> cls) {
        final Intent[] found = new Intent[1];
        waitFor("start of " + cls.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return start(Robolectric.buildActivity(cls, found[0]));
    }

    /** The activities open, the front one last. */
    private static final List<ActivityController<? extends Activity>> STACK = new ArrayList<>();

    /** A new activity sends the front one to the background, and ends it if it finished, as a phone does. */
    private static <T extends Activity> T start(ActivityController<T> controller) {
        if (!STACK.isEmpty()) {
            ActivityController<? extends Activity> front = STACK.get(STACK.size() - 1);
            if (!front.get().isDestroyed()) {
                front.pause().stop();
                if (front.get().isFinishing()) {
                    front.destroy();
                    STACK.remove(front);
                }
            }
        }
        STACK.add(controller);
        T activity = controller.setup().get();
        settle();
        return activity;
    }

    /** The front activity has finished: it ends, and the one below it shows again. */
    public static Activity back() {
        STACK.remove(STACK.size() - 1).pause().stop().destroy();
        ActivityController<? extends Activity> below = STACK.get(STACK.size() - 1);
        below.restart().resume();
        settle();
        return below.get();
    }

    /** The user switches to another app and back: the front activity stops, then resumes. */
    public static void awayAndBack() {
        STACK.get(STACK.size() - 1).pause().stop().restart().resume();
        settle();
    }

    /** The class name of the next activity the app starts, or null. */
    public static String nextStarted() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return (i == null || i.getComponent() == null) ? null : i.getComponent().getClassName();
    }

    /** A member who logged in on this phone before: the launcher logs in by itself. */
    public static void storeLogin(String id, String pw, String phone) {
        Context c = context();
        SharePreferencesUtility.setGetInFirstTime(c, SharedFunctions.mGetInFirstTime, false);
        SharePreferencesUtility.setMemberIdNumber(c, SharedFunctions.mMemberIdNumber, id);
        SharePreferencesUtility.setMemberLoginPw(c, SharedFunctions.mMemberLoginPw, pw);
        SharePreferencesUtility.setMemberPhoneNumber(c, SharedFunctions.mMemberPhoneNumber, phone);
    }

    /** Launches the app from its launcher activity. */
    public static FlashPictureActivity launch() {
        STACK.clear();
        return start(Robolectric.buildActivity(FlashPictureActivity.class));
    }

    /** Launches the launcher activity with the intent a notification tap sends. */
    public static FlashPictureActivity launch(Intent intent) {
        STACK.clear();
        return start(Robolectric.buildActivity(FlashPictureActivity.class, intent));
    }

    /** From the launcher, with the seeded member's stored login, to MainActivity's home page. */
    public static MainActivity loginToMain() {
        return loginToMain(MEMBER_ID, MEMBER_PW, MEMBER_PHONE);
    }

    /** From the launcher, with a member's stored login, to MainActivity's home page. */
    public static MainActivity loginToMain(String id, String pw, String phone) {
        storeLogin(id, pw, phone);
        launch();
        MainActivity main = next(MainActivity.class);
        waitFor("home page", () -> page(main) != null);
        settle();
        return main;
    }

    /** The page shown in MainActivity's page container. */
    public static Fragment page(FragmentActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_fragment_contain);
    }

    /** Waits until the page container shows a page of the given class. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitForPage(FragmentActivity activity, Class<T> cls) {
        waitFor(cls.getSimpleName(), () -> cls.isInstance(page(activity)) && page(activity).getView() != null);
        settle();
        return (T) page(activity);
    }

    public static String text(View root, int id) {
        View v = root.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + root.getResources().getResourceEntryName(id));
        }
        return ((TextView) v).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static void click(View root, int id) {
        View v = root.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + root.getResources().getResourceEntryName(id));
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    /** The dialog shown last, if it is still showing. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (d != null && d.isShowing()) ? d : null;
    }

    /** Every text of a view tree, joined by new lines: what a person reads on it. */
    public static String allText(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return String.join("\n", out);
    }

    /** Waits for a showing dialog and returns all its texts. */
    public static String dialogText() {
        waitFor("a dialog", () -> dialog() != null);
        return allText(dialog().getWindow().getDecorView());
    }

    /** Taps the home page's news row that links to the given page (a GO_TO_* keyword or a URL). */
    public static void tapNews(MainActivity main, String link) {
        AdapterView<?> list = page(main).getView().findViewById(R.id.lv_home_news);
        for (int i = 0; i < AppData.app35.size(); i++) {
            if (AppData.app35.get(i).split("\\|")[1].equals(link)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no news row " + link);
    }

    /** Taps row position of the list view listId on a page. */
    public static void tapRow(Fragment page, int listId, int position) {
        AdapterView<?> list = page.getView().findViewById(listId);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
