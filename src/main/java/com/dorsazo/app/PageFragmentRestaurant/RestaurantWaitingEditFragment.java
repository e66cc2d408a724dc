/*
 * A form screen where the user joins a restaurant's waiting list, built from a RestaurantItem
 * passed in the arguments under "RestaurantItemBundle". onCreateView binds the views and fills in
 * the restaurant text, and onViewCreated loads images, builds the party-size spinners, picks a
 * gender button, lists menu images and pre-fills the name and phone from saved preferences. The
 * confirm button runs sendData, which validates the form, copies it into the RestaurantItem and
 * starts RestaurantBookingAndWaitingAsync. The result comes back as a broadcast that is registered
 * in onResume and unregistered in onStop. On success the receiver opens
 * RestaurantWaitingCompleteFragment; on failure it shows an alert.
 */
package com.dorsazo.app.PageFragmentRestaurant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorsazo.app.Adapter.RestaurantMenuListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.AlertDialogUtils;
import com.dorsazo.app.GlobalUtils.RestaurantMenuListView;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.RestaurantItem;
import com.dorsazo.app.PostAsync.RestaurantBookingAndWaitingAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.util.ArrayList;

public class RestaurantWaitingEditFragment extends BaseFragment {

    private RestaurantItem restaurantItem;
    private ImageView iv_logo, iv_restaurant_info, iv_restaurant_banner;
    private ScrollView sv_page;
    private Context mContext;
    private Activity mActivity;
    private TextView tv_restaurant_name, tv_restaurant_address,
            tv_restaurant_name_2, tv_restaurant_address_2,
            tv_restaurant_phone;
    private Button bt_left, bt_right, bt_sure_to_waiting;
    /**
     * The current form choices, kept as strings so they can go straight into RestaurantItem;
     * onViewCreated defaults them to "1" adult and "0" children, and the gender buttons set "M" or
     * "F".
     */
    private String sendGender, sendAdultQty, sendChildQty;
    private Spinner sp_adult_qty, sp_child_qty;
    private EditText ed_order_name, ed_order_phone, ed_order_comments;
    private RestaurantMenuListView lv_restaurant_menus;
    /**
     * Reassigned for the child spinner, so afterwards it holds only that spinner's listener; the
     * adult spinner keeps its own instance.
     */
    private MyOnItemSelectedListener myOnItemSelectedListener;
    private ProgressDialog progressDialog;
    /**
     * Guards against registering the receiver twice across repeated onResume calls and against
     * unregistering a receiver that is not registered in onStop.
     */
    private boolean receiverRegistered = false;
    /**
     * When it receives a message whose what is 2, it dismisses the loading dialog if one exists.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_restaurant_waiting_edit, null);

        sv_page = rootView.findViewById(R.id.sv_page);
        iv_logo = rootView.findViewById(R.id.iv_logo);
        iv_restaurant_info = rootView.findViewById(R.id.iv_restaurant_info);
        iv_restaurant_banner = rootView.findViewById(R.id.iv_restaurant_banner);

        // Returning null gives the fragment no view, and Android calls onViewCreated only for a
        // non-null view, so the later code that reads restaurantItem does not run in that case.
        if (getArguments() == null) {
            return null;
        } else {
            restaurantItem = (RestaurantItem) getArguments().getSerializable("RestaurantItemBundle");
        }

        sp_adult_qty = rootView.findViewById(R.id.sp_adult_qty);
        sp_child_qty = rootView.findViewById(R.id.sp_child_qty);

        tv_restaurant_name = rootView.findViewById(R.id.tv_restaurant_name);
        tv_restaurant_address = rootView.findViewById(R.id.tv_restaurant_address);
        tv_restaurant_name_2 = rootView.findViewById(R.id.tv_restaurant_name_2);
        tv_restaurant_address_2 = rootView.findViewById(R.id.tv_restaurant_address_2);
        tv_restaurant_phone = rootView.findViewById(R.id.tv_restaurant_phone);
        ed_order_name = rootView.findViewById(R.id.ed_order_name);
        ed_order_phone = rootView.findViewById(R.id.ed_order_phone);
        ed_order_comments = rootView.findViewById(R.id.ed_order_comments);

        // The name and address each appear in two places in the layout, so both copies are filled
        // from the same item.
        tv_restaurant_name.setText(restaurantItem.getName());
        tv_restaurant_address.setText(restaurantItem.getAddress());
        tv_restaurant_name_2.setText(restaurantItem.getName());
        tv_restaurant_address_2.setText(restaurantItem.getAddress());
        tv_restaurant_phone.setText(restaurantItem.getPhoneNumber());

        bt_left = rootView.findViewById(R.id.bt_left);
        bt_right = rootView.findViewById(R.id.bt_right);
        bt_sure_to_waiting = rootView.findViewById(R.id.bt_sure_to_waiting);

        lv_restaurant_menus = rootView.findViewById(R.id.lv_restaurant_menus);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops references to the item, views and context once the fragment is destroyed; onResume
        // and onViewCreated look the context and activity up again if they are null.
        restaurantItem = null;
        bt_left = null;
        bt_right = null;
        mContext = null;
        mActivity = null;
        sp_child_qty = null;
        sp_adult_qty = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Context and activity are cached lazily here and in onViewCreated, whichever runs first.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // The receiver listens for "RESTAURANT_BOOKING_AND_WAITING_RESULT", the broadcast that
        // reports the outcome of the request started in sendData.
        if (receiverRegistered)
            return;
        // RECEIVER_NOT_EXPORTED is honoured from API 33; below that the NOT_EXPORTED_PERMISSION
        // registration keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(restaurantWaitingResult, new IntentFilter(
                            "RESTAURANT_BOOKING_AND_WAITING_RESULT"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(restaurantWaitingResult, new IntentFilter(
                    "RESTAURANT_BOOKING_AND_WAITING_RESULT"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
        // onStop must clear this flag after unregistering, or the next onResume would skip
        // registration and the result would never arrive.
        receiverRegistered = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing the dialog here keeps it from outliving the visible screen, because once the
        // receiver is unregistered no result will arrive to close it.
        if (progressDialog != null)
            progressDialog.dismiss();
        if (restaurantWaitingResult != null && receiverRegistered) {
            mContext.unregisterReceiver(restaurantWaitingResult);
            receiverRegistered = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // Sets the shared page title shown for this screen.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant_waiting));

        // Each image is loaded only when its URL is non-null and non-empty; otherwise the view
        // keeps its layout default.
        if (restaurantItem.getBrandLogo() != null && !restaurantItem.getBrandLogo().equals("")) {
            Glide.with(mContext)
                    .load(restaurantItem.getBrandLogo())
                    .into(iv_logo);
        }
        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Glide.with(mContext)
                    .load(restaurantItem.getRestaurantImage())
                    .into(iv_restaurant_info);
        }
        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Glide.with(mContext)
                    .load(restaurantItem.getRestaurantImage())
                    .into(iv_restaurant_banner);
        }

        // 下拉預約人數
        if (sendAdultQty == null || sendAdultQty.equals(""))
            sendAdultQty = "1";

        // The adult choices run from 1 to 8, so spinner position p stands for p + 1 adults
        // (position 0 is 1 adult).
        ArrayList<String> adultQtyList = new ArrayList<>();
        for (int i = 1; i <= 8; i++) {
            adultQtyList.add(String.valueOf(i) + "位大人");
        }
        ArrayAdapter<String> adultQtyAdapter = new ArrayAdapter<>(mContext, R.layout.item_restaurant_sp_view, adultQtyList);
        adultQtyAdapter.setDropDownViewResource(R.layout.item_restaurant_sp_view);
        // One listener serves as both the selection and the touch listener, so it can tell a
        // user's choice from a selection the spinner fires by itself.
        myOnItemSelectedListener = new MyOnItemSelectedListener(mContext);
        if (sp_adult_qty != null) {
            sp_adult_qty.setAdapter(adultQtyAdapter);
            sp_adult_qty.setOnItemSelectedListener(myOnItemSelectedListener);
            sp_adult_qty.setOnTouchListener(myOnItemSelectedListener);
        }
        // 下拉小孩人數
        if (sendChildQty == null || sendChildQty.equals(""))
            sendChildQty = "0";

        ArrayList<String> childQtyList = new ArrayList<>();
        // The child choices run from 0 to 8, so spinner position p stands for exactly p children.
        for (int i = 0; i <= 8; i++) {
            childQtyList.add(String.valueOf(i) + "位小孩");
        }
        ArrayAdapter<String> childQtyAdapter = new ArrayAdapter<>(mContext, R.layout.item_restaurant_sp_view, childQtyList);
        childQtyAdapter.setDropDownViewResource(R.layout.item_restaurant_sp_view);
        myOnItemSelectedListener = new MyOnItemSelectedListener(mContext);
        if (sp_child_qty != null) {
            sp_child_qty.setAdapter(childQtyAdapter);
            // Passing false sets the selection without animating it; selection callbacks fired
            // before any touch are ignored by the listener in any case.
            sp_child_qty.setSelection(0, false);
            sp_child_qty.setOnItemSelectedListener(myOnItemSelectedListener);
            sp_child_qty.setOnTouchListener(myOnItemSelectedListener);
        }

        if (bt_left == null) return;
        if (bt_right == null) return;
        if (bt_sure_to_waiting == null) return;
        // Both gender buttons get their listeners before performClick below, because the click is
        // what sets sendGender and the selected states.
        bt_left.setOnClickListener(new RestaurantWaitingEditFragment.MyOnClickListener(mContext));
        bt_right.setOnClickListener(new RestaurantWaitingEditFragment.MyOnClickListener(mContext));
        // An empty or unset gender, or "M", selects the left button; any other value selects the
        // right, so "F" ends up on the right button.
        if (sendGender == null || sendGender.equals("")) {
            bt_left.performClick();
        } else {
            if (sendGender.equals("M")) {
                bt_left.performClick();
            } else {
                bt_right.performClick();
            }
        }

        bt_sure_to_waiting.setOnClickListener(new RestaurantWaitingEditFragment.MyOnClickListener(mContext));

        if (lv_restaurant_menus != null) {
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Menu images arrive as one comma-separated string; for "a.jpg,,b.jpg"
                            // the loop keeps ["a.jpg", "b.jpg"], and an empty string gives an
                            // empty list.
                            String[] menuImage = restaurantItem.getMenusImageList().split(",");
                            ArrayList<String> menuImageList = new ArrayList<>();

                            //過濾空字串
                            for (int i = 0; i < menuImage.length; i++) {
                                if (!menuImage[i].equals(""))
                                    menuImageList.add(menuImage[i]);
                            }
                            RestaurantMenuListAdapter restaurantMenuListAdapter = new RestaurantMenuListAdapter(mContext, menuImageList);
                            lv_restaurant_menus.setAdapter(restaurantMenuListAdapter);
                        }
                    }
            );
        }

        // The name and phone fields are pre-filled from values saved in preferences; the user can
        // still edit them before submitting.
        String savedMemberName = SharePreferencesUtility.getMemberUsername(mContext, SharedFunctions.mMemberUsername);
        String savedMemberPhoneNumber = SharePreferencesUtility.getMemberPhoneNumber(mContext, SharedFunctions.mMemberPhoneNumber);
        ed_order_name.setText(savedMemberName);
        ed_order_phone.setText(savedMemberPhoneNumber);
    }

    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {
        public String[] items;

        public MyOnItemOnClickListener(String[] items) {
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String selected = items[position];
        }
    }

    /**
     * Selections count only after a touch: onTouch raises the flag and returns false so the
     * spinner still handles the touch, and onItemSelected clears the flag after it stores the
     * value.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        public Context context;
        public boolean touched = false;

        public MyOnItemSelectedListener(Context context) {
            this.context = context;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touched = true;
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // With no touch first, such as the selection fired after setAdapter, the stored
            // quantities keep their defaults.
            if (touched) {
                switch (parent.getId()) {
                    case R.id.sp_adult_qty:
                        // Converts the adult position back to a count, for example position 2
                        // gives "3".
                        String sendAdultQty_str = String.valueOf(position + 1);
                        sendAdultQty = sendAdultQty_str;
                        break;
                    case R.id.sp_child_qty:
                        sendChildQty = String.valueOf(position);
                        break;
                }
                touched = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_left:
                    // The two buttons act as a pair: each click selects one, deselects the other
                    // and records the matching gender code.
                    bt_left.setSelected(true);
                    bt_right.setSelected(false);
                    sendGender = "M";
                    break;
                case R.id.bt_right:
                    bt_left.setSelected(false);
                    bt_right.setSelected(true);
                    sendGender = "F";
                    break;
                case R.id.bt_sure_to_waiting:
                    sendData();
                    break;
            }
        }
    }

    /**
     * Checks the phone, name, party size and comments in that order, stopping at the first failure
     * with a toast. Only when all pass does it show the loading dialog, write the form into
     * restaurantItem and start the async request; the outcome comes back through
     * restaurantWaitingResult.
     */
    private void sendData() {
        String sendName = ed_order_name.getText().toString();
        String sendPhoneNumber = ed_order_phone.getText().toString();
        String sendComments = ed_order_comments.getText().toString();

        if (sendPhoneNumber != null && !sendPhoneNumber.equals("")) {
            // A phone number must be exactly 10 characters and start with "09": "0912345678"
            // passes, while "912345678" fails on length.
            if (sendPhoneNumber.length() != 10 || !sendPhoneNumber.substring(0, 2).equals("09")) {
                Toast.makeText(mContext, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(mContext, "請輸入正確的手機號碼", Toast.LENGTH_LONG).show();
            return;
        }

        // An empty name gets its own prompt; a non-empty name is rejected when
        // StringParser.isSpecialChar returns true for it.
        if (sendName != null && !sendName.equals("")) {
            boolean booleanSpecialChar = StringParser.isSpecialChar(sendName);
            if (booleanSpecialChar || sendName.equals("")) {
                Toast.makeText(mContext, "登記人姓名格式有誤，請重新輸入", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(mContext, "請輸入登記人姓名", Toast.LENGTH_LONG).show();
            return;
        }

        // Rejects a missing or zero adult count; the spinner's smallest choice is "1", so this
        // catches only values that did not come from it.
        if (sendAdultQty == null || sendAdultQty.equals("") || sendAdultQty.equals("0")) {
            Toast.makeText(mContext, "請選擇至少一位用餐人數", Toast.LENGTH_LONG).show();
            return;
        }

        // Empty comments are allowed; they are rejected only when
        // StringParser.isSpecialCharForRestaurant returns true.
        boolean booleanSpecialChar = StringParser.isSpecialCharForRestaurant(sendComments);
        if (booleanSpecialChar) {
            Toast.makeText(mContext, "訂位備註請勿使用特殊符號", Toast.LENGTH_LONG).show();
            return;
        }

        //Loading 訊息
        progressDialog = ViewControl.setLoadingDialog(mContext);

        // The loading dialog shown just above stays up until the result broadcast, the handler or
        // onStop dismisses it. The same restaurantItem is later passed on to the completion page,
        // so these customer fields travel with it.
        restaurantItem.setCustomerName(sendName);
        restaurantItem.setCustomerGender(sendGender);
        restaurantItem.setCustomerPhoneNumber(sendPhoneNumber);
        restaurantItem.setCustomerComments(sendComments);
        restaurantItem.setAdultQty(sendAdultQty);
        restaurantItem.setChildQty(sendChildQty);

        // The member card number and login password are read from preferences and sent with the
        // request, together with the mode value "W".
        String savedMemberCardNumberValue = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        String savedMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
        RestaurantBookingAndWaitingAsync restaurantBookingAndWaitingAsync = new RestaurantBookingAndWaitingAsync(
                mContext,
                savedMemberCardNumberValue,
                savedMemberLoginPw,
                "W",
                restaurantItem
        );
        // The request runs asynchronously and its result is not read here; this fragment hears
        // about it only through the broadcast registered in onResume.
        restaurantBookingAndWaitingAsync.execute(new String[0]);
    }

    /**
     * Handles the outcome broadcast: "00" means success and anything else, including a missing
     * code, takes the error path.
     */
    private BroadcastReceiver restaurantWaitingResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("ApiResponseCode");
            // On success one fragment is popped from the back stack, so this form is not returned
            // to, before the completion page is opened.
            if ("00".equals(result)) {
                //當成功才把頁面移除
                ViewControl.popBackFragment(1);

                // The completion page gets the same bundle key this fragment reads, now holding
                // the customer details filled in by sendData.
                Bundle bundleRestaurantWaiting = new Bundle();
                bundleRestaurantWaiting.putSerializable("RestaurantItemBundle", restaurantItem);

                RestaurantWaitingCompleteFragment restaurantWaitingCompleteFragment = new RestaurantWaitingCompleteFragment();

                changeFragment(restaurantWaitingCompleteFragment, bundleRestaurantWaiting);
            } else {
                // A missing error message is turned into an empty string before
                // ErrorData.buildErrorMsg combines it with the response code into the alert text.
                String alertMsg = intent.getStringExtra("ApiResponseErrorMsg");
                String textErrorHappen = getResources().getString(R.string.text_error_happen);
                if (alertMsg == null || alertMsg.equals("")) {
                    alertMsg = "";
                }
                alertMsg = ErrorData.buildErrorMsg(result, alertMsg);

                String positive = getResources().getString(R.string.text_sure);
                AlertDialogUtils.alertDialogNotCustomView(
                        context,
                        "",
                        alertMsg,
                        positive);
            }

            // The loading dialog is closed for both outcomes, after the navigation or the alert
            // has been started.
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    };
}
