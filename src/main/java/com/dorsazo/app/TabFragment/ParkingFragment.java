/*
 * Shows parking locations on a Google map for the logged-in member and opens detail dialogs with
 * embedded web pages. onCreateView asks the child SupportMapFragment for the map. onMapReady then
 * checks or requests location permission and posts message 1 to handler. Once permission is held,
 * the handler reads the stored card number and password and runs ParkingCarInfoAsync, whose
 * onPostExecute adds markers after a delay, installs the marker listener and moves the camera.
 * markerList and extramarkerData link map markers back to their ParkingInfoItem, the web clients
 * share the "not shown" text view fields with whichever dialog opened last, and a GPSTracker is
 * created on view creation and resume and released on pause.
 */
package com.dorsazo.app.TabFragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.GPSTracker;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.ParkingInfoItem;
import com.dorsazo.app.PostAsync.ParkingCarInfoAsync;
import com.dorsazo.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Most deferred callbacks check mContext for null first, so they stop once onDestroy has cleared
 * the fields.
 */
public class ParkingFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * tv_page_not_show and tv_preferential_page_not_show are reassigned each time a marker or
     * preferential dialog opens, so the web clients below act on the most recently built dialog's
     * text view.
     */
    private TextView tv_page_not_show, tv_preferential, tv_preferential_page_not_show;

    private GoogleMap mMap;

    /**
     * Both location permissions are requested together, and onRequestPermissionsResult matches the
     * reply by REQUEST_LOCATION_CODE.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int REQUEST_LOCATION_CODE = 100;

    /**
     * Holds the markers from the last addMarkersToMap call so a click can restore each one's
     * stored z-index.
     */
    private List<Marker> markerList;
    /**
     * Maps a marker's id to the ParkingInfoItem it was built from.
     */
    private HashMap<String, ParkingInfoItem> extramarkerData;

    /**
     * Zoom level that moveMap uses for both the starting camera and the jump to the current GPS
     * position.
     */
    private static final int CAMERA_ZOOM = 17;

    /**
     * Cached in onViewCreated or onResume and cleared in onDestroy; null here means the fragment
     * is gone, which the async callbacks test before doing UI work.
     */
    private Context mContext;
    private Activity mActivity;

    private GPSTracker gps;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent; the fragment machinery attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_parking, null);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_parking);
        // getMapAsync calls onMapReady later, and that method reads mContext, which onViewCreated
        // sets.
        mapFragment.getMapAsync(this);

        LinearLayout ll_navigation = (LinearLayout) view.findViewById(R.id.ll_parking_navigation);
        // A null item list is enough here because the navigation branch of MyOnClickListener never
        // reads parkingItems.
        ll_navigation.setOnClickListener(new MyOnClickListener(null));

        // Gets its click listener only after ParkingCarInfoAsync returns a non-empty list.
        tv_preferential = (TextView) view.findViewById(R.id.tv_parking_preferential);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null){
            mContext = this.getContext();
        }
        if(mActivity == null){
            mActivity = this.getActivity();
        }

        String parking_item_title = mContext.getResources().getString(R.string.page_parking);
        ViewControl.setPageName_string(parking_item_title);

        gps = new GPSTracker(mContext);
        gps.canGetLocation();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);

        int permissionFineLocation = ContextCompat.checkSelfPermission(mContext
                , Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCoarseLocation = ContextCompat.checkSelfPermission(mContext
                , Manifest.permission.ACCESS_COARSE_LOCATION);

        // Permission is requested only when neither fine nor coarse location is held; holding
        // either one is enough to go on.
        if ((permissionFineLocation != PackageManager.PERMISSION_GRANTED)
                && (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED)) {
            // 沒有位置權限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The answer arrives in onRequestPermissionsResult, which posts message 1 whether
                // or not the user granted it.
                this.requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION_CODE);
            }else{
                // Below Android M, permissions are granted at install, so the handler's own check
                // decides whether to proceed.
                handler.sendEmptyMessage(1);
            }

        } else { // 有獲得位置權限

            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment. Message 1 is the only case handled; other what values are ignored.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case 1:
                    if(mContext == null){
                        return;
                    }
                    // The re-check matters because message 1 also arrives after a denied request;
                    // without either permission the handler returns, so no parking data is loaded,
                    // no markers are added and the camera is not moved.
                    if ((ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            && (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
                    {
                        // 沒有位置權限
                        return;
                    }else {
                        // setMyLocationEnabled needs a location permission, which the check above
                        // guarantees. The built-in button is hidden, and ll_parking_navigation
                        // does the recentring instead.
                        mMap.setMyLocationEnabled(true);
                        mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    }

                    // The login password and card number come from shared preferences and go to
                    // ParkingCarInfoAsync, whose overridden onPostExecute receives the parking
                    // item list.
                    try {
                        // parking
                        String login_password = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String card_number = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        if (mContext == null){
                            return;
                        }
                        new ParkingCarInfoAsync(mContext, card_number, login_password) {
                            @Override
                            protected void onPostExecute(final ArrayList<ParkingInfoItem> parkingItems) {
                                if (mContext == null){
                                    return;
                                }
                                // With a null or empty list, no markers are drawn and the
                                // preferential text gets no listener, but the marker listener and
                                // camera move below still run.
                                if(parkingItems != null && parkingItems.size() > 0){
                                    tv_preferential.setOnClickListener(new MyOnClickListener(parkingItems));
                                    // Markers are added 800 ms later through a new Handler; the
                                    // NullPointerException catch covers fields that onDestroy
                                    // cleared in the meantime.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                if (mContext == null){
                                                    return;
                                                }
                                                addMarkersToMap(mContext, parkingItems);
                                            } catch (NullPointerException e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 800);
                                }

                                mMap.setOnMarkerClickListener(new MyOnMarkerClickListener());

                                // Moves to a fixed starting position, whatever the markers'
                                // positions are.
                                initMapCamera();
                            }
                        }.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Restores each marker's original z-index from its tag and lifts the tapped one to 1.0, above
     * all others, which are at most 0.9. It then opens a dialog with that item's values, web page
     * and route button. Returning true consumes the tap so the map skips its default marker
     * handling; the early false returns leave that default in place.
     */
    public class MyOnMarkerClickListener implements GoogleMap.OnMarkerClickListener {

        private MyOnMarkerClickListener() {}

        @Override
        public boolean onMarkerClick(Marker marker) {
            if(markerList == null){
                return false;
            }
            for (Marker localMarker : markerList){
                // Tags hold the Float z-index set by addMarkersToMap. With three markers they are
                // 0.9, 0.899 and 0.898, so a previously lifted marker drops back to its own level.
                localMarker.setZIndex((Float) localMarker.getTag());
            }

            marker.setZIndex(1.0f);

            if(extramarkerData == null){
                return false;
            }

            // Looked up by marker id, the key addMarkersToMap stored.
            ParkingInfoItem item = extramarkerData.get(marker.getId());
            String parking_car_number = item.getT421208();
            String parking_moto_number = item.getT421209();
            String parking_html_link = item.getT421207();

            if(mContext == null){
                return false;
            }

            String car_string = mContext.getResources().getString(R.string.parking_item_dialog_car_number);
            String moto_string = mContext.getResources().getString(R.string.parking_item_dialog_moto_number);

            String view_car_string = car_string + parking_car_number;
            String view_moto_string = moto_string + parking_moto_number;

            if(mContext == null){
                return false;
            }
            AlertDialog.Builder fBuilder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.item_parking_window_dialog, null);
            fBuilder.setView(dialogView);

            //Init Layout
            TextView tv_car_number = (TextView) dialogView.findViewById(R.id.tv_parking_window_dialog_car_number);
            TextView tv_moto_number = (TextView) dialogView.findViewById(R.id.tv_parking_window_dialog_moto_number);
            // Assigned to the field rather than a local so MyWebViewClient and MyWebChromeClient
            // can show it if this dialog's page fails.
            tv_page_not_show = (TextView) dialogView.findViewById(R.id.tv_parking_dialog_wv_not_show);
            WebView webview = (WebView) dialogView.findViewById(R.id.wv_parking_dialog);
            TextView tv_posBtn = (TextView) dialogView.findViewById(R.id.tv_parking_dialog_pos_btn);
            TextView tv_google_map = (TextView) dialogView.findViewById(R.id.tv_parking_dialog_google_map_btn);

            final AlertDialog dialog = fBuilder.create();
            tv_car_number.setText(view_car_string);
            tv_moto_number.setText(view_moto_string);

            // parking item setup
            if(parking_html_link != null && !parking_html_link.equals("")){
                if(webview.getVisibility() != View.VISIBLE) {
                    webview.setVisibility(View.VISIBLE);
                }
                if(tv_page_not_show.getVisibility() != View.GONE) {
                    tv_page_not_show.setVisibility(View.GONE);
                }

                // Overview mode with a wide viewport fits the page to the dialog width. Pinch zoom
                // stays while the on-screen zoom buttons are hidden, and pages from file URLs get
                // neither file nor universal access.
                webview.getSettings().setJavaScriptEnabled(true);
                webview.getSettings().setLoadWithOverviewMode(true);
                webview.getSettings().setUseWideViewPort(true);
                webview.setWebViewClient(new MyWebViewClient());
                webview.setWebChromeClient(new MyWebChromeClient());
                webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webview.getSettings().setBuiltInZoomControls(true);
                webview.getSettings().setDisplayZoomControls(false);
                webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
                webview.getSettings().setAllowFileAccessFromFileURLs(false);
                webview.loadUrl(parking_html_link);
            }else{
                if(webview != null && webview.getVisibility() != View.GONE) {
                    webview.setVisibility(View.GONE);
                }
                if(tv_page_not_show != null && tv_page_not_show.getVisibility() != View.VISIBLE){
                    tv_page_not_show.setVisibility(View.VISIBLE);
                }
            }

            //init event
            tv_posBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            tv_google_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Routes from the current GPS fix to the tapped marker; does nothing if
                    // onPause has released the tracker.
                    LatLng googleMarkerLatLng = marker.getPosition();
                    LatLng googleLatLng;
                    if (gps == null){
                        return;
                    }
                    googleLatLng = new LatLng(gps.getLatitude(), gps.getLongitude());

                    // Locale.US keeps '.' as the decimal separator, so %f of 1.5 gives "1.500000"
                    // on any device locale rather than "1,500000".
                    String URL = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                            googleLatLng.latitude, googleLatLng.longitude, googleMarkerLatLng.latitude, googleMarkerLatLng.longitude);

                    Intent myIntent = new Intent();
                    // Names the Maps activity directly, so the intent opens only in that app.
                    myIntent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
                    myIntent.setAction("android.intent.action.VIEW");
                    myIntent.setData(Uri.parse(URL));
                    startActivity(myIntent);
                }
            });

            Window window = dialog.getWindow();
            window.setLayout(152, 75);
            dialog.show();

            return true;
        }
    }

    /**
     * Handles two views by id: the navigation layout recentres the map on the GPS position, and
     * the preferential text opens a dialog with a web page. parkingItems is a raw ArrayList, so
     * items are cast to ParkingInfoItem when read. It is null for the navigation listener.
     */
    public class MyOnClickListener implements View.OnClickListener {

        public ArrayList parkingItems;

        public MyOnClickListener(ArrayList<ParkingInfoItem> Parkings_Info) {
            parkingItems = Parkings_Info;
        }

        @Override
        public void onClick(View v) {
            int button = v.getId();
            switch (button){
                case R.id.ll_parking_navigation:

                    if (gps == null){
                        return;
                    }
                    // If onPause has released gps, it is null and the tap does nothing until
                    // onResume recreates it.
                    LatLng googleLatLng = new LatLng(gps.getLatitude(), gps.getLongitude());
                    moveMap(googleLatLng);

                    break;
                case R.id.tv_parking_preferential:

                    if(parkingItems != null && parkingItems.size() > 0) {
                        if(mContext == null){
                            return;
                        }
                        // A new loading dialog is created when none is showing. It is dismissed by
                        // onPageFinished or onStop.
                        if((progressDialog == null || !progressDialog.isShowing()) && !((Activity)mContext).isFinishing()){
                            progressDialog = ViewControl.setLoadingDialog(mContext);
                        }

                        // Only the first item's getT421214 value is used for the preferential
                        // page.
                        String preferential_html_link = ((ParkingInfoItem) parkingItems.get(0)).getT421214();

                        AlertDialog.Builder pfBuilder = new AlertDialog.Builder(mContext);
                        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.item_parking_preferential_dialog, null);
                        pfBuilder.setView(dialogView);

                        //Init Layout
                        TextView tv_pf_title = (TextView) dialogView.findViewById(R.id.tv_parking_preferential_dialog_title);
                        // Stored in a field so MyWebViewClient.onReceivedError can show it when a
                        // load fails.
                        tv_preferential_page_not_show = (TextView) dialogView.findViewById(R.id.tv_parking_preferential_dialog_wv_not_show);
                        WebView wv_pf = (WebView) dialogView.findViewById(R.id.wv_parking_preferential_dialog);
                        TextView tv_posBtn = (TextView) dialogView.findViewById(R.id.tv_parking_preferential_dialog_pos_btn);

                        final AlertDialog dialog = pfBuilder.create();

                        String title_str = "";
                        tv_pf_title.setText(title_str);

                        // Uses the same WebView settings as the marker dialog; when a page loads,
                        // onPageFinished dismisses the progress dialog.
                        if(preferential_html_link != null && !preferential_html_link.equals("")){
                            if(wv_pf != null && wv_pf.getVisibility() != View.VISIBLE) {
                                wv_pf.setVisibility(View.VISIBLE);
                            }
                            if(tv_preferential_page_not_show != null && tv_preferential_page_not_show.getVisibility() != View.GONE) {
                                tv_preferential_page_not_show.setVisibility(View.GONE);
                            }

                            wv_pf.getSettings().setJavaScriptEnabled(true);
                            wv_pf.getSettings().setLoadWithOverviewMode(true);
                            wv_pf.getSettings().setUseWideViewPort(true);
                            wv_pf.setWebViewClient(new MyWebViewClient());
                            wv_pf.setWebChromeClient(new MyWebChromeClient());
                            wv_pf.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                            wv_pf.getSettings().setBuiltInZoomControls(true);
                            wv_pf.getSettings().setDisplayZoomControls(false);
                            wv_pf.getSettings().setAllowUniversalAccessFromFileURLs(false);
                            wv_pf.getSettings().setAllowFileAccessFromFileURLs(false);
                            wv_pf.loadUrl(preferential_html_link);
                        }else{
                            if(wv_pf != null && wv_pf.getVisibility() != View.GONE) {
                                wv_pf.setVisibility(View.GONE);
                            }
                            if(tv_preferential_page_not_show != null && tv_preferential_page_not_show.getVisibility() != View.VISIBLE){
                                tv_preferential_page_not_show.setVisibility(View.VISIBLE);
                            }
                            // No page loads in this branch, so onPageFinished never fires, and the
                            // progress dialog is dismissed here instead.
                            if(progressDialog != null){
                                progressDialog.dismiss();
                            }
                        }

                        tv_posBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }

                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null){
            mContext = this.getContext();
        }
        if(mActivity == null){
            mActivity = this.getActivity();
        }
        if(gps == null && mContext != null){
            gps = new GPSTracker(mContext);
            gps.canGetLocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop whenever the fragment is paused and restart on resume.
        if(gps != null){
            gps.stopUsingGPS();
            gps = null;
        }
    }

    @Override
    public void onDestroy() {
        // Clears views, map and lookup maps so that async callbacks checking these fields stop and
        // the fragment's views are not held.
        super.onDestroy();
        mContext = null;
        mActivity = null;
        mMap = null;
        gps = null;
        tv_page_not_show = null;
        tv_preferential = null;
        tv_preferential_page_not_show = null;
        extramarkerData = null;
        markerList = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Both outcomes post message 1; the handler's own permission check then decides whether
        // data is loaded.
        if (requestCode == REQUEST_LOCATION_CODE) {
            // grantResults[0] corresponds to ACCESS_FINE_LOCATION, the first entry of
            // LOCATION_PERMISSIONS.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //有獲得位置權限
                handler.sendEmptyMessage(1);

            } else {
                //未獲得位置權限
                //此處為權限被使用者拒絕的處理。
                handler.sendEmptyMessage(1);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses a loading dialog left open when the fragment stops before onPageFinished.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * Shared by the marker and preferential dialogs' WebViews.
     */
    public class MyWebViewClient extends WebViewClient {

        private MyWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each link is loaded inside the same WebView instead of being handed to another app.
            view.loadUrl(url); //Force our page to handle links
            return true; //Event consumed
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(progressDialog != null){
                progressDialog.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);

            // An errorCode of -10 also pops the back stack of GlobalData.fm before the hiding
            // below.
            if(errorCode == -10){
                GlobalData.fm.popBackStack();
            }

            // Codes of 400 and above or below 100, a range that includes the negative
            // WebViewClient error constants, hide the WebView and show whichever "not shown" text
            // views are still set.
            if((errorCode >= 400) || (errorCode < 100)){
                view.stopLoading();
                if(view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                }
                if(tv_page_not_show != null && tv_page_not_show.getVisibility() != View.VISIBLE){
                    tv_page_not_show.setVisibility(View.VISIBLE);
                }
                if(tv_preferential_page_not_show != null && tv_preferential_page_not_show.getVisibility() != View.VISIBLE){
                    tv_preferential_page_not_show.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Relays load progress to the activity and hides the page when its title looks like an error
     * page.
     */
    public class MyWebChromeClient extends WebChromeClient {

        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if(mActivity != null){
                // Activity.setProgress expects 0 to 10000, so the 0 to 100 progress is scaled by
                // 100; 45 becomes 4500.
                mActivity.setProgress(newProgress * 100);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // Matches any title containing one of these texts, including any with "404" anywhere
            // in it. It then shows only tv_page_not_show, the marker dialog's text.
            if (title.contains("The page cannot be found") ||
                    title.contains("網頁無法使用") ||
                    title.contains("Not Found") ||
                    title.contains("404")
            ) {
                view.stopLoading();
                if(view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                }
                if(tv_page_not_show != null && tv_page_not_show.getVisibility() != View.VISIBLE){
                    tv_page_not_show.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Fixed coordinates used as the camera's starting point once data loads.
     */
    private void initMapCamera() {
        double lat = 24.1522029;
        double lon = 120.6849268;
        LatLng lng = new LatLng(lat, lon);
        moveMap(lng);
    }

    /**
     * Does nothing before onMapReady or after onDestroy, when mMap is null; otherwise it animates
     * to the target at CAMERA_ZOOM.
     */
    private void moveMap(LatLng location) {
        if(mMap == null){
            return;
        }
        CameraPosition cameraPosition =
                new CameraPosition.Builder().target(location).zoom(CAMERA_ZOOM).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Rebuilds extramarkerData and empties markerList before adding, then walks items from last to
     * first so the last item gets the highest z-index.
     */
    private void addMarkersToMap(Context mContext, ArrayList<ParkingInfoItem> parkingItems) {
        extramarkerData = new HashMap<>();
        if(markerList == null){
            markerList = new ArrayList<>();
        }else{
            markerList.clear();
        }
        // The z-index starts at 0.9 and drops by 0.001 per marker. Three items give item 2 0.9,
        // item 1 0.899 and item 0 0.898, all below the 1.0 used for a tapped marker.
        float datumValue = 0.9f;

        for(int i=parkingItems.size()-1; i>=0; i--){
            ParkingInfoItem item = parkingItems.get(i);
            String parking_qr_number = item.getT421211();
            String parking_moto_number = item.getT421209();
            String parking_car_number = item.getT421208();
            String parking_title = item.getT421203();

            // getT421211 must hold "latitude,longitude": "1.5,2.5" gives 1.5 and 2.5, while text
            // without a comma or with non-numbers makes the index access or valueOf throw.
            String[] parking_qrCodeArr = parking_qr_number.split(","); //將此逗號分隔後的字串拆成陣列
            Double latitude = Double.valueOf(parking_qrCodeArr[0]);
            Double longitude = Double.valueOf(parking_qrCodeArr[1]);

            // The snippet joins the car and moto values with a comma.
            String snippetString = parking_car_number + "," + parking_moto_number;

            Bitmap markBitmap = DrawMyMarker(mContext, item);
            if(mMap == null){
                return;
            }
            Marker new_marker = mMap.addMarker(new MarkerOptions().zIndex(datumValue)
                    .position(new LatLng(latitude, longitude)).title(parking_title)
                    .snippet(snippetString).icon(BitmapDescriptorFactory.fromBitmap(markBitmap)));
            // The tag keeps the starting z-index so MyOnMarkerClickListener can restore it after
            // another marker is lifted.
            new_marker.setTag(datumValue);

            if(markerList == null){
                return;
            }
            markerList.add(new_marker);

            // Computed in double and cast back to float, so the values drift slightly from exact
            // thousandths.
            datumValue = (float) (datumValue - 0.001);
            if (extramarkerData == null){
                return;
            }
            // Keyed by marker id so a click can find its item.
            extramarkerData.put(new_marker.getId(), item);
        }
    }

    /**
     * Renders the item's title and its labelled car and moto values into a bitmap for the marker
     * icon, using mActivity's inflater. Returns null when mActivity is null.
     */
    public Bitmap DrawMyMarker(Context mContext, ParkingInfoItem item) {
        String parking_moto_number = item.getT421209();
        String parking_car_number = item.getT421208();
        String parking_title = item.getT421203();

        String car_string = mContext.getResources().getString(R.string.parking_item_car_number);
        String moto_string = mContext.getResources().getString(R.string.parking_item_moto_number);

        FrameLayout layout;
        if(mActivity == null) {
            return null;
        }
        LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        layout = (FrameLayout) layoutInflater.inflate(R.layout.item_parking_info_window, null, false);

        TextView tv_title = (TextView) layout.findViewById(R.id.tv_parking_item_title);
        TextView tv_car_number = (TextView) layout.findViewById(R.id.tv_parking_item_car_number);
        TextView tv_moto_number = (TextView) layout.findViewById(R.id.tv_parking_item_moto_number);

        tv_title.setText(parking_title);
        tv_car_number.setText(car_string + parking_car_number);
        tv_moto_number.setText(moto_string + parking_moto_number);

        // UNSPECIFIED lets the layout take its natural size, which layout() then applies from the
        // origin so the drawing cache has content to capture.
        final int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        layout.measure(width, height);
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());


        // buildDrawingCache renders the laid-out view into the bitmap that getDrawingCache
        // returns.
        layout.setDrawingCacheEnabled(true);
        layout.buildDrawingCache();

        return layout.getDrawingCache();
    }

}
