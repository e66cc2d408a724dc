/*
 * Shows the restaurant list page: it builds the view, checks the network, then fetches restaurant
 * items on a background thread and fills both a jump-to spinner and the list from them. The
 * fetched list is held in one field that the UI callback, the spinner listener and two broadcast
 * receivers all read. The handler switches between the list and the empty-info layout, so exactly
 * one of them is visible. Receivers are registered in onResume and unregistered in onPause, and
 * the buttons are looked up again in onResume because onStop clears them.
 */
package com.dorsazo.app.PageFragmentRestaurant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Adapter.RestaurantListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.RestaurantListView;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.RestaurantItem;
import com.dorsazo.app.PostAsync.GetRestaurantDataAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * 餐廳主頁面
 */
public class RestaurantFragment extends BaseFragment {
    /**
     * Created on the UI thread in initListView once items exist, and holds the same list instance
     * that the spinner and receivers index into.
     */
    public RestaurantListAdapter listAdapter;
    private RestaurantListView listView;
    private LinearLayout ll_top_region_1, ll_none_info;
    private Button bt_left, bt_right;

    private ScrollView sv_page;
    //空視圖、列表視圖顯示狀態
    private static final int SHOW_LIST_VIEW = 0;
    /**
     * Message codes for the handler; SHOW_LIST_VIEW hides the empty layout and NOTHING_TO_SHOW
     * hides the list.
     */
    private static final int NOTHING_TO_SHOW = 1;

    /**
     * Written from the fetch thread and read on the UI thread; it stays null until the fetch
     * returns and is cleared in onDestroy.
     */
    private ArrayList<RestaurantItem> restaurantItemArrayList;
    private Context mContext;
    private Activity mActivity;
    private Spinner sp_restaurant;
    private ImageView iv_sp_restaurant;
    /**
     * Created only after a non-empty fetch, so the spinner has no listener while the list is
     * empty.
     */
    private MyOnItemSelectedListener myOnItemSelectedListener;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the views are located and click handlers set here; data loading waits for
        // onViewCreated so the context fields are filled first.
        View viewKit = inflater.inflate(R.layout.fragment_restaurant, null);
        sv_page  = (ScrollView) viewKit.findViewById(R.id.sv_page);
        listView = (RestaurantListView) viewKit.findViewById(R.id.lv_restaurant);
        ll_none_info = (LinearLayout) viewKit.findViewById(R.id.ll_none_info);

        ll_top_region_1  = (LinearLayout) viewKit.findViewById(R.id.ll_top_region_1);
        bt_left  = (Button) viewKit.findViewById(R.id.bt_left);
        bt_right = (Button) viewKit.findViewById(R.id.bt_right);
        bt_left .setOnClickListener(new MyOnClickListener());
        bt_right.setOnClickListener(new MyOnClickListener());

        bt_left.setSelected(true); //預設選取左側Button

        sp_restaurant = (Spinner) viewKit.findViewById(R.id.sp_restaurant);
        //點擊iv_sp_restaurant時開啟下拉選單
        iv_sp_restaurant = (ImageView) viewKit.findViewById(R.id.iv_sp_restaurant);
        iv_sp_restaurant.setOnClickListener(new MyOnClickListener());

        return viewKit;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping these references makes a fetch thread that is still running stop at its null
        // context or activity checks instead of touching a dead page.
        restaurantItemArrayList = null;
        listView = null;
        ll_none_info = null;
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The references may have been cleared in onDestroy or never set, so they are filled
        // lazily here as well as in onViewCreated.
        if(mContext == null){mContext = getContext();}
        if(mActivity == null){mActivity = getActivity();}
        if(getView() != null){
            // onStop nulls the button fields, so they are looked up again on every resume before
            // the click listener uses them.
            bt_left  = (Button) getView().findViewById(R.id.bt_left);
            bt_right = (Button) getView().findViewById(R.id.bt_right);
        }
        // From Android 8.0 the overload that takes a flags argument is used; below that the
        // two-argument form is the only one available.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ //適用於Android 8.0以上版本
            mContext.registerReceiver(goToRestaurantBooking, new IntentFilter("GO_TO_RESTAURANT_BOOKING"), 4);
            mContext.registerReceiver(goToRestaurantWaiting, new IntentFilter("GO_TO_RESTAURANT_WAITING"), 4);
        }else{
            mContext.registerReceiver(goToRestaurantBooking, new IntentFilter("GO_TO_RESTAURANT_BOOKING"));
            mContext.registerReceiver(goToRestaurantWaiting, new IntentFilter("GO_TO_RESTAURANT_WAITING"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so each receiver is registered only while the
        // page is in the foreground.
        if(goToRestaurantBooking != null){mContext.unregisterReceiver(goToRestaurantBooking);}
        if(goToRestaurantWaiting != null){mContext.unregisterReceiver(goToRestaurantWaiting);}
    }

    @Override
    public void onStop() {
        super.onStop();
        // Covers leaving the page while the fetch is still loading, so the dialog does not outlive
        // the view.
        if(progressDialog != null){progressDialog.dismiss();} //關閉讀取框
        bt_left  = null;
        bt_right = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null){mContext = getContext();}
        if(mActivity == null){mActivity = getActivity();}

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_restaurant));
        // The list is shown before any data arrives; a failed or empty fetch later switches to the
        // empty-info layout.
        handler.sendEmptyMessage(SHOW_LIST_VIEW);
        if(CheckUtils.checkInternetConnection(mContext)){
            progressDialog = ViewControl.setLoadingDialog(mContext);
            initListView();
        }
        else {
            // Without a network the fetch is skipped; the dialog cannot be cancelled, and
            // confirming it pops this page off the back stack.
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void initListView() {
        // The fetch blocks on get(), so it runs on its own thread to keep the UI thread free; the
        // views are then filled through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null context means the page was destroyed before the thread started, so
                    // nothing is fetched.
                    if(getHostContext() == null){return;}
                    String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(getHostContext(), SharedFunctions.mMemberCardNumber);
                    // The empty strings are passed as further request arguments along with the
                    // stored member card number, and the result replaces the shared list.
                    setRestaurantItemList((ArrayList) new GetRestaurantDataAsync(getHostContext(), memberCardNumber, "", "", "", "", "").execute().get());

                    if (getHostActivity() == null) {return;}
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Null and empty results both lead to the empty-info layout rather
                            // than an empty list.
                            if(getRestaurantItemList() != null && getRestaurantItemList().size() > 0){
                                ArrayList<String> listItems = new ArrayList<>(); //建立選單列表
                                // Index 0 is a prompt entry, so spinner position p refers to
                                // restaurant item p - 1; the selection listener relies on this
                                // offset.
                                listItems.add("選擇餐廳");
                                for (int i = 0; i < getRestaurantItemList().size(); i++) {
                                    listItems.add(((RestaurantItem) getRestaurantItemList().get(i)).getName());
                                }
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(getHostContext(), R.layout.item_restaurant_sp_view, listItems);
                                adapter.setDropDownViewResource(R.layout.item_restaurant_sp_view);
                                setItemSelectedListener(new MyOnItemSelectedListener(getHostContext()));
                                if(getRestaurantSpinner() != null) {
                                    getRestaurantSpinner().setAdapter(adapter);
                                    getRestaurantSpinner().setOnItemSelectedListener(getItemSelectedListener());
                                }
                                getUiHandler().sendEmptyMessage(SHOW_LIST_VIEW);
                                //顯示列表
                                if(getListView() != null) {
                                    listAdapter = new RestaurantListAdapter(getHostContext(), getRestaurantItemList());
                                    getListView().setAdapter(listAdapter);
                                }
                            } else{
                                getUiHandler().sendEmptyMessage(NOTHING_TO_SHOW);
                            }
                        }
                    });
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    getUiHandler().sendEmptyMessage(NOTHING_TO_SHOW);
                }
                // Reached after both success and failure, so the loading dialog is always
                // dismissed once the fetch ends or fails.
                if(getProgressDialog() != null){getProgressDialog().dismiss();} //關閉讀取框
            }
        }).start();
    }

    /**
     * Built with the no-argument constructor, it processes messages on the looper of the thread
     * that creates the fragment, which lets the fetch thread post visibility changes from its
     * catch block.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case SHOW_LIST_VIEW:
                    if(getListView() != null && getListView().getVisibility() != View.VISIBLE){
                        getListView().setVisibility(View.VISIBLE);
                    }
                    if(getNoneInfoLayout() != null && getNoneInfoLayout().getVisibility() != View.GONE){
                        getNoneInfoLayout().setVisibility(View.GONE);
                    }
                    break;
                case NOTHING_TO_SHOW:
                    if(getNoneInfoLayout() != null && getNoneInfoLayout().getVisibility() != View.VISIBLE){
                        getNoneInfoLayout().setVisibility(View.VISIBLE);
                    }
                    if(getListView() != null && getListView().getVisibility() != View.GONE){
                        getListView().setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    public class MyOnClickListener implements View.OnClickListener{
        /**
         * The constructor is private, so only the fragment itself creates these listeners, one per
         * clickable view.
         */
        private MyOnClickListener(){}

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bt_left:
                    getLeftButton().setSelected(true);
                    getRightButton().setSelected(false);
                    break;
                case R.id.bt_right:
                    getLeftButton().setSelected(false);
                    getRightButton().setSelected(true);
                    // Selecting the right tab replaces this page with the takeout page; the left
                    // tab only changes the selected state because this page is already showing.
                    changeFragment(new RestaurantTakeoutFragment(), null);
                    break;
                case R.id.iv_sp_restaurant:
                    // The image acts as the dropdown arrow and opens the spinner as though the
                    // spinner itself had been tapped.
                    getRestaurantSpinner().performClick();
                    break;
            }
        }
    }

    private BroadcastReceiver goToRestaurantBooking = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is a zero-based index into the fetched list, not a spinner position, so no
            // prompt offset is subtracted; the cast unboxes the serialized Integer.
            int position = (int) intent.getSerializableExtra("RestaurantItemBundle");
            // Reads the shared list, so the broadcast only works after a successful fetch.
            RestaurantItem RestaurantItem = (RestaurantItem) getRestaurantItemList().get(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("RestaurantItemBundle", RestaurantItem);
            changeFragment(new RestaurantBookingEditFragment(), bundle);
        }
    };

    private BroadcastReceiver goToRestaurantWaiting = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same index rule as the booking receiver; only the target page differs.
            int position = (int) intent.getSerializableExtra("RestaurantItemBundle");
            RestaurantItem RestaurantItem = (RestaurantItem) getRestaurantItemList().get(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("RestaurantItemBundle", RestaurantItem);
            changeFragment(new RestaurantWaitingCheckFragment(), bundle);
        }
    };

    //**********自定義spinner選取監聽*******************
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public Context context;
        public MyOnItemSelectedListener(Context context){this.context = context;}
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()){
                case R.id.sp_restaurant:
                    // Position 0 is the prompt entry, so selecting it leaves the scroll position
                    // unchanged.
                    if(position <= 0){return;}
                    int topRegionHeight = getTopRegionLayout().getMeasuredHeight();
                    // Assumes rows of equal height, dividing the list's measured height by the
                    // item count; listeners are only set after a non-empty fetch, so the count is
                    // not zero here.
                    int itemHeight  = getListView().getMeasuredHeight() / getRestaurantItemList().size();
                    // Example: a top region of 200 px, a 1200 px list of 6 items (200 px each) and
                    // position 3 give 200 + 10 + 200 × 2 = 610, the top of the third row.
                    int targetPosition = topRegionHeight + 10 + (itemHeight * (position - 1)); //滑動至指定位置
                    //******指定ScrollView移動到的位置(x, y)************
                    getPageScrollView().scrollTo(0, targetPosition);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    public RestaurantListView getListView(){return listView;}

    public Button getLeftButton(){return bt_left;}

    public Button getRightButton(){return bt_right;}

    public LinearLayout getTopRegionLayout(){return ll_top_region_1;}

    public ScrollView getPageScrollView(){return sv_page;}

    public LinearLayout getNoneInfoLayout(){return ll_none_info;}

    public Context getHostContext(){return mContext;}

    public ArrayList getRestaurantItemList(){
        return restaurantItemArrayList;
    }

    /**
     * Called from the fetch thread; it returns the list it was given so callers can chain on it.
     */
    public ArrayList setRestaurantItemList(ArrayList restaurantItemArrayList){
        this.restaurantItemArrayList = restaurantItemArrayList;
        return restaurantItemArrayList;
    }

    public Activity getHostActivity(){return mActivity;}

    public MyOnItemSelectedListener getItemSelectedListener(){return myOnItemSelectedListener;}

    public MyOnItemSelectedListener setItemSelectedListener(MyOnItemSelectedListener myOnItemSelectedListener){
        this.myOnItemSelectedListener = myOnItemSelectedListener;
        return myOnItemSelectedListener;
    }

    public Spinner getRestaurantSpinner(){return sp_restaurant;}

    public Handler getUiHandler(){return handler;}

    public ProgressDialog getProgressDialog(){return progressDialog;}
}
