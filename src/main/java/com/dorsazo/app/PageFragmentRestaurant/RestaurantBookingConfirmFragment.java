/*
 * Shows the booking details for review and sends the booking when the user confirms. onCreateView
 * fills the texts from the RestaurantItem in the arguments, and onViewCreated loads the images and
 * wires the confirm button. A tap opens a loading dialog and starts
 * RestaurantBookingAndWaitingAsync. The result comes back as a
 * "RESTAURANT_BOOKING_AND_WAITING_RESULT" broadcast, whose receiver is registered in onResume and
 * removed in onStop. On code "00" the page moves to RestaurantBookingCompleteFragment with the
 * same item; any other code shows an error dialog.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ErrorData;
import com.dorsazo.app.GlobalUtils.AlertDialogUtils;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.RestaurantItem;
import com.dorsazo.app.PostAsync.RestaurantBookingAndWaitingAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

public class RestaurantBookingConfirmFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private ScrollView sv_page;

    private ImageView iv_logo;
    private TextView tv_restaurant_name;
    private TextView tv_restaurant_address;
    private ImageView iv_restaurant_banner;

    private TextView tv_name_and_gender;
    private TextView tv_value_1;
    private TextView tv_value_2;
    private TextView tv_value_3;

    private Button bt_sure_to_order;

    private ProgressDialog progressDialog;
    /**
     * Tracks whether the result receiver is registered, so that onResume registers it only once
     * per resume/stop cycle.
     */
    private boolean receiversRegistered = false;

    /**
     * A message with what == 2 dismisses the loading dialog; other message codes are ignored.
     */
    private Handler handler = new Handler() {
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

    private BroadcastReceiver restaurantBookingResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rc = intent.getStringExtra("ApiResponseCode");
            // Only the response code "00" counts as success; a null or other code takes the error
            // branch.
            if ("00".equals(rc)) {
                // One page is popped through ViewControl before the completion page opens. The
                // completion page gets the same item under the key it reads.
                ViewControl.popBackFragment(1);
                Bundle bundle = new Bundle();
                bundle.putSerializable("RestaurantItemBundle", restaurantItem);
                changeFragment(new RestaurantBookingCompleteFragment(), bundle);

            } else {
                String temp = intent.getStringExtra("ApiResponseErrorMsg");
                String failMsg = getResources().getString(R.string.text_error_happen);
                // A null or empty server message is normalised to "", and ErrorData.buildErrorMsg
                // then combines it with the response code into the dialog text.
                temp = (temp == null || temp.equals("")) ? "" : temp;

                temp = ErrorData.buildErrorMsg(rc, temp);

                AlertDialogUtils.alertDialogNotCustomView(context, "", temp, getResources().getString(R.string.text_sure));
            }

            // The loading dialog is closed after both success and failure.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };


    private RestaurantItem restaurantItem;



    public RestaurantBookingConfirmFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_restaurant_booking_confirm, null);
        sv_page = view.findViewById(R.id.sv_page);

        iv_logo = view.findViewById(R.id.iv_logo);
        iv_restaurant_banner = view.findViewById(R.id.iv_restaurant_banner);

        // With no arguments this returns null, the same as the completion page, and Android then
        // skips onViewCreated.
        if (getArguments() == null)
            return null;

        restaurantItem = (RestaurantItem) getArguments().getSerializable("RestaurantItemBundle");

        tv_restaurant_name = view.findViewById(R.id.tv_restaurant_name);
        tv_restaurant_address = view.findViewById(R.id.tv_restaurant_address);
        tv_name_and_gender = view.findViewById(R.id.tv_name_and_gender);
        tv_value_1 = view.findViewById(R.id.tv_value_1);
        tv_value_2 = view.findViewById(R.id.tv_value_2);
        tv_value_3 = view.findViewById(R.id.tv_value_3);

        // The gender code is mapped to a title the same way as on the completion page; unknown
        // codes are shown as they are.
        String gender = restaurantItem.getCustomerGender();
        switch (restaurantItem.getCustomerGender()) {
            case "F":
                gender = getResources().getString(R.string.text_gender_ms);
                break;
            case "M":
                gender = getResources().getString(R.string.text_gender_mr);
                break;
        }

        tv_restaurant_name.setText(restaurantItem.getName());
        tv_restaurant_address.setText(restaurantItem.getAddress());
        tv_name_and_gender.setText("親愛的 會員 " + restaurantItem.getCustomerName() + " " + gender + " 您好：");

        // The party size is shown as adults then children, e.g. adultQty 2 and childQty 1 give "2大
        // 1小".
        tv_value_1.setText(restaurantItem.getAdultQty() + "大  " + restaurantItem.getChildQty() + "小");
        // The stored eat date is shown through StringParser's restaurant date format, followed by
        // its day of week.
        tv_value_2.setText(StringParser.rebuildTheRestaurantDateString(restaurantItem.getEatDate()) + " " + StringParser.getDayOfWeek(restaurantItem.getEatDate()));
        tv_value_3.setText(restaurantItem.getEatTimeList());

        bt_sure_to_order = view.findViewById(R.id.bt_sure_to_order);



        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        restaurantItem = null;
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();

        // onResume can run again without a matching onStop having reset the flag; returning here
        // then avoids a second registration of the same receiver.
        if (receiversRegistered)
            return;
        // RECEIVER_NOT_EXPORTED is honoured from API 33; below that the NOT_EXPORTED_PERMISSION
        // registration keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(restaurantBookingResult, new IntentFilter("RESTAURANT_BOOKING_AND_WAITING_RESULT"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(restaurantBookingResult, new IntentFilter("RESTAURANT_BOOKING_AND_WAITING_RESULT"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
        }
        receiversRegistered = true;

    }

    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (restaurantBookingResult != null)
            mContext.unregisterReceiver(restaurantBookingResult);
        // The flag is cleared after unregistering so the next onResume registers the receiver
        // again.
        receiversRegistered = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant_booking));

        if (restaurantItem.getBrandLogo() != null && !restaurantItem.getBrandLogo().equals("")) {
            Glide.with(mContext).load(restaurantItem.getBrandLogo()).into(iv_logo);
        }

        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Glide.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_banner);
        }

        bt_sure_to_order.setOnClickListener(new MyOnClickListener(mContext));

    }

    /**
     * 發送資料
     */
    private void sendData() {
        // The dialog is stored before the request starts so that the receiver, the handler and
        // onStop can all dismiss it.
        progressDialog = ViewControl.setLoadingDialog(mContext);

        // The member card number and login password come from shared preferences, with the
        // SharedFunctions fields passed as the second argument.
        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);

        // The request gets the context, the stored credentials, the literal "R" and the whole
        // item; its outcome reaches this page only through the registered broadcast receiver.
        new RestaurantBookingAndWaitingAsync(mContext, memberCardNumber, memberLoginPw, "R", restaurantItem).execute();
    }

    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.bt_sure_to_order:
                    // Each tap calls sendData, which opens a new loading dialog and starts a new
                    // request.
                    sendData();
                    break;


            }
        }
    }
}
