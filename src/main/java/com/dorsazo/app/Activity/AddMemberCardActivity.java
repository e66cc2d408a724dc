/*
 * Collects a new member's registration form, checks it locally, and submits it through
 * AddMemberCardAsync, then reacts to the result broadcasts. onCreate calls findViews, which binds
 * the views, attaches one shared click listener and one shared spinner listener, sets default
 * toggle choices and fills the ID and phone fields from preferences. The send button runs
 * sendAddMemberData, which validates each field in turn, detaches the send listener, shows a
 * progress dialog and starts the request. A success broadcast starts MemberLoginAsync with the
 * saved password, a LOGIN_STATUS broadcast opens the completion screen, and a failure broadcast
 * re-enables sending and shows the error. Receivers are registered in onResume and unregistered in
 * onStop, guarded by receiversRegistered.
 */
package com.dorsazo.app.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dorsazo.app.BaseView.BaseDatePicker;
import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.AddressData;
import com.dorsazo.app.GlobalUtils.AlertDialogUtils;
import com.dorsazo.app.GlobalUtils.CalendarData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.AddMemberCardAsync;
import com.dorsazo.app.PostAsync.MemberLoginAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.ScannerUtils.RecommendCodeScannerActivity;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.util.ArrayList;

public class AddMemberCardActivity extends AppCompatActivity {

    /**
     * The buttons form three exclusive toggle groups (gender, subscription, marriage). Clicking
     * one clears its group and selects it, and the matching sw_* string below records the value
     * that is sent.
     */
    private Button bt_gender_male, bt_gender_female, bt_gender_none, bt_subscription_yes, bt_subscription_no, bt_marriage_N, bt_marriage_Y;
    /**
     * Filled from string resources in MyOnClickListener.onClick. findViews calls performClick on
     * male, marriage N and subscription yes, so these start non-null before any user input.
     */
    private String sw_gender_string;
    private String sw_subscription_string;
    private String sw_marriage_string;

    private ImageView iv_password_eye, iv_confirm_password_eye, iv_camera;

    /**
     * ed_id and ed_phone are filled from the stored member phone number in findViews and then
     * disabled, so the user cannot edit them.
     */
    private EditText ed_name, ed_id, ed_birthday, ed_phone, ed_address, ed_email, ed_pw, ed_confirm_pw, ed_recommend;
    private Spinner sp_district;

    private Button bt_send;

    private CheckBox cb_already_read;

    /**
     * These labels are set by the text watchers only as live hints. sendAddMemberData repeats its
     * own checks and never reads these labels.
     */
    private TextView tv_name_check_msg, tv_email_check_msg, tv_pw_check_msg, tv_confirm_pw_check_msg;

    /**
     * Set by MyOnItemSelectedListener from the city and district spinners. Only selectedZipCode is
     * passed on to the request.
     */
    private String selectedCity;
    private String selectedDistrict;
    private String selectedZipCode;
    /**
     * Built in alertDatePicker's positive button handler. It stays null until a date is picked and
     * is passed as bday unchanged.
     */
    private String sendBirthday;

    /**
     * Indexed by spinner position in MyOnItemSelectedListener. It must list cities in the same
     * order as the city adapter, which is why both come from parserJsonToCityStringArray.
     */
    private ArrayList<String> cityStringArray = new ArrayList<>();
    private ArrayList<String> districtStringArray = new ArrayList<>();

    /**
     * One instance serves both spinners and tells them apart by the parent view id. The city
     * branch also attaches it to each new district adapter.
     */
    private MyOnItemSelectedListener myOnItemSelectedListener;

    /**
     * Kept after validation so addMemberSuccess can log in with the same password once
     * registration succeeds.
     */
    private String originPw;

    /*
     * 進度条
     */
    private ProgressDialog progressDialog;

    /**
     * Prevents a second registration of the same receivers if onResume runs again without an
     * onStop between. onStop resets it.
     */
    private boolean receiversRegistered = false;


    /**
     * Shows a spinner-style date picker whose latest selectable date is getAddMemberMinYear
     * combined with today's month and day. The positive button stores sendBirthday and writes a
     * display string into ed_birthday.
     */
    private void alertDatePicker(Context context) {

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View alertDialogView = layoutInflater.inflate(R.layout.item_add_member_date_picker, null, false);

        // The current date string is cut by position into year, month and day. The code assumes it
        // has at least 8 characters. Only the month and day parts are used below; the year for the
        // limit comes from getAddMemberMinYear.
        String current_date_str = CalendarData.getCurrentDate();
        String year = current_date_str.substring(0, 4);
        String mouth = current_date_str.substring(4, 6);
        String day = current_date_str.substring(6, 8);

        final BaseDatePicker datePicker = alertDialogView.findViewById(R.id.picker_add_member_date_picker);
        // Sets the limit at midnight ("00","00","00") of that date, so that day itself is still
        // selectable.
        datePicker.setMaxDate(CalendarData.formatDateToMillisSec(CalendarData.getAddMemberMinYear(), mouth, day, "00", "00", "00"));
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);
        // Blocking descendant focus keeps the inner number pickers from taking focus. The date can
        // then be changed only by scrolling.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        new AlertDialog.Builder(context)
                .setView(alertDialogView)
                .setTitle(R.string.add_member_birthday_date_picker_title)
                .setPositiveButton(R.string.text_complete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        /*
                         * Format to Int,
                         * because January is zero in month range.
                         * We want to see January is "01" than is "0"
                         */
                        int selectMonth = datePicker.getMonth() + 1;
                        int selectDay = datePicker.getDayOfMonth();
                        int selectYear = datePicker.getYear();

                        /*
                         * Format to String
                         */
                        String birthday = new CalendarData().cutDate(selectMonth, selectDay, selectYear).replace(" / ", "");
                        String str1 = birthday.substring(0, 4);
                        String str2 = birthday.substring(4, 8);

                        Log.d("###", "partA = " + str1 + "/partB = " + str2);

                        /*
                         * Birthday to send: second part followed by first part
                         */
                        sendBirthday = str2 + str1;
                        Log.d("###", "sendBirthday = " + sendBirthday);

                        String sub_str1 = str1.substring(0, 2);
                        String sub_str2 = str1.substring(2, 4);


                        // If the field is null, the handler returns before writing the text and
                        // before the cancel call below.
                        if(ed_birthday == null) return;
                        ed_birthday.setText(str2 + " / " + sub_str1 + " / " + sub_str2);

                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Must run after setContentView, because every findViewById here depends on that layout. Only
     * bt_send, bt_back and sp_city are null-checked; the other views are dereferenced directly, so
     * the layout must contain them.
     */
    private void findViews(Context context) {

        cb_already_read = findViewById(R.id.cb_already_read);

        ed_name = findViewById(R.id.ed_add_member_name);
        ed_id = findViewById(R.id.ed_add_member_id);
        ed_birthday = findViewById(R.id.ed_add_member_birthday);
        ed_phone = findViewById(R.id.ed_add_member_phone);
        ed_address = findViewById(R.id.ed_add_member_address);
        ed_email = findViewById(R.id.ed_add_member_email);
        ed_pw = findViewById(R.id.ed_add_member_pw);
        ed_confirm_pw = findViewById(R.id.ed_add_member_confirm_pw);
        ed_recommend = findViewById(R.id.ed_add_member_recommend);

        TextView tv_add_member_policy = findViewById(R.id.tv_add_member_policy);
        tv_add_member_policy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_add_member_policy.getPaint().setAntiAlias(true);

        TextView tv_add_member_about = findViewById(R.id.tv_add_member_about);
        tv_add_member_about.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_add_member_about.getPaint().setAntiAlias(true);

        Button bt_back = findViewById(R.id.bt_add_member_back);
        bt_send = findViewById(R.id.bt_add_member_send);

        bt_gender_female = findViewById(R.id.bt_add_member_gender_female);
        bt_gender_male = findViewById(R.id.bt_add_member_gender_male);
        bt_gender_none = findViewById(R.id.bt_add_member_gender_none);
        bt_subscription_no = findViewById(R.id.bt_add_member_subscription_no);
        bt_subscription_yes = findViewById(R.id.bt_add_member_subscription_yes);
        bt_marriage_N = findViewById(R.id.bt_add_member_marriage_N);
        bt_marriage_Y = findViewById(R.id.bt_add_member_marriage_Y);

        Spinner sp_city = findViewById(R.id.sp_city);
        sp_district = findViewById(R.id.sp_district);

        iv_password_eye = findViewById(R.id.iv_password_eye);
        iv_confirm_password_eye = findViewById(R.id.iv_confirm_password_eye);
        iv_camera = findViewById(R.id.iv_camera);

        tv_name_check_msg = findViewById(R.id.tv_name_check_msg);
        tv_email_check_msg = findViewById(R.id.tv_email_check_msg);
        tv_pw_check_msg = findViewById(R.id.tv_pw_check_msg);
        tv_confirm_pw_check_msg = findViewById(R.id.tv_confirm_pw_check_msg);

        // A single listener handles every clickable view and dispatches on the view id in onClick.
        MyOnClickListener myOnClickListener = new MyOnClickListener(context);

        bt_gender_female.setOnClickListener(myOnClickListener);
        bt_gender_male.setOnClickListener(myOnClickListener);
        bt_gender_none.setOnClickListener(myOnClickListener);
        bt_subscription_yes.setOnClickListener(myOnClickListener);
        bt_subscription_no.setOnClickListener(myOnClickListener);
        bt_marriage_N.setOnClickListener(myOnClickListener);
        bt_marriage_Y.setOnClickListener(myOnClickListener);
        iv_password_eye.setOnClickListener(myOnClickListener);
        iv_confirm_password_eye.setOnClickListener(myOnClickListener);
        iv_camera.setOnClickListener(myOnClickListener);

        if (bt_send != null) bt_send.setOnClickListener(myOnClickListener);
        if (bt_back != null) bt_back.setOnClickListener(myOnClickListener);

        tv_add_member_about.setOnClickListener(myOnClickListener);
        tv_add_member_policy.setOnClickListener(myOnClickListener);

        ed_birthday.setOnClickListener(myOnClickListener);

        // The city list is parsed twice: once into cityStringArray for position lookups and once
        // for the adapter. Both must produce the same order or selectedCity will not match the row
        // shown.
        cityStringArray = AddressData.parserJsonToCityStringArray(context);

        ArrayAdapter<String> cityArrayAdapter = new ArrayAdapter<>(context,
                R.layout.item_add_member_sp_view, AddressData.parserJsonToCityStringArray(context));

        cityArrayAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);

        myOnItemSelectedListener = new MyOnItemSelectedListener(context);

        // Setting the adapter makes the spinner deliver an initial onItemSelected.
        // MyOnItemSelectedListener counts that first callback and treats it as index 0.
        if (sp_city != null) {
            sp_city.setAdapter(cityArrayAdapter);
            sp_city.setOnItemSelectedListener(myOnItemSelectedListener);
        }

        // These must come after the click listeners are attached, since each performClick runs
        // onClick to highlight the button and set the matching sw_* default.
        bt_gender_male.performClick();
        bt_marriage_N.performClick();
        bt_subscription_yes.performClick();

        // The stored phone number fills both the ID and phone fields. sendAddMemberData reads
        // idNumber from ed_phone, so both values are this same text.
        String idnumber = SharePreferencesUtility.getMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber);

        ed_id.setText(idnumber);
        ed_phone.setText(idnumber);

        ed_id.setEnabled(false);
        ed_phone.setEnabled(false);


        /*
         * Other
         */
        ed_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                boolean result;

                String name = ed_name.getText().toString().trim();

                result = StringParser.isSpecialChar(name);

                if (result || name.equals("")) {

                    tv_name_check_msg.setText("格式有誤，請重新輸入");

                } else {

                    tv_name_check_msg.setText("");

                }
            }
        });

        ed_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String email = ed_email.getText().toString().trim();

                // Only presence of "@" is required, and a bare "@" is rejected. For example "a@"
                // clears the label, while "abc" shows it.
                if (email.equals("@") || !email.contains("@") || email.equals("")) {

                    tv_email_check_msg.setText("格式有誤，請重新輸入");

                } else {

                    tv_email_check_msg.setText("");
                }
            }
        });

        ed_pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the trimmed length against 8 to 12 inclusive. Seven characters show the
                // label; twelve clear it.
                String pw = ed_pw.getText().toString().trim();

                int length = pw.length();

                if (length < 8 || length > 12) {

                    tv_pw_check_msg.setText("格式有誤，請重新輸入");

                } else {

                    tv_pw_check_msg.setText("");
                }
            }
        });

        ed_confirm_pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Applies the same 8-to-12 length rule to the confirmation field on its own.
                // Matching against ed_pw is checked only in sendAddMemberData.
                String confirmPw = ed_confirm_pw.getText().toString().trim();

                int length = confirmPw.length();

                if (length < 8 || length > 12) {

                    tv_confirm_pw_check_msg.setText("格式有誤，請重新輸入");

                } else {

                    tv_confirm_pw_check_msg.setText("");

                }
            }
        });
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure with a toast or dialog. The
     * order is: view nulls, the read checkbox, phone, name, empty passwords, the password
     * character set, network, password match and length, email, and ID length. Only a full pass
     * sends the request.
     */
    private void sendAddMemberData(Context context) {

        // onDestroy nulls these fields, so a late click after destruction returns here instead of
        // throwing.
        if(cb_already_read == null) {
            return;
        }

        if(ed_name == null) {
            return;
        }

        if(ed_id == null) {
            return;
        }

        if(ed_phone == null) {
            return;
        }

        if(ed_address == null) {
            return;
        }

        if(ed_email == null) {
            return;
        }

        if(ed_pw == null) {
            return;
        }

        if(ed_confirm_pw == null) {
            return;
        }
        
        if(ed_recommend == null) {
            return;
        }

        /*
         * Stop when the CheckBox is not checked
         */
        if(!cb_already_read.isChecked()) {

            Toast.makeText(this, R.string.send_add_member_alread_read_not_correct, Toast.LENGTH_SHORT).show();
            return;
        }

        String name = ed_name.getText().toString();
        String gender = sw_gender_string;
        String bday = sendBirthday;
        String phone = ed_phone.getText().toString();
        String idNumber = ed_phone.getText().toString();


        // Short-circuit order matters: the length test runs before substring(0, 2), so short input
        // cannot throw. For example "0912345678" passes, while "0812345678" and "091234567" fail.
        if (phone == null || phone.equals("") || phone.length() != 10 || !phone.substring(0, 2).equals("09")) {

            Toast.makeText(context, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
            return;

        } else if (name == null || name.equals("")) {

            Toast.makeText(context, "請輸入姓名", Toast.LENGTH_LONG).show();
            return;

        } else {

            /*
             * Check the name for special characters.
             */
            boolean result;

            // The name watcher only sets a label, so the special-character rule is enforced again
            // here before sending.
            result = StringParser.isSpecialChar(name);

            if (result) {

                Toast.makeText(context, "姓名格式錯誤，請重新輸入", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Strips ASCII spaces and full-width spaces (U+3000) from anywhere in the address, not
        // only at its ends.
        String address = ed_address.getText().toString().replace(" ", "").replace("\u3000", "");
        // Comes from the district spinner callback, which looks it up by city index and district
        // position.
        String zipCode = selectedZipCode;
        String email = ed_email.getText().toString();
        String subscription = sw_subscription_string;
        String pw = ed_pw.getText().toString();
        String repeatPw = ed_confirm_pw.getText().toString();
        String recommendCode = ed_recommend.getText().toString();
        String marriage = sw_marriage_string;

        /*
         * Lower to Upper Case
         */
        idNumber = idNumber.toUpperCase();

        /*
         * ==== Check DATA ====
         */
        if (pw == null || pw.equals("")) {

            Toast.makeText(context, R.string.send_add_member_pw_not_the_same_toast_n3, Toast.LENGTH_SHORT).show();
            return;

        } else if (repeatPw == null || repeatPw.equals("")) {

            Toast.makeText(context, R.string.send_add_member_pw_not_the_same_toast_n3, Toast.LENGTH_SHORT).show();
            return;

        } else {

            // Inside the brackets, '|' and '.' are literal characters, so letters, digits, '|' and
            // '.' are allowed. The pattern also matches an empty string, but empty input was
            // rejected above. For example "abc_123" fails on '_'.
            if (!pw.matches("[a-zA-Z0-9|\\.]*")) {

                Toast.makeText(context, R.string.text_password_no_special_text, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!repeatPw.matches("[a-zA-Z0-9|\\.]*")) {

                Toast.makeText(context, R.string.text_password_no_special_text, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Without a connection, a non-cancelable notice is shown and nothing is sent. The match
        // and length rule below runs only when online.
        if (CheckUtils.checkInternetConnection(context)) {

            // This uses the untrimmed length, unlike the watchers. On a mismatch or a length
            // outside 8 to 12, both fields are cleared so the user must retype them.
            if (!pw.equals(repeatPw) || (8 > pw.length()) || (pw.length() > 12)) {

                Toast.makeText(AddMemberCardActivity.this, R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();

                if(ed_pw == null || ed_confirm_pw == null) return;
                ed_pw.setText("");
                ed_confirm_pw.setText("");
                return;
            }

        } else {

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();

            return;
        }

        /*
         * Save password for the login after registration
         */
        originPw = pw;

        if (email.equals("@") || !email.contains("@") || email.equals("")){

            Toast.makeText(this, R.string.send_add_member_email_not_correct, Toast.LENGTH_SHORT).show();

        } else if (idNumber.length() >= 9) {

            // The certification code is read from preferences and sent with the registration
            // request.
            String certificationCode = SharePreferencesUtility.getMemberCertificationCode(context, SharedFunctions.mMemberCertificationCode);

            // 禁止送出
            if(bt_send == null) return;
            // Removing the listener blocks a second submission while the request is running. It is
            // restored by addMemberSuccess, apiResponseCodeFailed and onStop.
            bt_send.setOnClickListener(null);

            if (!((Activity) context).isFinishing()) {
                // The first send creates the dialog through ViewControl.setLoadingDialog, and
                // later sends show the same instance again. Nothing is shown if the activity is
                // finishing.
                if (progressDialog == null) progressDialog = ViewControl.setLoadingDialog(context);
                else progressDialog.show();
            }

            // The outcome is not returned here. It arrives as API_RESPONSE_CODE_SUCCESS or
            // API_RESPONSE_CODE_FAILED broadcasts, handled by the receivers below.
            new AddMemberCardAsync(context, idNumber, phone, bday, certificationCode,
                    name, gender, email, address, recommendCode, zipCode, subscription, pw, marriage).execute();

        } else {

            Toast.makeText(context, R.string.send_add_member_idnumber_not_correct, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * As an inner class it reaches the activity's views and sw_* fields directly. The stored
     * context is passed to sendAddMemberData, alertDatePicker and new intents.
     */
    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        /**
         * Clears every button in the group and then selects the clicked view, so exactly one is
         * selected. If any group button is null it returns without changing anything.
         */
        private void setGenderBtnSelected(View view) {

            if (bt_gender_male == null || bt_gender_female == null || bt_gender_none == null) return;

            bt_gender_male.setSelected(false);
            bt_gender_female.setSelected(false);
            bt_gender_none.setSelected(false);
            view.setSelected(true);
        }

        private void setSubscriptionBtnSelected(View view) {

            if (bt_subscription_no == null || bt_subscription_yes == null) return;

            bt_subscription_no.setSelected(false);
            bt_subscription_yes.setSelected(false);
            view.setSelected(true);
        }

        private void setMarriageBtnSelected(View view) {

            if (bt_marriage_N == null || bt_marriage_Y == null) return;

            bt_marriage_N.setSelected(false);
            bt_marriage_Y.setSelected(false);
            view.setSelected(true);
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.bt_add_member_send:

                    sendAddMemberData(context);

                    break;

                case R.id.bt_add_member_back:

                    // The back button goes to MemberLoginActivity and finishes at once. The system
                    // back key instead asks for confirmation in onBackPressed.
                    Intent back = new Intent(context, MemberLoginActivity.class);
                    startActivity(back);

                    finish();

                    break;

                case R.id.ed_add_member_birthday:

                    alertDatePicker(context);

                    break;

                case R.id.bt_add_member_gender_female:

                    setGenderBtnSelected(v);
                    // Gender, subscription and marriage values come from string resources.
                    // Changing those resources changes what is sent to the server.
                    sw_gender_string = getResources().getString(R.string.text_gender_female_en);

                    break;

                case R.id.bt_add_member_gender_male:

                    setGenderBtnSelected(v);
                    sw_gender_string = getResources().getString(R.string.text_gender_male_en);

                    break;

                case R.id.bt_add_member_gender_none:

                    setGenderBtnSelected(v);
                    sw_gender_string = getResources().getString(R.string.text_gender_none_en);

                    break;

                case R.id.bt_add_member_subscription_yes:

                    setSubscriptionBtnSelected(v);
                    sw_subscription_string = getResources().getString(R.string.text_subscription_yes);

                    break;

                case R.id.bt_add_member_marriage_N:

                    setMarriageBtnSelected(v);
                    sw_marriage_string = getResources().getString(R.string.text_marriage_N_en);

                    break;

                case R.id.bt_add_member_marriage_Y:

                    setMarriageBtnSelected(v);
                    sw_marriage_string = getResources().getString(R.string.text_marriage_Y_en);

                    break;

                case R.id.bt_add_member_subscription_no:

                    setSubscriptionBtnSelected(v);
                    sw_subscription_string = getResources().getString(R.string.text_subscription_no);

                    break;

                case R.id.iv_password_eye:

                    // The toggle compares the exact input type. Any type other than text plus
                    // password switches the field to hidden, and the eye icon is updated to match.
                    if (ed_pw.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {

                        ed_pw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        iv_password_eye.setImageResource(R.drawable.ic_eye_open);

                    } else {

                        ed_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        iv_password_eye.setImageResource(R.drawable.ic_eye_close);
                    }

                    break;

                case R.id.iv_confirm_password_eye:

                    if (ed_confirm_pw.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {

                        ed_confirm_pw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        iv_confirm_password_eye.setImageResource(R.drawable.ic_eye_open);

                    } else {

                        ed_confirm_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        iv_confirm_password_eye.setImageResource(R.drawable.ic_eye_close);
                    }

                    break;

                case R.id.tv_add_member_about:

                    Intent about = new Intent(context, AboutActivity.class);
                    startActivity(about);

                    break;

                case R.id.tv_add_member_policy:

                    Intent policy = new Intent(context, PolicyRuleActivity.class);
                    startActivity(policy);

                    break;

                case R.id.iv_camera:

                    if(context == null) return;

                    // If the camera permission is already granted, or the device runs below API
                    // 23, message 1 goes straight to the handler. Otherwise permission is
                    // requested with code 1, and onRequestPermissionsResult continues the flow.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);

                        } else {

                            handler.sendEmptyMessage(1);
                        }

                    } else {

                        handler.sendEmptyMessage(1);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Both spinners share this listener. The counters make the first callback of each spinner,
     * fired when its adapter is set, use index 0.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        /**
         * Remembered so the district callback can look up the zip code for the current city and
         * the chosen district.
         */
        public int selectedCityIndex = 0;
        public int cityChangeCount = 0;
        public int districtChangeCount = 0;

        public Context context;

        public MyOnItemSelectedListener(Context context) {
            this.context = context;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            int id_parent = parent.getId();

            switch (id_parent) {

                // Each city choice reloads the district list for that city and installs a new
                // adapter. That adapter fires a district callback, which sets the district and zip
                // code.
                case R.id.sp_city:

                    cityChangeCount++;

                    // After the first callback, the spinner position selects the city. The first
                    // callback is forced to index 0, which matches the initial position the
                    // spinner reports.
                    if(cityChangeCount > 1) {

                        selectedCity = cityStringArray.get(position);
                        Log.d("###", "selectedCity = " + selectedCity);

                        /*
                         * district will be change when
                         * city have selected
                         */
                        selectedCityIndex = position;

                        if(context == null) return;

                        // districtStringArray is used for lookups, and the adapter gets its own
                        // parse of the same city index. Both must list districts in the same
                        // order.
                        districtStringArray = AddressData.parserJsonToDistrictStringArray(context, position);

                        /*
                         * Modify district (get position * string array from json)
                         */
                        ArrayAdapter<String> districtArrayAdapter = new ArrayAdapter<>(context,
                                R.layout.item_add_member_sp_view, AddressData.parserJsonToDistrictStringArray(context, selectedCityIndex));
                        districtArrayAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);

                        if(sp_district == null) return;

                        sp_district.setAdapter(districtArrayAdapter);
                        sp_district.setOnItemSelectedListener(myOnItemSelectedListener);

                    } else {

                        selectedCity = cityStringArray.get(0);
                        Log.d("###", "selectedCity = " + selectedCity);

                        /*
                         * district will be change when
                         * city have selected
                         */
                        selectedCityIndex = 0;

                        if(context == null) return;

                        districtStringArray = AddressData.parserJsonToDistrictStringArray(context, 0);

                        /*
                         * Modify district (get position * string array from json)
                         */
                        ArrayAdapter<String> districtArrayAdapter = new ArrayAdapter<>(context,
                                R.layout.item_add_member_sp_view, AddressData.parserJsonToDistrictStringArray(context, selectedCityIndex));
                        districtArrayAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);

                        if(sp_district == null) return;

                        sp_district.setAdapter(districtArrayAdapter);
                        sp_district.setOnItemSelectedListener(myOnItemSelectedListener);

                    }

                    break;

                case R.id.sp_district:

                    // The count is kept across every district adapter. Only the very first
                    // district callback takes the index-0 branch; later ones, including those from
                    // new adapters, use the reported position.
                    districtChangeCount++;

                    if(districtChangeCount > 1) {

                        selectedDistrict = districtStringArray.get(position);
                        Log.d("###", "selectedDistrict = " + selectedDistrict);

                        if(context == null) return;

                        // For example, city index 2 and district position 5 give
                        // parserJsonToZipCode(context, 2, 5).
                        selectedZipCode = AddressData.parserJsonToZipCode(context, selectedCityIndex, position);
                        Log.d("###", "selectedZipCode = " + selectedZipCode);

                    } else {

                        selectedDistrict = districtStringArray.get(0);
                        Log.d("###", "selectedDistrict = " + selectedDistrict);

                        if(context == null) return;
                        selectedZipCode = AddressData.parserJsonToZipCode(context, selectedCityIndex, 0);
                        Log.d("###", "selectedZipCode = " + selectedZipCode);

                    }

                default:
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * On API_RESPONSE_CODE_SUCCESS it clears the first-time flag, re-enables sending, and logs in
     * with the stored ID number, originPw and recommend phone. The progress dialog stays up until
     * the login result arrives.
     */
    private BroadcastReceiver addMemberSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            SharePreferencesUtility.setGetInFirstTime(context, SharedFunctions.mGetInFirstTime, false);

            // 允许送出
            if(bt_send == null) return;
            bt_send.setOnClickListener(new MyOnClickListener(context));

            /*
             * Get member idNumber, password(originPw) and recommend phone, and send login API
             */
            String idNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
            // Both values are read from preferences rather than from the form fields.
            String recommendPhone = SharePreferencesUtility.getMemberRecommendPhone(context, SharedFunctions.mMemberRecommendPhone);

            new MemberLoginAsync(context, idNumber, originPw, recommendPhone).execute();
        }
    };

    /**
     * On LOGIN_STATUS it dismisses the progress dialog, opens CompleteAddMemberActivity and
     * finishes this screen. The intent's extras are not read.
     */
    private BroadcastReceiver addMemberAndLoginSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (progressDialog != null) progressDialog.dismiss();

            Intent intent1 = new Intent(context, CompleteAddMemberActivity.class);
            startActivity(intent1);

            finish();
        }
    };

    /**
     * On API_RESPONSE_CODE_FAILED it re-enables sending, dismisses the dialog and builds an error
     * message from the code and message extras, using "" when the message is null or empty.
     */
    private BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // 允许送出
            if(bt_send == null) return;
            bt_send.setOnClickListener(new MyOnClickListener(context));

            if (progressDialog != null) progressDialog.dismiss();

            String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            String responseFromErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");

            String title = getResources().getString(R.string.text_error_happen);
            String message = ErrorData.buildErrorMsg(apiResponseCode, responseFromErrorMsg == null || responseFromErrorMsg.equals("") ? "" : responseFromErrorMsg);

            String sureButton = getResources().getString(R.string.text_sure);

            // Response code "14" uses a separate dialog helper that also receives this activity;
            // every other code shows a plain dialog.
            if(apiResponseCode.equals("14")) {

                AlertDialogUtils.alertDialogNotCustomViewForResponse14(context, title, message, sureButton, AddMemberCardActivity.this);

            } else {

                AlertDialogUtils.alertDialogNotCustomView(context, title, message, sureButton);
            }
        }
    };

    /*
     * Camera
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:

                    if (AddMemberCardActivity.this == null) return;

                    Intent intent1 = new Intent();
                    intent1.setClass(AddMemberCardActivity.this, RecommendCodeScannerActivity.class);
                    startActivityForResult(intent1, 1);

                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before findViews, which looks up views in this layout.
        setContentView(R.layout.activity_add_member_card);

        findViews(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers the three result receivers once per start/stop cycle. Filter actions must
        // match the strings broadcast by the async tasks.
        if (receiversRegistered) return;
        receiversRegistered = true;

        // RECEIVER_NOT_EXPORTED is honoured from API 33; below that the NOT_EXPORTED_PERMISSION
        // registration keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(addMemberSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), RECEIVER_NOT_EXPORTED);
            registerReceiver(addMemberAndLoginSuccess, new IntentFilter("LOGIN_STATUS"), RECEIVER_NOT_EXPORTED);

            registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), RECEIVER_NOT_EXPORTED);

        } else {

            registerReceiver(addMemberSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(addMemberAndLoginSuccess, new IntentFilter("LOGIN_STATUS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);

            registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);

        }
    }

    /**
     * The receivers are only active between onResume and onStop. A result broadcast sent while
     * stopped is not received, so the send button and the loading dialog are given back here.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Reset before unregistering so the next onResume registers the receivers again.
        receiversRegistered = false;

        if (addMemberSuccess != null) {
            unregisterReceiver(addMemberSuccess);
        }

        if (addMemberAndLoginSuccess != null) {
            unregisterReceiver(addMemberAndLoginSuccess);
        }

        if (apiResponseCodeFailed != null) {
            unregisterReceiver(apiResponseCodeFailed);
        }
        if (bt_send != null) bt_send.setOnClickListener(new MyOnClickListener(this));
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, because the request asks for the camera permission
        // alone. On grant, message 1 is sent after a 700 ms delay, the same message the direct
        // path sends.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    handler.sendEmptyMessage(1);
                }
            }, 700);

        } else {

            Toast.makeText(this, "為方便您使用掃描功能, 請同意相機使用權限!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scan is read only for request code 1 with result code 0, which is the value of
        // Activity.RESULT_CANCELED. Any other result leaves the recommend field unchanged.
        if (requestCode == 1 && resultCode == 0) {

            String result = "";

            // If data is null, the exception is caught, result stays "", and nothing is written.
            try {

                result = data.getStringExtra("RecommendCode");
            } catch (Exception e) {

            }

            if (result != null && !result.equals("")) {

                ed_recommend.setText(result);
            }
        }
    }

    /**
     * The system back key asks for confirmation. Confirming finishes without opening
     * MemberLoginActivity, unlike the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.text_remind)
                .setMessage(R.string.alert_dialog_on_back_pressed_msg)
                .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onDestroy() {
        // Nulls view references and form state. The null checks in sendAddMemberData, the
        // selection helpers, alertDatePicker and the receivers then return early instead of
        // touching them.
        super.onDestroy();

        ed_name = null;
        ed_id = null;
        ed_phone = null;
        ed_address = null;
        ed_email = null;
        ed_pw = null;
        ed_confirm_pw = null;
        ed_recommend = null;

        bt_gender_male = null;
        bt_gender_female = null;
        bt_gender_none = null;
        bt_subscription_yes = null;
        bt_subscription_no = null;
        bt_marriage_N = null;
        bt_marriage_Y = null;
        sp_district = null;

        cityStringArray = null;
        districtStringArray = null;
        myOnItemSelectedListener = null;

        sw_gender_string = null;
        sw_subscription_string = null;
        sendBirthday = null;

        selectedCity = null;
        selectedDistrict = null;
        selectedZipCode = null;

        originPw = null;

        bt_send = null;
        cb_already_read = null;
    }
}
