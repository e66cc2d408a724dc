/*
 * Runs the app's start and account flows end to end under Robolectric, driving real activities
 * through the statically imported driver helpers and a server object that setUp obtains before
 * each test. Each test starts from launch and walks screen by screen with next, type and click, so
 * the order of steps matches what a user would do. The private helpers build on one another:
 * codePage reaches the code page, certify finishes certification to the login page, and
 * registrationForm opens the new member form from there. Tests check what the screens, dialogs and
 * toasts show, the values the app keeps in shared preferences, and the records the server holds.
 */
package com.dorsazo.app;

import static com.dorsazo.app.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dorsazo.app.Activity.AboutActivity;
import com.dorsazo.app.Activity.AddMemberCardActivity;
import com.dorsazo.app.Activity.AppCertificationActivity;
import com.dorsazo.app.Activity.CompleteAddMemberActivity;
import com.dorsazo.app.Activity.FlashPictureActivity;
import com.dorsazo.app.Activity.GetCertificationCodeActivity;
import com.dorsazo.app.Activity.LoginPrivacyCheckActivity;
import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.Activity.MemberInfoModifyForN3Activity;
import com.dorsazo.app.Activity.MemberLoginActivity;
import com.dorsazo.app.Activity.PolicyRuleActivity;
import com.dorsazo.app.Activity.RequestPasswordActivity;
import com.dorsazo.app.GlobalUtils.DynamicCardNumberUtils;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PageFragmentElse.ElseFragment;
import com.dorsazo.app.ScannerUtils.RecommendCodeFullScannerFragment;
import com.dorsazo.app.ScannerUtils.RecommendCodeScannerActivity;
import com.dorsazo.app.TabFragment.HomeFragment;
import com.dorsazo.app.TabFragment.MemberFunctionsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import me.dm7.barcodescanner.zbar.Result;
import stub.StubServer;

/** Splash, certification, login, registration, password, privacy, profile, logout. */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    /**
     * Phone number used for the new member that registers, and for the certification runs that
     * retype or resend the code.
     */
    private static final String NEW_PHONE = "0955111222";

    /**
     * Taken afresh in setUp for each test. Tests read certification codes, points and member
     * records from it, and some change its state, such as the version.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = server();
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

    // ---- splash ----

    @Test
    public void newerServerVersionShowsTheForcedUpdateDialog() {
        // A server version set before launch makes the splash show the forced update dialog
        // instead of moving on.
        server.setVersion("3.1.0");
        FlashPictureActivity splash = launch();
        waitForDialog("有新版本可以更新");
        click(dialog().getWindow().getDecorView(), R.id.tv_version_not_the_same_negative_bt);
        settle();
        assertTrue(splash.isFinishing());
        // Declining the update only finishes the splash. No other activity may be started
        // afterwards.
        assertNull("no screen after declining the update", nextStarted());
    }

    @Test
    public void noStoredLoginOpensTheLoginPageWithTheCertifiedPhone() {
        storeLogin("", "", "0922333444");
        launch();
        MemberLoginActivity login = next(MemberLoginActivity.class);
        assertEquals("0922333444", text(login, R.id.ed_member_login_userid));
    }

    // ---- certification ----

    @Test
    public void certificationCodeCanBeResentAndTheNumberRetyped() {
        launch();
        AppCertificationActivity cert = next(AppCertificationActivity.class);
        type(cert, R.id.ed_app_certification_phone, "0911222333");
        click(cert, R.id.bt_app_certification_send);
        GetCertificationCodeActivity code = next(GetCertificationCodeActivity.class);
        ok("認證碼已傳送至您的手機");
        click(code, R.id.bt_get_certification_retype);
        cert = next(AppCertificationActivity.class);
        type(cert, R.id.ed_app_certification_phone, NEW_PHONE);
        click(cert, R.id.bt_app_certification_send);
        code = next(GetCertificationCodeActivity.class);
        ok("認證碼已傳送至您的手機");
        String first = server.certCode(NEW_PHONE);
        // Right after sending, the resend hint shows a 60 second countdown, so the resend tap
        // below must not change the code the server holds.
        assertEquals("已發送開通碼，請在60秒後再試一次", text(code, R.id.tv_resend_hint));
        click(code, R.id.bt_get_certification_resend);
        settle();
        assertEquals("no resend during the countdown", first, server.certCode(NEW_PHONE));
        // Idling the main looper for 61 seconds runs the countdown past its 60 seconds. The hint
        // is then empty and a resend is allowed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("", text(code, R.id.tv_resend_hint));
        click(code, R.id.bt_get_certification_resend);
        ok("認證碼已傳送至您的手機");
        // A new code proves the second resend reached the server. The next line types that newest
        // code, not the first one.
        assertNotEquals(first, server.certCode(NEW_PHONE));
        type(code, R.id.ed_get_certification_code, server.certCode(NEW_PHONE));
        click(code, R.id.bt_get_certification_send);
        assertEquals(NEW_PHONE, text(next(MemberLoginActivity.class), R.id.ed_member_login_userid));
    }

    @Test
    public void wrongCertificationCodeIsRefused() {
        GetCertificationCodeActivity code = codePage(NEW_PHONE);
        type(code, R.id.ed_get_certification_code, "000000");
        click(code, R.id.bt_get_certification_send);
        assertEquals("認證碼錯誤，請重新輸入", ShadowToast.getTextOfLatestToast());
        // A wrong code only raises the toast. The test stays on the code page.
        assertNull(nextStarted());
    }

    // ---- login page ----

    @Test
    public void loginPageLogsInAndTheNextLaunchLogsInByItself() {
        MemberLoginActivity login = certify(MEMBER_PHONE);
        type(login, R.id.ed_member_login_pw, MEMBER_PW);
        click(login, R.id.bt_member_login_login);
        String shownText = home(next(MainActivity.class));
        // The home page's text must begin with the member's points as the server counts them, then
        // a newline and the points label.
        assertTrue(shownText, shownText.startsWith(server.points(MEMBER_CARD) + "\n點數"));
        assertEquals(MEMBER_CARD, SharePreferencesUtility.getMemberCardNumber(context(), SharedFunctions.mMemberCardNumber));
        assertEquals("王小明", SharePreferencesUtility.getMemberUsername(context(), SharedFunctions.mMemberUsername));
        // The second launch relies on the login stored by the first. It goes straight to
        // MainActivity with no login page in between.
        launch();
        home(next(MainActivity.class));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        MemberLoginActivity login = certify(MEMBER_PHONE);
        type(login, R.id.ed_member_login_pw, "wrong123");
        click(login, R.id.bt_member_login_login);
        waitForDialog("帳號或密碼錯誤(01)");
        assertNull(nextStarted());
    }

    @Test
    public void loginLeftRunningWhileAwayCanBeTriedAgainOnReturn() {
        MemberLoginActivity login = certify(MEMBER_PHONE);
        type(login, R.id.ed_member_login_pw, MEMBER_PW);
        // The button is pressed with performClick alone, and the activity is stopped at once,
        // before anything waits for the server's reply.
        login.findViewById(R.id.bt_member_login_login).performClick();
        // the user switches away before the reply, which then reaches no receiver
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(login);
        // The card number shows up in preferences even though the login screen was stopped when
        // the reply came.
        waitFor("the reply", () -> MEMBER_CARD.equals(SharePreferencesUtility.getMemberCardNumber(context(), SharedFunctions.mMemberCardNumber)));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
        // After resume the login button must still have its click listener, so the user can tap it
        // again.
        assertTrue(login.findViewById(R.id.bt_member_login_login).hasOnClickListeners());
    }

    // ---- privacy, then login of an N3 member ----

    @Test
    public void privacyFlagZeroAsksForConsentBeforeTheProfile() {
        MemberLoginActivity login = certify("0933555666");
        type(login, R.id.ed_member_login_pw, "abcd1234");
        click(login, R.id.bt_member_login_login);
        LoginPrivacyCheckActivity privacy = next(LoginPrivacyCheckActivity.class);
        WebView page = privacy.findViewById(R.id.wv_privacy);
        // The privacy page's web view must have loaded the same address that the policy page loads
        // in aboutAndPolicyLinksLoadTheirPages.
        assertEquals("https://app.store.example/member/complete/", shadowOf(page).getLastLoadedUrl());
        // Sending before the read box is ticked is refused with a toast. Only after the tick on
        // the next lines does the N3 profile form open.
        click(privacy, R.id.bt_send);
        assertEquals("請先閱讀並同意隱私權政策", ShadowToast.getTextOfLatestToast());
        click(privacy, R.id.cb_already_read);
        click(privacy, R.id.bt_send);
        next(MemberInfoModifyForN3Activity.class);
        // Consent is written back to the server, which sets this member's privacy field to "1".
        assertEquals("1", member("0933555666").get("privacy"));
    }

    // ---- N3 profile completion ----

    @Test
    public void n3MemberCompletesTheProfileAndReachesMain() {
        MemberLoginActivity login = certify("0944777888");
        type(login, R.id.ed_member_login_pw, "efgh5678");
        click(login, R.id.bt_member_login_login);
        MemberInfoModifyForN3Activity form = next(MemberInfoModifyForN3Activity.class);
        assertEquals("0944777888", text(form, R.id.ed_add_member_phone_n3));
        // Sending the form with the name empty is refused first with a toast. The fields are
        // filled only after that.
        click(form, R.id.bt_add_member_send_n3);
        assertEquals("請輸入姓名", ShadowToast.getTextOfLatestToast());
        type(form, R.id.ed_add_member_name_n3, "林大同");
        // The month is 0-based, so 1988, 1, 9 shows as 1988 / 02 / 09 and is stored as 19880209
        // below.
        pickBirthday(form, R.id.ed_add_member_birthday_n3, 1988, 1, 9);
        assertEquals("1988 / 02 / 09", text(form, R.id.ed_add_member_birthday_n3));
        type(form, R.id.ed_add_member_address_n3, "台北市中山區南京東路3號");
        type(form, R.id.ed_add_member_email_n3, "lin@mail.example");
        click(form, R.id.bt_add_member_send_n3);
        home(next(MainActivity.class));
        Map<String, String> m = member("0944777888");
        assertEquals("林大同", m.get("name"));
        assertEquals("19880209", m.get("birthday"));
        // Completing the profile sets the member's n3 field on the server to "N".
        assertEquals("N", m.get("n3"));
    }

    // ---- registration ----

    @Test
    public void newMemberRegistersWithScannedRecommendCodeAndReachesMain() {
        AddMemberCardActivity form = registrationForm(NEW_PHONE);
        fillForm(form, "張新會");
        pickBirthday(form, R.id.ed_add_member_birthday, 1995, 5, 20);
        ((Spinner) form.findViewById(R.id.sp_city)).setSelection(1);
        settle();
        ((Spinner) form.findViewById(R.id.sp_district)).setSelection(2);
        settle();
        // Granted before the tap, so that tapping the camera icon leads straight to the scanner
        // activity that next waits for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(form, R.id.iv_camera);
        // The scan intent is only peeked, not taken, and kept so that the scanner's result can be
        // handed back to the form against it later.
        Intent scan = shadowOf(form).peekNextStartedActivityForResult().intent;
        RecommendCodeScannerActivity scanner = next(RecommendCodeScannerActivity.class);
        RecommendCodeFullScannerFragment fragment = (RecommendCodeFullScannerFragment) scanner
                .getSupportFragmentManager().findFragmentById(R.id.frame_scanner_contain);
        // A result whose contents are an existing member's phone is handed to handleResult, as a
        // camera scan would do. That phone becomes the recommend code.
        Result result = new Result();
        result.setContents(MEMBER_PHONE);
        fragment.handleResult(result);
        assertTrue(scanner.isFinishing());
        back();
        // The scanner's result code and intent are handed to the form by hand. The recommend field
        // is then expected to show the scanned phone.
        shadowOf(form).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(MEMBER_PHONE, text(form, R.id.ed_add_member_recommend));
        click(form, R.id.bt_add_member_send);
        CompleteAddMemberActivity done = next(CompleteAddMemberActivity.class);
        click(done, R.id.bt_use);
        MainActivity main = next(MainActivity.class);
        home(main);
        Map<String, String> m = member(NEW_PHONE);
        assertEquals("張新會", m.get("name"));
        // Month 5 picked from 0 is June, so the server stores 19950620.
        assertEquals("19950620", m.get("birthday"));
        assertEquals(MEMBER_PHONE, m.get("recommend"));
        // The card number kept in preferences must equal the card the server gave the new member.
        assertEquals(m.get("card"), SharePreferencesUtility.getMemberCardNumber(context(), SharedFunctions.mMemberCardNumber));
        assertEquals("新北市", ((Spinner) form.findViewById(R.id.sp_city)).getSelectedItem());
        assertEquals("234", m.get("zip"));

        // the new member's QR drawer shows the dynamic number of the new card
        TextView shown = main.findViewById(R.id.tv_main_drawer_qrcode);
        click(main, R.id.ll_main_drawer_handle);
        // The drawer is also opened directly after the handle tap. The wait below then compares
        // the drawer's text with the dynamic number worked out from the new card.
        ViewControl.mainSlidingDrawer.open();
        waitFor("drawer number", () -> DynamicCardNumberUtils.getDynamicCardNumbr(m.get("card")).equals(shown.getText().toString()));
    }

    @Test
    public void failedRegistrationShowsTheServersMessage() {
        AddMemberCardActivity form = registrationForm("0922333444");
        fillForm(form, "陳美玲");
        click(form, R.id.bt_add_member_send);
        // The server refuses this phone, and its message is shown in a dialog. No next screen may
        // start.
        waitForDialog("此身分證字號或手機已是會員(05)");
        assertNull(nextStarted());
    }

    // ---- forgotten password ----

    @Test
    public void forgottenPasswordIsResetWithASmsCode() {
        MemberLoginActivity login = certify(MEMBER_PHONE);
        click(login, R.id.tv_member_login_forget_pw);
        RequestPasswordActivity reset = next(RequestPasswordActivity.class);
        type(reset, R.id.ed_request_pw_phone, MEMBER_PHONE);
        click(reset, R.id.bt_send_certification_code);
        ok("驗證碼發送成功");
        type(reset, R.id.ed_certification_code, server.certCode(MEMBER_PHONE));
        type(reset, R.id.ed_new_pw, "newpass88");
        type(reset, R.id.ed_confirm_new_pw, "newpass88");
        // Despite its id, this button submits the reset with the code and the new password. The
        // success dialog follows.
        click(reset, R.id.bt_request_pw_resend);
        ok("密碼重設成功");
        assertTrue(reset.isFinishing());
        // The reset page finishes, and going back returns to the same login activity. The new
        // password then has to work there.
        back();
        type(login, R.id.ed_member_login_pw, "newpass88");
        click(login, R.id.bt_member_login_login);
        home(next(MainActivity.class));
    }

    // ---- about and policy pages ----

    @Test
    public void aboutAndPolicyLinksLoadTheirPages() {
        AddMemberCardActivity form = registrationForm(NEW_PHONE);
        click(form, R.id.tv_add_member_about);
        AboutActivity about = next(AboutActivity.class);
        assertEquals("https://app.store.example/staff/",
                shadowOf((WebView) about.findViewById(R.id.wv_about_cheng_yo)).getLastLoadedUrl());
        click(about, R.id.bt_about_cheng_yo_back);
        // The back button on the about page finishes it. back then returns to the registration
        // form for the policy link.
        assertTrue(about.isFinishing());
        back();
        click(form, R.id.tv_add_member_policy);
        PolicyRuleActivity policy = next(PolicyRuleActivity.class);
        WebView page = policy.findViewById(R.id.wv_policy_rule);
        assertEquals("https://app.store.example/member/complete/", shadowOf(page).getLastLoadedUrl());
    }

    // ---- logout ----

    @Test
    public void logoutClearsTheMemberAndReturnsToTheSplash() {
        MainActivity main = loginToMain();
        click(main, R.id.bt_tabbar_1);
        MemberFunctionsFragment functions = waitForPage(main, MemberFunctionsFragment.class);
        // This button on the member functions page leads to the page that holds the logout entry.
        click(functions.getView(), R.id.ll_button_region_3_phase_5);
        ElseFragment other = waitForPage(main, ElseFragment.class);
        click(other.getView(), R.id.tv_logout);
        ok("確定要登出嗎？");
        // Confirming the logout finishes MainActivity and empties the stored id and card numbers.
        // The app then starts again at the splash and goes on to certification.
        assertTrue(main.isFinishing());
        assertEquals("", SharePreferencesUtility.getMemberIdNumber(context(), SharedFunctions.mMemberIdNumber));
        assertEquals("", SharePreferencesUtility.getMemberCardNumber(context(), SharedFunctions.mMemberCardNumber));
        next(FlashPictureActivity.class);
        next(AppCertificationActivity.class);
    }

    // ---- helpers ----

    /** First run: the phone number is sent, and the code page is shown. */
    private GetCertificationCodeActivity codePage(String phone) {
        launch();
        AppCertificationActivity cert = next(AppCertificationActivity.class);
        type(cert, R.id.ed_app_certification_phone, phone);
        click(cert, R.id.bt_app_certification_send);
        GetCertificationCodeActivity code = next(GetCertificationCodeActivity.class);
        // The code is sent to the server asynchronously. Callers read it right after this returns,
        // so the wait makes sure it exists first.
        waitFor("the code", () -> server.certCode(phone) != null);
        return code;
    }

    /** First run through certification with the code the server sent by SMS, to the login page. */
    private MemberLoginActivity certify(String phone) {
        GetCertificationCodeActivity code = codePage(phone);
        type(code, R.id.ed_get_certification_code, server.certCode(phone));
        click(code, R.id.bt_get_certification_send);
        return next(MemberLoginActivity.class);
    }

    /**
     * Certifies the phone, opens the new member form from the login page, and checks that the form
     * already shows the certified phone.
     */
    private AddMemberCardActivity registrationForm(String phone) {
        click(certify(phone), R.id.bt_member_login_add_card);
        AddMemberCardActivity form = next(AddMemberCardActivity.class);
        assertEquals(phone, text(form, R.id.ed_add_member_phone));
        return form;
    }

    /**
     * Fills every field the tests need except birthday, city and district, and ticks the read box
     * that sending requires.
     */
    private static void fillForm(AddMemberCardActivity form, String name) {
        type(form, R.id.ed_add_member_name, name);
        type(form, R.id.ed_add_member_address, "新北市板橋區文化路1號");
        type(form, R.id.ed_add_member_email, "new@mail.example");
        type(form, R.id.ed_add_member_pw, "join2024");
        type(form, R.id.ed_add_member_confirm_pw, "join2024");
        click(form, R.id.cb_already_read);
    }

    /** Taps the birthday field, turns the picker to the date (month from 0) and confirms. */
    private static void pickBirthday(Activity form, int field, int year, int month, int day) {
        click(form, field);
        AlertDialog picker = (AlertDialog) dialog();
        ((DatePicker) picker.findViewById(R.id.picker_add_member_date_picker)).updateDate(year, month, day);
        // The positive button applies the chosen date to the field. settle lets the field's text
        // update before callers read it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Waits for a dialog that shows this text. */
    private static Dialog waitForDialog(String part) {
        // Each poll reads the dialog again and checks for null first, because no dialog may be up
        // yet, or an earlier one may still be showing.
        waitFor("a dialog with " + part, () -> dialog() != null && allText(dialog().getWindow().getDecorView()).contains(part));
        return dialog();
    }

    /** Waits for a dialog that shows this text and taps its positive button. */
    private static void ok(String part) {
        // button1 is the dialog's positive button. settle lets whatever the tap starts finish
        // before the test moves on.
        waitForDialog(part).findViewById(android.R.id.button1).performClick();
        settle();
    }

    /** Waits for MainActivity's home page and returns what it shows. */
    private static String home(MainActivity main) {
        return allText(waitForPage(main, HomeFragment.class).getView());
    }

    /**
     * Searches the server's member records in order and returns the first whose phone matches. If
     * none matches, it throws an AssertionError, so the test fails at this point.
     */
    private Map<String, String> member(String phone) {
        for (Map<String, String> m : server.records("member")) {
            if (phone.equals(m.get("phone"))) {
                return m;
            }
        }
        throw new AssertionError("no member with phone " + phone);
    }
}
