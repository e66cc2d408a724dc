/*
 * Shows the signed-in member's cached profile, including a car number, lets the user edit contact
 * details, subscription, password and car number, and sends the changes to the server.
 * onCreateView binds the views, onViewCreated fills them from shared preferences through setViews,
 * and MyOnClickListener routes taps to the reset, clear and send actions. sendModifyMemberData
 * checks the form and starts ModifyMemberInfoAsync with the send and clear buttons detached. Two
 * receivers, registered in onResume and removed in onStop, handle the outcome: a success code
 * starts MemberLoginAsync with the new or stored password, and a later status broadcast gives the
 * buttons back and, after a successful modify, shows a toast and leaves the page.
 */
package com.dorsazo.app.PageFragmentLicensePlateSetting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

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
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

/**
 * Form fragment whose view fields are bound in onCreateView and set to null in onDestroy, which is
 * why nearly every method checks a view for null before touching it.
 */
public class LicensePlateSettingFragment extends BaseFragment {

    //views
    private EditText ed_username, ed_birthday, ed_phoneNumber, ed_zipcode, ed_address, ed_email, ed_old_pw,
            ed_new_pw, ed_confirm_new_pw, ed_modify_member_info_idnumber, ed_recommend_phoneNumber, ed_car_no;
    /**
     * Gender buttons only show the cached value and are made unclickable; subscription buttons act
     * as a two-way choice handled by MyOnClickListener.
     */
    private Button bt_subscription_no, bt_subscription_yes, bt_gender_female, bt_gender_male, bt_send, bt_reset, bt_clear;
    private LinearLayout ll_recommend_phoneNumber;

    //Strings
    private String sw_subscription_string, newOriginPw, sendBirthday;

    //Context and Activity
    private Context mContext;
    /**
     * Filled lazily in onViewCreated and onResume and nulled in onDestroy, so code reached after
     * destruction sees null.
     */
    private Activity mActivity;

    //boolean
    public boolean modifyRequested = false;
    /**
     * True while both receivers are registered; onResume skips registration when set, and onStop
     * clears it.
     */
    private boolean receiversRegistered = false;

    /**
     * Inflates the page layout without attaching it to the container and binds each view field by
     * id; the field names do not always match the ids, for example ed_username is the name field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_license_plate_setting, null);
        ed_username = (EditText) root.findViewById(R.id.ed_modify_member_info_name);
        ed_birthday = (EditText) root.findViewById(R.id.ed_modify_member_info_birthday);
        ed_phoneNumber = (EditText) root.findViewById(R.id.ed_modify_member_info_phone);
        ed_modify_member_info_idnumber = (EditText) root.findViewById(R.id.ed_modify_member_info_idnumber);
        ed_zipcode = (EditText) root.findViewById(R.id.ed_modify_member_info_zip_code);
        ed_address = (EditText) root.findViewById(R.id.ed_modify_member_info_address);
        ed_email = (EditText) root.findViewById(R.id.ed_modify_member_info_email);
        ed_old_pw = (EditText) root.findViewById(R.id.ed_modify_member_info_old_pw);
        ed_new_pw = (EditText) root.findViewById(R.id.ed_modify_member_info_new_pw);
        ed_confirm_new_pw = (EditText) root.findViewById(R.id.ed_modify_member_info_confirm_new_pw);
        ed_recommend_phoneNumber = (EditText) root.findViewById(R.id.ed_modify_member_info_recommend);
        ed_car_no = (EditText) root.findViewById(R.id.ed_modify_member_info_car_no);
        ll_recommend_phoneNumber = (LinearLayout) root.findViewById(R.id.ll_modify_member_info_recommend);
        bt_gender_female = (Button) root.findViewById(R.id.bt_modify_member_gender_female);
        bt_gender_male = (Button) root.findViewById(R.id.bt_modify_member_gender_male);
        bt_subscription_yes = (Button) root.findViewById(R.id.bt_modify_member_subscription_yes);
        bt_subscription_no = (Button) root.findViewById(R.id.bt_modify_member_subscription_no);
        bt_send = (Button) root.findViewById(R.id.bt_modify_member_info_send);
        bt_reset = (Button) root.findViewById(R.id.bt_modify_member_info_reset);
        bt_clear = (Button) root.findViewById(R.id.bt_modify_member_info_clear);
        return root;
    }

    /**
     * Resolves the context and activity if not already held, sets the shared page title through
     * ViewControl, then fills the form.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_license_plate_setting));
        setViews();
    }

    //set views content by cached
    private void setViews() {
        if(mContext == null){
            return;
        }
        // Each value is read from shared preferences using the matching key held in
        // SharedFunctions.
        String memberUsername = SharePreferencesUtility.getMemberUsername(mContext, SharedFunctions.mMemberUsername);
        String memberBirthday = SharePreferencesUtility.getMemberBirthday(mContext, SharedFunctions.mMemberBirthday);
        String memberID = SharePreferencesUtility.getEncryptedUserid(mContext, SharedFunctions.mEncryptedUserid);
        String memberPhoneNumber = SharePreferencesUtility.getMemberPhoneNumber(mContext, SharedFunctions.mMemberPhoneNumber);
        String memberZipcode = SharePreferencesUtility.getMemberZipcode(mContext, SharedFunctions.mMemberZipcode);
        String memberAddress = SharePreferencesUtility.getMemberAddress(mContext, SharedFunctions.mMemberAddress);
        String memberEmail = SharePreferencesUtility.getMemberEmail(mContext, SharedFunctions.mMemberEmail);
        String memberRecommendPhone = SharePreferencesUtility.getMemberRecommendPhone(mContext, SharedFunctions.mMemberRecommendPhone);
        String memberCarNo = SharePreferencesUtility.getCarNo(mContext, SharedFunctions.mCarNo);
        if(ed_username == null){
            return;
        }
        ed_username.setText(memberUsername);
        if(ed_birthday == null){
            return;
        }
        // The stored birthday is reformatted for display by StringParser rather than shown as
        // stored.
        ed_birthday.setText(StringParser.rebuildTheBirthdayString(memberBirthday));
        if(ed_modify_member_info_idnumber == null){
            return;
        }
        ed_modify_member_info_idnumber.setText(memberID);
        if(ed_phoneNumber == null){
            return;
        }
        ed_phoneNumber.setText(memberPhoneNumber);
        if(ed_zipcode == null){
            return;
        }
        ed_zipcode.setText(memberZipcode);
        if(ed_address == null){
            return;
        }
        ed_address.setText(memberAddress);
        if(ed_email == null){
            return;
        }
        ed_email.setText(memberEmail);
        if(ed_recommend_phoneNumber == null){
            return;
        }
        ed_recommend_phoneNumber.setText(memberRecommendPhone);
        if(ed_car_no == null){
            return;
        }
        ed_car_no.setText(memberCarNo);

        // Once a recommending phone number exists it is locked and greyed out; an empty or null
        // value leaves the field editable.
        if(!(memberRecommendPhone == null || memberRecommendPhone.equals(""))){
            ed_recommend_phoneNumber.setFocusable(false);
            ed_recommend_phoneNumber.setClickable(true);
            if(mContext == null){
                return;
            }
            ed_recommend_phoneNumber.setTextColor(mContext.getResources().getColor(R.color.color_background_default));
            if(ll_recommend_phoneNumber ==  null){
                return;
            }
            ll_recommend_phoneNumber.setBackgroundResource(R.drawable.layout_bg_dark_solid_light_grey_stroke);
        }

        // Name, birthday and phone are shown read-only: they can be tapped but take no focus, and
        // the gender buttons ignore taps.
        ed_username.setFocusable(false);
        ed_username.setClickable(true);
        bt_gender_male.setClickable(false);
        bt_gender_female.setClickable(false);
        ed_birthday.setFocusable(false);
        ed_birthday.setClickable(true);
        ed_phoneNumber.setFocusable(false);
        ed_phoneNumber.setClickable(true);

        if(bt_send == null){
            return;
        }
        bt_send.setOnClickListener(new MyOnClickListener());
        if(bt_reset == null){
            return;
        }
        bt_reset.setOnClickListener(new MyOnClickListener());
        if(bt_clear == null){
            return;
        }
        bt_clear.setOnClickListener(new MyOnClickListener());
        if(ed_birthday == null){
            return;
        }
        // Clearing the birthday listener means a tap on the read-only birthday field opens no date
        // picker.
        ed_birthday.setOnClickListener(null);
        if(bt_subscription_yes ==  null){
            return;
        }
        bt_subscription_yes.setOnClickListener(new MyOnClickListener());
        if(bt_subscription_no == null){
            return;
        }
        bt_subscription_no.setOnClickListener(new MyOnClickListener());

        if(mContext == null){
            return;
        }
        // Selection falls back to female whenever the stored gender is not exactly the male
        // string, and to "no" whenever the stored subscription is not exactly the "yes" string.
        // These calls only mark the buttons; sw_subscription_string stays null until the user taps
        // one.
        String maleString = mContext.getResources().getString(R.string.text_gender_male_en);
        String subYesString = mContext.getResources().getString(R.string.text_subscription_yes);
        String memberGender = SharePreferencesUtility.getMemberGender(mContext, SharedFunctions.mMemberGender);
        String memberSubscription = SharePreferencesUtility.getMemberSubscription(mContext, SharedFunctions.mMemberSubscription);
        if (memberGender.equals(maleString)){
            if(bt_gender_male == null){
                return;
            }
            bt_gender_male.setSelected(true);
        }else {
            if(bt_gender_female == null){
                return;
            }
            bt_gender_female.setSelected(true);
        }
        if (memberSubscription.equals(subYesString)){
            bt_subscription_yes.setSelected(true);
        }else {
            bt_subscription_no.setSelected(true);
        }
    }

    /**
     * Drops every view and context reference so a late broadcast or dialog callback finds nulls
     * and returns through the checks above.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        ed_username = null;
        ed_birthday = null;
        ed_phoneNumber = null;
        ed_zipcode = null;
        ed_address = null;
        ed_email = null;
        ed_old_pw = null;
        ed_new_pw = null;
        ed_confirm_new_pw = null;
        ed_recommend_phoneNumber = null;
        ed_modify_member_info_idnumber = null;
        ed_car_no = null;
        ll_recommend_phoneNumber = null;
        bt_gender_male = null;
        bt_gender_female = null;
        bt_subscription_yes = null;
        bt_subscription_no = null;
        bt_send = null;
        bt_reset = null;
        bt_clear = null;
        sw_subscription_string = null;
        sendBirthday = null;
        newOriginPw = null;
    }


    //-------------------------------- BroadcastReceiver apiResponseCodeSuccess & reloginResponse ---------------------
    private BroadcastReceiver apiResponseCodeSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("ApiResponseCode").equals("00")) {
                String memberIdNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
                String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
                if (newOriginPw == null || newOriginPw.equals("")) {
                    newOriginPw = memberLoginPw;
                }
                new MemberLoginAsync(context, memberIdNumber, newOriginPw, "").execute();
            }
        }
    };

    /**
     * Handles both LOGIN_STATUS and API_RESPONSE_CODE_FAILED. The buttons are reattached before
     * the code is checked, so any result, success or not, makes them tappable again.
     */
    private BroadcastReceiver reloginResponse = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bt_send == null) {
                return;
            }
            bt_send.setOnClickListener(new MyOnClickListener());
            if (bt_clear == null) {
                return;
            }
            bt_clear.setOnClickListener(new MyOnClickListener());
            // The toast and page exit happen only for code "00" and only after this fragment
            // started a modify; a login status caused by something else while modifyRequested is
            // false changes nothing on screen.
            if (intent.getStringExtra("ApiResponseCode").equals("00")) {
                if (modifyRequested) {
                    Toast.makeText(context, R.string.modify_member_info_success_msg, Toast.LENGTH_LONG).show();
                    GlobalData.fm.popBackStack();
                }
            }
        }
    };
    //-------------------------------------------------------------------------------------------------

    @Override
    public void onResume() {
        // Refreshes the context if it was dropped, then registers the two receivers once per
        // resume-stop cycle.
        super.onResume();
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }
        if(receiversRegistered){
            return;
        }
        // A failed modify comes as API_RESPONSE_CODE_FAILED; reloginResponse gives the buttons back
        // for it as it does for LOGIN_STATUS.
        IntentFilter reloginFilter = new IntentFilter("LOGIN_STATUS");
        reloginFilter.addAction("API_RESPONSE_CODE_FAILED");
        // From API 33 a receiver must say whether it is exported, so RECEIVER_NOT_EXPORTED is
        // passed; on older versions the receivers instead require the app's own permission, so
        // only senders that hold BroadcastMSG.NOT_EXPORTED_PERMISSION can reach them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            mContext.registerReceiver(apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), mContext.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(reloginResponse, reloginFilter, mContext.RECEIVER_NOT_EXPORTED);
        }else {
            mContext.registerReceiver(apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            mContext.registerReceiver(reloginResponse, reloginFilter, BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
        receiversRegistered = true;
    }

    /**
     * Unregisters both receivers and resets the flag, so the next onResume registers them again; a
     * modify result that arrives while the fragment is stopped is therefore not seen here.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (apiResponseCodeSuccess != null) {
            mContext.unregisterReceiver(apiResponseCodeSuccess);
        }
        if (reloginResponse != null) {
            mContext.unregisterReceiver(reloginResponse);
        }
        receiversRegistered = false;
    }

    //set onClick events
    public class MyOnClickListener implements View.OnClickListener {
        /**
         * Private constructor, so only this fragment creates instances; each button gets its own
         * instance, yet all share the fragment's fields.
         */
        private MyOnClickListener() {}

        /**
         * Deselects both subscription buttons and then selects the tapped one, so exactly one
         * appears chosen.
         */
        private void setSubscriptionBtnSelected(View v) {
            if (bt_subscription_no == null){
                return;
            }
            if(bt_subscription_yes == null){
                return;
            }
            bt_subscription_no.setSelected(false);
            bt_subscription_yes.setSelected(false);
            v.setSelected(true);
        }

        @Override
        public void onClick(View v) {
            // Routes by view id; ids without a case, such as the gender buttons, fall through to
            // default and do nothing.
            switch (v.getId()) {
                case R.id.bt_modify_member_info_send:
                    sendModifyMemberData();
                    break;

                // Reset restores the editable contact fields and the subscription selection from
                // shared preferences and empties the three password fields; the car number and
                // sw_subscription_string are not restored.
                case R.id.bt_modify_member_info_reset:
                    if(mContext == null){
                        return;
                    }
                    String originZipcode = SharePreferencesUtility.getMemberZipcode(mContext, SharedFunctions.mMemberZipcode);
                    String originAddress = SharePreferencesUtility.getMemberAddress(mContext, SharedFunctions.mMemberAddress);
                    String originEmail = SharePreferencesUtility.getMemberEmail(mContext, SharedFunctions.mMemberEmail);
                    String originRecommendPN = SharePreferencesUtility.getMemberRecommendPhone(mContext, SharedFunctions.mMemberRecommendPhone);
                    if(ed_zipcode == null){
                        return;
                    }
                    if(ed_address == null){
                        return;
                    }
                    if(ed_email == null){
                        return;
                    }
                    if(ed_recommend_phoneNumber == null){
                        return;
                    }
                    ed_zipcode.setText(originZipcode);
                    ed_address.setText(originAddress);
                    ed_email.setText(originEmail);
                    ed_recommend_phoneNumber.setText(originRecommendPN);

                    if(mContext == null){
                        return;
                    }
                    String subscription = SharePreferencesUtility.getMemberSubscription(mContext, SharedFunctions.mMemberSubscription);
                    if(bt_subscription_no == null){
                        return;
                    }
                    if(bt_subscription_yes == null){
                        return;
                    }
                    if(mContext == null){
                        return;
                    }
                    // The stored subscription is compared with the "no" string, so any other
                    // stored value selects "yes", the opposite fallback from setViews.
                    if (subscription.equals(mContext.getResources().getString(R.string.text_subscription_no))) {
                        bt_subscription_no.setSelected(true);
                        bt_subscription_yes.setSelected(false);
                    } else {
                        bt_subscription_no.setSelected(false);
                        bt_subscription_yes.setSelected(true);
                    }
                    if(ed_old_pw == null){
                        return;
                    }
                    if(ed_new_pw == null){
                        return;
                    }
                    if(ed_confirm_new_pw == null){
                        return;
                    }
                    ed_old_pw.setText("");
                    ed_new_pw.setText("");
                    ed_confirm_new_pw.setText("");
                    break;

                // Clearing the car number asks for confirmation first, and on confirmation submits
                // the form at once.
                case R.id.bt_modify_member_info_clear:
                    if(mContext == null){
                        return;
                    }
                    clearCarNo(mContext);
                    break;

                // Records the chosen subscription text, which sendModifyMemberData sends as is.
                case R.id.bt_modify_member_subscription_no:
                    setSubscriptionBtnSelected(v);
                    sw_subscription_string = getResources().getString(R.string.text_subscription_no);
                    break;

                case R.id.bt_modify_member_subscription_yes:
                    setSubscriptionBtnSelected(v);
                    sw_subscription_string = getResources().getString(R.string.text_subscription_yes);
                    break;

                case R.id.ed_modify_member_info_birthday:
                    alertDatePicker();
                    break;

                default:
                    break;
            }
        }
    }


    //alert dialog with datepicker to choose birthday of user
    private void alertDatePicker() {
        if (mActivity == null) {
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = layoutInflater.inflate(R.layout.item_add_member_date_picker, null, false);
        BaseDatePicker datePicker = root.findViewById(R.id.picker_add_member_date_picker);
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);
        // Blocks focus on the picker's children so the spinners cannot be edited with the
        // keyboard.
        datePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if(mContext == null){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(root)
                .setTitle(R.string.add_member_birthday_date_picker_title)
                .setPositiveButton(R.string.text_complete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // DatePicker months run from zero, so one is added; January comes back as
                        // 0 and is passed on as 1.
                        int mon = 1 + datePicker.getMonth();
                        int day = datePicker.getDayOfMonth();
                        int year = datePicker.getYear();
                        CalendarData calendarData = new CalendarData();
                        String date = calendarData.cutDate(mon, day, year);
                        if(ed_birthday == null){
                            return;
                        }
                        ed_birthday.setText(date);
                        // After every " / " separator is removed, the first four characters are
                        // moved behind the next four: a string "abcdefgh" gives "efghabcd". The
                        // string must hold at least eight characters after removal, or substring
                        // throws.
                        String temp1 = date.replace(" / ", "");
                        String temp2 = temp1.substring(0, 4);
                        String temp3 = temp1.substring(4, 8);
                        sendBirthday = temp3 + temp2;

                        Log.d("###", "sendBirthday = " + sendBirthday);
                        // cancel closes the dialog after the field and sendBirthday are set.
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    /**
     * Shows a confirmation dialog; on "sure" the car number is emptied and sent, which
     * sendModifyMemberData turns into the "DELETE" marker. The send can still stop on the email or
     * password checks, leaving the field empty but unsent.
     */
    private void clearCarNo(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.text_remind)
                .setMessage(R.string.alert_dialog_on_clear_car_no)
                .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ed_car_no.setText("");
                        sendModifyMemberData();
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    //check and send the new data to server
    private void sendModifyMemberData() {
        if (ed_zipcode == null) {
            return;
        }
        if (ed_address == null) {
            return;
        }
        if (ed_email == null) {
            return;
        }
        if (ed_old_pw == null) {
            return;
        }
        if (ed_new_pw == null) {
            return;
        }
        if (ed_confirm_new_pw == null) {
            return;
        }
        if (ed_recommend_phoneNumber == null) {
            return;
        }
        if (ed_car_no == null){
            return;
        }
        String zipcode = ed_zipcode.getText().toString();
        // Removes both ASCII spaces and full-width ideographic spaces from the address before
        // sending.
        String address = ed_address.getText().toString().replace(" ", "").replace("　", "");
        String email = ed_email.getText().toString();
        // This is null unless a subscription button was tapped in this view.
        String subscription = sw_subscription_string;

        String oldPw = ed_old_pw.getText().toString();
        String newPw = ed_new_pw.getText().toString();
        String confirmNewPw = ed_confirm_new_pw.getText().toString();
        String recommend = ed_recommend_phoneNumber.getText().toString();

        String car_no = ed_car_no.getText().toString();

        // Allows only ASCII letters, digits, the pipe and the dot, and an empty string also
        // matches; "ABC-123" fails on the hyphen, while "ABC1234" passes.
        if (!car_no.matches("[a-zA-Z0-9|\\.]*")){
            Toast.makeText(mContext, R.string.modify_member_info_car_no_error_msg, Toast.LENGTH_SHORT).show();
            return;
        }

        // Up to seven characters are accepted, so "ABC1234" passes and "ABC12345" is rejected.
        if (car_no.length() > 7){
            Toast.makeText(mContext, R.string.modify_member_info_car_no_error_msg, Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty car number is sent as the "DELETE" marker rather than as an empty string.
        if(car_no.equals("")){
            car_no = "DELETE";
        }

        // The only email check is for an "@": empty, "@" alone, or no "@" are rejected, while "a@"
        // passes.
        if (email.equals("@") || !email.contains("@") || email.equals("")) {
            if(mContext == null){
                return;
            }
            Toast.makeText(mContext, R.string.send_add_member_email_not_correct, Toast.LENGTH_SHORT).show();
            return;
        }

        // Password-change mode: the new password is saved in newOriginPw before sending, so the
        // success receiver logs in again with it.
        if (!oldPw.equals("") && !newPw.equals("") && !confirmNewPw.equals("")) {
            if (newPw.equals(confirmNewPw)) {
                newOriginPw = newPw;
                if(mContext == null){
                    return;
                }
                String idNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                String occupation = "";
                String receiveSMS = "";
                if(bt_send == null){
                    return;
                }
                // Send and clear lose their listeners until a receiver attaches them again,
                // so a second tap cannot start a second request meanwhile. The buttons come back
                // when a LOGIN_STATUS or API_RESPONSE_CODE_FAILED broadcast arrives.
                bt_send.setOnClickListener(null);
                if(bt_clear == null){
                    return;
                }
                bt_clear.setOnClickListener(null);
                // The old password from the field is sent along with the new one; occupation and
                // receive-SMS are sent empty.
                new ModifyMemberInfoAsync(mContext, cardNumber, idNumber, oldPw, email, address, recommend, subscription, zipcode, newPw, "", car_no, occupation, receiveSMS).execute();
                // Set only after the request starts, so the relogin receiver shows the success
                // toast and leaves the page just for requests from this form.
                modifyRequested = true;
            } else {
                if(ed_old_pw == null){
                    return;
                }
                if(ed_new_pw == null){
                    return;
                }
                if(ed_confirm_new_pw == null){
                    return;
                }
                if(mContext == null){
                    return;
                }
                ed_old_pw.setText("");
                ed_new_pw.setText("");
                ed_confirm_new_pw.setText("");
                Toast.makeText(mContext, R.string.modify_member_info_new_pw_n_confirm_not_the_same_msg, Toast.LENGTH_SHORT).show();
            }
        } else if (oldPw.equals("") && newPw.equals("") && confirmNewPw.equals("")) {
            if(mContext == null){
                return;
            }
            String idNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
            String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
            String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
            if(bt_send == null){
                return;
            }
            bt_send.setOnClickListener(null);
            if(bt_clear == null){
                return;
            }
            bt_clear.setOnClickListener(null);
            new ModifyMemberInfoAsync(mContext, cardNumber, idNumber, loginPw, email, address, recommend, subscription, zipcode, "", "", car_no, "", "").execute();
            modifyRequested = true;
        } else {
            Toast.makeText(mContext, R.string.modify_member_modify_warning, Toast.LENGTH_SHORT).show();
            return;
        }
    }
}
