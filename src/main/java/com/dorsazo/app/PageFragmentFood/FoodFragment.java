/*
 * Shows the food page in a WebView after fetching four food categories for the member.
 * onViewCreated checks connectivity, shows a loading dialog and calls initWebView. That method
 * starts a background thread that runs GetFoodInfoAsync four times in turn, blocking on each, and
 * stores the results in the four info fields. If any of the first three results is empty, handler
 * message 2 swaps the WebView for a text view; otherwise the food URL loads, and onPageFinished
 * later passes all four results into the page through JavaScript calls. Every navigation the page
 * starts goes through handler message 3 to doThingWithReturnUrl, and back key presses go through
 * message 1.
 */
package com.dorsazo.app.PageFragmentFood;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.AlertDialogUtils;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.PostAsync.GetFoodInfoAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.PageFragmentFloorInfo.FloorInfoFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FoodFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;

    private WebView webView;
    private TextView tv_food;
    private ProgressDialog progressDialog;

    /**
     * Raw results of the four fetches, in the order restaurant, coffee, food court, vegan; written
     * on the background thread and read on the UI thread.
     */
    private String restaurant_info, coffee_info, food_court_info, vegan_info;

    /**
     * Toggled by webViewGoBack so that only every second back message calls goBack.
     */
    private boolean back = false;
    private volatile boolean addOrNot;

    /**
     * False between onStop and onResume; the background thread reads it once, before its first
     * fetch.
     */
    private boolean isFragmentNotStop = true;


    //VIEW
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_food, null);

        addOrNot = true;

        tv_food = (TextView) view.findViewById(R.id.tv_food);

        webView = (WebView) view.findViewById(R.id.wv_food);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);   // Enable local Storage
        webView.getSettings().setLoadWithOverviewMode(true);    // Zooms out to fit device width.
        // With the wide viewport off, the page is laid out to the WebView's own width.
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The key action is not checked, so the down and up events of one press each send
                // message 1; the back toggle turns that pair into a single goBack. Without history
                // the listener returns false and the key falls through to the host.
                boolean resultBool = false;
                if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
                    handler.sendEmptyMessage(1);
                    resultBool = true;
                }
                return resultBool;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;

        tv_food = null;
        webView = null;

        restaurant_info = null;
        coffee_info = null;
        food_court_info = null;
        vegan_info = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing here keeps the loading dialog from outliving the visible page, including when
        // a fetch thread never finishes.
        isFragmentNotStop = false;

        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_food));

        if(CheckUtils.checkInternetConnection(mContext)){
            // The cast requires mContext to be an Activity. The dialog is created at most once per
            // fragment instance and never on a finishing activity.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            initWebView();
        }else{
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }
    }

    //METHOD
    private void initWebView(){
        // Replaces the click listener of the shared favorite button; a tap runs the page's
        // getTag() and ignores its result.
        ViewControl.bt_main_menu_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webView == null) return;
                webView.evaluateJavascript("getTag()", null);
            }
        });

        // The fetches call get(), which blocks until each task ends, so they run on their own
        // thread rather than the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFragmentNotStop){
                    try {
                        // The member card number is read before the null check below, so it runs
                        // even if the context has already been cleared.
                        String MCN = SharePreferencesUtility.getMemberCardNumber(peekContext(), SharedFunctions.mMemberCardNumber);

                        if(peekContext() == null) return;
                        // Each get() waits for its task, so the four requests run one after
                        // another; a failure in any of them skips the rest.
                        String GetRestaurant = new GetFoodInfoAsync(peekContext(), MCN, FoodType.RESTAURANT.getValue()).execute().get();
                        restaurant_info = GetRestaurant;

                        String GetCoffee = new GetFoodInfoAsync(peekContext(), MCN, FoodType.COFFEE.getValue()).execute().get();
                        coffee_info = GetCoffee;

                        String GetFoodCourt = new GetFoodInfoAsync(peekContext(), MCN, FoodType.FOOD_COURT.getValue()).execute().get();
                        food_court_info = GetFoodCourt;

                        String GetVegan = new GetFoodInfoAsync(peekContext(), MCN, FoodType.VEGAN.getValue()).execute().get();
                        vegan_info = GetVegan;

                        // Only the first three results are tested; an empty vegan result still
                        // lets the page load.
                        if(getRestaurantInfo().equals("") || getCoffeeInfo().equals("") || getFoodCourtInfo().equals("")){
                            handler.sendEmptyMessage(2);
                        }else{
                            if(peekActivity() == null) return;
                            // WebView calls must run on the UI thread, so the load is posted
                            // there; the null check covers a fragment destroyed meanwhile.
                            peekActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String foodUrl = peekContext().getResources().getString(R.string.url_food);
                                    if(webView == null) return;
                                    webView.loadUrl(foodUrl);
                                }
                            });
                        }
                    }catch (InterruptedException | ExecutionException e) {
                        // The thread ends without loading the page, and the loading dialog stays
                        // until onStop dismisses it.
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * The first call goes back and sets the flag; the next call only clears it. A pair of key
     * events for one press therefore moves back one page.
     */
    private void webViewGoBack(){
        if(!back){
            if (webView == null) return;
            webView.goBack();
            back = true;
        }else{
            back = false;
        }
    }

    /**
     * Picks the first branch whose keyword the URL contains, in the order shareToFB, shareToLINE,
     * mailto, tel; URLs matching none are ignored. Any exception, such as a missing piece after a
     * split, is printed and the URL is dropped.
     */
    private void doThingWithReturnUrl(String return_url) {

        try {
            if(return_url.contains("shareToFB")){       // Share to FB
                // Takes the text between the first and second '=' of the URL and decodes it once.
                String onlyUrl = URLDecoder.decode(return_url.split("=")[1], "utf-8");

                if(!onlyUrl.contains("urlNotFound")){
                    // Keeps what follows the first "u=". For example, if that is "a.php%26t=5",
                    // splitting on '=' gives "a.php%26t" and "5". Decoding the first piece gives
                    // "a.php&t", the replace gives "a.php?", and the join gives "a.php?5".
                    String escape_url = onlyUrl.split("u=")[1];
                    String[] url_array = escape_url.split("=");
                    url_array[0] = URLDecoder.decode(url_array[0], "utf-8");

                    url_array[0] = url_array[0].replace("php&t", "php?");

                    url_array[0] = url_array[0] + url_array[1];
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url_array[0]);

                    if(mActivity == null) return;
                    //Loops through the apps that contain the specified Intent filter data
                    List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(sendIntent, 0);
                    // If no installed app has the package prefix below, the whole decoded address
                    // is opened with ACTION_VIEW instead of being shared as text.
                    boolean facebookAppFound = false;
                    for (ResolveInfo info : resInfo) {
                        // Package names are compared in lower case by prefix, and the first match
                        // is used.
                        if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                            sendIntent.setPackage(info.activityInfo.packageName);
                            facebookAppFound = true;
                            break;
                        }
                    }

                    if (!facebookAppFound) {
                        sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(onlyUrl));
                    }
                    if(mContext == null) return;
                    mContext.startActivity(sendIntent);
                }else{
                    if(mContext == null) return;
                    String dialogTitle = mContext.getResources().getString(R.string.text_failed);
                    String dialogSubtitle = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, dialogTitle, dialogSubtitle);
                }

            }else if(return_url.contains("shareToLINE")){       // Share to Line
                String onlyUrl = URLDecoder.decode(return_url.split("=")[1], "utf-8");
                // Decoded twice, so a value that was percent-encoded two times comes out plain.
                onlyUrl = URLDecoder.decode(onlyUrl, "utf-8");

                // " || " is written back as '?' before the address is split.
                if(onlyUrl.contains(" || ")){
                    onlyUrl = onlyUrl.replace(" || ", "?");
                }
                if(!onlyUrl.contains("urlNotFound")){
                    String escape_url = onlyUrl.split("/\\?")[1];

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, escape_url);

                    if(mActivity == null) return;
                    //Loops through the apps that contain the specified Intent filter data
                    List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(sendIntent, 0);
                    for (ResolveInfo info : resInfo) {
                        if (info.activityInfo.packageName.toLowerCase().startsWith("jp.naver.line.android")) {
                            sendIntent.setPackage(info.activityInfo.packageName);
                            break;
                        }
                    }
                    if(mContext == null) return;
                    mContext.startActivity(sendIntent);
                }else{
                    if(mContext == null) return;
                    String dialogTitle = mContext.getResources().getString(R.string.text_failed);
                    String dialogSubtitle = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, dialogTitle, dialogSubtitle);
                }

            }else if(return_url.contains("mailto")){    // Share to Email
                // Uses what follows the first ":?". For example, "mailto:?subject=Hi&body=Text"
                // gives the subject "Hi" and the body "Text". Only the first two '&'-separated
                // pieces are read, and the body is converted from HTML.
                String onlyUrl = URLDecoder.decode(return_url.split(":\\?")[1], "utf-8");
                if(!onlyUrl.contains("urlNotFound")){
                    String[] url_array = onlyUrl.split("&");
                    String subject = url_array[0].replace("subject=", "");
                    String body = url_array[1].replace("body=", "");
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                    emailIntent.setType("message/rfc822");
                    if(mContext == null) return;
                    mContext.startActivity(Intent.createChooser(emailIntent, "Share to Email..."));
                }else{
                    if(mContext == null) return;
                    String dialogTitle = mContext.getResources().getString(R.string.text_failed);
                    String dialogSubtitle = mContext.getResources().getString(R.string.text_failed_to_share);
                    AlertDialogUtils.alertDialogCustomView_haveTitle(mContext, dialogTitle, dialogSubtitle);
                }
            }else if(return_url.contains("tel")){
                // Plus signs are removed before dialing, so "tel:+123" becomes "tel:123"; this
                // branch opens the dialer without placing the call.
                String onlyUrl = return_url.replace("+", "");
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(onlyUrl));
                if(mContext != null){
                    mContext.startActivity(callIntent);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //PROCESS
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // When the shared menu is open, back closes it after 50 ms instead of moving
                    // the WebView back.
                    if((ViewControl.rbmView != null) && ViewControl.rbmView.isMenuShowing()){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewControl.rbmView.hideMenu();
                            }
                        }, 50);
                    }else{
                        navigateBack();
                    }
                    break;
                case 2:
                    // Close Loading dialog
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Hide the web view, show the text view
                    if (webView != null) {
                        if (webView.getVisibility() != View.GONE) {
                            webView.setVisibility(View.GONE);
                        }
                    }
                    if (tv_food != null) {
                        if (tv_food.getVisibility() != View.VISIBLE) {
                            tv_food.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case 3:
                    // msg.obj carries the URL passed on by shouldOverrideUrlLoading.
                    String url = (String) msg.obj;
                    handleReturnUrl(url);
                    break;
            }
        }
    };
    public class MyWebViewClient extends WebViewClient {

        private MyWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {

            // A URL with one of the four category words but no hyphen after it shows the member
            // card button: ".../restaurant" shows it, and ".../restaurant-12" does nothing. A URL
            // with none of the words gets the delayed data push.
            if(url.contains("restaurant") || url.contains("foodCourt") || url.contains("coffee") || url.contains("vegan")){
                if((url.contains("restaurant") && !url.contains("restaurant-")) || (url.contains("foodCourt") && !url.contains("foodCourt-")) || (url.contains("coffee") && !url.contains("coffee-")) || (url.contains("vegan") && !url.contains("vegan-"))){
                    ViewControl.setMemberCardBtnShow();
                }
            }else{
                if (webView == null) return;
                // The push runs 2000 ms after the finish callback, and the loading dialog is
                // dismissed at the same moment.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Each result is escaped with FloorInfoFragment.escapeForJsString before
                        // being placed inside single quotes, giving calls such as
                        // getRestaurant('...').
                        String setOpenRestaurant = String.format("getRestaurant('%s')", FloorInfoFragment.escapeForJsString(getRestaurantInfo()));
                        String setOpenCoffee = String.format("getCoffee('%s')", FloorInfoFragment.escapeForJsString(getCoffeeInfo()));
                        String setOpenFoodCourt = String.format("getFoodCourt('%s')", FloorInfoFragment.escapeForJsString(getFoodCourtInfo()));
                        String setOpenVegan = String.format("getVegan('%s')", FloorInfoFragment.escapeForJsString(getVeganInfo()));

                        if (webView == null) return;
                        webView.evaluateJavascript(setOpenRestaurant, null);

                        if (webView == null) return;
                        webView.evaluateJavascript(setOpenCoffee, null);

                        if (webView == null) return;
                        webView.evaluateJavascript(setOpenFoodCourt, null);

                        if (webView == null) return;
                        webView.evaluateJavascript(setOpenVegan, null);

                    }
                }, 2000);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);
            // WebView's own error codes are negative, so they fall under the below-100 test; only
            // the unsupported-scheme code pops the back stack instead.
            if (errorCode == -10) {
                // Unsupported URL scheme
                GlobalData.fm.popBackStack();
            } else if (errorCode >= 400 || errorCode < 100) {
                // Error codes below 100 or from 400 up
                view.stopLoading();
                if (webView != null) {
                    if (webView.getVisibility() != View.GONE) {
                        webView.setVisibility(View.GONE);
                    }
                }
                if (tv_food != null) {
                    if (tv_food.getVisibility() != View.VISIBLE) {
                        tv_food.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the WebView's own load, so page links never navigate here;
            // each URL goes to message 3. Loads started with loadUrl do not pass through this
            // method.
            Message message = handler.obtainMessage(3, url);
            handler.sendMessage(message);
            return true;
        }
    }
    public class MyWebChromeClient extends WebChromeClient {

        private MyWebChromeClient() {}

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if(peekActivity() != null){
                // Activity progress runs from 0 to 10000, so the WebView's 0–100 value is scaled
                // by 100; 50 becomes 5000.
                peekActivity().setProgress(newProgress * 100);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // On either of the two not-found titles, loading stops and the text view replaces the
            // WebView, as in onReceivedError.
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用")) {
                view.stopLoading();
                if (webView != null) {
                    if (webView.getVisibility() != View.GONE) {
                        webView.setVisibility(View.GONE);
                    }
                }
                if (tv_food != null) {
                    if (tv_food.getVisibility() != View.VISIBLE) {
                        tv_food.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    //OTHER
    private Activity peekActivity(){
        // Returns the cached field as it is, which is null after onDestroy; callers check for that
        // themselves.
        return mActivity;
    }
    private void navigateBack() {
        webViewGoBack();
    }
    private void handleReturnUrl(String url) {
        doThingWithReturnUrl(url);
    }
    private Context peekContext(){
        return mContext;
    }
    private String getRestaurantInfo() {
        // These getters return whatever the background thread last stored, or null before the
        // fetch and after onDestroy.
        return restaurant_info;
    }
    private String getCoffeeInfo() {
        return coffee_info;
    }
    private String getFoodCourtInfo() {
        return food_court_info;
    }
    private String getVeganInfo() {
        return vegan_info;
    }

}
