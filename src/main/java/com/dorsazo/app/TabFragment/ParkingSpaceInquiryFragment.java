/*
 * Shows a list of parking lots fetched with the member's stored card number and login password,
 * and lets the user switch between that list, a map detail for one lot, a web page panel and an
 * image panel. onViewCreated starts the fetch on a worker thread, which posts back to the UI
 * thread to fill the ListView and tells handler whether to show the list or the empty view.
 * Tapping an open lot stores it in mapMarkList and its coordinates in lat and lng. locationHandler
 * then draws that lot as a marker built from an inflated layout and animates the camera to it, and
 * the navigation button hands the same coordinates to the maps app. The map arrives asynchronously
 * through onMapReady, so mMap stays null until then, and onDestroy nulls the shared context,
 * activity and view fields that the callbacks check before doing work.
 */
package com.dorsazo.app.TabFragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorsazo.app.Adapter.ParkingInfoListAdapter;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AppData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GAUtils;
import com.dorsazo.app.GlobalUtils.GPSTracker;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.ParkingInfoItem;
import com.dorsazo.app.PostAsync.ParkingCarInfoAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class ParkingSpaceInquiryFragment extends BaseFragment implements OnMapReadyCallback{
    private GPSTracker gps;
    private ListView listView;
    public ParkingInfoListAdapter infoListAdapter;
    private LinearLayout ll_none_info;
    private GoogleMap mMap;
    private Activity mActivity;
    private ArrayList<ParkingInfoItem> parkingInfoItemArrayList;
    /**
     * Message codes for handler: SHOW_LIST_VIEW shows the ListView and hides ll_none_info, and
     * NOTHING_TO_SHOW does the reverse.
     */
    private static final int SHOW_LIST_VIEW = 0x0000;
    private static final int NOTHING_TO_SHOW = 0x0001;
    /**
     * Written by the UI thread in onResume, onStop and onViewCreated and by the fetch thread in
     * initListView, so it is volatile to keep each thread seeing the latest value.
     */
    private volatile boolean isFragmentNotStop = true;
    /**
     * Zoom level used by moveMap for every camera move.
     */
    private static final int CAMERA_ZOOM = 17;
    private ProgressDialog progressDialog;

    private Button bt_back,bt_left,bt_middle,bt_right,bt_navigation;
    private LinearLayout ll_parking_space_list,ll_parking_detail,ll_my_park_discount,ll_search_car;
    /**
     * Coordinates of the lot last tapped in the list, set in MyOnItemOnClickListener and read by
     * the navigation button; both stay 0 until a lot is tapped.
     */
    private double lat = 0;
    private double lng = 0;
    /**
     * Toggles the list and the empty view. Each branch touches a view only if it is non-null,
     * since onDestroy nulls them, and only if its visibility differs; 0 and 8 are the values of
     * View.VISIBLE and View.GONE. Messages sent from the fetch thread are handled on the looper of
     * the thread that created the fragment.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case SHOW_LIST_VIEW:
                    if(
                        listView != null
                    && 0 != listView.getVisibility()){
                        listView.setVisibility(View.VISIBLE);
                    }
                    if(ll_none_info != null
                    && 8!=ll_none_info.getVisibility()){
                        ll_none_info.setVisibility(View.GONE);
                    }
                    break;
                case NOTHING_TO_SHOW:
                    if(
                        ll_none_info!= null
                            &&0 != ll_none_info.getVisibility()){
                        ll_none_info.setVisibility(View.VISIBLE);
                    }
                    if(listView != null
                        && 8 != listView.getVisibility()){
                        listView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };
    private TextView tv_last_update_time;
    private TextView tv_park_fee;
    private TextView tv_local_name;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Context mContext;

    /**
     * Handles message 1, which is sent after a list item is tapped. If neither location permission
     * is granted the marker is still drawn without the my-location layer. Otherwise it turns on
     * the my-location layer but hides its built-in button.
     */
    private Handler locationHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                // onDestroy sets mContext to null, so a message still queued after the fragment is
                // destroyed stops here.
                if (mContext == null) {
                    return;
                }
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Only the my-location layer needs a location permission; the marker does not.
                } else {
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                }
                // Drawing the marker and moving the camera run 800 ms later on a Handler bound to
                // this thread. Any NullPointerException thrown there is printed and otherwise
                // ignored.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (mContext == null) {
                                return;
                            }
                            addMarkersToMap(mContext, mapMarkList);
                            // The camera is centred on the first entry of mapMarkList, which the
                            // item click sets to just the tapped lot; t421211 is split at the
                            // comma into latitude, then longitude.
                            String[] coordinates = (mapMarkList.get(0).getT421211()).split(",");
                            Double lat1 = Double.valueOf(coordinates[0]);
                            Double lng1 = Double.valueOf(coordinates[1]);
                            initMapCamera(lat1, lng1);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }, 800);
            }
        }
    };
    private WebView webView;


    /**
     * Resets the marker bookkeeping by giving extramarkerData a new map and emptying markerList,
     * then adds one marker per item. Each marker uses the bitmap from DrawMyMarker and the title
     * t421203, with t421208 and t421209 joined by a comma as its snippet.
     */
    private void addMarkersToMap(Context context, ArrayList<ParkingInfoItem> parkingList) {
        extramarkerData = new HashMap<>();

        if (markerList == null) {
            markerList = new ArrayList<>();
        } else {
            markerList.clear();
        }
        // Items are walked from last to first while the z-index drops by 0.001 each step, so later
        // items draw above earlier ones: with three items, item 2 gets 0.9, item 1 about 0.899 and
        // item 0 about 0.898. The compound assignment narrows the double result back to float.
        float index = 0.9f;
        for (int i = parkingList.size() - 1; i >= 0; i--) {
            ParkingInfoItem item = parkingList.get(i);
            String t421211 = item.getT421211();
            String t421209 = item.getT421209();
            String t421208 = item.getT421208();
            String t421203 = item.getT421203();
            // The text before the comma becomes latitude and the text after it longitude; these
            // locals shadow the lat and lng fields.
            String[] coordinates = t421211.split(",");
            Double lat = Double.valueOf(coordinates[0]);
            Double lng = Double.valueOf(coordinates[1]);
            String snippet = t421208 + "," + t421209;


            Bitmap markerBitmap = DrawMyMarker(context, item);
            if (mMap == null) {
                return;
            }
            Marker marker = mMap.addMarker(new MarkerOptions()
                    //Z軸變動
                    .zIndex(index)
                    .position(new LatLng(lat, lng))
                    .title(t421203)
                    .snippet(snippet)
                    .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
            );
            // The tag holds the marker's z-index, boxed as a Float.
            marker.setTag(index);

            if (markerList == null) {
                return;
            }
            markerList.add(marker);

            index -= 0.001;

            if (extramarkerData == null) {
                return;
            }
            // Keyed by the id the map assigned to the marker, so a marker can be mapped back to
            // its parking item.
            extramarkerData.put(marker.getId(), item);
        }

    }

    /**
     * Fetches the parking list on a worker thread. execute().get() blocks that thread, not the UI
     * thread, until the request finishes. The flag is cleared afterwards, so later calls skip the
     * fetch until onResume or onViewCreated sets it again. onStop clears it as well, so a fetch that has not
     * started yet is skipped.
     */
    private void initListView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(isFragmentNotStop) {
                    try {
                        if (mContext == null) {
                            return;
                        }
                        // Both credentials come from shared preferences and are handed to
                        // ParkingCarInfoAsync for the request.
                        String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext,
                                SharedFunctions.mMemberLoginPw);

                        String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext,
                                SharedFunctions.mMemberCardNumber);
                        // The result replaces the shared field, which the UI-thread runnable below
                        // reads instead of a local copy; a null or empty result leads to
                        // NOTHING_TO_SHOW.
                        parkingInfoItemArrayList = new ParkingCarInfoAsync(mContext, cardNumber, loginPw).execute().get();
                        if (mActivity == null) {
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (
                                    parkingInfoItemArrayList != null &&
                                            parkingInfoItemArrayList.size() > 0) {
                                    handler.sendEmptyMessage(SHOW_LIST_VIEW);
                                    if (listView != null) {
                                        // A new adapter and click listener are built for each
                                        // fetch, both holding the same list, so a click position
                                        // indexes the items the adapter shows.
                                        infoListAdapter = new ParkingInfoListAdapter(mContext, parkingInfoItemArrayList);
                                        listView.setAdapter(infoListAdapter);
                                        listView.setOnItemClickListener(new MyOnItemOnClickListener(parkingInfoItemArrayList));
                                        //最後一次更新時間
                                        String update_time = parkingInfoItemArrayList.get(0).getLastUpdateTime();
                                        String last_update_time = "";
                                        // The timestamp comes from the first item only. With at
                                        // least 14 characters, characters 0 to 7 go to
                                        // StringParser.getDateFormat and 8 to 13 to getTimeFormat,
                                        // joined by a space; a shorter value is shown as received.
                                        if (update_time.length() >= 14) {
                                            last_update_time =
                                                    StringParser.getDateFormat(update_time.substring(0, 8)) + " " +
                                                            StringParser.getTimeFormat(update_time.substring(8, 14));
                                        } else {
                                            last_update_time = update_time;
                                        }
                                        tv_last_update_time.setText("最後一次更新時間：" + last_update_time);
                                    }
                                } else {
                                    handler.sendEmptyMessage(NOTHING_TO_SHOW);
                                }
                            }
                        });
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(NOTHING_TO_SHOW);
                    }
                    // Runs after the fetch completes or fails. An early return above for a null
                    // context or activity skips both this reset and the dialog dismissal.
                    isFragmentNotStop = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        }).start();
    }

    /**
     * Wraps the coordinates in a LatLng and animates to it at CAMERA_ZOOM through moveMap.
     */
    private void initMapCamera(double lat,double lng) {
        LatLng parkingLtlgPoint = new LatLng(lat,lng);
        moveMap(parkingLtlgPoint);
    }

    private void moveMap(LatLng latLng) {
        if (mMap == null) {
            return;
        }
        // Only target and zoom are set, so bearing and tilt keep the builder's defaults;
        // animateCamera moves the view smoothly rather than jumping.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                // Sets the center of the map
                .target(latLng)
                // Sets the zoom
                .zoom(CAMERA_ZOOM)
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
    /**
     * Renders a marker icon from the item_parking_info_window layout, with t421203 as the title
     * and the parking_item_car_number and parking_item_moto_number strings followed by t421208 and
     * t421209. Returns null when mActivity is null, because the layout inflater comes from the
     * activity.
     */
    public Bitmap DrawMyMarker(Context context, ParkingInfoItem item) {
        String t421209 = item.getT421209();
        String t421208 = item.getT421208();
        String t421203 = item.getT421203();
        String carNumber = context.getResources().getString(R.string.parking_item_car_number);
        String motoNumber = context.getResources().getString(R.string.parking_item_moto_number);


        if (mActivity == null) {
            return null;
        }
        FrameLayout markerView =
        (FrameLayout)mActivity.getLayoutInflater().inflate(R.layout.item_parking_info_window,null,false);
        TextView parking_item_title = (TextView)markerView.findViewById(R.id.tv_parking_item_title);
        TextView parking_car_number = (TextView)markerView.findViewById(R.id.tv_parking_item_car_number);
        TextView parking_moto_number = (TextView)markerView.findViewById(R.id.tv_parking_item_moto_number);
        parking_item_title.setText(t421203);

        parking_car_number.setText(carNumber + t421208);
        parking_moto_number.setText(motoNumber + t421209);

        // An unspecified measure spec in both directions lets the view take its wrap size, and
        // laying it out at that size gives the drawing cache something to draw.
        markerView.measure(
                View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED)
                ,View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        markerView.layout(0,0,markerView.getMeasuredWidth(),markerView.getMeasuredHeight());

        markerView.setDrawingCacheEnabled(true);
        markerView.buildDrawingCache();

        // The returned bitmap is the view's drawing cache, which belongs to markerView.
        return markerView.getDrawingCache();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SupportMapFragment is looked up in the child fragment manager, so it must be
        // declared inside this layout with id map_parking; getMapAsync later calls onMapReady on
        // this fragment.
        View view = inflater.inflate(R.layout.fragment_parking_space_inquiry, null);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map_parking);
        mapFragment.getMapAsync(this);

        ll_parking_space_list = (LinearLayout) view.findViewById(R.id.ll_parking_space_list);
        ll_parking_detail = (LinearLayout) view.findViewById(R.id.ll_parking_detail);

        ll_my_park_discount = (LinearLayout) view.findViewById(R.id.ll_my_park_discount);
        ll_search_car = (LinearLayout) view.findViewById(R.id.ll_search_car);
        // Initial state: only the discount panel is visible, matching bt_right being selected
        // below.
        ll_parking_space_list.setVisibility(View.GONE);
        ll_parking_detail.setVisibility(View.GONE);

        ll_my_park_discount.setVisibility(View.VISIBLE);

        listView =(ListView) view.findViewById(R.id.lv_parking_space_inquiry);
        ll_none_info = (LinearLayout) view.findViewById(R.id.ll_none_info);
        bt_back = (Button) view.findViewById(R.id.bt_back);
        bt_left = (Button) view.findViewById(R.id.bt_left);
        bt_middle = (Button) view.findViewById(R.id.bt_middle);
        bt_right = (Button) view.findViewById(R.id.bt_right);
        bt_navigation = (Button) view.findViewById(R.id.bt_navigation);
        bt_back.setOnClickListener(new MyOnClickListener());
        bt_left.setOnClickListener(new MyOnClickListener());
        bt_middle.setOnClickListener(new MyOnClickListener());
        bt_right.setOnClickListener(new MyOnClickListener());
        bt_right.setSelected(true);

        tv_park_fee = (TextView) view.findViewById(R.id.tv_park_fee);

        tv_local_name = (TextView) view.findViewById(R.id.tv_local_name);

        tv_last_update_time = (TextView) view.findViewById(R.id.tv_last_update_time);
        // Starts empty and is replaced by a one-item list on each click on an open lot.
        mapMarkList = new ArrayList<>();

        iv_my_park_discount = (android.widget.ImageView) view.findViewById(R.id.iv_my_park_discount);

        webView = (WebView) view.findViewById(R.id.wv_search_car_fragment);

        webView.getSettings().setJavaScriptEnabled(true); 							//設定網頁可使用JavaScript

        webView.getSettings().setLoadWithOverviewMode(true); 					//設定 WebView 是否使用預覽 Mode(縮放至適當大小)

        webView.getSettings().setUseWideViewPort(true); 							//設定 WebView 是否支援 viewport

        webView.setWebViewClient(new WebViewClient());  						//在 WebView 內開啟連結
        webView.setWebChromeClient(new WebChromeClient());  				// 設定顯示圖像與 Alert Dialog，這樣 JavaScript 的 Alert 事件才能正常顯示


        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // File URLs may not read content from other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        // From API 21, mixed http and https content follows the compatibility mode.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // mContext is taken here if unset because onViewCreated and onResume run later, and
        // FirebaseAnalytics needs a context now.
        if (mContext == null) {
            mContext = getContext();
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        bt_navigation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The destination is the last tapped lot in the lat and lng fields, or 0,0 before
                // any tap. Nothing happens until onViewCreated has created the GPSTracker.
                LatLng originLtlgPoint = new LatLng(lat, lng);
                if (gps == null) {
                    return;
                }
                LatLng currentLocation = new LatLng(gps.getLatitude(), gps.getLongitude());
                // Locale.US keeps a dot as the decimal separator in %f, which prints six decimals,
                // so 25.0333 becomes 25.033300 in the saddr and daddr parameters.
                String uri = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                        currentLocation.latitude, currentLocation.longitude,
                        originLtlgPoint.latitude, originLtlgPoint.longitude);
                Intent i = new Intent();
                // The intent names the maps app's activity explicitly instead of letting the
                // system choose a handler.
                i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(uri));
                startActivity(i);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Nulling these makes the handlers, the fetch thread and the listeners that check for null
        // stop early once the fragment is destroyed.
        super.onDestroy();
        gps = null;
        parkingInfoItemArrayList = null;
        listView = null;
        ll_none_info = null;
        mMap = null;
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only the map toolbar is turned off here; locationHandler enables the my-location layer
        // later when a permission is granted.
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Runtime permission requests exist only from API 23; below that, permissions are
            // granted at install. The request uses REQUEST_LOCATION_CODE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION_CODE);
            }
        }
    }
    /**
     * Fine and coarse location are requested together; either one is enough for locationHandler to
     * enable the my-location layer.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final int REQUEST_LOCATION_CODE = 100;

    @Override
    public void onPause() {
        super.onPause();
        if(gps!=null) {
            gps.stopUsingGPS();
        }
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
        // Re-arms the fetch flag, though the fetch itself is started only from onViewCreated.
        isFragmentNotStop = true;
    }
    @Override
    public void onStop() {
        super.onStop();
        // A fetch thread that checks the flag after this point returns without sending a request.
        isFragmentNotStop = false;
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
    }

    private ImageView iv_my_park_discount;
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // Records the page name for ViewControl; each panel switch below sets it again.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_parking_space_inquiry));

        // The tracker is kept in gps for the navigation button and stopped in onPause.
        gps = new GPSTracker(mContext);
        gps.canGetLocation();
        //開始顯示在listView
        handler.sendEmptyMessage(SHOW_LIST_VIEW);

        // Glide loads AppData.app67 into the discount image only when it is non-null and
        // non-empty.
        String imageUrl = AppData.app67;
        if(imageUrl!=null
        && !imageUrl.equals("")){
            Glide.with(mContext).load(AppData.app67).into(iv_my_park_discount);
        }
        if (CheckUtils.checkInternetConnection(mContext)) {
            // A loading dialog is created at most once per fragment instance and only while the
            // host activity is not finishing; mContext is cast to Activity for that check. The
            // fetch thread or onStop dismisses it.
            if(progressDialog==null
            &&!(((Activity)mContext).isFinishing())
            ){
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            isFragmentNotStop = true;
            initListView();
        } else {
            // Without a connection the fetch is never started. The dialog cannot be cancelled, so
            // the button, which pops the back stack through GlobalData.fm, is the only way out.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }
    }
    /**
     * Items drawn by addMarkersToMap; set only in onCreateView and on item clicks.
     */
    private ArrayList<ParkingInfoItem> mapMarkList;
    /**
     * Maps a marker id to its parking item; replaced on each addMarkersToMap call.
     */
    private HashMap<String, ParkingInfoItem> extramarkerData;
    /**
     * Markers added by the last addMarkersToMap call; created on first use and cleared there on
     * later calls.
     */
    private List<Marker> markerList;
    /**
     * Handles taps on the parking list. items is the same list passed to the adapter, so position
     * indexes it directly.
     */
    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener{
        public ArrayList items;

        public MyOnItemOnClickListener(ArrayList<ParkingInfoItem> items) {
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ParkingInfoItem  item = (ParkingInfoItem)items.get(position);
            // Taps on items whose getIsClose() is true do nothing.
            if(!item.getIsClose()) {
                mapMarkList = new ArrayList<>();
                mapMarkList.add(item);
                if (mContext == null) {
                    return;
                }

                tv_local_name.setText(item.getT421203());
                tv_park_fee.setText(item.getT421224());

                String[] coordinates = (item.getT421211()).split(",");
                // These fields are read later by the navigation button as the destination.
                lat = Double.valueOf(coordinates[0]);
                lng = Double.valueOf(coordinates[1]);

                ll_parking_space_list.setVisibility(View.GONE);
                ll_parking_detail.setVisibility(View.VISIBLE);
                ll_my_park_discount.setVisibility(View.GONE);
                ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_parking_space_inquiry));

                // Message 1 hands off to locationHandler, which enables the location layer if
                // permitted and draws the marker 800 ms later.
                locationHandler.sendEmptyMessage(1);
            }
        }
    }
    /**
     * Switches among the three panels for the tab buttons and bt_back, keeping exactly one tab
     * selected. Its private constructor still lets the enclosing fragment create it.
     */
    public class MyOnClickListener implements View.OnClickListener{
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            // GAUtils fills the shared analytics parameters; an event is logged only when a case
            // sets name.
            Bundle params = new Bundle();
            String name = "";
            params = GAUtils.GetGlobleGAData(mContext, params);

            switch (v.getId()){
                case R.id.bt_back:
                // bt_back falls through to bt_left, so both show the list panel and select the
                // left tab.
                case R.id.bt_left:
                    ll_parking_space_list.setVisibility(View.VISIBLE);
                    ll_parking_detail.setVisibility(View.GONE);
                    ll_my_park_discount.setVisibility(View.GONE);
                    ll_search_car.setVisibility(View.GONE);
                    ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_parking_space_inquiry));
                    bt_left.setSelected(true);
                    bt_middle.setSelected(false);
                    bt_right.setSelected(false);
                    name = "Parking_lot_Query";
                    break;
                case R.id.bt_middle:
                    ll_parking_space_list.setVisibility(View.GONE);
                    ll_parking_detail.setVisibility(View.GONE);
                    ll_my_park_discount.setVisibility(View.GONE);
                    ll_search_car.setVisibility(View.VISIBLE);
                    ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_search_car));
                    bt_left.setSelected(false);
                    bt_middle.setSelected(true);
                    bt_right.setSelected(false);
                    // No event name is set for this tab, so it logs nothing; the web panel reloads
                    // AppData.app53 on every tap.
                    webView.loadUrl(AppData.app53);
                    break;
                case R.id.bt_right:
                    ll_parking_space_list.setVisibility(View.GONE);
                    ll_parking_detail.setVisibility(View.GONE);
                    ll_my_park_discount.setVisibility(View.VISIBLE);
                    ll_search_car.setVisibility(View.GONE);
                    ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_my_parking_discount));
                    bt_left.setSelected(false);
                    bt_middle.setSelected(false);
                    bt_right.setSelected(true);
                    name = "Parking_access";
                    break;
            }
            if(!name.equals("")) {
                mFirebaseAnalytics.logEvent(name, params);
            }
        }
    }
}
