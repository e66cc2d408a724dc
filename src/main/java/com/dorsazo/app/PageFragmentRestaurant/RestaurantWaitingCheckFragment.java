/*
 * Shows a restaurant's waiting-list confirmation page from a RestaurantItem passed in the
 * arguments under RestaurantItemBundle. onCreateView reads that item and fills the text views,
 * switching to an available-seats message when the waiting count is empty or zero. onViewCreated
 * then loads the logo and images with Glide and builds the menu-image list. Confirming passes the
 * same item on to RestaurantWaitingEditFragment, and tapping a menu row opens
 * RestaurantMenuImageFragment with that image's URL. Context and activity are cached in fields,
 * refreshed in onResume and onViewCreated, and cleared in onDestroy.
 */
package com.dorsazo.app.PageFragmentRestaurant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorsazo.app.Adapter.RestaurantMenuListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.ConnectUtils.ConnectData;
import com.dorsazo.app.GlobalUtils.RestaurantMenuListView;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.RestaurantItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class RestaurantWaitingCheckFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;
    private ProgressDialog progressDialog;

    private RestaurantItem restaurantItem;

    private ScrollView sv_page;

    private ImageView iv_logo, iv_restaurant_banner, iv_restaurant_info;

    private TextView tv_restaurant_name, tv_restaurant_address, tv_restaurant_name_2, tv_restaurant_address_2, tv_restaurant_phone, tv_today, tv_name_and_gender,
            tv_inline_number_now, tv_waiting_number;

    private Button bt_sure_to_waiting;

    private RestaurantMenuListView lv_restaurant_menus;

    public RestaurantWaitingCheckFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_restaurant_waiting_check, null);

        sv_page = (ScrollView) rootView.findViewById(R.id.sv_page);
        iv_logo = (ImageView) rootView.findViewById(R.id.iv_logo);
        iv_restaurant_banner = (ImageView) rootView.findViewById(R.id.iv_restaurant_banner);
        iv_restaurant_info = (ImageView) rootView.findViewById(R.id.iv_restaurant_info);

        // With no arguments no view is returned, and the framework then skips onViewCreated, which
        // would otherwise dereference the null restaurantItem.
        if (getArguments() == null) {
            return null;
        }

        restaurantItem = (RestaurantItem) getArguments().getSerializable("RestaurantItemBundle");

        tv_restaurant_name = (TextView) rootView.findViewById(R.id.tv_restaurant_name);
        tv_restaurant_address = (TextView) rootView.findViewById(R.id.tv_restaurant_address);
        tv_restaurant_name_2 = (TextView) rootView.findViewById(R.id.tv_restaurant_name_2);
        tv_restaurant_address_2 = (TextView) rootView.findViewById(R.id.tv_restaurant_address_2);
        tv_restaurant_phone = (TextView) rootView.findViewById(R.id.tv_restaurant_phone);
        tv_inline_number_now = (TextView) rootView.findViewById(R.id.tv_inline_number_now);
        tv_name_and_gender = (TextView) rootView.findViewById(R.id.tv_name_and_gender);
        tv_today = (TextView) rootView.findViewById(R.id.tv_today);
        tv_waiting_number = (TextView) rootView.findViewById(R.id.tv_waiting_number);

        tv_restaurant_name.setText(restaurantItem.getName());
        tv_restaurant_address.setText(restaurantItem.getAddress());
        tv_restaurant_name_2.setText(restaurantItem.getName());
        tv_restaurant_address_2.setText(restaurantItem.getAddress());
        tv_restaurant_phone.setText(restaurantItem.getPhoneNumber());
        // The raw count is shown first and is overwritten below when there is no queue.
        tv_waiting_number.setText(restaurantItem.getWaitingCount());
        // Takes characters 5 to 9 of the rebuilt current-date string, so that string must be at
        // least 10 characters long; for a layout like YYYY/MM/DD this keeps MM/DD. The weekday and
        // a Chinese "(today)" label follow.
        tv_today.setText(StringParser.rebuildTheRestaurantDateString(ConnectData.getCurrentDateString()).substring(5, 10) + StringParser.getDayOfWeek(ConnectData.getCurrentDateString()) + " (今天)");

        bt_sure_to_waiting = (Button) rootView.findViewById(R.id.bt_sure_to_waiting);

        lv_restaurant_menus = (RestaurantMenuListView) rootView.findViewById(R.id.lv_restaurant_menus);

        // Null, empty and "0" all count as no queue: the count is replaced by a seats-available
        // text and the line below by a walk-in hint, both in Chinese, at fixed sizes of 36 and 16
        // sp.
        if (restaurantItem.getWaitingCount() == null || restaurantItem.getWaitingCount().equals("") || restaurantItem.getWaitingCount().equals("0")) {
            tv_waiting_number.setText("目前尚有空位");
            tv_waiting_number.setTextSize(36);
            tv_inline_number_now.setText("可前往餐廳直接入座用餐");
            tv_inline_number_now.setTextSize(16);
        }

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

        // Dismissing here means a shown dialog does not stay up after the page stops.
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

        // Glide is called only for non-empty URLs, and the same restaurant image feeds both the
        // banner and the info view.
        if (restaurantItem.getBrandLogo() != null && !restaurantItem.getBrandLogo().equals("")) {
            Glide.with(mContext).load(restaurantItem.getBrandLogo()).into(iv_logo);
        }

        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Glide.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_banner);
        }

        if (restaurantItem.getRestaurantImage() != null && !restaurantItem.getRestaurantImage().equals("")) {
            Glide.with(mContext).load(restaurantItem.getRestaurantImage()).into(iv_restaurant_info);
        }

        bt_sure_to_waiting.setOnClickListener(new MyOnClickListener(mContext));

        if (lv_restaurant_menus != null) {
            // onViewCreated runs on the UI thread, so runOnUiThread executes this immediately
            // instead of posting it.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String list = getRestaurantItem().getMenusImageList();
                    // The menus string must be non-null. For example, "a.jpg,,b.jpg" splits into
                    // three parts; the empty middle one is dropped, leaving two URLs and two list
                    // rows.
                    String[] listFinal = list.split(",");

                    ArrayList<String> menuUrls = new ArrayList<>();

                    for (int i = 0; i < listFinal.length; i++) {
                        if (!listFinal[i].equals("")) {
                            menuUrls.add(listFinal[i]);
                        }
                    }

                    RestaurantMenuListAdapter mRestaurantMenuListAdapter =
                            new RestaurantMenuListAdapter(getFragmentContext(), menuUrls);
                    getMenuListView().setAdapter(mRestaurantMenuListAdapter);

                    // The click listener gets an array made from the same filtered list the
                    // adapter was given, so a row position indexes the matching URL.
                    getMenuListView().setOnItemClickListener(new MyOnItemOnClickListener(menuUrls.toArray(new String[0])));
                }
            });
        }
    }

    /**
     * Reacts only to bt_sure_to_waiting; the stored context is not read.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bt_sure_to_waiting) {
                Bundle bundle = new Bundle();

                // Forwards the same RestaurantItem under the same key this fragment reads, so the
                // edit page gets identical data.
                bundle.putSerializable("RestaurantItemBundle", getRestaurantItem());

                RestaurantWaitingEditFragment mRestaurantWaitingEditFragment = new RestaurantWaitingEditFragment();

                changeFragment(mRestaurantWaitingEditFragment, bundle);
            }
        }
    }

    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {
        public String[] menuUrls;

        public MyOnItemOnClickListener(String[] menuUrls) {
            this.menuUrls = menuUrls;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String menuUrl = menuUrls[position];

            // If onDestroy has already cleared the context, the tap is ignored.
            if (getFragmentContext() == null) {
                return;
            }

            Bundle bundle = new Bundle();

            bundle.putSerializable("RestaurantMenuURLBundle", menuUrl);

            RestaurantMenuImageFragment mRestaurantMenuImageFragment = new RestaurantMenuImageFragment();
            changeFragment(mRestaurantMenuImageFragment, bundle);
        }
    }

    private RestaurantItem getRestaurantItem() {
        return restaurantItem;
    }

    private Context getFragmentContext() {
        return mContext;
    }

    private ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    private RestaurantMenuListView getMenuListView() {
        return lv_restaurant_menus;
    }

    /**
     * Dismisses progressDialog when a message with what == 2 arrives; any other code is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                if (getProgressDialog() != null) {
                    getProgressDialog().dismiss();
                }
            }
        }
    };
}
