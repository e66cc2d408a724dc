/*
 * Drives the receipts, receipt scanning, invoice pages, member-info editing, e-invoice carrier,
 * licence plate and membership deletion screens under Robolectric against a stub server. Each test
 * logs in, reaches its page through the tab bar or the home list, acts as a user would, then
 * checks both the screen and the server's stored records. The helpers work out receipt periods the
 * way the page titles them, lay views out at a fixed size so lists and spinners draw their rows,
 * and wait out the tab bar's one-second lock. The error tests queue a server failure or drop the
 * network first, then check the message shown and that no loading dialog is left open.
 */
package com.dorsazo.app;

import static com.dorsazo.app.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorsazo.app.Activity.MainActivity;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.PageFragmentDeleteMemberApply.DeleteMemberApplyFragment;
import com.dorsazo.app.PageFragmentEInvoiceCarrierSetting.EInvoiceCarrierSettingFragment;
import com.dorsazo.app.PageFragmentElse.ElseFragment;
import com.dorsazo.app.PageFragmentInvoiceCheck.InvoiceCheckFragment;
import com.dorsazo.app.PageFragmentInvoiceReturn.InvoiceReturnFragment;
import com.dorsazo.app.PageFragmentLicensePlateSetting.LicensePlateSettingFragment;
import com.dorsazo.app.PageFragmentMemberProfile.MemberProfileFragment;
import com.dorsazo.app.PageFragmentModifyMemberInfo.ModifyMemberInfoFragment;
import com.dorsazo.app.PageFragmentReceiptDetail.ReceiptDetailFragment;
import com.dorsazo.app.PageFragmentReceiptDetail.ReceiptDetailItemFragment;
import com.dorsazo.app.ScannerUtils.EInvoiceCarrierSettingFullScannerFragment;
import com.dorsazo.app.ScannerUtils.EInvoiceCarrierSettingScannerActivity;
import com.dorsazo.app.ScannerUtils.FullScannerFragment;
import com.dorsazo.app.ScannerUtils.ScannerActivity;
import com.dorsazo.app.TabFragment.HomeFragment;
import com.dorsazo.app.TabFragment.MemberBarcodeFragment;
import com.dorsazo.app.TabFragment.MemberFunctionsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zbar.Result;
import stub.StubServer;

/** Receipts, receipt scan, invoice pages, member info, e-invoice carrier, licence plate, membership deletion. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsAndSettingsTest {

    /**
     * The server for this test; records gives the stored rows by table and failNext queues an
     * error for a request code.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = server();
        // The camera permission is granted up front so the pages that scan open without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    // ---- helpers ----

    private Map<String, String> record(String table, String key, String value) {
        // The first record of the table whose field matches; the test fails with
        // NoSuchElementException when none does.
        return server.records(table).stream().filter(m -> m.get(key).equals(value)).findFirst().get();
    }

    private Map<String, String> member() {
        return record("member", "card", MEMBER_CARD);
    }

    /** The period title the receipt page shows for a date, e.g. "115 年 11 - 12 月". */
    private static String period(LocalDate d) {
        // Rounds the month down to the odd first month of its pair: month 4 gives (5 / 2) * 2 - 1
        // = 3, month 12 gives 11; the year shown is the year minus 1911.
        int first = (d.getMonthValue() + 1) / 2 * 2 - 1;
        return String.format("%d 年 %02d - %02d 月", d.getYear() - 1911, first, first + 1);
    }

    /** The invoice numbers the stand-in holds for the member in the period of that date. */
    private List<String> receiptsOf(LocalDate d) {
        String p = period(d);
        List<String> out = new ArrayList<>();
        for (Map<String, String> r : server.records("receipt")) {
            int ym = Integer.parseInt(r.get("date").substring(0, 6));
            // Characters 6 and 7 of the title are the first month, which holds only for a
            // three-digit ROC year; a receipt belongs when its year and month equal that month or
            // the next.
            int start = d.getYear() * 100 + Integer.parseInt(p.substring(6, 8));
            if (r.get("card").equals(MEMBER_CARD) && (ym == start || ym == start + 1)) {
                out.add(r.get("no"));
            }
        }
        return out;
    }

    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Rows whose adapter item is null are left out, so counts cover receipt rows only.
            if (lv.getAdapter().getItem(i) != null) {
                out.add(allText(lv.getAdapter().getView(i, null, lv)));
            }
        }
        return out;
    }

    private static void layout(View v) {
        // Views are not laid out by themselves here; measuring at 1080 by 6000 and laying out
        // gives a list room to draw its rows and a spinner its selection.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 6000);
        settle();
    }

    /** Taps a tab or the card button once the tab bar's one-second lock from the last tap is over. */
    private static void tab(MainActivity main, int id) {
        // Runs 1.1 s of the main clock so the tab bar accepts the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        click(main, id);
    }

    private static void ok() {
        // button1 is the positive button of the standard dialog.
        dialog().findViewById(android.R.id.button1).performClick();
        settle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Member functions tab -> receipts tile (the camera permission is granted). */
    private static ReceiptDetailFragment receipts(MainActivity main) {
        tab(main, R.id.bt_tabbar_1);
        // The receipts tile of the member-functions tab.
        click(waitForPage(main, MemberFunctionsFragment.class).getView(), R.id.lo_button_region_1_phase_1);
        return waitForPage(main, ReceiptDetailFragment.class);
    }

    private static ListView receiptList(MainActivity main, int count) {
        ListView lv = waitForPage(main, ReceiptDetailFragment.class).getView().findViewById(R.id.lv_receipt_detail);
        // Each poll lays the list out again so rows added by a later batch are drawn before they
        // are counted.
        waitFor(count + " receipts", () -> {
            if (lv.getAdapter() != null) {
                layout(lv);
            }
            return lv.getAdapter() != null && rows(lv).size() == count;
        });
        return lv;
    }

    private static ReceiptDetailItemFragment openReceipt(MainActivity main, ListView lv, String no) {
        List<String> shown = rows(lv);
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).contains(no)) {
                // Position and id are both the row index.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                return waitForPage(main, ReceiptDetailItemFragment.class);
            }
        }
        throw new AssertionError("no receipt " + no + " in " + shown);
    }

    private static int background(View root, int id) {
        // The resource id the view's background was created from, used to tell rating icons apart.
        return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
    }

    // ---- receipts ----

    @Test
    public void receiptsOfAPeriodPageOnOpenWithDetailsAndTakeARating() {
        MainActivity main = loginToMain();
        View v = receipts(main).getView();
        LocalDate today = LocalDate.now();
        // The page opens on the current period.
        assertEquals(period(today), text(v, R.id.tv_receipt_detail_choose_month));
        List<String> current = receiptsOf(today);
        // More than ten receipts are needed so the list must fetch a second batch.
        assertTrue(current.size() > 10);
        // the first batch holds ten; scrolling to its end fetches the rest (T5596 counts)
        ListView lv = receiptList(main, current.size());
        String shown = String.join("\n", rows(lv));
        current.forEach(no -> assertTrue(no, shown.contains(no)));
        // The first row ends with the amount and then the invoice number.
        assertTrue(rows(lv).get(0), rows(lv).get(0).endsWith("$3,200\nAB10000001"));
        // The forward button moves to the pair of months before, so the title shows the date two
        // months back.
        click(v, R.id.bt_receipt_detail_forward_period);
        LocalDate before = today.minusMonths(2);
        assertEquals(period(before), text(v, R.id.tv_receipt_detail_choose_month));
        int earlier = receiptsOf(before).size();
        // A period without receipts shows the empty panel instead of a list.
        if (earlier == 0) {
            waitFor("empty panel", () -> v.findViewById(R.id.ll_receipt_detail_none).isShown());
        } else {
            receiptList(main, earlier);
        }
        click(v, R.id.bt_receipt_detail_backward_period);
        assertEquals(period(today), text(v, R.id.tv_receipt_detail_choose_month));
        // Going back reloads the current period with all its receipts.
        ListView again = receiptList(main, current.size());

        View d = openReceipt(main, again, "AB10000001").getView();
        settle();
        assertEquals(period(today), text(d, R.id.tv_receipt_detail_item_period));
        assertEquals("AB10000001", text(d, R.id.tv_receipt_detail_item_invoice_number));
        // The carrier line shows the carrier type with the member's carrier code in parentheses.
        assertEquals("手機條碼(/ABC1234)", text(d, R.id.tv_receipt_detail_item_einvoice_carrier_name));
        ListView items = d.findViewById(R.id.lv_receipt_detail_item);
        assertTrue(rows(items).toString(), rows(items).containsAll(java.util.Arrays.asList("保濕精華\n3,200", "總計\n3,200", "信用卡\n3,200")));
        String footer = allText(items.getAdapter().getView(items.getAdapter().getCount() - 1, null, items));
        // The footer is matched with (?s) so .* can run across newlines; 3,200 spent gives 32
        // points, one point per 100.
        assertTrue(footer, footer.matches("(?s)獲得點數：\n32 點\n折抵點數：\n0 點\n消費前點數：\n1,468 點\n目前點數：\n1,500 點\n車牌號碼：\nABC-1234\n.*"));
        assertEquals(R.drawable.icon_favorite_unselected, background(d, R.id.bt_receipt_detail_item_sd_4));
        // Tapping the fourth rating button stores a rating of 4 for this receipt on the server.
        click(d, R.id.bt_receipt_detail_item_sd_4);
        assertTrue(dialogText().contains("感謝您的評分"));
        assertEquals("4", record("receipt", "no", "AB10000001").get("sat"));
        click(dialog().getWindow().getDecorView(), R.id.tv_alertdialog_customview_havetitle_pos_btn);
        main.onBackPressed();
        View d2 = openReceipt(main, receiptList(main, current.size()), "AB10000001").getView();
        settle();
        // Reopened, the receipt shows ratings up to 4 as selected and the fifth as unselected.
        assertEquals(R.drawable.icon_favorite_selected_pink, background(d2, R.id.bt_receipt_detail_item_sd_4));
        assertEquals(R.drawable.icon_favorite_unselected, background(d2, R.id.bt_receipt_detail_item_sd_5));
    }

    // ---- paper receipt scan ----

    @Test
    public void scannedPaperReceiptGivesPointsAndJoinsTheList() {
        MainActivity main = loginToMain();
        int count = receiptsOf(LocalDate.now()).size();
        // The update button starts the scanner activity, which is then built by hand from the
        // started intent.
        click(receipts(main).getView(), R.id.bt_receipt_detail_update);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, started).setup().get();
        FullScannerFragment fragment = (FullScannerFragment) scanner.getSupportFragmentManager()
                .findFragmentById(R.id.frame_scanner_contain);
        LocalDate d = LocalDate.now();
        Result scan = new Result();
        // invoice number, date (ROC year), random code, sales and total amount (hex 1200), ...
        scan.setContents(String.format("CD12345678%03d%02d%02d4321", d.getYear() - 1911, d.getMonthValue(), d.getDayOfMonth())
                + "00000000000004B00000000012345678ABCDEFGHIJKLMNOPQRSTUVWX");
        fragment.handleResult(scan);
        waitFor("scan result", () -> dialog() != null && allText(dialog().getWindow().getDecorView()).contains("發票號碼"));
        String shown = allText(dialog().getWindow().getDecorView());
        // A total of 1200 gives 12 points, one point per 100.
        assertTrue(shown, shown.startsWith("掃描完成\n發票號碼 : CD12345678\n\n發票補登成功\n\n(本次獲得 12 點 點數)"));
        assertEquals("12", record("receipt", "no", "CD12345678").get("gain"));
        ok();
        // Pressing OK on the result closes the scanner.
        assertTrue(scanner.isFinishing());
        // The left button reloads the list, which must now hold one more receipt, the scanned one
        // last.
        click(waitForPage(main, ReceiptDetailFragment.class).getView(), R.id.bt_left);
        ListView lv = receiptList(main, count + 1);
        assertTrue(rows(lv).toString(), rows(lv).get(count).contains("CD12345678"));
    }

    // ---- invoice return and invoice check pages ----

    @Test
    public void invoiceReturnAndInvoiceCheckPagesLoadTheirAddresses() {
        MainActivity main = loginToMain();
        click(receipts(main).getView(), R.id.bt_right);
        InvoiceReturnFragment ret = waitForPage(main, InvoiceReturnFragment.class);
        WebView web = ret.getView().findViewById(R.id.wv_invoice_return);
        // The invoice return address carries the member card number as T0200.
        assertEquals("https://app.store.example/invoice/return/?T0200=" + MEMBER_CARD, shadowOf(web).getLastLoadedUrl());
        // A loading dialog stays up until the page reports it has finished loading.
        assertNotNull(dialog());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertNull(dialog());
        tab(main, R.id.bt_tabbar_3);
        waitForPage(main, HomeFragment.class);
        tapNews(main, "GO_TO_INVOICE_CHECK");
        InvoiceCheckFragment check = waitForPage(main, InvoiceCheckFragment.class);
        WebView web2 = check.getView().findViewById(R.id.wv_invoice_check);
        assertEquals("https://app.store.example/invoice/check/", shadowOf(web2).getLastLoadedUrl());
    }

    @Test
    public void invoiceReturnPageThatLoadsNothingClosesItsLoadingDialog() {
        MainActivity main = loginToMain();
        // The cached value is emptied and the next 920171 request is set to fail, so this page
        // ends with the server's error.
        AppData.app38 = "";
        server.failNext("920171", "99", "系統忙碌中");
        click(receipts(main).getView(), R.id.bt_right);
        waitForPage(main, InvoiceReturnFragment.class);
        waitFor("error dialog", () -> dialog() != null && allText(dialog().getWindow().getDecorView()).contains("系統忙碌中"));
        // No progress dialog may still be showing once the error is up.
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing()).count());
        ok();

        ReceiptDetailFragment list = receipts(main);
        // With no active network, the button shows the not-connected message instead of opening
        // the page.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(list.getView(), R.id.bt_right);
        assertTrue(dialogText().contains(main.getString(R.string.dialog_not_connect_network_msg)));
        ok();
        waitForPage(main, ReceiptDetailFragment.class);
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing()).count());
    }

    // ---- member info ----

    private static ModifyMemberInfoFragment memberInfo(MainActivity main) {
        tab(main, R.id.bt_tabbar_3);
        waitForPage(main, HomeFragment.class);
        tapNews(main, "GO_TO_MEMBER_PROFILE");
        android.widget.GridView grid = waitForPage(main, MemberProfileFragment.class).getView().findViewById(R.id.gv_member_profile_functions);
        waitFor("grid", () -> grid.getAdapter() != null);
        // The first grid entry opens the member-info page; the spinners are laid out so their
        // selection is drawn.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ModifyMemberInfoFragment page = waitForPage(main, ModifyMemberInfoFragment.class);
        layout(page.getView().findViewById(R.id.sp_city));
        layout(page.getView().findViewById(R.id.sp_district));
        return page;
    }

    /** City, district and zip code shown on the member-info page. */
    private static String address(View v) {
        // Reads the city and district spinners and the zip field, joined by slashes.
        return ((Spinner) v.findViewById(R.id.sp_city)).getSelectedItem() + "/"
                + ((Spinner) v.findViewById(R.id.sp_district)).getSelectedItem() + "/" + text(v, R.id.ed_modify_member_info_zip_code);
    }

    private static void choose(Spinner sp, String name) {
        for (int i = 0; i < sp.getAdapter().getCount(); i++) {
            if (sp.getAdapter().getItem(i).equals(name)) {
                // Laying the spinner out after setSelection lets it report the selection change,
                // so the district list and zip code follow the city.
                sp.setSelection(i);
                layout(sp);
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void memberInfoChangesAreSavedAndShownAfterTheNewLogin() {
        MainActivity main = loginToMain();
        View v = memberInfo(main).getView();
        assertEquals("台北市/信義區/110", address(v));
        assertEquals("ming@mail.example", text(v, R.id.ed_modify_member_info_email));
        // the recommender, once set, is locked
        assertFalse(v.findViewById(R.id.ed_modify_member_info_recommend).isFocusable());
        choose(v.findViewById(R.id.sp_city), "新北市");
        choose(v.findViewById(R.id.sp_district), "永和區");
        // The space typed in the address is not kept; the saved address has none.
        type(v, R.id.ed_modify_member_info_address, "永和路 一段1號");
        type(v, R.id.ed_modify_member_info_email, "ming@new.example");
        click(v, R.id.bt_modify_member_subscription_no);
        click(v, R.id.bt_add_member_marriage_Y);
        type(v, R.id.ed_modify_member_info_old_pw, MEMBER_PW);
        type(v, R.id.ed_modify_member_info_new_pw, "abcd5678");
        // A confirmation differing from the new password is refused with a toast before anything
        // is sent.
        type(v, R.id.ed_modify_member_info_confirm_new_pw, "abcd5678x");
        click(v, R.id.bt_modify_member_info_send);
        assertEquals(main.getString(R.string.modify_member_info_new_pw_n_confirm_not_the_same_msg), toast());
        type(v, R.id.ed_modify_member_info_confirm_new_pw, "abcd5678");
        click(v, R.id.bt_modify_member_info_send);
        waitFor("saved", () -> main.getString(R.string.modify_member_info_success_msg).equals(toast()));
        waitForPage(main, MemberProfileFragment.class);
        Map<String, String> m = member();
        // The subscription "no" button is stored as 9, and the zip 234 comes from the chosen
        // district.
        assertEquals("abcd5678|234|永和路一段1號|ming@new.example|9|Y", String.join("|",
                m.get("pw"), m.get("zip"), m.get("address"), m.get("email"), m.get("subscription"), m.get("marriage")));
        View again = memberInfo(main).getView();
        assertEquals("新北市/永和區/234", address(again));
        assertEquals("永和路一段1號", text(again, R.id.ed_modify_member_info_address));
        assertEquals("ming@new.example", text(again, R.id.ed_modify_member_info_email));
        // Reopened after saving, the page shows the new address and the same button choices
        // selected.
        assertTrue(again.findViewById(R.id.bt_add_member_marriage_Y).isSelected());
        assertTrue(again.findViewById(R.id.bt_modify_member_subscription_no).isSelected());
    }

    // ---- e-invoice carrier ----

    private static MemberBarcodeFragment card(MainActivity main) {
        // The card button is also locked by the tab bar's one-second wait.
        tab(main, R.id.bt_member_card);
        return waitForPage(main, MemberBarcodeFragment.class);
    }

    @Test
    public void eInvoiceCarrierIsScannedSavedAndCleared() {
        MainActivity main = loginToMain();
        View c = card(main).getView();
        assertEquals("手機條碼載具：/ABC1234", text(c, R.id.tv_einvoice_carrier));
        click(c, R.id.tv_einvoice_carrier);
        View v = waitForPage(main, EInvoiceCarrierSettingFragment.class).getView();
        assertEquals("/ABC1234", text(v, R.id.ed_modify_member_info_einvoice_carrier));
        click(v, R.id.bt_modify_member_info_scan);
        // The scanner is started for a result; its reply is delivered back to the main activity by
        // hand.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        EInvoiceCarrierSettingScannerActivity sc = Robolectric.buildActivity(EInvoiceCarrierSettingScannerActivity.class, started).setup().get();
        Result r = new Result();
        r.setContents("/XYZ7890");
        ((EInvoiceCarrierSettingFullScannerFragment) sc.getSupportFragmentManager().getFragments().get(0)).handleResult(r);
        assertTrue(sc.isFinishing());
        // Passes the scanner's result code and intent to the main activity as its result.
        shadowOf(main).receiveResult(started, shadowOf(sc).getResultCode(), shadowOf(sc).getResultIntent());
        settle();
        assertEquals("/XYZ7890", text(v, R.id.ed_modify_member_info_einvoice_carrier));
        click(v, R.id.bt_modify_member_info_send);
        // Sending saves the scanned carrier on the server and returns to the card page.
        waitFor("saved", () -> "/XYZ7890".equals(member().get("carrier")));
        View c2 = waitForPage(main, MemberBarcodeFragment.class).getView();
        assertEquals("手機條碼載具：/XYZ7890", text(c2, R.id.tv_einvoice_carrier));
        click(c2, R.id.tv_einvoice_carrier);
        View v2 = waitForPage(main, EInvoiceCarrierSettingFragment.class).getView();
        // Clearing asks for confirmation; after OK the carrier is empty and the card page offers
        // to bind one.
        click(v2, R.id.bt_modify_member_info_clear);
        ok();
        View c3 = waitForPage(main, MemberBarcodeFragment.class).getView();
        assertEquals("", member().get("carrier"));
        assertEquals("綁定手機條碼載具", text(c3, R.id.tv_einvoice_carrier));
    }

    // ---- licence plate ----

    @Test
    public void licencePlateOfUpToSevenCharactersIsSavedAndCleared() {
        MainActivity main = loginToMain();
        click(card(main).getView(), R.id.tv_car_no);
        View v = waitForPage(main, LicensePlateSettingFragment.class).getView();
        assertEquals("ABC-1234", text(v, R.id.ed_modify_member_info_car_no));
        // Eight characters are refused with a toast; seven are accepted.
        type(v, R.id.ed_modify_member_info_car_no, "XYZ78901");
        click(v, R.id.bt_modify_member_info_send);
        assertEquals(main.getString(R.string.modify_member_info_car_no_error_msg), toast());
        type(v, R.id.ed_modify_member_info_car_no, "XYZ7890");
        click(v, R.id.bt_modify_member_info_send);
        waitFor("saved", () -> "XYZ7890".equals(member().get("carNo")));
        View c = waitForPage(main, MemberBarcodeFragment.class).getView();
        assertEquals("綁定車號：XYZ7890", text(c, R.id.tv_car_no));
        click(c, R.id.tv_car_no);
        click(waitForPage(main, LicensePlateSettingFragment.class).getView(), R.id.bt_modify_member_info_clear);
        assertTrue(dialogText().contains("確定要清除車號嗎？"));
        ok();
        View c2 = waitForPage(main, MemberBarcodeFragment.class).getView();
        // Cleared, the plate is stored empty and the card page offers to bind one.
        assertEquals("", member().get("carNo"));
        assertEquals("綁定車號", text(c2, R.id.tv_car_no));
    }

    // ---- membership deletion ----

    private static DeleteMemberApplyFragment deletePage(MainActivity main) {
        tab(main, R.id.bt_tabbar_1);
        // The member-functions tile that leads to the page holding the deletion entry.
        click(waitForPage(main, MemberFunctionsFragment.class).getView(), R.id.ll_button_region_3_phase_5);
        click(waitForPage(main, ElseFragment.class).getView(), R.id.tv_delete_member_apply);
        return waitForPage(main, DeleteMemberApplyFragment.class);
    }

    @Test
    public void membershipDeletionAfterReadingTheTermsToTheEnd() {
        MainActivity main = loginToMain();
        View v = deletePage(main).getView();
        WebView terms = v.findViewById(R.id.wv_delete_member_apply);
        assertEquals("https://app.store.example/member/delete/terms/", shadowOf(terms).getLastLoadedUrl());
        // Ticking before the terms are scrolled to their end is refused with a dialog and leaves
        // the box unticked.
        click(v, R.id.cb_already_read);
        assertTrue(dialogText().contains(main.getString(R.string.send_delete_member_apply_already_read_not_correct)));
        ok();
        assertFalse(((android.widget.CheckBox) v.findViewById(R.id.cb_already_read)).isChecked());
        // Scrolling the terms down lets the box be ticked.
        terms.scrollTo(0, 400);
        click(v, R.id.cb_already_read);
        assertTrue(((android.widget.CheckBox) v.findViewById(R.id.cb_already_read)).isChecked());
        click(v, R.id.bt_send);
        waitFor("applied", () -> main.getString(R.string.text_success_delete_member_apply).equals(toast()));
        // A sent application sets the member's deletion status to 1.
        assertEquals("1", member().get("deleteStatus"));
        waitForPage(main, ElseFragment.class);
        View again = deletePage(main).getView();
        assertEquals(main.getString(R.string.text_already_delete_member_apply), text(again, R.id.bt_send));
        // Once applied, the send button shows the already-applied text and is disabled.
        assertFalse(again.findViewById(R.id.bt_send).isEnabled());
    }

    // ---- error paths ----

    @Test
    public void memberInfoRefusesABadEmailAndAWrongOldPassword() {
        MainActivity main = loginToMain();
        View v = memberInfo(main).getView();
        // An email without @ is refused with a toast and nothing is sent.
        type(v, R.id.ed_modify_member_info_email, "ming.example");
        click(v, R.id.bt_modify_member_info_send);
        assertEquals(main.getString(R.string.send_add_member_email_not_correct), toast());
        settle();
        assertEquals("ming@mail.example", member().get("email"));
        type(v, R.id.ed_modify_member_info_email, "ming@new.example");
        // A wrong old password is sent to the server, which refuses it; nothing the member typed
        // is saved.
        type(v, R.id.ed_modify_member_info_old_pw, "wrong999");
        type(v, R.id.ed_modify_member_info_new_pw, "abcd5678");
        type(v, R.id.ed_modify_member_info_confirm_new_pw, "abcd5678");
        click(v, R.id.bt_modify_member_info_send);
        assertEquals("發生錯誤\n密碼錯誤(01)\n確定", dialogText());
        ok();
        waitForPage(main, MemberProfileFragment.class);
        assertEquals(MEMBER_PW + "|ming@mail.example", member().get("pw") + "|" + member().get("email"));
    }

    @Test
    public void carrierPageRefusesABadCarrierFormat() {
        MainActivity main = loginToMain();
        click(card(main).getView(), R.id.tv_einvoice_carrier);
        View v = waitForPage(main, EInvoiceCarrierSettingFragment.class).getView();
        // A lowercase carrier code is refused with a toast, the stored carrier stays as it was and
        // the same page stays shown.
        type(v, R.id.ed_modify_member_info_einvoice_carrier, "/abc1234");
        click(v, R.id.bt_modify_member_info_send);
        assertEquals(main.getString(R.string.modify_member_info_einvoice_carrier_error_msg), toast());
        settle();
        assertEquals("/ABC1234", member().get("carrier"));
        assertSame(page(main).getView(), v);
    }

    @Test
    public void failedDeletionRequestClosesTheLoadingDialog() {
        MainActivity main = loginToMain();
        View v = deletePage(main).getView();
        ((WebView) v.findViewById(R.id.wv_delete_member_apply)).scrollTo(0, 400);
        click(v, R.id.cb_already_read);
        // The deletion request fails with the server's message; afterwards no loading dialog is
        // left, the page is left and the status stays 0.
        server.failNext("390001", "99", "系統忙碌中");
        click(v, R.id.bt_send);
        waitFor("error dialog", () -> dialog() != null && allText(dialog().getWindow().getDecorView()).contains("系統忙碌中"));
        ok();
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing()).count());
        waitForPage(main, ElseFragment.class);
        assertEquals("0", member().get("deleteStatus"));
    }
}
