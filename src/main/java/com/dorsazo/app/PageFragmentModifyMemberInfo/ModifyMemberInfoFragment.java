/*
 * Shows the signed-in member's stored profile for editing and submits changes, with an optional
 * password change. onCreateView finds the views, and onViewCreated calls setViews, which fills
 * them from SharePreferencesUtility and sets up the city and district spinners. onResume registers
 * two broadcast receivers, which onStop removes. Pressing send runs sendModifyMemberData: it
 * validates the input, detaches the send listener, starts ModifyMemberInfoAsync and sets
 * submitPending. A success broadcast with code "00" starts a new login, and the login-status or
 * failure broadcast gives the send button back and, for a pending "00", leaves the screen.
 */
package com.dorsazo.app.PageFragmentModifyMemberInfo;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dorsazo.app.BaseView.BaseDatePicker;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AddressData;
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

import java.util.ArrayList;

/**
 * Keeps all form state in fields shared by the lifecycle methods, the two receivers and the two
 * inner listener classes, so those listeners only work while the views found in onCreateView are
 * still set.
 */
public class ModifyMemberInfoFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private EditText ed_username, ed_phoneNumber, ed_email, ed_old_pw, ed_new_pw, ed_confirm_new_pw, ed_recommend_phoneNumber,
            ed_modify_member_info_idnumber, ed_zipcode, ed_address;
    private EditText ed_birthday;
    private LinearLayout ll_recommend_phoneNumber;
    private Button bt_gender_male, bt_gender_female, bt_gender_none, bt_subscription_yes, bt_subscription_no, bt_send, bt_reset,
            bt_marriage_N, bt_marriage_Y;
    /**
     * Subscription and marriage values to send; they are set only when the user taps one of the
     * matching buttons, because setViews marks the buttons selected without writing these fields.
     */
    private String sw_subscription_string;
    private String sw_marriage_string;
    /**
     * newOriginPw holds the new password after a password-change submit, and the success receiver
     * logs in again with it; sendBirthday is written only by the date picker dialog.
     */
    private String sendBirthday, newOriginPw;

    private Spinner sp_city;
    private Spinner sp_district;
    private ArrayList<String> cityStringArray = new ArrayList<>();
    private ArrayList<String> districtStringArray = new ArrayList<>();
    /**
     * Indices worked out from the stored zip code in setViews; the spinner listener uses them for
     * its first city and district callbacks so that the saved address is shown.
     */
    private int cityPosition = 0;
    private int districtPosition = 0;
    private MyOnItemSelectedListener myOnItemSelectedListener;
    /**
     * selectedZipCode, not the zip code text field, is the value sent on submit; it starts as the
     * stored zip code and changes whenever a district is picked.
     */
    private String selectedCity, selectedDistrict, selectedZipCode;

    /**
     * Set after a request starts, and checked by reloginResponse so that only a submit from this
     * screen closes it.
     */
    public boolean submitPending = false;
    /**
     * Guards against registering the same receivers twice when onResume runs again before onStop.
     */
    private boolean receiversRegistered = false;

    /**
     * Reacts to a modify success by logging in again, so the session uses the current password.
     */
    private BroadcastReceiver apiResponseCodeSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            // Only code "00" continues; any other code ends here, and the button is given back by
            // reloginResponse instead.
            if (intent.getStringExtra("ApiResponseCode").equals("00")) {
                String userId = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
                String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);

                // For an info-only submit newOriginPw was never set, so the stored login password
                // is used instead; for example, an empty field with a stored password "abc12345"
                // logs in with "abc12345".
                if(newOriginPw == null || newOriginPw.equals("")){
                    newOriginPw = memberLoginPw;
                }

                new MemberLoginAsync(context, userId, newOriginPw, "").execute();
            }

        }
    };

    /**
     * Listens for LOGIN_STATUS and API_RESPONSE_CODE_FAILED. The send button lost its listener on
     * submit, so it is reattached here whatever the result code is. The screen is left only when the
     * code is "00" and a submit from this screen is pending.
     */
    private BroadcastReceiver reloginResponse = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            // After onDestroy the view fields are null, so a late broadcast does nothing.
            if(bt_send == null){ return; }
            bt_send.setOnClickListener(new MyOnClickListener());
            if (intent.getStringExtra("ApiResponseCode").equals("00")) {
                if(submitPending) {
                    Toast.makeText(context, R.string.modify_member_info_success_msg, Toast.LENGTH_LONG).show();
                    GlobalData.fm.popBackStack();
                }

            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent; each view is looked up once here and kept in the
        // fields for the later lifecycle methods.
        View view = inflater.inflate(R.layout.fragment_modify_member_info, null);

        ed_username = (EditText)view.findViewById(R.id.ed_modify_member_info_name);
        ed_birthday = (EditText)view.findViewById(R.id.ed_modify_member_info_birthday);
        ed_phoneNumber = (EditText)view.findViewById(R.id.ed_modify_member_info_phone);
        ed_modify_member_info_idnumber = (EditText)view.findViewById(R.id.ed_modify_member_info_idnumber);
        ed_zipcode = (EditText)view.findViewById(R.id.ed_modify_member_info_zip_code);
        ed_address = (EditText)view.findViewById(R.id.ed_modify_member_info_address);
        ed_email = (EditText)view.findViewById(R.id.ed_modify_member_info_email);
        ed_old_pw = (EditText)view.findViewById(R.id.ed_modify_member_info_old_pw);
        ed_new_pw = (EditText)view.findViewById(R.id.ed_modify_member_info_new_pw);
        ed_confirm_new_pw = (EditText)view.findViewById(R.id.ed_modify_member_info_confirm_new_pw);
        ed_recommend_phoneNumber = (EditText)view.findViewById(R.id.ed_modify_member_info_recommend);
        ll_recommend_phoneNumber = (LinearLayout)view.findViewById(R.id.ll_modify_member_info_recommend);
        bt_gender_female = (Button)view.findViewById(R.id.bt_modify_member_gender_female);
        bt_gender_male = (Button)view.findViewById(R.id.bt_modify_member_gender_male);
        bt_gender_none = (Button)view.findViewById(R.id.bt_modify_member_gender_none);
        bt_subscription_yes = (Button)view.findViewById(R.id.bt_modify_member_subscription_yes);
        bt_subscription_no = (Button)view.findViewById(R.id.bt_modify_member_subscription_no);
        bt_send = (Button)view.findViewById(R.id.bt_modify_member_info_send);
        bt_reset = (Button)view.findViewById(R.id.bt_modify_member_info_reset);
        bt_marriage_N = (Button)view.findViewById(R.id.bt_add_member_marriage_N);
        bt_marriage_Y = (Button)view.findViewById(R.id.bt_add_member_marriage_Y);
        sp_city = (Spinner)view.findViewById(R.id.sp_city);
        sp_district = (Spinner)view.findViewById(R.id.sp_district);

        return view;
    }

    @Override
    public void onDestroy() {
        // Clears the view and state references so that the early null checks in the receivers and
        // listeners stop any work after destruction.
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
        ll_recommend_phoneNumber = null;
        bt_gender_male = null;
        bt_gender_female = null;
        bt_gender_none = null;
        bt_subscription_yes = null;
        bt_subscription_no = null;
        bt_send = null;
        bt_reset = null;
        sw_subscription_string = null;
        sendBirthday = null;
        newOriginPw = null;
        bt_marriage_N = null;
        bt_marriage_Y = null;
        sp_district = null;
        cityStringArray = null;
        districtStringArray = null;
        myOnItemSelectedListener = null;
        selectedCity = null;
        selectedDistrict = null;
        selectedZipCode = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // mContext may already have been set in onViewCreated; it is filled only when still
        // missing.
        if(mContext == null){ mContext = getContext(); }
        if(mActivity == null){ mActivity = getActivity(); }

        // The receivers are registered as not exported, so only broadcasts from inside the app
        // reach them. They are registered once in onResume and removed in onStop.
        if (receiversRegistered) return;
        // A failed modify comes as API_RESPONSE_CODE_FAILED; reloginResponse gives the buttons back
        // for it as it does for LOGIN_STATUS.
        IntentFilter reloginFilter = new IntentFilter("LOGIN_STATUS");
        reloginFilter.addAction("API_RESPONSE_CODE_FAILED");
        // The RECEIVER_NOT_EXPORTED flag constant exists from API 33, so that path is taken only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(reloginResponse, reloginFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older versions use the overload that takes a broadcast permission, the one named by
            // BroadcastMSG.NOT_EXPORTED_PERMISSION, which a sender must hold; the null handler
            // makes onReceive run on the main thread.
            mContext.registerReceiver(apiResponseCodeSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            mContext.registerReceiver(reloginResponse, reloginFilter, BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
        receiversRegistered = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Receivers must be removed from the same context they were registered on; clearing the
        // flag lets the next onResume register them again.
        if (apiResponseCodeSuccess != null) { mContext.unregisterReceiver(apiResponseCodeSuccess); }
        if (reloginResponse != null) { mContext.unregisterReceiver(reloginResponse); }
        receiversRegistered = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mContext is set here because onViewCreated runs before onResume, and setViews returns at
        // once without a context.
        if(mContext == null){ mContext = getContext(); }
        if(mActivity == null){ mActivity = getActivity(); }
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_modify_info));

        setViews();

    }

    /**
     * Fills the form from stored member data, locks the fields that may not be edited, attaches
     * the click listeners and sets up the address spinners; each null check returns early and
     * skips every later step.
     */
    private void setViews(){
        if(mContext == null){ return; }

        String username = SharePreferencesUtility.getMemberUsername(mContext, SharedFunctions.mMemberUsername);
        String birthday = SharePreferencesUtility.getMemberBirthday(mContext, SharedFunctions.mMemberBirthday);
        String userid = SharePreferencesUtility.getEncryptedUserid(mContext, SharedFunctions.mEncryptedUserid);
        String phonenumber = SharePreferencesUtility.getMemberPhoneNumber(mContext, SharedFunctions.mMemberPhoneNumber);
        String zipcode = SharePreferencesUtility.getMemberZipcode(mContext, SharedFunctions.mMemberZipcode);
        String address = SharePreferencesUtility.getMemberAddress(mContext, SharedFunctions.mMemberAddress);
        String email = SharePreferencesUtility.getMemberEmail(mContext, SharedFunctions.mMemberEmail);
        String recommendphonenumber = SharePreferencesUtility.getMemberRecommendPhone(mContext, SharedFunctions.mMemberRecommendPhone);

        if(ed_username == null){ return; }
        ed_username.setText(username);
        if(ed_birthday == null){ return; }
        ed_birthday.setText(StringParser.rebuildTheBirthdayString(birthday));
        if(ed_modify_member_info_idnumber == null){ return; }
        ed_modify_member_info_idnumber.setText(userid);
        if(ed_phoneNumber == null){ return; }
        ed_phoneNumber.setText(phonenumber);
        if(ed_zipcode == null){ return; }
        ed_zipcode.setText(zipcode);
        if(ed_address == null){ return; }
        ed_address.setText(address);
        if(ed_email == null){ return; }
        ed_email.setText(email);
        if(ed_recommend_phoneNumber == null){ return; }
        ed_recommend_phoneNumber.setText(recommendphonenumber);

        // A recommender phone that was already saved becomes read-only and greyed out; an empty
        // one stays editable.
        if (recommendphonenumber != null && !recommendphonenumber.equals("")) {
            ed_recommend_phoneNumber.setFocusable(false);
            ed_recommend_phoneNumber.setClickable(true);
            if(mContext == null){ return; }
            ed_recommend_phoneNumber.setTextColor(mContext.getResources().getColor(R.color.color_background_default));
            if(ll_recommend_phoneNumber == null){ return; }
            ll_recommend_phoneNumber.setBackgroundResource(R.drawable.layout_bg_dark_solid_light_grey_stroke);
        }

        // Name, gender, birthday and phone are shown but cannot be changed here: the text fields
        // lose focus and the gender buttons stop taking clicks.
        ed_username.setFocusable(false);
        ed_username.setClickable(true);
        bt_gender_male.setClickable(false);
        bt_gender_female.setClickable(false);
        bt_gender_none.setClickable(false);
        ed_birthday.setFocusable(false);
        ed_birthday.setClickable(true);
        ed_phoneNumber.setFocusable(false);
        ed_phoneNumber.setClickable(true);

        if(bt_send == null){ return; }
        bt_send.setOnClickListener(new MyOnClickListener());
        if(bt_reset == null){ return; }
        bt_reset.setOnClickListener(new MyOnClickListener());
        if(ed_birthday == null){ return; }
        // The birthday field gets no listener, so clicks on it do nothing.
        ed_birthday.setOnClickListener(null);
        if(bt_subscription_yes == null){ return; }
        bt_subscription_yes.setOnClickListener(new MyOnClickListener());
        if(bt_subscription_no == null){ return; }
        bt_subscription_no.setOnClickListener(new MyOnClickListener());
        if(bt_marriage_N == null){ return; }
        bt_marriage_N.setOnClickListener(new MyOnClickListener());
        if(bt_marriage_Y == null){ return; }
        bt_marriage_Y.setOnClickListener(new MyOnClickListener());

        bt_marriage_N.setClickable(true);
        bt_marriage_Y.setClickable(true);

        if(mContext == null){ return; }
        String text_male_en = mContext.getResources().getString(R.string.text_gender_male_en);
        String text_female_en = mContext.getResources().getString(R.string.text_gender_female_en);
        String text_subscription_yes = mContext.getResources().getString(R.string.text_subscription_yes);
        String text_marriage_Y_en = mContext.getResources().getString(R.string.text_marriage_Y_en);

        String gender = SharePreferencesUtility.getMemberGender(mContext, SharedFunctions.mMemberGender);
        String subscription = SharePreferencesUtility.getMemberSubscription(mContext, SharedFunctions.mMemberSubscription);
        String marriage = SharePreferencesUtility.getMarriage(mContext, SharedFunctions.mMarriage);

        // The stored gender is compared with the English male and female strings; any other value
        // selects the "none" button.
        if(gender.equals(text_male_en)){
            if(bt_gender_male == null){ return; }
            bt_gender_male.setSelected(true);
        }
        else if(gender.equals(text_female_en)){
            if(bt_gender_female == null){ return; }
            bt_gender_female.setSelected(true);
        }
        else{
            if(bt_gender_none == null){ return; }
            bt_gender_none.setSelected(true);
        }

        // Only an exact match with the "yes" text selects yes; any other stored value selects no.
        if(subscription.equals(text_subscription_yes)) {
            bt_subscription_yes.setSelected(true);
        }
        else{
            bt_subscription_no.setSelected(true);
        }

        // Calling equals on the resource string means a null stored marriage value falls through
        // to N instead of throwing.
        if(text_marriage_Y_en.equals(marriage)) {
            bt_marriage_Y.setSelected(true);
            bt_marriage_N.setSelected(false);
        }
        else{
            bt_marriage_Y.setSelected(false);
            bt_marriage_N.setSelected(true);
        }

        cityStringArray = AddressData.parserJsonToCityStringArray(mContext);
        // The adapter is built from a second parse of the same city data; onItemSelected looks up
        // names in cityStringArray by the adapter's position, so both lists must come out in the
        // same order.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.item_add_member_sp_view, AddressData.parserJsonToCityStringArray(mContext));
        arrayAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);
        myOnItemSelectedListener = new MyOnItemSelectedListener(mContext);

        if(sp_city != null){
            sp_city.setAdapter(arrayAdapter);
            sp_city.setOnItemSelectedListener(myOnItemSelectedListener);
        }

        selectedZipCode = zipcode;
        // Returns a pair of city index and district index for the stored zip code; for example,
        // [3, 5] makes the first callbacks select city 3 and then its district 5.
        int []position = AddressData.readPositionFromZipCode(mContext, zipcode);
        cityPosition = position[0];
        districtPosition = position[1];
        // The first city callback after this is handled by the cityChangeCount branch that uses
        // cityPosition, whatever position it reports.
        sp_city.setSelection(cityPosition);

    }

    /**
     * Builds a spinner-only date picker dialog; Complete writes the formatted date into
     * ed_birthday and builds sendBirthday from that same text.
     */
    private void alertDatePicker(){

        if(mActivity == null){ return; }
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.item_add_member_date_picker, null, false);
        final BaseDatePicker datePicker = (BaseDatePicker)customView.findViewById(R.id.picker_add_member_date_picker);
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);
        // Blocks focus on the picker's children so the soft keyboard does not open for its
        // spinners.
        datePicker.setDescendantFocusability(BaseDatePicker.FOCUS_BLOCK_DESCENDANTS);

        if(mContext == null){ return; }
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setView(customView)
                .setTitle(R.string.add_member_birthday_date_picker_title)
                .setPositiveButton(R.string.text_complete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int year = datePicker.getMonth() + 1;
                        int monthOfYear = datePicker.getDayOfMonth();
                        int dayOfMonth = datePicker.getYear();

                        String pickerDate = new CalendarData().cutDate(year, monthOfYear, dayOfMonth);
                        if(ed_birthday == null){ return; }
                        ed_birthday.setText(pickerDate);
                        // The " / " separators are removed, then the first four characters are
                        // moved to the end; for example, "19900507" becomes "05071990". The text
                        // must have at least eight characters after the separators are removed, or
                        // substring throws.
                        String date = pickerDate.replace(" / ", "");
                        String y = date.substring(0, 4);
                        String md = date.substring(4, 8);
                        sendBirthday = md + y;
                        Log.d("###", "sendBirthday = " + sendBirthday);
                        dialog.cancel();
                    }
                })
                .create();

        alertDialog.show();
    }

    /**
     * Validates the form and picks one of three paths: password change when all three password
     * fields are filled, info-only when all three are empty, and a warning when only some are
     * filled.
     */
    private void sendModifyMemberData(){

        if(ed_zipcode == null){ return; }
        if(ed_address == null){ return; }
        if(ed_email == null){ return; }
        if(ed_old_pw == null){ return; }
        if(ed_new_pw == null){ return; }
        if(ed_confirm_new_pw == null){ return; }
        if(ed_recommend_phoneNumber == null){ return; }

        String zip_code = selectedZipCode;
        // Removes both ASCII spaces and the ideographic space U+3000 anywhere in the address, not
        // only at the ends.
        String address = ed_address.getText().toString().replace(" ","").replace("\u3000","");
        String email = ed_email.getText().toString();
        String subscription = sw_subscription_string;
        String marriage = sw_marriage_string;
        String old_pw = ed_old_pw.getText().toString();
        String new_pw = ed_new_pw.getText().toString();
        String confirm_new_pw = ed_confirm_new_pw.getText().toString();
        String recommend = ed_recommend_phoneNumber.getText().toString();

        // The email must contain '@' and must not be just "@"; the empty case is already caught by
        // the contains check.
        if( email.equals("@") || !email.contains("@") || email.equals("")){

            if(mContext == null){ return; }
            Toast.makeText(mContext, R.string.send_add_member_email_not_correct, Toast.LENGTH_SHORT).show();
            return;
        }else if( !old_pw.equals("") && !new_pw.equals("") && !confirm_new_pw.equals("") ) {
            //  進入改密碼流程
            if (new_pw.equals("")) {
                Toast.makeText(mContext, R.string.hint_please_typing_new_pw, Toast.LENGTH_SHORT).show();
                return;
            }
            // Length must be 8 to 12 inclusive; for example, "abc1234" (7) and a 13-character
            // password are rejected, and "abc12345" is accepted.
            if (new_pw.length() < 8 || 12 < new_pw.length()) {
                Toast.makeText(mContext, R.string.text_password_hint, Toast.LENGTH_SHORT).show();
                return;
            }
            if (confirm_new_pw.equals("")) {
                Toast.makeText(mContext, R.string.hint_please_typing_confirm_new_pw, Toast.LENGTH_SHORT).show();
                return;
            }
            if(!new_pw.equals(confirm_new_pw)){
                Toast.makeText(mContext, R.string.modify_member_info_new_pw_n_confirm_not_the_same_msg, Toast.LENGTH_SHORT).show();
                return;
            }
            // Inside a character class the bar is literal, so letters, digits, '|' and '.' pass
            // and anything else shows the no-special-characters toast.
            if(!new_pw.matches("[a-zA-Z0-9|\\.]*")){
                Toast.makeText(mContext, R.string.text_password_no_special_text, Toast.LENGTH_SHORT).show();
                return;
            }
            if(!confirm_new_pw.matches("[a-zA-Z0-9|\\.]*")){
                Toast.makeText(mContext, R.string.text_password_no_special_text, Toast.LENGTH_SHORT).show();
                return;
            }

            if(new_pw.equals(confirm_new_pw)){

                newOriginPw = new_pw;

                if(mContext == null){ return; }
                String userId = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                String card_number = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                if(bt_send == null){ return; }
                // Removing the listener blocks repeated submits while the request runs. The
                // LOGIN_STATUS or API_RESPONSE_CODE_FAILED receiver puts it back.
                bt_send.setOnClickListener(null);
                // Sends the typed old password together with the new one; the ID number and card
                // number come from stored preferences, not from the form.
                new ModifyMemberInfoAsync(mContext, card_number, userId, old_pw, email, address, recommend, subscription, zip_code, new_pw, "", "", marriage, "").execute();
                // Set after execute, so the receiver that closes the screen sees it only for
                // requests started here.
                submitPending = true;
            }else {

                if(ed_old_pw == null){ return; }
                if(ed_new_pw == null){ return; }
                if(ed_confirm_new_pw == null){ return; }
                if(mContext == null){ return; }

                ed_old_pw.setText("");
                ed_new_pw.setText("");
                ed_confirm_new_pw.setText("");
                Toast.makeText(mContext, R.string.modify_member_info_new_pw_n_confirm_not_the_same_msg, Toast.LENGTH_SHORT).show();
            }
        }else if(old_pw.equals("") && new_pw.equals("") && confirm_new_pw.equals("")){
            // 只改資料

            if(mContext == null){ return; }

            String userId = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
            String card_number = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
            // The user typed no password, so the stored login password goes in the old-password
            // slot and the new-password slot stays empty.
            String old_pw_string = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
            if(bt_send == null){ return; }

            // The listener is removed here for the same reason as in the password path;
            // reloginResponse attaches it again.
            bt_send.setOnClickListener(null);
            new ModifyMemberInfoAsync(mContext, card_number, userId, old_pw_string, email, address, recommend, subscription, zip_code, "", "", "", marriage, "").execute();
            submitPending = true;
        }else{

            // Reached when only one or two password fields are filled; nothing is sent.
            Toast.makeText(mContext, R.string.modify_member_modify_warning, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends each click to its action by view ID; the constructor is private, so only the fragment
     * creates these listeners.
     */
    public class MyOnClickListener implements View.OnClickListener {

        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.ed_modify_member_info_birthday:

                    alertDatePicker();

                    break;
                case R.id.bt_modify_member_subscription_yes:

                    setSubscriptionBtnSelected(view);
                    // Fragment getResources needs the fragment to be attached; the value stored is
                    // the resource text itself, as sent later.
                    sw_subscription_string = getResources().getString(R.string.text_subscription_yes);

                    break;

                case R.id.bt_modify_member_subscription_no:

                    setSubscriptionBtnSelected(view);
                    sw_subscription_string = getResources().getString(R.string.text_subscription_no);

                    break;

                case R.id.bt_add_member_marriage_Y:

                    setMarriageBtnSelected(view);
                    sw_marriage_string = getResources().getString(R.string.text_marriage_Y_en);

                    break;

                case R.id.bt_add_member_marriage_N:

                    setMarriageBtnSelected(view);
                    sw_marriage_string = getResources().getString(R.string.text_marriage_N_en);

                    break;

                case R.id.bt_modify_member_info_reset:

                    if(mContext == null){ return; }

                    // Reset restores only the editable fields from stored preferences and clears
                    // the password fields; the spinners and selectedZipCode are not changed.
                    String zip_code = SharePreferencesUtility.getMemberZipcode(mContext, SharedFunctions.mMemberZipcode);
                    String address = SharePreferencesUtility.getMemberAddress(mContext, SharedFunctions.mMemberAddress);
                    String email = SharePreferencesUtility.getMemberEmail(mContext, SharedFunctions.mMemberEmail);
                    String recommend = SharePreferencesUtility.getMemberRecommendPhone(mContext, SharedFunctions.mMemberRecommendPhone);
                    String marriage = SharePreferencesUtility.getMarriage(mContext, SharedFunctions.mMarriage);

                    if(ed_zipcode == null){ return; }
                    if(ed_address == null){ return; }
                    if(ed_email == null){ return; }
                    if(ed_recommend_phoneNumber == null){ return; }

                    ed_zipcode.setText(zip_code);
                    ed_address.setText(address);
                    ed_email.setText(email);
                    ed_recommend_phoneNumber.setText(recommend);

                    if(mContext == null){ return; }

                    String saved_subscription = SharePreferencesUtility.getMemberSubscription(mContext, SharedFunctions.mMemberSubscription);

                    if(bt_subscription_no == null){ return; }
                    if(bt_subscription_yes == null){ return; }
                    if(mContext == null){ return; }

                    // Here any stored value other than the "no" text selects yes, the opposite
                    // default to setViews, which selects no for anything other than "yes".
                    if(saved_subscription.equals(mContext.getResources().getString(R.string.text_subscription_no))){

                        bt_subscription_no.setSelected(true);
                        bt_subscription_yes.setSelected(false);
                    }else{
                        bt_subscription_no.setSelected(false);
                        bt_subscription_yes.setSelected(true);
                    }

                    if(mContext.getResources().getString(R.string.text_marriage_Y_en).equals(marriage)){
                        bt_marriage_Y.setSelected(true);
                        bt_marriage_N.setSelected(false);
                    }
                    else{
                        bt_marriage_Y.setSelected(false);
                        bt_marriage_N.setSelected(true);
                    }

                    if(ed_old_pw == null){ return; }
                    if(ed_new_pw == null){ return; }
                    if(ed_confirm_new_pw == null){ return; }

                    ed_old_pw.setText("");
                    ed_new_pw.setText("");
                    ed_confirm_new_pw.setText("");

                    break;

                case R.id.bt_modify_member_info_send:

                    sendModifyMemberData();

                    break;
            }
        }

        /**
         * Makes the two subscription buttons act as a radio pair: it clears both, then selects the
         * tapped one.
         */
        private void setSubscriptionBtnSelected(View view) {
            if(bt_subscription_no == null){ return; }
            if(bt_subscription_yes == null){ return; }
            bt_subscription_no.setSelected(false);
            bt_subscription_yes.setSelected(false);
            view.setSelected(true);
        }

        /**
         * The same radio-pair handling for the two marriage buttons.
         */
        private void setMarriageBtnSelected(View view) {
            if(bt_marriage_N == null){ return; }
            if(bt_marriage_Y == null){ return; }
            bt_marriage_N.setSelected(false);
            bt_marriage_Y.setSelected(false);
            view.setSelected(true);
        }
    }

    /**
     * One instance serves both spinners and tells them apart by parent ID; the counters let the
     * first callback from each spinner restore the saved address instead of taking the reported
     * position.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public Context context;
        /**
         * Never reset, so after the first city and district callbacks every later one uses the
         * position the spinner reports.
         */
        public int cityChangeCount = 0;
        public int districtChangeCount = 0;
        /**
         * The city index of the current district list; the district branch needs it to look up the
         * zip code.
         */
        public int cityIndex = 0;

        public MyOnItemSelectedListener(Context context) {
            this.context = context;
        }

        //    parent 接到的事件來源, 是因為被選擇的 spinner 介面
        //    view 被選擇的層面，它是一個 TextView
        //    position 由0開始的選項索引
        //    id rowid即索引值
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

            switch (parent.getId()) {
                case R.id.sp_city:
                    // The first callback comes from the initial setup, not from the user, so it
                    // uses cityPosition from the stored zip code; later ones take the position the
                    // user picked.
                    cityChangeCount++;
                    if(cityChangeCount > 1){

                        selectedCity = cityStringArray.get(position);
                        Log.d("###", "selectedCity = " + selectedCity);
                        cityIndex = position;
                        if(context == null){ return; }
                        districtStringArray = AddressData.parserJsonToDistrictStringArray(context, position);
                        // Setting a new district adapter causes a district callback, which fills
                        // selectedDistrict and selectedZipCode for the new city.
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.item_add_member_sp_view, AddressData.parserJsonToDistrictStringArray(context, cityIndex));
                        arrayAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);
                        if(sp_district == null){ return; }
                        sp_district.setAdapter(arrayAdapter);
                        sp_district.setOnItemSelectedListener(myOnItemSelectedListener);
                    }else{
                        selectedCity = cityStringArray.get(cityPosition);
                        Log.d("###", "selectedCity = " + selectedCity);
                        cityIndex = cityPosition;
                        if(context == null){ return; }
                        districtStringArray = AddressData.parserJsonToDistrictStringArray(context, cityPosition);
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.item_add_member_sp_view, AddressData.parserJsonToDistrictStringArray(context, cityIndex));
                        arrayAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);
                        if(sp_district == null){ return; }
                        sp_district.setAdapter(arrayAdapter);
                        sp_district.setOnItemSelectedListener(myOnItemSelectedListener);
                    }
                    break;

                case R.id.sp_district:
                    // The first district callback selects districtPosition; if that differs from
                    // the reported position, the setSelection call may bring a further callback
                    // that takes the other branch with the same index.
                    districtChangeCount ++;
                    if(districtChangeCount > 1){
                        sp_district.setSelection(position);
                        selectedDistrict = districtStringArray.get(position);
                        Log.d("###", "selectedDistrict = " + selectedDistrict);
                        if(context == null){ return; }
                        // The zip code comes from the city index and the district index together;
                        // for example, city 3 and district 5 give the zip code stored for that
                        // pair, and this becomes the value sent on submit.
                        selectedZipCode = AddressData.parserJsonToZipCode(context, cityIndex, position);
                        Log.d("###", "selectedZipCode = " + selectedZipCode);
                    }
                    else{
                        sp_district.setSelection(districtPosition);
                        selectedDistrict = districtStringArray.get(districtPosition);
                        Log.d("###", "selectedDistrict = " + selectedDistrict);
                        if(context == null){ return; }
                        selectedZipCode = AddressData.parserJsonToZipCode(context, cityIndex, districtPosition);
                        Log.d("###", "selectedZipCode = " + selectedZipCode);
                    }
                    break;
            }
        }

        /**
         * Leaves the current selection and zip code as they are when a spinner loses its
         * selection.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }
}
