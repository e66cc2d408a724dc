/*
 * Runs a restaurant booking form: the restaurant passed in the arguments is shown with its images,
 * and the user picks party size, date, time slot, dining purpose and gender and enters name, phone
 * and comments before the form is checked and handed to the confirm page. The open time slots come
 * from GetRestaurantDataAsync, run on a worker thread by getRestaurantData whenever the date or a
 * party-size spinner changes; the result rebuilds the grids on the UI thread, and the handler
 * closes the loading dialog. Each choice is kept in the send* fields, which outlive the view, so a
 * rebuilt view shows the earlier choices again. onCreateView needs arguments; without them no view
 * is made.
 */
package com.dorsazo.app.PageFragmentRestaurant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.dorsazo.app.Adapter.RestaurantDiningPurposeGridAdapter;
import com.dorsazo.app.Adapter.RestaurantEatTimeGridAdapter;
import com.dorsazo.app.Adapter.RestaurantMenuListAdapter;
import com.dorsazo.app.BaseView.BaseDatePicker;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.GlobalUtils.CalendarData;
import com.dorsazo.app.GlobalUtils.RestaurantMenuListView;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.GlobalUtils.WrappingGridView;
import com.dorsazo.app.InfoItem.RestaurantItem;
import com.dorsazo.app.PostAsync.GetRestaurantDataAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * The restaurant item arrives and leaves under the same "RestaurantItemBundle" key, so this page
 * reads what the page before it sent and forwards it, filled in, to the confirm page.
 */
public class RestaurantBookingEditFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private ScrollView sv_page;
    private ImageView iv_logo, iv_restaurant_info, iv_restaurant_banner;
    private RestaurantItem restaurantItem;
    /**
     * Result of the last slot lookup. Only its first element is read, for its comma-separated time
     * list; when it is already filled, onViewCreated rebuilds the grids from it instead of asking
     * the server again.
     */
    private ArrayList<RestaurantItem> restaurantItemArrayList;
    private Spinner sp_adult_qty, sp_child_qty;
    /**
     * Reassigned in onViewCreated, so each spinner gets its own listener instance and its own
     * touched flag.
     */
    private MyOnItemSelectedListener myOnItemSelectedListener;
    private WrappingGridView gv_eat_time, gv_dining_purpose;
    /**
     * Non-empty time slots and dining purposes shown in the two grids; a grid position is an index
     * into these lists, which is how a click is turned back into a value.
     */
    private ArrayList<String> eatTimeArrayList, diningPurposeArrayList;
    private EditText ed_eat_date, ed_order_name, ed_order_phone, ed_order_comments;
    private RestaurantMenuListView lv_restaurant_menus;
    private TextView tv_restaurant_name, tv_restaurant_address, tv_restaurant_name_2, tv_restaurant_address_2, tv_restaurant_phone;
    /**
     * Made by getRestaurantData and closed by the handler or in onStop, so a lookup left running
     * never keeps the dialog open after the page stops.
     */
    private ProgressDialog progressDialog;
    private Button bt_left, bt_right, bt_sure_to_order;

    //values sent with the booking
    private String sendAdultQty, sendChildQty, sendEatTime, sendEatDate, sendDiningPurpose, sendGender;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing null as the parent means the root layout params of the XML are not applied
        // against the container.
        View view = inflater.inflate(R.layout.fragment_restaurant_booking_edit, null);
        sv_page = view.findViewById(R.id.sv_page);

        iv_logo = view.findViewById(R.id.iv_logo);
        iv_restaurant_info = view.findViewById(R.id.iv_restaurant_info);
        iv_restaurant_banner = view.findViewById(R.id.iv_restaurant_banner);

        // Returning null means the fragment has no view, so the framework never calls
        // onViewCreated and none of the wiring below runs.
        if (getArguments() == null) {
            return null;
        }

        restaurantItem = (RestaurantItem) getArguments().getSerializable("RestaurantItemBundle");
        sp_adult_qty = view.findViewById(R.id.sp_adult_qty);
        sp_child_qty = view.findViewById(R.id.sp_child_qty);
        gv_eat_time = view.findViewById(R.id.gv_eat_time);
        gv_dining_purpose = view.findViewById(R.id.gv_dining_purpose);
        gv_eat_time.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gv_dining_purpose.setSelector(new ColorDrawable(Color.TRANSPARENT));
        tv_restaurant_name = view.findViewById(R.id.tv_restaurant_name);
        tv_restaurant_address = view.findViewById(R.id.tv_restaurant_address);
        tv_restaurant_name_2 = view.findViewById(R.id.tv_restaurant_name_2);
        tv_restaurant_address_2 = view.findViewById(R.id.tv_restaurant_address_2);
        tv_restaurant_phone = view.findViewById(R.id.tv_restaurant_phone);
        ed_eat_date = view.findViewById(R.id.ed_eat_date);
        ed_order_name = view.findViewById(R.id.ed_order_name);
        ed_order_phone = view.findViewById(R.id.ed_order_phone);
        ed_order_comments = view.findViewById(R.id.ed_order_comments);

        tv_restaurant_name.setText(restaurantItem.getName());
        tv_restaurant_address.setText(restaurantItem.getAddress());
        tv_restaurant_name_2.setText(restaurantItem.getName());
        tv_restaurant_address_2.setText(restaurantItem.getAddress());
        tv_restaurant_phone.setText(restaurantItem.getPhoneNumber());

        // sendEatDate is kept between views, so a date picked earlier is shown again; the first
        // time, today's date from ConnectData is used as the value sent and for the text shown.
        if (sendEatDate != null && !sendEatDate.equals("")) {
            ed_eat_date.setText(StringParser.rebuildTheRestaurantDateString(sendEatDate));
        } else {
            sendEatDate = ConnectData.getCurrentDateString();
            ed_eat_date.setText(StringParser.rebuildTheRestaurantDateString(ConnectData.getCurrentDateString()));
        }

        bt_left = view.findViewById(R.id.bt_left);
        bt_right = view.findViewById(R.id.bt_right);

        bt_sure_to_order = view.findViewById(R.id.bt_sure_to_order);

        lv_restaurant_menus = view.findViewById(R.id.lv_restaurant_menus);

        return view;
    }

    /**
     * Clears references so late callbacks from the lookup thread or dialogs see null and return
     * early through the guards in the methods below.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        restaurantItem = null;
        bt_left = null;
        bt_right = null;
        mContext = null;
        mActivity = null;
        sp_child_qty = null;
        sp_adult_qty = null;
        ed_eat_date = null;
        gv_eat_time = null;
    }

    /**
     * Fills in context and activity again if onDestroy cleared them while the instance is kept.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Order matters here: the spinners and their defaults are set first, then the slot grids from
     * cached data or a fresh lookup, then the date field, gender buttons, menu list and the
     * member's stored name and phone.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant_booking));

        if (restaurantItem.getBrandLogo() != null && !restaurantItem.getBrandLogo().equals("")) {
            Glide.with(mContext).load(restaurantItem.getBrandLogo()).into(iv_logo);
        }
        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Glide.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_info);
        }
        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Glide.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_banner);
        }

        // The adult spinner lists 1 to 8, so position p means p + 1 adults; "1" is the default and
        // matches position 0.
        if (sendAdultQty == null || sendAdultQty.equals("")) {
            sendAdultQty = "1";
        }
        ArrayList<String> adultAl = new ArrayList<>();
        for (int i = 1; i <= 8; i++) {
            adultAl.add(String.valueOf(i) + "位大人");
        }
        ArrayAdapter<String> arr_adult = new ArrayAdapter<>(mContext, R.layout.item_restaurant_sp_view, adultAl);
        //set drop down mode
        arr_adult.setDropDownViewResource(R.layout.item_restaurant_sp_view);
        //set listener
        myOnItemSelectedListener = new MyOnItemSelectedListener(mContext);
        if (sp_adult_qty != null) {
            //set adapter and listener
            sp_adult_qty.setAdapter(arr_adult);
            sp_adult_qty.setOnItemSelectedListener(myOnItemSelectedListener);

            sp_adult_qty.setOnTouchListener(myOnItemSelectedListener);
        }

        // The child spinner lists 0 to 8, so position p means p children and the default "0" is
        // position 0.
        if (sendChildQty == null || sendChildQty.equals("")) {
            sendChildQty = "0";
        }
        ArrayList<String> childAl = new ArrayList<>();
        for (int i = 0; i <= 8; i++) {
            childAl.add(String.valueOf(i) + "位小孩");
        }
        ArrayAdapter<String> arr_child = new ArrayAdapter<>(mContext, R.layout.item_restaurant_sp_view, childAl);
        //set drop down mode
        arr_child.setDropDownViewResource(R.layout.item_restaurant_sp_view);
        //set listener
        myOnItemSelectedListener = new MyOnItemSelectedListener(mContext);
        if (sp_child_qty != null) {
            //set adapter and listener
            sp_child_qty.setAdapter(arr_child);
            // Passing false selects position 0 without animation, before the listener is attached.
            sp_child_qty.setSelection(0, false);
            sp_child_qty.setOnItemSelectedListener(myOnItemSelectedListener);
            sp_child_qty.setOnTouchListener(myOnItemSelectedListener);
        }

        // Cached data from a previous lookup is reused; an empty or missing list starts a new
        // lookup, which builds both grids itself when it returns.
        if (restaurantItemArrayList != null && restaurantItemArrayList.size() > 0) {
            // Slots come comma-separated and empty pieces are dropped, so "11:30,,12:00," gives
            // two slots; a saved sendEatTime that matches one is highlighted, otherwise the
            // position stays -1 and none is.
            String[] eatTimeStringArray = restaurantItemArrayList.get(0).getEatTimeList().split(",");
            int eatTimePosition = -1;
            eatTimeArrayList = new ArrayList<>();
            for (int i = 0; i < eatTimeStringArray.length; i++) {
                if (!eatTimeStringArray[i].equals("")) {
                    eatTimeArrayList.add(eatTimeStringArray[i]);
                }
            }
            if (sendEatTime != null && !sendEatTime.equals("")) {
                for (int i = 0; i < eatTimeArrayList.size(); i++) {
                    if (sendEatTime.equals(eatTimeArrayList.get(i))) {
                        eatTimePosition = i;
                        break;
                    }
                }
            }
            RestaurantEatTimeGridAdapter eatTimeGridAdapter = new RestaurantEatTimeGridAdapter(mContext, eatTimeArrayList, eatTimePosition);
            if (gv_eat_time == null) {
                return;
            }
            gv_eat_time.setAdapter(eatTimeGridAdapter);
            gv_eat_time.setOnItemClickListener(new EatTimeOnItemClickListener());

            // Dining purposes come from a string-array resource with empty entries removed, and
            // the saved sendDiningPurpose picks the highlighted one in the same way as the time
            // slot.
            String[] diningPurposeArray = mContext.getResources().getStringArray(R.array.restaurant_dining_purpose_name_array);
            int diningPurposePosition = -1;
            diningPurposeArrayList = new ArrayList<>();
            for (int i = 0; i < diningPurposeArray.length; i++) {
                if (!diningPurposeArray[i].equals("")) {
                    diningPurposeArrayList.add(diningPurposeArray[i]);
                }
            }
            if (sendDiningPurpose != null && !sendDiningPurpose.equals("")) {
                for (int i = 0; i < diningPurposeArrayList.size(); i++) {
                    if (sendDiningPurpose.equals(diningPurposeArrayList.get(i))) {
                        diningPurposePosition = i;
                        break;
                    }
                }
            }
            RestaurantDiningPurposeGridAdapter diningPurposeGridAdapter = new RestaurantDiningPurposeGridAdapter(mContext, diningPurposeArrayList, diningPurposePosition);
            if (gv_dining_purpose == null) {
                return;
            }
            gv_dining_purpose.setAdapter(diningPurposeGridAdapter);
            gv_dining_purpose.setOnItemClickListener(new DiningPurposeOnItemClickListener());
        } else {
            getRestaurantData();
        }

        //為了阻止Keyboard跳出來
        if (ed_eat_date == null) {
            return;
        }
        // Not focusable but clickable, so a tap opens the date picker dialog and the soft keyboard
        // does not appear.
        ed_eat_date.setFocusable(false);
        ed_eat_date.setClickable(true);
        ed_eat_date.setOnClickListener(new MyOnClickListener(mContext));

        // The shown date uses "/" separators; removing them gives the compact form used for the
        // lookup and the booking.
        sendEatDate = ed_eat_date.getText().toString().replace("/", "");

        if (bt_left == null) {
            return;
        }
        if (bt_right == null) {
            return;
        }
        if (bt_sure_to_order == null) {
            return;
        }

        bt_left.setOnClickListener(new MyOnClickListener(mContext));
        bt_right.setOnClickListener(new MyOnClickListener(mContext));
        // performClick runs MyOnClickListener, which marks one button selected and sets
        // sendGender; "M" or no saved value selects the left button, and any other value selects
        // the right one.
        if (sendGender != null && !sendGender.equals("")) {
            if (sendGender.equals("M")) {
                bt_left.performClick();
            } else {
                bt_right.performClick();
            }
        } else {
            bt_left.performClick();
        }
        bt_sure_to_order.setOnClickListener(new MyOnClickListener(mContext));

        if (lv_restaurant_menus != null) {
            // Menu image URLs come comma-separated with empty pieces removed; the click listener
            // gets the same list as an array, so a row position maps to the URL shown in that row.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String[] menuArray = restaurantItem.getMenusImageList().split(",");
                    ArrayList<String> menuAl = new ArrayList<>();
                    for (int i = 0; i < menuArray.length; i++) {
                        if (!menuArray[i].equals("")) {
                            menuAl.add(menuArray[i]);
                        }
                    }
                    RestaurantMenuListAdapter restaurantMenuListAdapter = new RestaurantMenuListAdapter(mContext, menuAl);
                    lv_restaurant_menus.setAdapter(restaurantMenuListAdapter);
                    lv_restaurant_menus.setOnItemClickListener(new MyOnItemOnClickListener(menuAl.toArray(new String[0])));
                }
            });
        }
        // The member's stored name and phone, read through SharePreferencesUtility, fill the order
        // fields so the user only needs to edit them.
        String usernameString = SharePreferencesUtility.getMemberUsername(mContext, SharedFunctions.mMemberUsername);
        String phoneString = SharePreferencesUtility.getMemberPhoneNumber(mContext, SharedFunctions.mMemberPhoneNumber);
        ed_order_name.setText(usernameString);
        ed_order_phone.setText(phoneString);
    }

    /**
     * Opens the menu image page for the tapped row, passing that row's URL under
     * "RestaurantMenuURLBundle".
     */
    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {

        public String[] imageUrls;

        public MyOnItemOnClickListener(String[] imageUrls) {
            this.imageUrls = imageUrls;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String imageUrl = imageUrls[position];

            // Skips navigation once onDestroy has cleared the context.
            if (mContext == null) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("RestaurantMenuURLBundle", imageUrl);
            changeFragment(new RestaurantMenuImageFragment(), bundle);
        }
    }

    /**
     * A Spinner also calls onItemSelected when its adapter is set and first laid out; touch events
     * set the flag first, so only a selection the user made changes the counts. onTouch returns
     * false so the spinner still handles the touch and opens its list.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        public Context context;
        public boolean touched = false;

        public MyOnItemSelectedListener(Context context) {
            this.context = context;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // only react to selections made by the user's touch
            if (touched) {
                // Both spinners share this code and are told apart by view id; after a count
                // changes the slots are looked up again, and the flag is reset so a later change
                // made in code is ignored.
                switch (parent.getId()) {
                    case R.id.sp_adult_qty:
                        sendAdultQty = String.valueOf(position + 1);
                        getRestaurantData();
                        break;
                    case R.id.sp_child_qty:
                        sendChildQty = String.valueOf(position);
                        getRestaurantData();
                        break;
                }
                touched = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touched = true;
            return false;
        }
    }

    /**
     * Stores the tapped slot and sets a new adapter built with that position, which is how the
     * grid shows which slot is selected.
     */
    public class EatTimeOnItemClickListener implements AdapterView.OnItemClickListener {

        private EatTimeOnItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            sendEatTime = eatTimeArrayList.get(position);
            RestaurantEatTimeGridAdapter eatTimeGridAdapter = new RestaurantEatTimeGridAdapter(mContext, eatTimeArrayList, position);
            if (gv_eat_time == null) {
                return;
            }
            gv_eat_time.setAdapter(eatTimeGridAdapter);
        }
    }

    /**
     * Works the same way as the time slot listener, for the dining purpose grid.
     */
    public class DiningPurposeOnItemClickListener implements AdapterView.OnItemClickListener {

        private DiningPurposeOnItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            sendDiningPurpose = diningPurposeArrayList.get(position);
            RestaurantDiningPurposeGridAdapter diningPurposeGridAdapter = new RestaurantDiningPurposeGridAdapter(mContext, diningPurposeArrayList, position);
            if (gv_dining_purpose == null) {
                return;
            }
            gv_dining_purpose.setAdapter(diningPurposeGridAdapter);
        }
    }

    /**
     * One listener class for the date field, both gender buttons and the order button, chosen by
     * view id.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ed_eat_date:
                    alertDatePicker(context);
                    break;
                // The two buttons act as a pair: one is selected and the other cleared, and
                // sendGender becomes "M" or "F" to match.
                case R.id.bt_left:
                    bt_left.setSelected(true);
                    bt_right.setSelected(false);

                    sendGender = "M";

                    break;
                case R.id.bt_right:
                    bt_left.setSelected(false);
                    bt_right.setSelected(true);

                    sendGender = "F";

                    break;
                case R.id.bt_sure_to_order:
                    sendData();
                    break;
            }
        }
    }

    /**
     * The dialog is shown at once on the calling thread, and the blocking execute().get() runs on
     * a new thread so the UI thread is not held up. The date, restaurant and brand ids go in the
     * request; the result replaces restaurantItemArrayList.
     */
    private void getRestaurantData() {
        progressDialog = ViewControl.setLoadingDialog(mContext);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mContext == null) {
                        return;
                    }

                    String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                    restaurantItemArrayList = (ArrayList<RestaurantItem>)new GetRestaurantDataAsync(mContext, memberCardNumber, restaurantItem.getBrandID(), restaurantItem.getID(), sendEatDate, "", restaurantItem.getBrandID()).execute().get();

                    // The activity may be cleared by onDestroy while the request runs, so the
                    // grids are only rebuilt if it is still there.
                    if (mActivity == null) {
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty or missing result shows a toast with the date and closes
                            // the dialog without touching the grids.
                            if (restaurantItemArrayList == null || restaurantItemArrayList.size() <= 0) {
                                Toast.makeText(mContext, StringParser.getDateFormat(sendEatDate) + "無可訂位時段，請選擇其他日期。", Toast.LENGTH_LONG).show();
                                handler.sendEmptyMessage(2);
                                return;
                            }
                            String[] eatTimeStringArray = restaurantItemArrayList.get(0).getEatTimeList().split(",");
                            int eatTimePosition = -1;
                            eatTimeArrayList = new ArrayList<>();
                            for (int i = 0; i < eatTimeStringArray.length; i++) {
                                if (!eatTimeStringArray[i].equals("")) {
                                    eatTimeArrayList.add(eatTimeStringArray[i]);
                                }
                            }
                            if (sendEatTime != null && !sendEatTime.equals("")) {
                                for (int i = 0; i < eatTimeArrayList.size(); i++) {
                                    if (sendEatTime.equals(eatTimeArrayList.get(i))) {
                                        eatTimePosition = i;
                                        break;
                                    }
                                }
                            }
                            // A chosen time that the new list no longer offers is dropped.
                            if (eatTimePosition == -1) {
                                sendEatTime = "";
                            }
                            // Rebuilds the time grid; the saved time stays highlighted only if the
                            // new list still holds it. Example: a saved slot of "12:00" against a
                            // new list of "11:30,13:00" gives position -1, so sendEatTime is
                            // cleared and sendData asks for a new time.
                            RestaurantEatTimeGridAdapter eatTimeGridAdapter = new RestaurantEatTimeGridAdapter(mContext, eatTimeArrayList, eatTimePosition);
                            if (gv_eat_time == null) {
                                return;
                            }
                            gv_eat_time.setAdapter(eatTimeGridAdapter);
                            gv_eat_time.setOnItemClickListener(new EatTimeOnItemClickListener());

                            String[] diningPurposeArray = mContext.getResources().getStringArray(R.array.restaurant_dining_purpose_name_array);
                            int diningPurposePosition = -1;
                            diningPurposeArrayList = new ArrayList<>();
                            for (int i = 0; i < diningPurposeArray.length; i++) {
                                if (!diningPurposeArray[i].equals("")) {
                                    diningPurposeArrayList.add(diningPurposeArray[i]);
                                }
                            }
                            if (sendDiningPurpose != null && !sendDiningPurpose.equals("")) {
                                for (int i = 0; i < diningPurposeArrayList.size(); i++) {
                                    if (sendDiningPurpose.equals(diningPurposeArrayList.get(i))) {
                                        diningPurposePosition = i;
                                        break;
                                    }
                                }
                            }
                            RestaurantDiningPurposeGridAdapter diningPurposeGridAdapter = new RestaurantDiningPurposeGridAdapter(mContext, diningPurposeArrayList, diningPurposePosition);
                            if (gv_dining_purpose == null) {
                                return;
                            }
                            gv_dining_purpose.setAdapter(diningPurposeGridAdapter);
                            gv_dining_purpose.setOnItemClickListener(new DiningPurposeOnItemClickListener());

                            handler.sendEmptyMessage(2);

                            // Runs after the dialog is closed, for a result whose only item has no
                            // usable time slots.
                            if (eatTimeArrayList == null || eatTimeArrayList.size() <= 0) {
                                Toast.makeText(mContext, StringParser.getDateFormat(sendEatDate) + "無可訂位時段，請選擇其他日期。", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    });
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                    final Activity activity = mActivity;
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "無法取得可訂位時段，請稍後再試。", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                // Reached after success or a caught exception, but not after the early returns
                // inside the try block.
                handler.sendEmptyMessage(2);
            }
        }).start();
    }

    /**
     * Made with no Looper argument, this Handler belongs to the thread that creates the fragment,
     * so messages sent from the worker thread close the dialog on that thread; what 2 is the only
     * message handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Characters 4 to 6 and 6 to 8 of CalendarData's current date are taken as month and day, so
     * the earliest date allowed is that month and day in the year given by getRestaurantMinYear.
     */
    private void alertDatePicker(Context context) {
        LayoutInflater inflater_date = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView_date = inflater_date.inflate(R.layout.item_add_member_date_picker, null, false);
        String currentDate = CalendarData.getCurrentDate();
        String month = currentDate.substring(4, 6);
        String day = currentDate.substring(6, 8);
        final BaseDatePicker datePicker = convertView_date.findViewById(R.id.picker_add_member_date_picker);
        datePicker.setMinDate(CalendarData.formatDateToMillisSec(
                CalendarData.getRestaurantMinYear(),
                month, day, "00", "00", "00"));
        datePicker.setCalendarViewShown(false); // 关闭calendarView
        datePicker.setSpinnersShown(true);
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        new AlertDialog.Builder(context).setView(convertView_date).setTitle(R.string.text_choose_eat_date).setPositiveButton(R.string.text_complete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // DatePicker months start at 0, hence the +1. Going by the comments on the next
                // lines, cutDate gives month and day in the first four characters and the year in
                // the next four, so sendEatDate is built as year then month-day and the field
                // shows year/MM/dd.
                int month = datePicker.getMonth() + 1; //月份
                int day = datePicker.getDayOfMonth();
                int year = datePicker.getYear();
                String yearToDay = new CalendarData().cutDate(month, day, year).replace(" / ", "");
                String todaysDate = yearToDay.substring(0, 4); //MMdd
                String todaysYear = yearToDay.substring(4, 8); //yyyy
                Log.d("###", "partA = " + todaysDate + "/partB = " + todaysYear);
                RestaurantBookingEditFragment.this.sendEatDate = todaysYear + todaysDate;
                Log.d("###", "sendBirthday = " + RestaurantBookingEditFragment.this.sendEatDate);
                String displayDate = todaysDate.substring(0, 2) + "/" + todaysDate.substring(2, 4);

                if (ed_eat_date == null) {
                    return;
                }
                ed_eat_date.setText(todaysYear + "/" + displayDate);

                // A new date means new slots, so they are looked up again before the dialog
                // closes.
                getRestaurantData();
                dialog.cancel();
            }
        }).create().show();
    }

    /**
     * Checks run in a fixed order and the first one that fails shows its toast and stops; only
     * when all pass are the values copied into restaurantItem and the confirm page opened.
     */
    private void sendData() {
        String toName = ed_order_name.getText().toString();
        String toPhone = ed_order_phone.getText().toString();
        String toComment = ed_order_comments.getText().toString();

        // The phone must be exactly ten characters and start with "09": a ten-character value
        // starting with "09" passes, a nine-character one or one starting with "08" fails.
        if (toPhone == null || toPhone.equals("") || !(toPhone.length() == 10) || !toPhone.substring(0, 2).equals("09")) {
            Toast.makeText(mContext, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
            return;
        }
        if (toName == null || toName.equals("")) {
            Toast.makeText(mContext, "請輸入訂位人姓名", Toast.LENGTH_LONG).show();
            return;
        }
        if (StringParser.isSpecialChar(toName) || toName.equals("")) {
            Toast.makeText(mContext, "訂位人姓名格式有誤，請重新輸入", Toast.LENGTH_LONG).show();
            return;
        }
        if (sendEatDate == null || sendEatDate.equals("")) {
            Toast.makeText(mContext, "請選擇用餐日期", Toast.LENGTH_LONG).show();
            return;
        }
        if (sendAdultQty == null || sendAdultQty.equals("") || sendAdultQty.equals("0")) {
            Toast.makeText(mContext, "請選擇至少一位用餐人數", Toast.LENGTH_LONG).show();
            return;
        }

        // The slot list is checked before the chosen time, so a date with no open slots gives the
        // date message rather than asking for a time.
        if (eatTimeArrayList == null || eatTimeArrayList.size() <= 0) {
            Toast.makeText(mContext, StringParser.getDateFormat(sendEatDate) + "無可訂位時段，請選擇其他日期。", Toast.LENGTH_LONG).show();
            return;
        }
        if (sendEatTime == null || sendEatTime.equals("")) {
            Toast.makeText(mContext, "請選擇用餐時間", Toast.LENGTH_LONG).show();
            return;
        }
        if (StringParser.isSpecialCharForRestaurant(toComment)) {
            Toast.makeText(mContext, "訂位備註請勿使用特殊符號", Toast.LENGTH_LONG).show();
            return;
        }
        // The choices are written onto the same item that came in the arguments and sent to the
        // confirm page under the key this page reads in onCreateView.
        restaurantItem.setCustomerName(toName);
        restaurantItem.setCustomerGender(sendGender);
        restaurantItem.setCustomerPhoneNumber(toPhone);
        restaurantItem.setCustomerComments(toComment);
        restaurantItem.setEatDate(sendEatDate);
        restaurantItem.setEatTimeList(sendEatTime);
        restaurantItem.setAdultQty(sendAdultQty);
        restaurantItem.setChildQty(sendChildQty);
        restaurantItem.setDiningPurpose(sendDiningPurpose);
        Bundle bundle = new Bundle();
        bundle.putSerializable("RestaurantItemBundle", restaurantItem);
        RestaurantBookingEditFragment.this.changeFragment(new RestaurantBookingConfirmFragment(), bundle);
    }
}
