/*
 * Edits a member's profile and submits it, then logs the member in again and moves to the main
 * screen. onCreate inflates the layout and findViews wires the views: one shared click listener
 * for the buttons and links, and one spinner listener that keeps city, district and zip code in
 * activity fields. Inner classes reach that state through the static accessors that take the
 * activity instance. Submitting validates the fields, turns off the send button, shows a loading
 * dialog and starts ModifyMemberInfoN3Async. The outcome comes back as broadcasts handled by three
 * receivers, which onResume registers and onStop unregisters: success starts MemberLoginAsync, the
 * login broadcast opens MainActivity, and failure shows an error and turns the send button back
 * on.
 */
package com.dorsazo.app.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.app.BaseView.BaseDatePicker;
import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.AddressData;
import com.dorsazo.app.GlobalUtils.AlertDialogUtils;
import com.dorsazo.app.GlobalUtils.CalendarData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.MemberLoginAsync;
import com.dorsazo.app.PostAsync.ModifyMemberInfoN3Async;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.util.ArrayList;

public class MemberInfoModifyForN3Activity extends AppCompatActivity {

    private EditText ed_name;
    private EditText ed_id;
    private EditText ed_birthday;
    private EditText ed_phone;
    private EditText ed_address;
    private EditText ed_email;
    private EditText ed_recommend;
    private Button bt_gender_male;
    private Button bt_gender_female;
    private Button bt_subscription_yes;
    private Button bt_subscription_no;
    private Spinner sp_district;
    /**
     * One instance is shared by both spinners; the district spinner gets it again each time its
     * adapter is rebuilt.
     */
    private MyOnItemSelectedListener myOnItemSelectedListener;
    /**
     * Gender and subscription values sent to the server; each click on the matching toggle button
     * sets them from a string resource.
     */
    private String sw_gender_string;
    private String sw_subscription_string;
    /**
     * Birthday in the server's order, built by the date picker's positive button; it stays null
     * until a date is picked, and sending is refused while it is null or empty.
     */
    private String sendBirthday;
    /**
     * Filled only by the spinner listener; selectedZipCode is looked up from the city and district
     * positions and sent as the zip code.
     */
    private String selectedCity;
    private String originPw;
    private String selectedDistrict;
    private String selectedZipCode;

    private Button bt_send;
    private ProgressDialog progressDialog;
    /**
     * Guards onResume so the receivers are not registered twice when onResume runs again before
     * onStop.
     */
    private boolean receiversRegistered = false;

    /**
     * Looked up by spinner position, so each list must be in the same order as the adapter of its
     * spinner.
     */
    private ArrayList<String> cityStringArray = new ArrayList<>();
    private ArrayList<String> districtStringArray = new ArrayList<>();

    //v/////////////////////////////////////////////////////////////////////////////////////////////
    // 구분선
    //^/////////////////////////////////////////////////////////////////////////////////////////////

    public static void callSendModifyMemberData(MemberInfoModifyForN3Activity c, Context context) {
        // These static helpers take the activity as a parameter and read or write its fields
        // directly; the inner listeners and receivers go through them.
        c.sendModifyMemberData(context);
    }

    public static void callAlertDatePicker(MemberInfoModifyForN3Activity c, Context context) {
        c.alertDatePicker(context);
    }

    public static ProgressDialog getProgressDialog(MemberInfoModifyForN3Activity c) {
        return c.progressDialog;
    }

    /**
     * Each setter returns the value it just assigned.
     */
    public static String setSwGenderString(MemberInfoModifyForN3Activity c, String swGenderString) {
        return c.sw_gender_string = swGenderString;
    }

    public static String setSwSubscriptionString(MemberInfoModifyForN3Activity c, String swSubscriptionString) {
        return c.sw_subscription_string = swSubscriptionString;
    }

    public static String getSendBirthday(MemberInfoModifyForN3Activity c) {
        return c.sendBirthday;
    }

    public static String setSendBirthday(MemberInfoModifyForN3Activity c, String sendBirthday) {
        return c.sendBirthday = sendBirthday;
    }

    public static String getSelectedCity(MemberInfoModifyForN3Activity c) {
        return c.selectedCity;
    }

    public static String getSelectedDistrict(MemberInfoModifyForN3Activity c) {
        return c.selectedDistrict;
    }

    public static String getSelectedZipCode(MemberInfoModifyForN3Activity c) {
        return c.selectedZipCode;
    }

    public static String setSelectedCity(MemberInfoModifyForN3Activity c, String selectedCity) {
        return c.selectedCity = selectedCity;
    }

    public static String setSelectedDistrict(MemberInfoModifyForN3Activity c, String selectedDistrict) {
        return c.selectedDistrict = selectedDistrict;
    }

    public static String setSelectedZipCode(MemberInfoModifyForN3Activity c, String selectedZipCode) {
        return c.selectedZipCode = selectedZipCode;
    }

    public static EditText getEdBirthday(MemberInfoModifyForN3Activity c) {
        return c.ed_birthday;
    }

    public static Spinner getSpDistrict(MemberInfoModifyForN3Activity c) {
        return c.sp_district;
    }

    public static ArrayList getDistrictStringArray(MemberInfoModifyForN3Activity c) {
        return c.districtStringArray;
    }

    /**
     * Replaces the list reference, so later district lookups use the list for the newly chosen
     * city.
     */
    public static ArrayList setDistrictStringArray(MemberInfoModifyForN3Activity c, ArrayList arrayList) {
        return c.districtStringArray = arrayList;
    }

    public static ArrayList getCityStringArray(MemberInfoModifyForN3Activity c) {
        return c.cityStringArray;
    }

    public static MyOnItemSelectedListener getMyOnItemSelectedListener(MemberInfoModifyForN3Activity c) {
        return c.myOnItemSelectedListener;
    }

    public static Button getBtSubscriptionYes(MemberInfoModifyForN3Activity c) {
        return c.bt_subscription_yes;
    }

    public static Button getBtSubscriptionNo(MemberInfoModifyForN3Activity c) {
        return c.bt_subscription_no;
    }

    public static Button getBtGenderFemale(MemberInfoModifyForN3Activity c) {
        return c.bt_gender_female;
    }

    public static Button getBtGenderMale(MemberInfoModifyForN3Activity c) {
        return c.bt_gender_male;
    }

    public static Button getBtSend(MemberInfoModifyForN3Activity c) {
        return c.bt_send;
    }

    //v/////////////////////////////////////////////////////////////////////////////////////////////
    // 구분선
    //^/////////////////////////////////////////////////////////////////////////////////////////////

    // 회원 정보 전송이 성공하면 저장된 정보로 로그인을 요청함
    private BroadcastReceiver addMemberSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fields are nulled in onDestroy, so a broadcast arriving after that returns here.
            if (getBtSend(MemberInfoModifyForN3Activity.this) == null) {
                return;
            }

            // sendModifyMemberData removed the click listener to block double submits; it is put
            // back before the login starts.
            getBtSend(MemberInfoModifyForN3Activity.this).setOnClickListener(new MyOnClickListener(context));
            // Login uses the ID, recommender phone and password stored in preferences, not the
            // values typed on this screen.
            String idNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
            String recommendPhone = SharePreferencesUtility.getMemberRecommendPhone(context, SharedFunctions.mMemberRecommendPhone);
            String pass = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);

            new MemberLoginAsync(context, idNumber, pass, recommendPhone).execute();
        }
    };

    // 로그인이 성공했다면 로딩 팝업을 죽이고 main 으로 이동함
    private BroadcastReceiver addMemberAndLoginSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            // LOGIN_STATUS ends the submit flow: the loading dialog shown in sendModifyMemberData
            // is closed and this screen is replaced by MainActivity.
            if (getProgressDialog(MemberInfoModifyForN3Activity.this) != null) {
                getProgressDialog(MemberInfoModifyForN3Activity.this).dismiss();
            }

            Intent intent1 = new Intent(context, MainActivity.class);
            startActivity(intent1);

            finish();
        }
    };

    // api 처리 중에 에러가 난 상황
    private BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getBtSend(MemberInfoModifyForN3Activity.this) == null) {
                return;
            }

            // A failed call turns the send button back on and closes the loading dialog so the
            // user can correct the data and retry.
            getBtSend(MemberInfoModifyForN3Activity.this).setOnClickListener(new MyOnClickListener(context));
            if (getProgressDialog(MemberInfoModifyForN3Activity.this) != null) {
                getProgressDialog(MemberInfoModifyForN3Activity.this).dismiss();
            }

            String apiResponseCode = intent.getStringExtra("ApiResponseCode");

            String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");

            // A missing message becomes an empty string, so buildErrorMsg always receives a
            // non-null message along with the code.
            if (errorMsg == null || errorMsg.equals("")) {
                errorMsg = "";
            }

            String catchErrorCode = ErrorData.buildErrorMsg(apiResponseCode, errorMsg);

            AlertDialogUtils.alertDialogNotCustomView(context, MemberInfoModifyForN3Activity.this.getResources().getString(R.string.text_error_happen), catchErrorCode, getResources().getString(R.string.text_sure));
        }
    };

    /**
     * Shows a spinner-style date picker in a dialog; the positive button stores the birthday for
     * sending and writes a formatted copy into the birthday field.
     */
    private void alertDatePicker(Context context) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final View dateView = inflater.inflate(R.layout.item_add_member_date_picker, null, false);

        String currentToday = CalendarData.getCurrentDate();

        // The current date string is cut by position, so it must have at least eight characters;
        // year is not used below, while month and day build the upper bound.
        String year = currentToday.substring(0, 4);
        String month = currentToday.substring(4, 6);
        String day = currentToday.substring(6, 8);

        final BaseDatePicker datePicker = dateView.findViewById(R.id.picker_add_member_date_picker);

        // The latest date the picker allows is today's month and day in the year from
        // getAddMemberMinYear, at midnight.
        long maxDate = CalendarData.formatDateToMillisSec(CalendarData.getAddMemberMinYear(), month, day, "00", "00", "00");

        datePicker.setMaxDate(maxDate);
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);
        // Blocking descendant focus keeps the spinner fields from opening the keyboard for typed
        // input.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setView(dateView)
                .setTitle(R.string.add_member_birthday_date_picker_title)
                .setPositiveButton(R.string.text_complete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // DatePicker months are zero-based, so one is added before formatting.
                        int month = datePicker.getMonth() + 1;
                        int day = datePicker.getDayOfMonth();
                        int year = datePicker.getYear();

                        CalendarData setCalendar = new CalendarData();
                        String dateCutSlash = setCalendar.cutDate(month, day, year);

                        // After the " / " separators are removed, the result needs at least eight
                        // characters for the substrings below.
                        String result = dateCutSlash.replace(" / ", "");

                        // The first four characters become part A and the next four part B; for a
                        // result "ABCDEFGH", sendBirthday becomes "EFGHABCD" and the field shows
                        // "EFGH / AB / CD".
                        String yearBack2 = result.substring(0, 4);
                        String dateCutSlash2 = result.substring(4, 8);

                        Log.d("###", "partA = " + yearBack2 + "/partB = " + dateCutSlash2);

                        setSendBirthday(MemberInfoModifyForN3Activity.this, dateCutSlash2 + yearBack2);
                        Log.d("###", "sendBirthday = " + getSendBirthday(MemberInfoModifyForN3Activity.this));

                        String yearBack = yearBack2.substring(0, 2);
                        String year2 = yearBack2.substring(2, 4);

                        // After onDestroy the field is null; the stored birthday is already set at
                        // this point, only the display is skipped.
                        if (getEdBirthday(MemberInfoModifyForN3Activity.this) == null) {
                            return;
                        }

                        getEdBirthday(MemberInfoModifyForN3Activity.this).setText(dateCutSlash2 + " / " + yearBack + " / " + year2);
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * One instance handles every clickable view on the screen, dispatching on the view ID.
     */
    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }


        // 공통적으로 성별 버튼을 눌렀을 때 불리는 함수
        private void setGenderBtnSelected(View view) {

            // Keeps the two gender buttons exclusive: both are cleared, then only the clicked one
            // is marked selected.
            if (getBtGenderMale(MemberInfoModifyForN3Activity.this) == null ||
                    getBtGenderFemale(MemberInfoModifyForN3Activity.this) == null) {
                return;
            }

            getBtGenderMale(MemberInfoModifyForN3Activity.this).setSelected(false);
            getBtGenderFemale(MemberInfoModifyForN3Activity.this).setSelected(false);
            view.setSelected(true);
        }

        private void setSubscriptionBtnSelected(View view) {

            if (getBtGenderMale(MemberInfoModifyForN3Activity.this) == null ||
                    getBtGenderFemale(MemberInfoModifyForN3Activity.this) == null) {
                return;
            }

            getBtSubscriptionNo(MemberInfoModifyForN3Activity.this).setSelected(false);
            getBtSubscriptionYes(MemberInfoModifyForN3Activity.this).setSelected(false);
            view.setSelected(true);
        }

        @Override
        public void onClick(View v) {

            Intent intent;

            // IDs without a case here are ignored.
            switch (v.getId()) {
                case R.id.ed_add_member_birthday_n3: {
                    callAlertDatePicker(MemberInfoModifyForN3Activity.this, context);
                    break;
                }
                case R.id.bt_add_member_subscription_yes_n3: {
                    setSubscriptionBtnSelected(v);
                    // Besides the visual selection, the chosen value is stored as a string
                    // resource so sendModifyMemberData can send it.
                    setSwSubscriptionString(MemberInfoModifyForN3Activity.this, getResources().getString(R.string.text_subscription_yes));
                    break;
                }
                case R.id.bt_add_member_subscription_no_n3: {
                    setSubscriptionBtnSelected(v);
                    setSwSubscriptionString(MemberInfoModifyForN3Activity.this, getResources().getString(R.string.text_subscription_no));
                    break;
                }
                case R.id.bt_add_member_gender_female_n3: {
                    setGenderBtnSelected(v);
                    setSwGenderString(MemberInfoModifyForN3Activity.this, getResources().getString(R.string.text_gender_female_en));
                    break;
                }
                case R.id.bt_add_member_gender_male_n3: {
                    setGenderBtnSelected(v);
                    setSwGenderString(MemberInfoModifyForN3Activity.this, getResources().getString(R.string.text_gender_male_en));
                    break;
                }
                case R.id.tv_add_member_policy_n3: {
                    intent = new Intent(context, PolicyRuleActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.tv_add_member_about_n3: {
                    intent = new Intent(context, AboutActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.bt_add_member_send_n3: {
                    // Reaches the validation and submit path; sendModifyMemberData removes this
                    // listener until a result broadcast or onStop restores it.
                    callSendModifyMemberData(MemberInfoModifyForN3Activity.this, context);
                    break;
                }
            }
        }
    }

    // spinner 에서 동작할 OnItemSelectedListener
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public Context context;

        /**
         * Count the callbacks per spinner; the first city call and the first district call use
         * position zero, and every later call uses the reported position.
         */
        public int citySelectionCount = 0;
        public int districtSelectionCount = 0;

        /**
         * Kept so the district callback can look up the zip code for the city that is chosen at
         * that moment.
         */
        public int selectedCityPosition = 0; // 현재 선택된 시의 포지션

        public MyOnItemSelectedListener(Context context) {
            this.context = context;
        }

        /**
         * A city change rebuilds the district list and adapter; a district change updates the
         * district name and looks up its zip code.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            switch (parent.getId()) {
                case R.id.sp_city_n3: {
                    // The increment and the read are one step; for example, the first call gives
                    // count 1 and takes the else branch, the second gives 2 and uses position.
                    int count = citySelectionCount += 1;
                    if (count > 1) {

                        setSelectedCity(MemberInfoModifyForN3Activity.this, (String) getCityStringArray(MemberInfoModifyForN3Activity.this).get(position));
                        Log.d("###", "selectedCity = " + getSelectedCity(MemberInfoModifyForN3Activity.this));
                        selectedCityPosition = position;

                        if (context == null) {
                            return;
                        }

                        // The district list field and the adapter are parsed from the same city
                        // position, so a district position indexes both the same way.
                        setDistrictStringArray(MemberInfoModifyForN3Activity.this, AddressData.parserJsonToDistrictStringArray(context, position));

                        ArrayAdapter<String> districtAdapter
                                = new ArrayAdapter<String>(context, R.layout.item_add_member_sp_view, AddressData.parserJsonToDistrictStringArray(context, selectedCityPosition));
                        districtAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);

                        if (getSpDistrict(MemberInfoModifyForN3Activity.this) == null) {
                            return;
                        }

                        getSpDistrict(MemberInfoModifyForN3Activity.this).setAdapter(districtAdapter);
                        // Setting a new adapter makes the spinner report a selection again, which
                        // runs the district branch below.
                        getSpDistrict(MemberInfoModifyForN3Activity.this).setOnItemSelectedListener(getMyOnItemSelectedListener(MemberInfoModifyForN3Activity.this));

                    } else {

                        setSelectedCity(MemberInfoModifyForN3Activity.this, (String) getCityStringArray(MemberInfoModifyForN3Activity.this).get(0));
                        Log.d("###", "selectedCity = " + getSelectedCity(MemberInfoModifyForN3Activity.this));
                        selectedCityPosition = 0;

                        if (context == null) {
                            return;
                        }

                        setDistrictStringArray(MemberInfoModifyForN3Activity.this, AddressData.parserJsonToDistrictStringArray(context, 0));

                        ArrayAdapter<String> districtAdapter
                                = new ArrayAdapter<String>(context, R.layout.item_add_member_sp_view, AddressData.parserJsonToDistrictStringArray(context, selectedCityPosition));
                        districtAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);

                        if (getSpDistrict(MemberInfoModifyForN3Activity.this) == null) {
                            return;
                        }

                        getSpDistrict(MemberInfoModifyForN3Activity.this).setAdapter(districtAdapter);
                        getSpDistrict(MemberInfoModifyForN3Activity.this).setOnItemSelectedListener(getMyOnItemSelectedListener(MemberInfoModifyForN3Activity.this));
                    }

                    break;
                }

                case R.id.sp_district_n3: {

                    // districtSelectionCount is never reset, so once a first district call has
                    // happened, later calls after a city change use the reported position.
                    int count = districtSelectionCount += 1;

                    if (count > 1) {

                        setSelectedDistrict(MemberInfoModifyForN3Activity.this, (String) getDistrictStringArray(MemberInfoModifyForN3Activity.this).get(position));
                        Log.d("###", "selectedDistrict = " + getSelectedDistrict(MemberInfoModifyForN3Activity.this));

                        if (context == null) {
                            return;
                        }

                        int districtSelectedPosition = position;

                        // The zip code depends on both positions; with city 2 and district 5 it is
                        // parserJsonToZipCode(context, 2, 5).
                        setSelectedZipCode(MemberInfoModifyForN3Activity.this, AddressData.parserJsonToZipCode(context, selectedCityPosition, districtSelectedPosition));
                        Log.d("###", "selectedZipCode = " + getSelectedZipCode(MemberInfoModifyForN3Activity.this));

                    } else {

                        setSelectedDistrict(MemberInfoModifyForN3Activity.this, (String) getDistrictStringArray(MemberInfoModifyForN3Activity.this).get(0));
                        Log.d("###", "selectedDistrict = " + getSelectedDistrict(MemberInfoModifyForN3Activity.this));

                        if (context == null) {
                            return;
                        }

                        int districtSelectedPosition = 0;

                        setSelectedZipCode(MemberInfoModifyForN3Activity.this, AddressData.parserJsonToZipCode(context, selectedCityPosition, districtSelectedPosition));
                        Log.d("###", "selectedZipCode = " + getSelectedZipCode(MemberInfoModifyForN3Activity.this));
                    }
                    break;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    //v/////////////////////////////////////////////////////////////////////////////////////////////
    // 구분선
    //^/////////////////////////////////////////////////////////////////////////////////////////////


    private void findViews(Context context) {

        // Called once from onCreate with the activity as the context, which the Activity cast in
        // sendModifyMemberData relies on.
        ed_name = findViewById(R.id.ed_add_member_name_n3);
        ed_id = findViewById(R.id.ed_add_member_id_n3);
        ed_birthday = findViewById(R.id.ed_add_member_birthday_n3);
        ed_phone = findViewById(R.id.ed_add_member_phone_n3);
        ed_address = findViewById(R.id.ed_add_member_address_n3);
        ed_email = findViewById(R.id.ed_add_member_email_n3);
        ed_recommend = findViewById(R.id.ed_add_member_recommend_n3);
        TextView tv_policy = findViewById(R.id.tv_add_member_policy_n3);
        TextView tv_about = findViewById(R.id.tv_add_member_about_n3);
        bt_send = findViewById(R.id.bt_add_member_send_n3);
        bt_gender_female = findViewById(R.id.bt_add_member_gender_female_n3);
        bt_gender_male = findViewById(R.id.bt_add_member_gender_male_n3);
        bt_subscription_no = findViewById(R.id.bt_add_member_subscription_no_n3);
        bt_subscription_yes = findViewById(R.id.bt_add_member_subscription_yes_n3);

        Spinner sp_city = findViewById(R.id.sp_city_n3);
        sp_district = findViewById(R.id.sp_district_n3);

        // A single listener serves all views; the views that may be missing from the layout are
        // null-checked before it is attached.
        MyOnClickListener myOnClickListener = new MyOnClickListener(context);
        bt_gender_female.setOnClickListener(myOnClickListener);
        bt_gender_male.setOnClickListener(myOnClickListener);
        bt_subscription_yes.setOnClickListener(myOnClickListener);
        bt_subscription_no.setOnClickListener(myOnClickListener);

        if (bt_send != null) {
            bt_send.setOnClickListener(myOnClickListener);
        }

        if (tv_about != null) {
            tv_about.setOnClickListener(myOnClickListener);
        }

        if (tv_policy != null) {
            tv_policy.setOnClickListener(myOnClickListener);
        }

        ed_birthday.setOnClickListener(myOnClickListener);

        // The field and the adapter come from two separate parses of the same data, so positions
        // line up only while that data does not change between the calls.
        cityStringArray = AddressData.parserJsonToCityStringArray(context);

        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(context, R.layout.item_add_member_sp_view, AddressData.parserJsonToCityStringArray(context));
        cityAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);
        // Created before it is attached to the city spinner, because the city branch later passes
        // this same instance to the district spinner.
        myOnItemSelectedListener = new MyOnItemSelectedListener(context);

        if (sp_city != null) {
            sp_city.setAdapter(cityAdapter);
            sp_city.setOnItemSelectedListener(myOnItemSelectedListener);
        }

        //초기 화면 셋팅값 : 성별 = 남성 / 소식수신 = 예
        getBtGenderMale(this).performClick();
        // performClick only reaches the toggle logic because the listeners were attached above; it
        // also sets the gender and subscription strings, not only the look.
        getBtSubscriptionYes(this).performClick();

        //멤버 정보 세팅
        String memberIdNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);

        String memberPhoneNumber = SharePreferencesUtility.getMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber);

        // ID and phone are filled from preferences; the other fields start empty.
        ed_id.setText(memberIdNumber);
        ed_phone.setText(memberPhoneNumber);
    }

    private void sendModifyMemberData(Context context) {

        // Each view is nulled in onDestroy, so a late call returns here without sending anything.
        if (ed_name == null) {
            return;
        }

        if (ed_id == null) {
            return;
        }

        if (ed_phone == null) {
            return;
        }

        if (ed_address == null) {
            return;
        }

        if (ed_email == null) {
            return;
        }

        if (ed_recommend == null) {
            return;
        }

        String sw_censusRegister = ed_name.getText().toString();
        // The ID is uppercased before the length check and before it is sent.
        String idNumber = ed_id.getText().toString().toUpperCase();
        String sw_gender = sw_gender_string;
        String sw_birthday = sendBirthday;
        String sw_phoneNumber = ed_phone.getText().toString();
        // Both ASCII spaces and full-width spaces are removed, so an address of only spaces
        // becomes empty and is refused below.
        String sw_address1 = ed_address.getText().toString().replace(" ", "").replace("　", "");
        String zipCode = selectedZipCode;
        String sw_email = ed_email.getText().toString();
        String sw_subscription = sw_subscription_string;
        String sw_recommender = ed_recommend.getText().toString();

        // Checks run in order (name, birthday, address, email present, network, email shape, ID
        // length) and the first failure shows its message and stops.
        if (sw_censusRegister == null || sw_censusRegister.equals("")) { // 이름 체크
            Toast.makeText(context, R.string.send_modify_member_name_is_null, Toast.LENGTH_SHORT).show();
            return;
        }

        if (sw_birthday == null || sw_birthday.equals("")) { // 생년월일 체크
            Toast.makeText(context, R.string.send_modify_member_birthday_is_null, Toast.LENGTH_SHORT).show();
            return;
        }

        if (sw_address1 == null || sw_address1.equals("")) { // 주소 체크
            Toast.makeText(context, R.string.send_modify_member_address_is_null, Toast.LENGTH_SHORT).show();
            return;
        }

        if (sw_email == null || sw_email.equals("")) { // e-mail 체크
            Toast.makeText(context, R.string.send_add_member_email_not_correct, Toast.LENGTH_SHORT).show();
            return;
        }

        // Sent as an empty value.
        String pinNumber = "";

        String upperIdNumber = idNumber.toUpperCase();

        // With no connection a non-cancelable dialog is shown and nothing is sent; the send button
        // keeps its listener.
        if (!CheckUtils.checkInternetConnection(context)) {
            new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setMessage(R.string.dialog_not_connect_network_msg)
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

        // Only an "@" is required and a lone "@" is rejected, so "a@" passes.
        if (sw_email.contains("@") == false || sw_email.equals("@") == true) {
            Toast.makeText(this, R.string.send_add_member_email_not_correct, Toast.LENGTH_SHORT).show();
            return;
        }
        // IDs shorter than nine characters are refused; "A12345678" is exactly nine and passes.
        if (upperIdNumber.length() < 9) {
            Toast.makeText(context, R.string.send_add_member_idnumber_not_correct, Toast.LENGTH_SHORT).show();
            return;
        }

        String certificationCode = SharePreferencesUtility.getMemberCertificationCode(context, SharedFunctions.mMemberCertificationCode);

        if (bt_send == null) {
            return;
        }

        // Removing the listener blocks repeated submits until a result receiver or onStop puts it
        // back.
        bt_send.setOnClickListener(null);
        // The cast requires context to be an Activity. A new dialog is created whenever none is
        // currently showing.
        if ((progressDialog == null || !progressDialog.isShowing()) && !((Activity) context).isFinishing()) {
            // The dialog is kept in a field so the receivers and onStop can dismiss it.
            progressDialog = ViewControl.setLoadingDialog(context);
        }

        // Card number and password come from preferences, while the remaining values come from
        // this form.
        String sw_cardNumber = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
        String pw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);

        // The request runs asynchronously; its result arrives only through the broadcasts the
        // receivers handle.
        new ModifyMemberInfoN3Async(context, sw_cardNumber, upperIdNumber, pw,
                sw_email, sw_address1,
                sw_recommender, sw_subscription,
                zipCode, pinNumber, sw_birthday,
                sw_censusRegister, sw_gender).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info_modify_for_n3);

        // Views must be looked up after setContentView, otherwise findViewById finds nothing.
        findViews(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the fields makes any late click, dialog or broadcast callback hit the null
        // checks and return.
        ed_name = null;
        ed_id = null;
        ed_birthday = null;
        ed_phone = null;
        ed_address = null;
        ed_email = null;
        ed_recommend = null;
        bt_gender_male = null;
        bt_gender_female = null;
        bt_subscription_yes = null;
        bt_subscription_no = null;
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
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run again after onPause without an onStop in between, and registering a
        // receiver a second time is avoided.
        if (receiversRegistered) return;
        receiversRegistered = true;

        int apiVersion = Build.VERSION.SDK_INT;

        // Receivers are active only between onResume and onStop. Results broadcast while the
        // activity is stopped are not received; onStop gives the send button back.
        if (apiVersion >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the RECEIVER_NOT_EXPORTED flag keeps other apps from delivering these
            // actions.
            registerReceiver(addMemberSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(addMemberAndLoginSuccess, new IntentFilter("LOGIN_STATUS"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 the receivers take only broadcasts sent with the
            // BroadcastMSG.NOT_EXPORTED_PERMISSION permission; the null handler runs them on the
            // main thread.
            registerReceiver(addMemberSuccess, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(addMemberAndLoginSuccess, new IntentFilter("LOGIN_STATUS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            registerReceiver(apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // All three receivers are unregistered here, matching their registration in onResume.
        if (addMemberSuccess != null) {
            unregisterReceiver(addMemberSuccess);
        }

        if (addMemberAndLoginSuccess != null) {
            unregisterReceiver(addMemberAndLoginSuccess);
        }

        if (apiResponseCodeFailed != null) {
            unregisterReceiver(apiResponseCodeFailed);
        }
        // Lets the next onResume register the receivers again.
        receiversRegistered = false;
        // A result sent while stopped is not received, so the send button and the loading
        // dialog are given back.
        if (bt_send != null) bt_send.setOnClickListener(new MyOnClickListener(this));
        if (progressDialog != null) progressDialog.dismiss();
    }

}
