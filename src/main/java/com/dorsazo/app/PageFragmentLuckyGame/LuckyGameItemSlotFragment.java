/*
 * Runs one slot-machine game screen: a WebView draws the reels, and the player starts a play by
 * dragging down the lever area or by shaking the phone, both of which reach gameStart. gameStart
 * checks the remaining free plays from gameItem and either calls runTheSlot at once or first asks
 * in a dialog to spend points. The request's outcome arrives as an "API_RESPONSE_CODE_SUCCESS" or
 * "API_RESPONSE_CODE_FAILED" broadcast, registered in onResume and unregistered in onStop. The
 * success receiver starts the timed spin, reloads the WebView and counts the play, and SlotCDTimer
 * then shows the result dialog. The shared slotRunningOrNot flag and the detaching and reattaching
 * of the touch listener keep a second play from starting while one is in progress.
 */
package com.dorsazo.app.PageFragmentLuckyGame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CalendarData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.GameItem;
import com.dorsazo.app.PostAsync.GetLuckyGameInfoAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.ShakeDetector.ShakeDetector;
import com.dorsazo.app.ShakeDetector.ShakeService;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class LuckyGameItemSlotFragment extends BaseFragment {

    /**
     * Read from the "GameItem" argument in onCreateView; the code treats getT55B604 as the total
     * free plays, getT55B605 as the used plays (the only field it writes back), getT55B606 as the
     * point cost and getT55B601 as the id sent with a play.
     */
    private GameItem gameItem;

    // activity
    private Activity mActivity;
    /**
     * Filled in onViewCreated and again in onResume if still null, and cleared in onDestroy; most
     * methods and callbacks return early when it is null, so late callbacks after destroy do
     * nothing.
     */
    private Context mContext;

    // view
    private AbsoluteLayout abs;
    private WebView wv_slot;
    private ImageView iv_bar;
    private LinearLayout ll_scroll_area;
    /**
     * Base address ending in "?slots=", to which lastTime and currentTime are appended; the first
     * load is url + "000" + "xxx", and after a result whose tag is "T5538" the next load is url +
     * "000" + "333", after which lastTime becomes "333".
     */
    private String url;
    private String lastTime = "";
    private String currentTime = "";
    private GifImageView giv_light;
    private TextView tv_count;

    /**
     * True from the moment a play is accepted, or while the points dialog is open, until
     * SlotCDTimer finishes or a failure broadcast arrives; gameStart returns while it is true, so
     * repeated drag events and shakes start one play at most.
     */
    private Boolean slotRunningOrNot = false;

    /**
     * Set in onResume and cleared in onStop; the result thread in SlotCDTimer checks it and skips
     * the count update and dialog once the fragment has stopped.
     */
    private boolean isFragmentNotStop = true;

    /**
     * Keeps onResume from registering the two receivers twice; onStop resets it after
     * unregistering them.
     */
    private boolean isReceiverRegistered = false;

    // ShakeDetector initialization
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private ShakeDetector mShakeDetector;


    /**
     * Prepares the initial screen rather than looking up views: it builds the slot URL, loads the
     * starting reels, shows the remaining free count, hides the light and attaches the lever touch
     * listener. Each null check returns early, so a missing view also skips every later step,
     * including the touch listener.
     */
    private void findViews(){

        if(mContext == null)
            return;

        // load slot
        url = mContext.getResources().getString(R.string.url_lucky_game_slot) + "?slots=";
        lastTime = "000";
        currentTime = "xxx";

        if(wv_slot == null)
            return;

        wv_slot.loadUrl(url + lastTime + currentTime);

        int totalTimes = Integer.valueOf(gameItem.getT55B604());
        int usedTimes = Integer.valueOf(gameItem.getT55B605());

        // The remaining count is clamped at zero for display, e.g. total 3 and used 5 gives -2,
        // shown as 0.
        int remainTimes = totalTimes - usedTimes;
        if(remainTimes <= 0)
            remainTimes = 0;

        if(tv_count == null)
            return;

        tv_count.setText( "今天還有 " + remainTimes + " 次免費機會");

        if(giv_light == null)
            return;

        // set the gif light and hide it until the slot runs
        giv_light.setImageResource(R.drawable.game_slot_led);
        if(giv_light != null && giv_light.getVisibility() != View.INVISIBLE)
            giv_light.setVisibility(View.INVISIBLE);

        if(ll_scroll_area == null)
            return;

        // set the scroll area touch controller for the bar
        ll_scroll_area.setOnTouchListener(new MyOnTouchListener());

    }

    /**
     * Stores the screen size in GlobalData in both pixels and dp, with dp = px / density; for
     * example, a 1080 px width at density 2.75 is stored as about 392.7 dp.
     */
    private void getScreenSize() {

        // 設定window size
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int PxHeight    = displayMetrics.heightPixels;
        float density   = displayMetrics.density;
        int PxWidth     = displayMetrics.widthPixels;

        // 裝置的高。
        GlobalData.dpHeight = PxHeight / density;
        // 裝置的寬。
        GlobalData.dpWidth = PxWidth / density;

        // 裝置的高。
        GlobalData.pxHeight = PxHeight;
        // 裝置的寬。
        GlobalData.pxWidth = PxWidth;
    }

    /**
     * Scales the layout uniformly so its declared width fills the screen, e.g. a 720 px layout on
     * a 1080 px screen gets scale 1.5 on both axes. It reads LayoutParams.width, so the layout
     * needs a fixed pixel width; scaling only changes drawing (around the view's pivot), not the
     * measured layout size.
     */
    private void resizeViewScale(AbsoluteLayout absoluteLayout, float screen_width)
    {
        float layout_width          = absoluteLayout.getLayoutParams().width;
        float layout_extend_scale   = screen_width/layout_width;

        absoluteLayout.setScaleX(layout_extend_scale);
        absoluteLayout.setScaleY(layout_extend_scale);

    }

    /**
     * Entry point for a play, called when a drag passes the lower threshold and on each shake. The
     * bar image is set to the pulled state before the running check, so it updates even when a
     * play is already in progress.
     */
    private void gameStart(){

        if(iv_bar == null)
            return;

        // show the pulled bar
        iv_bar.setImageResource(R.drawable.ic_game_slot_bar_3);

        // Returning here is what makes continued ACTION_MOVE events past the threshold, or several
        // shakes in a row, count as a single play.
        if(slotRunningOrNot)
            return;

        // get lucky game remaining times
        int totalTimes = Integer.valueOf(gameItem.getT55B604());
        int usedTimes = Integer.valueOf(gameItem.getT55B605());

        int remainTimes = totalTimes - usedTimes;

        // Free play: the flag is set and the touch listener removed before the request, so the
        // lever cannot start another play until SlotCDTimer or the failure receiver reattaches it.
        if(remainTimes > 0) {

            slotRunningOrNot = true;

            if(ll_scroll_area == null)
                return;

            ll_scroll_area.setOnTouchListener(null);

            if(giv_light != null && giv_light.getVisibility() != View.VISIBLE)
                giv_light.setVisibility(View.VISIBLE);

            runTheSlot();
        } else if(remainTimes <= 0){

            if(ll_scroll_area == null)
                return;

            ll_scroll_area.setOnTouchListener(null);

            if(mContext == null || mActivity == null)
                return;

            // set up alert dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View formElementsView = inflater.inflate(R.layout.item_lucky_game_item_redeem_question_play_dialog, null);
            dialogBuilder.setView(formElementsView);

            TextView tv_content                  = (TextView) formElementsView.findViewById(R.id.tv_content);
            TextView tv_dialog_positive_bt  = (TextView) formElementsView.findViewById(R.id.tv_lucky_game_item_block_dialog_position_bt);
            TextView tv_dialog_negative_bt  = (TextView) formElementsView.findViewById(R.id.tv_lucky_game_item_block_dialog_negative_bt);

            tv_content.setText("您已用完當日免費遊玩次數\n可以扣除 " + gameItem.getT55B606() + " 點再玩一次。");

            final AlertDialog alertDialog = dialogBuilder.create();

            // Paying starts the play exactly like a free one, with the flag kept true from when
            // the dialog was shown.
            tv_dialog_positive_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();

                    slotRunningOrNot = true;

                    if(giv_light != null && giv_light.getVisibility() != View.VISIBLE)
                        giv_light.setVisibility(View.VISIBLE);

                    runTheSlot();

                }
            });

            // Declining returns the screen to idle: clears the flag, reattaches the lever listener
            // and shows the resting bar image.
            tv_dialog_negative_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();

                    slotRunningOrNot = false;

                    ll_scroll_area.setOnTouchListener(new MyOnTouchListener());

                    iv_bar.setImageResource(R.drawable.ic_game_slot_bar_1);
                }
            });

            // Cancelling the dialog, for example with back or a tap outside it, only clears the
            // running flag.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    slotRunningOrNot = false;
                }
            });

            // Set before the dialog appears so shakes and touches are ignored while it is visible.
            slotRunningOrNot = true;

            alertDialog.show();
        }
    }

    /**
     * Sends one play request built from two stored member values read from shared preferences and
     * the game id from gameItem. It does not wait for a response; the play only advances when one
     * of the receivers below gets a broadcast, and any exception here is dropped without a
     * message.
     */
    private void runTheSlot(){

        try {

            if(mContext == null)
                return;

            String memberCardID = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
            String mcid         = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

            GetLuckyGameInfoAsync getLuckyGameInfo = new GetLuckyGameInfoAsync(
                    mContext,
                    mcid,
                    memberCardID,
                    gameItem.getT55B601()
            );
            getLuckyGameInfo.execute();

        } catch (Exception e){
        }
    }


    /**
     * Requires the arguments bundle to hold a "GameItem" entry. The WebView is set up with
     * JavaScript and DOM storage on, page fitting to the view width through wide viewport and
     * overview mode, zoom controls off, and plain default clients so pages open inside the
     * WebView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_lucky_game_item_slot, null);

        Bundle bundle = getArguments();
        // get game info from the parameter
        gameItem = (GameItem) bundle.get("GameItem");

        abs = (AbsoluteLayout) rootView.findViewById(R.id.abl_whole_view);
        tv_count = (TextView) rootView.findViewById(R.id.tv_lucky_game_item_count);
        giv_light = (GifImageView) rootView.findViewById(R.id.giv_lucky_game_item_light);
        iv_bar = (ImageView) rootView.findViewById(R.id.iv_lucky_game_item_bar);
        ll_scroll_area = (LinearLayout) rootView.findViewById(R.id.ll_lucky_game_item_scroll);
        wv_slot = (WebView) rootView.findViewById(R.id.wv_lucky_game_item);
        wv_slot.getSettings().setJavaScriptEnabled(true);
        wv_slot.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv_slot.getSettings().setDomStorageEnabled(true);

        wv_slot.getSettings().setDisplayZoomControls(false);
        wv_slot.getSettings().setBuiltInZoomControls(false);
        wv_slot.getSettings().setLoadWithOverviewMode(true);
        wv_slot.getSettings().setUseWideViewPort(true);

        wv_slot.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

        wv_slot.setWebChromeClient(new WebChromeClient());
        wv_slot.setWebViewClient(new WebViewClient());

        return  rootView;
    }

    /**
     * unbindShakeService runs first because it needs mActivity, which is cleared right after;
     * nulling the views and sensor objects makes pending timers, threads and receivers hit their
     * null checks instead of touching a destroyed screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unbindShakeService();

        mContext = null;

        // activity
        mActivity = null;

        // view
        abs = null;
        iv_bar = null;;
        ll_scroll_area = null;
        wv_slot = null;
        mShakeDetector = null;
        url = null;
        lastTime = null;;
        currentTime  = null;
        giv_light = null;;
        tv_count = null;;

        mSensorManager = null;
        mAccelerometer = null;

    }

    /**
     * Stops shake detection while the fragment is not in the foreground; onResume registers the
     * listener again.
     */
    @Override
    public void onPause() {
        super.onPause();

        mSensorManager.unregisterListener(mShakeDetector);

    }

    /**
     * Recomputes screen size and view scale, refills context and activity if needed, then turns on
     * shake detection and the API receivers. All steps share one try, so an exception in an
     * earlier step skips the remaining registrations and is only logged.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {

            // set the frame by pixels
            getScreenSize();

            // resize screen width and height
            resizeViewScale(abs, GlobalData.pxWidth);

            if(mContext == null)
                mContext = this.getContext();

            if(mActivity == null)
                mActivity = this.getActivity();

            isFragmentNotStop = true;

            // register the shake listener
            mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);

            if (!isReceiverRegistered) {
                // From Android 13 the receivers are registered as not exported; on older versions
                // a permission string is given, so only broadcasters that hold that permission
                // reach them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mContext.registerReceiver(getApiSuccessReturn, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);
                    mContext.registerReceiver(getApiFailedReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    mContext.registerReceiver(getApiSuccessReturn, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
                    mContext.registerReceiver(getApiFailedReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
                }
                isReceiverRegistered = true;
            }

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Marks the fragment as stopped for the result thread and removes both receivers, so results
     * that arrive while stopped are not handled.
     */
    @Override
    public void onStop() {
        super.onStop();

        isFragmentNotStop = false;

        if (getApiSuccessReturn != null) {
            mContext.unregisterReceiver(getApiSuccessReturn);
            mContext.unregisterReceiver(getApiFailedReturn);
            isReceiverRegistered = false;
        }
    }

    /**
     * Fills context and activity before initShakeDetector, which returns without them, and binds
     * the shake service. Offline, a non-cancelable dialog is shown instead of findViews, and
     * confirming it pops the shared fragment manager's back stack two times.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null)
            mContext = this.getContext();

        if(mActivity == null)
            mActivity = getActivity();

        initShakeDetector();

        bindShakeService();

        // check the internet connection
        if(CheckUtils.checkInternetConnection(mContext)){
            findViews();
        } else {

            new AlertDialog.Builder(mContext)
                .setMessage(R.string.dialog_not_connect_network_msg)
                .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // back to the previous page
                        GlobalData.fm.popBackStack();
                        GlobalData.fm.popBackStack();
                    }
                })
                .setCancelable(false)
                .show();
        }
    }

    // reset the slot bar view after a short delay
    public class SlotBarUpCDTimer extends CountDownTimer {

        /**
         * Plays the lever sound once and releases itself in its completion listener.
         */
        private MediaPlayer mediaPlayer;

        /**
         * Used with 500 ms and 500 ms, so onFinish fires once after half a second to show the
         * resting bar; the sound starts at construction, not at start().
         */
        public SlotBarUpCDTimer(long millisInFuture,
                                long countDownInterval) {
            super(millisInFuture, countDownInterval);

            if(mediaPlayer == null && mContext != null)
                mediaPlayer = MediaPlayer.create(mContext, R.raw.game_slot_bar_sound);

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();

        }

        /**
         * No per-tick work; only the finish matters.
         */
        @Override
        public void onTick(long arg0) {
        }

        @Override
        public void onFinish() {

            if(iv_bar == null)
                return;

            iv_bar.setImageResource(R.drawable.ic_game_slot_bar_1);
        }
    }

    /**
     * Maps the finger's vertical position during a drag, in the view's own pixels, to the lever
     * image: below 170 is resting, 170 up to 280 is half pulled, and 280 or more starts a play,
     * e.g. y = 200 shows bar_2 and y = 300 calls gameStart. Returning true for non-move events
     * such as ACTION_DOWN is what keeps the later ACTION_MOVE events coming to this listener.
     */
    public class MyOnTouchListener implements View.OnTouchListener {

        /**
         * Last y position seen in a move event.
         */
        public float touchY;

        /**
         * Only the enclosing fragment creates these listeners.
         */
        private MyOnTouchListener() {
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                    touchY = motionEvent.getY();

                    if (iv_bar == null)
                        return false;

                    if (touchY < 170) {

                        if (iv_bar == null)
                            return false;

                        iv_bar.setImageResource(R.drawable.ic_game_slot_bar_1);
                    }
                    else if (touchY >= 170 && touchY < 280) {

                        if (iv_bar == null)
                            return false;

                        iv_bar.setImageResource(R.drawable.ic_game_slot_bar_2);
                    }
                    else if (touchY >= 280) {

                        // run the slot game
                        gameStart();
                    }
                    return false;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Holds the spin for its whole duration, 7200 ms in the callers, with slot music playing from
     * construction until onFinish; won, result and message carry the outcome to the dialog shown
     * at the end.
     */
    public class SlotCDTimer extends CountDownTimer {

        public Boolean won;
        public Map result;
        public String message;

        private MediaPlayer mediaPlayer;

        public SlotCDTimer(long millisInFuture,
                           long countDownInterval,
                           Boolean won,
                           Map result,
                           String message) {

            super(millisInFuture, countDownInterval);

            this.won        = won;
            this.result     = result;
            this.message    = message;

            if(mediaPlayer == null && mContext != null)
                mediaPlayer = MediaPlayer.create(mContext, R.raw.game_slot_music_1);
            mediaPlayer.start();
        }

        @Override
        public void onTick(long arg0) {

        }

        /**
         * Ends the spin: stops and releases the music, clears the running flag and hides the
         * light, then builds the result dialog. The remaining count it shows already includes the
         * play that the success receiver counted.
         */
        @Override
        public void onFinish() {

            if(mediaPlayer != null){
                if(mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            slotRunningOrNot = false;

            if(giv_light != null && giv_light.getVisibility() != View.INVISIBLE )
                giv_light.setVisibility(View.INVISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Skips the count update and dialog when the fragment stopped during the spin.
                    if(!isFragmentNotStop)
                        return;

                    // update count
                    int totalTimes = Integer.valueOf(gameItem.getT55B604());
                    int usedTimes = Integer.valueOf(gameItem.getT55B605());

                    int remainTimes = totalTimes - usedTimes;
                    if(remainTimes <= 0)
                        remainTimes = 0;

                    // back to UI thread
                    if(mActivity == null)
                        return;

                    // Copied into a local that is never reassigned, because the inner Runnable can
                    // only capture effectively final variables, and remainTimes is reassigned
                    // above.
                    int count = remainTimes;

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(tv_count == null)
                                return;

                            tv_count.setText("今天還有 " + count + " 次免費機會");

                            if (ll_scroll_area == null)
                                return;

                            // Reattaching the lever listener here is what allows the next play
                            // after a spin.
                            ll_scroll_area.setOnTouchListener(new MyOnTouchListener());

                            if (mContext == null)
                                return;

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

                            if (mActivity == null)
                                return;

                            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View formElementsView = inflater.inflate(R.layout.item_lucky_game_item_after_play_dialog, null);
                            dialogBuilder.setView(formElementsView);

                            TextView tv_text1 = (TextView) formElementsView.findViewById(R.id.tv_lucky_game_item_dialog_text1);
                            TextView tv_text2 = (TextView) formElementsView.findViewById(R.id.tv_lucky_game_item_dialog_text2);
                            TextView tv_text3 = (TextView) formElementsView.findViewById(R.id.tv_lucky_game_item_dialog_text3);
                            TextView tv_positive_bt = (TextView) formElementsView.findViewById(R.id.tv_lucky_game_item_dialog_position_bt);

                            final AlertDialog alertDialog = dialogBuilder.create();

                            String coupon   = "";
                            String hint     = "";

                            // A loss shows the error message from the broadcast as the main text
                            // and leaves the heading and hint lines with their layout text.
                            if (!SlotCDTimer.this.won) {

                                coupon = message;

                            } else {

                                // The result's "tag" picks which keys hold the prize text; a tag
                                // matching no case leaves both coupon and hint empty.
                                String tag = (String) result.get("tag");

                                switch (tag) {

                                    // Bonus point
                                    case "T5532":

                                        // Bonus-point prize: the title from "T553206", followed by
                                        // the formatted "T553202" value and the points label,
                                        // unless the value is empty or formats to "0", in which
                                        // case the title is shown alone.
                                        hint = mContext.getString(R.string.lucky_game_alert_winning_text_2);

                                        String title = (String) result.get("T553206");
                                        String bonus = (String) result.get("T553202");

                                        if(bonus != null && !bonus.equals("")){

                                            // format the number
                                            String T553202 = StringParser.formatTheNumber(bonus);

                                            if(!T553202.equals("0")) {
                                                title += " " + T553202;
                                                title += " " + mContext.getResources().getString(R.string.text_point);
                                            }
                                        }

                                        coupon = title;
                                        break;

                                    // Cash
                                    case "T5538":

                                        // Cash prize: the label from "T553814", followed by the
                                        // formatted "T553805" amount and the currency label,
                                        // unless the formatted amount is null, empty or "0".
                                        String money101 = (String) result.get("T553814");
                                        String money102 = (String) result.get("T553805");

                                        // format the number
                                        String T553805 = StringParser.formatTheNumber(money102);

                                        if(T553805 != null && !T553805.equals("") && !T553805.equals("0")) {

                                            money101 += " " + T553805;
                                            money101 += " " + mContext.getResources().getString(R.string.text_dollor);
                                        }

                                        coupon = money101;
                                        break;

                                    // coupon
                                    case "T5549":

                                        // Coupon prize: the text from "T554913", with its own hint
                                        // line.
                                        coupon = (String) result.get("T554913");

                                        hint = mContext.getString(R.string.lucky_game_alert_winning_text_3);

                                        break;
                                }

                                // The winning heading is set only on a win, together with the hint
                                // chosen for the prize type.
                                tv_text1.setText(R.string.lucky_game_alert_winning_text_1);
                                tv_text3.setText(hint);

                            }

                            tv_text2.setText(coupon);

                            tv_positive_bt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            });

                            alertDialog.show();
                        }
                    });
                }
            }).start();


        }
    }

    // a failed play stops the slot and gives the bar back; MainActivity shows the error
    private BroadcastReceiver getApiFailedReturn = new BroadcastReceiver() {

        // Puts the screen back to idle without touching gameItem, so a failed request is not
        // counted as a play: clears the flag, hides the light, shows the resting bar and
        // reattaches the lever listener.
        @Override
        public void onReceive(Context context, Intent intent) {

            slotRunningOrNot = false;

            if(giv_light != null)
                giv_light.setVisibility(View.INVISIBLE);

            if(iv_bar != null)
                iv_bar.setImageResource(R.drawable.ic_game_slot_bar_1);

            if(ll_scroll_area != null)
                ll_scroll_area.setOnTouchListener(new MyOnTouchListener());
        }
    };

    // broadcast receiver
    private BroadcastReceiver getApiSuccessReturn   = new BroadcastReceiver() {

        // A non-null, non-empty result map means a win; otherwise the play is a loss and the
        // "ApiResponseErrorMsg" extra becomes the dialog text. The work is posted to the UI thread
        // because it starts timers and changes views.
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            final HashMap resultMap = (HashMap) intent.getSerializableExtra("GetLuckyGameResult");

            if(mActivity == null)
                return;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(resultMap != null && resultMap.size() > 0){

                        // The result dialog appears only when this 7200 ms timer finishes, so the
                        // reels can spin before the outcome is shown.
                        SlotCDTimer slotCDTimer = new SlotCDTimer(7200, 200, true, resultMap, errorMsg);
                        slotCDTimer.start();

                        String tag = (String) resultMap.get("tag");

                        // set current time
                        switch (tag){

                            case "T5532":
                                currentTime = "000";
                                break;
                            case "T5538":
                                currentTime = "333";
                                break;
                            case "T5549":
                                currentTime = "111";
                                break;

                        }

                    } else {

                        SlotCDTimer slotCDTimer = new SlotCDTimer(7200, 200, false, null, errorMsg);
                        slotCDTimer.start();

                        // A loss shows a reel code picked at random.
                        currentTime = getRandomCurrentTime();
                    }

                    // Sets the lever back to resting half a second after the result arrives, while
                    // the spin continues.
                    SlotBarUpCDTimer slotBarUpCDTimer = new SlotBarUpCDTimer(500, 500);
                    slotBarUpCDTimer.start();

                    int usedTimes = Integer.valueOf(gameItem.getT55B605());
                    int totalTimes = Integer.valueOf(gameItem.getT55B604());

                    // Used plays stop at the total, so paid plays beyond the free ones leave the
                    // count as it is; e.g. with total 3 and used 3, used stays 3 and the screen
                    // keeps showing 0.
                    if (usedTimes < totalTimes) {

                        usedTimes++;
                        gameItem.setT55B605(String.valueOf(usedTimes));
                    }

                    // for recording last played time
                    SharePreferencesUtility.setLastPlayedTime(context, SharedFunctions.mLastPlayedTime, Integer.valueOf(CalendarData.getCurrentDate()));

                    // Returning here also skips advancing lastTime.
                    if(wv_slot == null)
                        return;

                    // load slot
                    wv_slot.loadUrl(url + lastTime + currentTime);


                    // The next load starts with this result's code, so the reels can move from the
                    // previous code to the new one.
                    lastTime = currentTime;
                }
            });
        }
    };

    /**
     * (int)(Math.random() * 10) gives 0 to 9, e.g. 0.57 gives 5 and "134"; 0 goes to the default
     * "123".
     */
    private String getRandomCurrentTime() {

        int random_number = (int) ((Math.random() * (10)));

        switch (random_number){

            case 1:
                return "012";
            case 2:
                return "021";
            case 3:
                return "022";
            case 4:
                return "131";
            case 5:
                return "134";
            case 6:
                return "242";
            case 7:
                return "323";
            case 8:
                return "344";
            case 9:
                return "400";
            case 10:
                return "432";

            default:
                return "123";
        }

    }

    /**
     * Keeps the ShakeService instance obtained by casting the binder to
     * ShakeService.ServiceBinder, and drops it when the service disconnects.
     */
    private ServiceConnection serviceConnection=new ServiceConnection() {

        private ShakeService shakeService;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            shakeService=((ShakeService.ServiceBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            shakeService = null;
        }
    };

    /**
     * Keeps bind and unbind paired, so onDestroy only unbinds after a successful bindShakeService.
     */
    private boolean isBind;

    /**
     * Binds through mContext with BIND_AUTO_CREATE, which creates the service if it is not
     * running; it does nothing before mContext is set or when already bound.
     */
    public  void  bindShakeService() {

        if (!isBind && mContext != null) {
            Intent intent = new Intent();
            intent.setClass(mContext, ShakeService.class);
            mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            isBind = true;
        }
    }

    /**
     * Unbinds through mActivity, so it must run before onDestroy clears that field.
     */
    public void unbindShakeService() {

        if (isBind && mActivity != null) {
            mActivity.unbindService(serviceConnection);
            isBind = false;
        }
    }

    /**
     * Needs mActivity and returns without it, leaving the sensor fields null. It only creates the
     * sensor objects; onResume registers the detector and onPause unregisters it, and each shake
     * calls gameStart just as dragging past the lower threshold does.
     */
    public void initShakeDetector() {

        if(mActivity == null){
            return;
        }

        // ShakeDetector initialization
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

            @Override
            public void onShake(int count) {

                gameStart();
            }
        });
    }
}
