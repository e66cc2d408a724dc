/*
 * Shows the member's stored profile and e-invoice carrier in a form, lets the member edit a few
 * fields or scan a carrier code, and submits the changes with ModifyMemberInfoAsync. A submit
 * detaches the action buttons, then waits for broadcasts. An API_RESPONSE_CODE_SUCCESS with code
 * "00" starts a MemberLoginAsync using either the new password or the stored one. A later
 * LOGIN_STATUS or API_RESPONSE_CODE_FAILED broadcast gives the buttons back, and a "00" after a
 * submit closes the page. The receivers, the handler and the dialogs share the view fields,
 * newOriginPw and modifySubmitted, and they stay live only between onResume and onStop.
 */
package com.dorsazo.app.PageFragmentEInvoiceCarrierSetting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dorsazo.app.BaseView.BaseDatePicker;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CalendarData;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.MemberLoginAsync;
import com.dorsazo.app.PostAsync.ModifyMemberInfoAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.ScannerUtils.EInvoiceCarrierSettingScannerActivity;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

/**
 * Every view and context reference this fragment holds is dropped in onDestroy, so most methods
 * begin with null checks and return quietly once a reference is gone.
 */
public class EInvoiceCarrierSettingFragment extends BaseFragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; any listener, dialog or receiver callback that fires later
        // finds these fields null and returns through its guard instead of touching a dead view.
        mContext = null;                                                    // clear
        mActivity = null;                                                   // clear
        ed_username = null;                                                 // clear
        ed_birthday = null;                                                 // clear
        ed_phoneNumber = null;                                              // clear
        ed_zipcode = null;                                                  // clear
        ed_address = null;                                                  // clear
        ed_email = null;                                                    // clear
        ed_old_pw = null;                                                   // clear
        ed_new_pw = null;                                                   // clear
        ed_confirm_new_pw = null;                                           // clear
        ed_recommend_phoneNumber = null;                                    // clear
        ed_modify_member_info_idnumber = null;                              // clear
        ed_car_no = null;                                                   // clear
        ed_einvoice_carrier = null;                                         // clear

        ll_recommend_phoneNumber = null;                                    // clear

        bt_gender_male = null;                                              // clear
        bt_gender_female = null;                                            // clear
        bt_subscription_yes = null;                                         // clear
        bt_subscription_no = null;                                          // clear
        bt_send = null;                                                     // clear
        bt_reset = null;                                                    // clear
        bt_scan = null;                                                     // clear
        bt_clear = null;                                                    // clear

        sw_subscription_string = null;                                      // clear
        sendBirthday = null;                                                // clear
        newOriginPw = null;                                                 // clear
    }

    /**
     * All thirteen are bound in onCreateView. Name, birthday, phone and ID number are filled from
     * preferences but never read back when sending; the others feed sendModifyMemberData.
     */
    private EditText ed_username, ed_birthday, ed_phoneNumber, ed_zipcode, ed_address, ed_email, ed_old_pw, ed_new_pw,
            ed_confirm_new_pw, ed_recommend_phoneNumber, ed_modify_member_info_idnumber, ed_car_no, ed_einvoice_carrier;
    /**
     * The gender buttons only display the stored value, yes and no act as a pair, and send, scan
     * and clear are detached while a request is in flight.
     */
    private Button bt_gender_male, bt_gender_female, bt_subscription_yes, bt_subscription_no,
            bt_send, bt_reset, bt_scan, bt_clear;
    private Context mContext;
    private Activity mActivity;
    private LinearLayout ll_recommend_phoneNumber;
    /**
     * Set only by tapping a subscription button, so it stays null until one is tapped and is
     * passed to ModifyMemberInfoAsync as it is.
     */
    private String sw_subscription_string;
    /**
     * Written by the date picker's positive button in month, day, year digit order, for example
     * "05071990".
     */
    private String sendBirthday;
    /**
     * Holds the new password after a matching change so apiResponseCodeSuccess logs in with it;
     * when null or empty that receiver falls back to the stored login password.
     */
    private String newOriginPw;

    /**
     * Set to true right after a ModifyMemberInfoAsync starts; reloginResponse shows the success
     * toast and pops the page only when it is true.
     */
    public boolean modifySubmitted = false;

    /**
     * Pairs each registration in onResume with one unregistration in onStop, so neither receiver
     * is registered twice or unregistered when absent.
     */
    private boolean receiversRegistered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the container's layout parameters are not applied; the
        // fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_einvoice_carrier_setting, null);

        ed_username = view.findViewById(R.id.ed_modify_member_info_name);
        ed_birthday = view.findViewById(R.id.ed_modify_member_info_birthday);
        ed_phoneNumber = view.findViewById(R.id.ed_modify_member_info_phone);
        ed_modify_member_info_idnumber = view.findViewById(R.id.ed_modify_member_info_idnumber);
        ed_zipcode = view.findViewById(R.id.ed_modify_member_info_zip_code);
        ed_address = view.findViewById(R.id.ed_modify_member_info_address);
        ed_email = view.findViewById(R.id.ed_modify_member_info_email);
        ed_old_pw = view.findViewById(R.id.ed_modify_member_info_old_pw);
        ed_new_pw = view.findViewById(R.id.ed_modify_member_info_new_pw);
        ed_confirm_new_pw = view.findViewById(R.id.ed_modify_member_info_confirm_new_pw);
        ed_recommend_phoneNumber = view.findViewById(R.id.ed_modify_member_info_recommend);
        ed_car_no = view.findViewById(R.id.ed_modify_member_info_car_no);
        ed_einvoice_carrier = view.findViewById(R.id.ed_modify_member_info_einvoice_carrier);

        ll_recommend_phoneNumber = view.findViewById(R.id.ll_modify_member_info_recommend);

        bt_gender_female = view.findViewById(R.id.bt_modify_member_gender_female);
        bt_gender_male = view.findViewById(R.id.bt_modify_member_gender_male);
        bt_subscription_yes = view.findViewById(R.id.bt_modify_member_subscription_yes);
        bt_subscription_no = view.findViewById(R.id.bt_modify_member_subscription_no);
        bt_send = view.findViewById(R.id.bt_modify_member_info_send);
        bt_reset = view.findViewById(R.id.bt_modify_member_info_reset);
        bt_scan = view.findViewById(R.id.bt_modify_member_info_scan);
        bt_clear = view.findViewById(R.id.bt_modify_member_info_clear);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the references only when empty; onResume repeats the same check because onDestroy
        // clears them.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        // Sets the shared page title through ViewControl before the form is filled.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_einvoice_carrier_setting));
        setViews();
    }

    private void setViews() {

        if (mContext == null) return;

        // Each value is read through SharePreferencesUtility with the matching SharedFunctions
        // field, before any view is touched.
        String getName = SharePreferencesUtility.getMemberUsername(mContext,
                SharedFunctions.mMemberUsername);
        String getBirthday = SharePreferencesUtility.getMemberBirthday(mContext,
                SharedFunctions.mMemberBirthday);
        String getIdNumber = SharePreferencesUtility.getEncryptedUserid(mContext,
                SharedFunctions.mEncryptedUserid);
        String getPhone = SharePreferencesUtility.getMemberPhoneNumber(mContext,
                SharedFunctions.mMemberPhoneNumber);
        String getZipCode = SharePreferencesUtility.getMemberZipcode(mContext,
                SharedFunctions.mMemberZipcode);
        String getAddress = SharePreferencesUtility.getMemberAddress(mContext,
                SharedFunctions.mMemberAddress);
        String getEmail = SharePreferencesUtility.getMemberEmail(mContext,
                SharedFunctions.mMemberEmail);
        String getRecommendPhone = SharePreferencesUtility.getMemberRecommendPhone(mContext,
                SharedFunctions.mMemberRecommendPhone);
        String getCarNo = SharePreferencesUtility.getCarNo(mContext,
                SharedFunctions.mCarNo);
        String getEInvoiceCarrier = SharePreferencesUtility.getEInvoiceCarrier(mContext,
                SharedFunctions.mEInvoiceCarrier);

        // Each guard returns from the whole method, so one missing view also skips every later
        // field and all of the listener wiring below.
        if (ed_username == null) return;
        ed_username.setText(getName);

        if (ed_birthday == null) return;
        // The stored birthday is passed through StringParser.rebuildTheBirthdayString before
        // display, not shown raw.
        ed_birthday.setText(StringParser.rebuildTheBirthdayString(getBirthday));

        if (ed_modify_member_info_idnumber == null) return;
        ed_modify_member_info_idnumber.setText(getIdNumber);

        if (ed_phoneNumber == null) return;
        ed_phoneNumber.setText(getPhone);

        if (ed_zipcode == null) return;
        ed_zipcode.setText(getZipCode);

        if (ed_address == null) return;
        ed_address.setText(getAddress);

        if (ed_email == null) return;
        ed_email.setText(getEmail);

        if (ed_recommend_phoneNumber == null) return;
        ed_recommend_phoneNumber.setText(getRecommendPhone);

        if (ed_car_no == null) return;
        ed_car_no.setText(getCarNo);

        if (ed_einvoice_carrier == null) return;
        ed_einvoice_carrier.setText(getEInvoiceCarrier);

        // Once a recommender phone is stored it is locked: not focusable, recoloured, and its row
        // gets the grey background.
        if (getRecommendPhone != null && !getRecommendPhone.equals("")) {
            ed_recommend_phoneNumber.setFocusable(false);
            ed_recommend_phoneNumber.setClickable(true);
            if (mContext == null) return;
            ed_recommend_phoneNumber.setTextColor(mContext.getResources().getColor(R.color.color_background_default));
            if (ll_recommend_phoneNumber == null) return;
            ll_recommend_phoneNumber.setBackgroundResource(R.drawable.layout_bg_dark_solid_light_grey_stroke);
        }

        // Name, birthday and phone become non-focusable, so the keyboard never opens for them,
        // while they stay clickable.
        ed_username.setFocusable(false);
        ed_username.setClickable(true);

        // Gender buttons get no listener and cannot be clicked, so the selection set at the end of
        // this method is display only.
        bt_gender_male.setClickable(false);
        bt_gender_female.setClickable(false);

        ed_birthday.setFocusable(false);
        ed_birthday.setClickable(true);

        ed_phoneNumber.setFocusable(false);
        ed_phoneNumber.setClickable(true);

        if (bt_send == null) return;
        // Each button gets its own MyOnClickListener instance; they share no state and dispatch on
        // the clicked view's id.
        bt_send.setOnClickListener(new MyOnClickListener());

        if (bt_reset == null) return;
        bt_reset.setOnClickListener(new MyOnClickListener());

        if (bt_scan == null) return;
        bt_scan.setOnClickListener(new MyOnClickListener());

        if (bt_clear == null) return;
        bt_clear.setOnClickListener(new MyOnClickListener());

        if (ed_birthday == null) return;
        // Clearing the birthday listener keeps taps on the field from doing anything, so the
        // birthday stays display only.
        ed_birthday.setOnClickListener(null);

        if (bt_subscription_yes == null) return;
        bt_subscription_yes.setOnClickListener(new MyOnClickListener());

        if (bt_subscription_no == null) return;
        bt_subscription_no.setOnClickListener(new MyOnClickListener());

        if (mContext == null) return;
        String GENDER_MALE = mContext.getResources().getString(R.string.text_gender_male_en);
        String YES = mContext.getResources().getString(R.string.text_subscription_yes);

        String getGender = SharePreferencesUtility.getMemberGender(mContext,
                SharedFunctions.mMemberGender);
        String getSubscription = SharePreferencesUtility.getMemberSubscription(mContext,
                SharedFunctions.mMemberSubscription);
        // Any stored gender other than the English male string, an empty one included, selects the
        // female button.
        if (getGender.equals(GENDER_MALE)) {

            if (bt_gender_male == null) return;
            bt_gender_male.setSelected(true);
        } else {
            if (bt_gender_female == null) return;
            bt_gender_female.setSelected(true);
        }

        // Only the visual state is restored here; sw_subscription_string stays null until the
        // member taps a subscription button.
        if (getSubscription.equals(YES)) {
            bt_subscription_yes.setSelected(true);
        } else {
            bt_subscription_no.setSelected(true);
        }
    }

    /**
     * Handles every button in the form by view id; an id with no case does nothing.
     */
    public class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ed_modify_member_info_birthday:
                    alertDatePicker();
                    break;
                case R.id.bt_modify_member_subscription_yes:
                    setSubscriptionBtnSelected(view);
                    // The tapped choice's resource string is what sendModifyMemberData later sends
                    // as the subscription.
                    sw_subscription_string = getResources().getString(R.string.text_subscription_yes);
                    break;
                case R.id.bt_modify_member_subscription_no:
                    setSubscriptionBtnSelected(view);
                    sw_subscription_string = getResources().getString(R.string.text_subscription_no);
                    break;
                case R.id.bt_modify_member_info_scan:
                    if (mContext == null) return;
                    // On API 23 and above a missing camera permission is requested with code 1,
                    // and onRequestPermissionsResult carries on from there. Otherwise, or when the
                    // permission is already held, message 1 makes the handler open the scanner.
                    if (ContextCompat.checkSelfPermission(
                            mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                        else
                            handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                    break;
                case R.id.bt_modify_member_info_send:
                    sendModifyMemberData();
                    break;
                case R.id.bt_modify_member_info_reset:
                    // Reset restores zip code, address, email and recommender phone from
                    // preferences; car number and carrier keep what was typed or scanned.
                    if (mContext == null) return;

                    String getZipcode = SharePreferencesUtility.getMemberZipcode(mContext,
                            SharedFunctions.mMemberZipcode);
                    String getAddress = SharePreferencesUtility.getMemberAddress(mContext,
                            SharedFunctions.mMemberAddress);
                    String getEmail = SharePreferencesUtility.getMemberEmail(mContext,
                            SharedFunctions.mMemberEmail);
                    String getRecommendPhone = SharePreferencesUtility.getMemberRecommendPhone(mContext,
                            SharedFunctions.mMemberRecommendPhone);

                    if (ed_zipcode == null) return;
                    if (ed_address == null) return;
                    if (ed_email == null) return;
                    if (ed_recommend_phoneNumber == null) return;
                    ed_zipcode.setText(getZipcode);
                    ed_address.setText(getAddress);
                    ed_email.setText(getEmail);
                    ed_recommend_phoneNumber.setText(getRecommendPhone);

                    if (mContext == null) return;
                    String getSubscription = SharePreferencesUtility.getMemberSubscription(mContext,
                            SharedFunctions.mMemberSubscription);

                    if (bt_subscription_no == null) return;
                    if (bt_subscription_yes == null) return;
                    if (mContext == null) return;
                    // Only a stored value equal to the "no" string selects no; anything else
                    // selects yes. Unlike setViews, which selects yes only on an exact "yes", here
                    // the default falls to yes.
                    if (getSubscription.equals(mContext.getResources().getString(R.string.text_subscription_no))) {
                        bt_subscription_no.setSelected(true);
                        bt_subscription_yes.setSelected(false);
                    } else {
                        bt_subscription_no.setSelected(false);
                        bt_subscription_yes.setSelected(true);
                    }

                    // The three password fields are emptied, so a following send takes the
                    // no-password-change branch.
                    if (ed_old_pw == null) return;
                    if (ed_new_pw == null) return;
                    if (ed_confirm_new_pw == null) return;
                    ed_old_pw.setText("");
                    ed_new_pw.setText("");
                    ed_confirm_new_pw.setText("");
                    break;
                case R.id.bt_modify_member_info_clear:
                    if (mContext == null) return;
                    // Passes the context on to a confirmation dialog; nothing is cleared until the
                    // member confirms.
                    clearEInvoiceCarrier(mContext);
                    break;
            }
        }

        /**
         * Deselects both subscription buttons, then selects the tapped one, so exactly one shows
         * as selected.
         */
        private void setSubscriptionBtnSelected(View view) {
            if (bt_subscription_no == null) return;
            if (bt_subscription_yes == null) return;

            bt_subscription_no.setSelected(false);
            bt_subscription_yes.setSelected(false);
            view.setSelected(true);
        }
    }

    /**
     * Builds the birthday picker dialog; it returns before showing anything if the activity or
     * context is gone.
     */
    private void alertDatePicker() {
        if (mActivity == null) return;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View rootView = inflater.inflate(R.layout.item_add_member_date_picker, null, false);
        final BaseDatePicker datePicker = rootView.findViewById(R.id.picker_add_member_date_picker);
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);
        // Blocking descendant focus keeps the spinners from taking focus, so no keyboard opens to
        // type into them.
        datePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        if (mContext == null) return;
        AlertDialog.Builder build = new AlertDialog.Builder(mContext);
        build.setView(rootView);
        build.setTitle(R.string.add_member_birthday_date_picker_title);
        build.setPositiveButton(R.string.text_complete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // DatePicker months run from 0, so one is added to get calendar months 1 to 12.
                int month = datePicker.getMonth() + 1;
                int day = datePicker.getDayOfMonth();
                int year = datePicker.getYear();
                String getCutDate = new CalendarData().cutDate(month, day, year);
                if (ed_birthday == null) return;
                ed_birthday.setText(getCutDate);

                // The code expects the cut date, with each " / " removed, to hold four year digits
                // and then four month-day digits. For example, "1990 / 05 / 07" becomes
                // "19900507", year "1990", month-day "0507", and sendBirthday "05071990". A text
                // shorter than eight characters would throw from substring.
                String replaceBlank = getCutDate.replace(" / ", "");
                String getYear = replaceBlank.substring(0, 4);
                String getMonthAndDay = replaceBlank.substring(4, 8);

                sendBirthday = getMonthAndDay + getYear;
                Log.d("###", "sendBirthday = " + sendBirthday);
                // Closes the dialog only after the field and sendBirthday are updated.
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = build.create();
        alertDialog.show();
    }

    /**
     * Continues the scan flow after the camera permission request made by the scan button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which matches the single CAMERA permission requested;
        // the request code is not compared.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // When the permission is granted, message 1 is sent 700 ms later, and the handler
            // opens the scanner.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(1);
                }
            }, 700);
        } else {
            if (mContext == null) return;
            Toast.makeText(mContext, "為方便您使用掃描功能, 請同意相機使用權限!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, and the
     * scan flow sends it message 1 whenever the scanner should open.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message other than 1 is ignored.
            if (msg.what == 1) {
                if (mContext == null) return;
                Intent intent = new Intent();
                intent.setClass(mContext, EInvoiceCarrierSettingScannerActivity.class);
                // Request code 1 is the value onActivityResult checks to pick up the scanned
                // carrier.
                startActivityForResult(intent, 1);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Only result code 0 is read. With null data, getStringExtra throws, the exception is
            // swallowed, and getResult stays empty so the field is untouched.
            if (resultCode == 0) {
                String getResult = "";
                try {
                    getResult = data.getStringExtra("EInvoiceCarrier");
                } catch (Exception e) {
                }
                // The scanned text is not validated here; its format is checked only when the form
                // is sent.
                if (getResult != null && !getResult.equals("")) {
                    ed_einvoice_carrier.setText(getResult);
                }
            }
        }
    }

    private void clearEInvoiceCarrier(Context mContext) {
        (new AlertDialog.Builder(mContext))
                .setTitle(R.string.text_remind)
                .setMessage(R.string.alert_dialog_on_clear_einvioce_carrier)
                .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Emptying the field and sending at once submits the other current form
                        // values too, and sendModifyMemberData turns the empty carrier into
                        // "DELETE".
                        ed_einvoice_carrier.setText("");
                        sendModifyMemberData();
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Validates the form and starts ModifyMemberInfoAsync. Any validation failure shows a toast
     * and leaves the buttons attached, so the member can fix the form and send again.
     */
    private void sendModifyMemberData() {

        if (ed_zipcode == null) return;
        if (ed_address == null) return;
        if (ed_email == null) return;
        if (ed_old_pw == null) return;
        if (ed_new_pw == null) return;
        if (ed_confirm_new_pw == null) return;
        if (ed_recommend_phoneNumber == null) return;
        if (ed_car_no == null) return;
        if (ed_einvoice_carrier == null) return;

        String getZipCode = ed_zipcode.getText().toString();
        String getAddress = ed_address.getText().toString();
        String getEmail = ed_email.getText().toString();
        String getSubscription = sw_subscription_string;
        String getOldPw = ed_old_pw.getText().toString();
        String getNewPw = ed_new_pw.getText().toString();
        String getConfirmPw = ed_confirm_new_pw.getText().toString();
        String getRecommendPhone = ed_recommend_phoneNumber.getText().toString();
        String getCarNo = ed_car_no.getText().toString();
        String getEInvoiceCarrier = ed_einvoice_carrier.getText().toString();

        // Removes both ASCII spaces and full-width spaces, so "No. 5 Lane" is sent as "No.5Lane".
        getAddress = getAddress.replace(" ", "");
        getAddress = getAddress.replace("　", "");

        // An empty carrier is sent as the literal "DELETE", so the clear flow and a blank field
        // both request removal.
        if (getEInvoiceCarrier == null || getEInvoiceCarrier.equals("")) {
            getEInvoiceCarrier = "DELETE";
        } else {
            // The carrier must be "/" followed by exactly seven characters from digits, uppercase
            // letters, '.', '+' and '-'. "/AB12.+-" passes, while "/ab12345" (lowercase) and
            // "/AB1234" (six characters) fail and stop the send.
            boolean isEInvoiceCarrierFormatCorrect =
                    getEInvoiceCarrier.matches("^\\/[0-9A-Z.+-]{7}$");
            if (!isEInvoiceCarrierFormatCorrect) {
                Toast.makeText(mContext, R.string.modify_member_info_einvoice_carrier_error_msg, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The email only needs to contain '@' and not be exactly "@"; an empty string already
        // fails the contains test, and "a@" passes.
        if (getEmail.equals("@") || !getEmail.contains("@") || getEmail.equals("")) {
            if (mContext == null) return;
            Toast.makeText(mContext, R.string.send_add_member_email_not_correct, Toast.LENGTH_SHORT).show();
        } else {
            // 舊密碼、新密碼、確認新密碼為空值 => 都送空值
            if (getOldPw.equals("") && getNewPw.equals("") && getConfirmPw.equals("")) {
                // With all three password fields empty, the member is sending profile changes
                // without changing the password.
                if (mContext == null) return;
                // ID and card number come from preferences, not from the form, and the stored
                // login password stands in for the old password.
                String getUserID = SharePreferencesUtility.getMemberIdNumber(mContext,
                        SharedFunctions.mMemberIdNumber);
                String getCardID = SharePreferencesUtility.getMemberCardNumber(mContext,
                        SharedFunctions.mMemberCardNumber);
                String getOriginPw = SharePreferencesUtility.getMemberLoginPw(mContext,
                        SharedFunctions.mMemberLoginPw);
                // Send and scan are detached while the request is in flight so a second tap cannot
                // submit again. reloginResponse attaches them again, after a failure too.
                if (bt_send == null) return;
                bt_send.setOnClickListener(null);

                if (bt_scan == null) return;
                bt_scan.setOnClickListener(null);

                // The stored password goes where the other branch passes the typed old password,
                // and empty strings go where that branch passes the new password.
                new ModifyMemberInfoAsync(mContext, getCardID, getUserID, getOriginPw, getEmail, getAddress,
                        getRecommendPhone, getSubscription, getZipCode, "", "", getCarNo, "", getEInvoiceCarrier).execute();
                // Set only after the request starts, so reloginResponse can tell a submitted
                // change from a plain login result.
                modifySubmitted = true;
            } else {
                // 舊密碼、新密碼、確認新密碼須都不為空值
                if (getOldPw.equals("") || getNewPw.equals("") || getConfirmPw.equals("")) {
                    // Filling only some of the three password fields blocks the send with a
                    // warning.
                    Toast.makeText(mContext, R.string.modify_member_modify_warning, Toast.LENGTH_SHORT).show();
                } else {
                    // 新密碼、確認新密碼不相同
                    if (!getNewPw.equals(getConfirmPw)) {
                        // A mismatch empties all three fields, the old password included, so the
                        // member retypes everything.
                        if (ed_old_pw == null) return;
                        if (ed_new_pw == null) return;
                        if (ed_confirm_new_pw == null) return;
                        if (mContext == null) return;
                        ed_old_pw.setText("");
                        ed_new_pw.setText("");
                        ed_confirm_new_pw.setText("");
                        Toast.makeText(mContext,
                                R.string.modify_member_info_new_pw_n_confirm_not_the_same_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        // 新密碼、確認新密碼相同
                        newOriginPw = getNewPw;
                        // newOriginPw already holds the new password here, so
                        // apiResponseCodeSuccess logs in again with it once the change succeeds.
                        if (mContext == null) return;
                        String getUserID = SharePreferencesUtility.getMemberIdNumber(mContext,
                                SharedFunctions.mMemberIdNumber);
                        String getCardID = SharePreferencesUtility.getMemberCardNumber(mContext,
                                SharedFunctions.mMemberCardNumber);
                        if (bt_send == null) return;
                        bt_send.setOnClickListener(null);

                        if (bt_scan == null) return;
                        bt_scan.setOnClickListener(null);

                        // This branch also detaches the clear button, which reloginResponse
                        // attaches again with send and scan.
                        if (bt_clear == null) return;
                        bt_clear.setOnClickListener(null);

                        // Sends the typed old password together with the new one, alongside the
                        // same profile fields as the no-password branch.
                        new ModifyMemberInfoAsync(mContext, getCardID, getUserID, getOldPw, getEmail, getAddress,
                                getRecommendPhone, getSubscription, getZipCode, getNewPw, "", getCarNo, "", getEInvoiceCarrier).execute();
                        modifySubmitted = true;
                    }
                }
            }
        }
    }

    /**
     * Registers both receivers each time the fragment resumes, unless they are still registered
     * from an earlier resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Both references may have been cleared by onDestroy and are taken again from the
        // fragment.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        if (receiversRegistered) return;
        // Registered with RECEIVER_NOT_EXPORTED on this branch, so only broadcasts sent by this
        // app are delivered.
        // A failed modify comes as API_RESPONSE_CODE_FAILED; reloginResponse gives the buttons back
        // for it as it does for LOGIN_STATUS.
        IntentFilter reloginFilter = new IntentFilter("LOGIN_STATUS");
        reloginFilter.addAction("API_RESPONSE_CODE_FAILED");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(reloginResponse, reloginFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 the receivers are registered with the permission named by
            // BroadcastMSG.NOT_EXPORTED_PERMISSION, so only senders holding it can deliver.
            mContext.registerReceiver(apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            mContext.registerReceiver(reloginResponse, reloginFilter, BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
        // Set after both registrations, so onStop knows it has two receivers to remove.
        receiversRegistered = true;
    }

    /**
     * Removes the receivers so no result is handled while the fragment is stopped; a result that
     * arrives then leaves the send and scan buttons detached until the next submit cycle.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The flag avoids unregistering receivers that were never registered, which would throw.
        if (!receiversRegistered) return;
        if (apiResponseCodeSuccess != null)
            mContext.unregisterReceiver(apiResponseCodeSuccess);
        if (reloginResponse != null)
            mContext.unregisterReceiver(reloginResponse);
        receiversRegistered = false;
    }

    /**
     * Handles a successful modify by logging in again, so the stored session matches any new
     * password.
     */
    private BroadcastReceiver apiResponseCodeSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String getApiResponseCode = intent.getStringExtra("ApiResponseCode");
            // Only code "00" acts; any other code, or a missing extra, is ignored by this
            // receiver.
            if ("00".equals(getApiResponseCode)) {
                String getID = SharePreferencesUtility.getMemberIdNumber(context,
                        SharedFunctions.mMemberIdNumber);
                String getOriginPw = SharePreferencesUtility.getMemberLoginPw(context,
                        SharedFunctions.mMemberLoginPw);
                // When no password change was made, the stored login password is used for the new
                // login.
                if (newOriginPw == null || newOriginPw.equals("")) {
                    newOriginPw = getOriginPw;
                }
                // The login result is expected back as LOGIN_STATUS, which reloginResponse
                // handles.
                new MemberLoginAsync(context,
                        getID, newOriginPw, "").execute();
            }
        }
    };

    /**
     * Ends the submit cycle for both a login result and a failed modify.
     */
    private BroadcastReceiver reloginResponse = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The buttons are attached again before the response code is read, so any outcome
            // frees them; a missing view stops the method before the later buttons.
            if (bt_send == null) return;
            bt_send.setOnClickListener(new MyOnClickListener());

            if (bt_scan == null) return;
            bt_scan.setOnClickListener(new MyOnClickListener());

            if (bt_clear == null) return;
            bt_clear.setOnClickListener(new MyOnClickListener());

            String getResponse = intent.getStringExtra("ApiResponseCode");
            // Only code "00" after a submitted change shows the success toast; other codes just
            // leave the restored form as it is.
            if ("00".equals(getResponse)) {
                if (modifySubmitted) {
                    Toast.makeText(context, R.string.modify_member_info_success_msg, Toast.LENGTH_LONG).show();
                    // Leaves the page by popping the shared fragment manager's back stack.
                    GlobalData.fm.popBackStack();
                }
            }
        }
    };
}
