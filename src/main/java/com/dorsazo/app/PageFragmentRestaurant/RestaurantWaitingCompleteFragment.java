/*
 * Shows the confirmation screen after a waiting-list entry, using the RestaurantItem passed under
 * RestaurantItemBundle. onCreateView fills the name and address, a greeting built from the
 * customer's name and gender, and a Chinese note that a text message was sent to the customer's
 * phone. onViewCreated loads the logo and banner with Glide and wires the back button, which
 * replaces this page with a new RestaurantFragment.
 */
package com.dorsazo.app.PageFragmentRestaurant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.RestaurantItem;
import com.dorsazo.app.R;

public class RestaurantWaitingCompleteFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private ProgressDialog progressDialog;

    private RestaurantItem restaurantItem;

    private ScrollView sv_page;

    private ImageView iv_logo, iv_restaurant_banner;

    private TextView tv_restaurant_name, tv_restaurant_address, tv_name_and_gender, tv_hint_send_msg_to_phone;

    private Button bt_back;

    public RestaurantWaitingCompleteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_restaurant_waiting_complete, null);

        sv_page = (ScrollView) rootView.findViewById(R.id.sv_page);
        iv_logo = (ImageView) rootView.findViewById(R.id.iv_logo);
        iv_restaurant_banner = (ImageView) rootView.findViewById(R.id.iv_restaurant_banner);

        // No arguments means no view, and the framework then skips onViewCreated, which
        // dereferences restaurantItem.
        if (getArguments() == null) {
            return null;
        }

        restaurantItem = (RestaurantItem) getArguments().getSerializable("RestaurantItemBundle");

        tv_restaurant_name = (TextView) rootView.findViewById(R.id.tv_restaurant_name);
        tv_restaurant_address = (TextView) rootView.findViewById(R.id.tv_restaurant_address);
        tv_name_and_gender = (TextView) rootView.findViewById(R.id.tv_name_and_gender);
        tv_hint_send_msg_to_phone = (TextView) rootView.findViewById(R.id.tv_hint_send_msg_to_phone);

        String gender = restaurantItem.getCustomerGender();

        // Switching on a null String throws NullPointerException, so the gender must be set. "M"
        // and "F" map to the text_gender_mr and text_gender_ms strings; any other value is shown
        // as it is, so "X" stays "X".
        switch (restaurantItem.getCustomerGender()) {
            case "M":
                gender = getResources().getString(R.string.text_gender_mr);
                break;

            case "F":
                gender = getResources().getString(R.string.text_gender_ms);
                break;
        }

        tv_restaurant_name.setText(restaurantItem.getName());
        tv_restaurant_address.setText(restaurantItem.getAddress());
        // In Chinese the greeting reads "Dear member <name> <title>, hello:".
        tv_name_and_gender.setText("親愛的 會員 " + restaurantItem.getCustomerName() + " " + gender + " 您好：");
        tv_hint_send_msg_to_phone.setText("已發送簡訊至手機 " + restaurantItem.getCustomerPhoneNumber());

        bt_back = (Button) rootView.findViewById(R.id.bt_back);

        return rootView;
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant_waiting));

        if (restaurantItem.getBrandLogo() != null && !restaurantItem.getBrandLogo().equals("")) {
            Glide.with(mContext).load(restaurantItem.getBrandLogo()).into(iv_logo);
        }

        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Glide.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_banner);
        }

        // bt_back is assigned only when onCreateView returned a view, which is also the only case
        // in which this method runs.
        bt_back.setOnClickListener(new MyOnClickListener(mContext));
    }

    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bt_back) {
                // Passes null arguments, so RestaurantFragment starts without a bundle.
                changeFragment(new RestaurantFragment(), null);
            }
        }
    }
}
