/*
 * Shows the finished restaurant booking from a RestaurantItem that arrives in the fragment
 * arguments under "RestaurantItemBundle". onCreateView reads that item and fills the text fields.
 * onViewCreated then uses the same item to load the logo and banner with Glide and to wire the
 * back button. So the restaurantItem field set in onCreateView must be in place before
 * onViewCreated runs. The back button replaces this page with RestaurantFragment.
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

public class RestaurantBookingCompleteFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private ScrollView sv_page;

    private ImageView iv_logo;
    private TextView tv_restaurant_name;
    private TextView tv_restaurant_address;
    private ImageView iv_restaurant_banner;

    private TextView tv_name_and_gender;
    private TextView tv_hint_send_msg_to_phone;

    private Button bt_back;


    private ProgressDialog progressDialog;
    private RestaurantItem restaurantItem;


    public RestaurantBookingCompleteFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_restaurant_booking_complete, null);
        sv_page = view.findViewById(R.id.sv_page);

        iv_logo = view.findViewById(R.id.iv_logo);
        iv_restaurant_banner = view.findViewById(R.id.iv_restaurant_banner);

        // With no arguments there is no item to show, so no view is returned; Android skips
        // onViewCreated when onCreateView returns null.
        if (getArguments() == null)
            return null;

        restaurantItem = (RestaurantItem) getArguments().getSerializable("RestaurantItemBundle");

        tv_restaurant_name = view.findViewById(R.id.tv_restaurant_name);
        tv_restaurant_address = view.findViewById(R.id.tv_restaurant_address);
        tv_name_and_gender = view.findViewById(R.id.tv_name_and_gender);
        tv_hint_send_msg_to_phone = view.findViewById(R.id.tv_hint_send_msg_to_phone);

        // gender starts as the raw code, so any value other than "F" or "M" is shown as it is; "F"
        // becomes the text_gender_ms string and "M" the text_gender_mr string.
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
        // The greeting joins the customer name and the resolved title, so "M" and a name of Chen
        // give the greeting line with Chen followed by the mr title.
        tv_name_and_gender.setText("親愛的 會員 " + restaurantItem.getCustomerName() + " " + gender + " 您好：");
        tv_hint_send_msg_to_phone.setText("已發送簡訊至手機 " + restaurantItem.getCustomerPhoneNumber());


        bt_back = view.findViewById(R.id.bt_back);



        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the item and the cached context and activity so the destroyed fragment no longer
        // holds them.
        restaurantItem = null;
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The context and activity are cached lazily on resume and again in onViewCreated,
        // whichever runs first while they are null.
        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();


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
        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant_booking));

        // The logo is loaded only for a non-null, non-empty URL; otherwise the image view keeps
        // what the layout gives it.
        if (restaurantItem.getBrandLogo() != null && !restaurantItem.getBrandLogo().equals("")) {
            Glide.with(mContext).load(restaurantItem.getBrandLogo()).into(iv_logo);
        }

        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Glide.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_banner);
        }

        bt_back.setOnClickListener(new MyOnClickListener(mContext));

    }

    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {

            // The click is routed by view id, so this one listener class can serve more buttons by
            // adding cases.
            switch (view.getId()) {
                case R.id.bt_back:
                    // Passing a null bundle opens the restaurant page with no arguments.
                    changeFragment(new RestaurantFragment(), null);
                    break;


            }
        }
    }
}
