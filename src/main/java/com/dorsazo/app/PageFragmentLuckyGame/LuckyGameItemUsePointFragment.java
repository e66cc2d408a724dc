/*
 * Runs a one-play slot game page in which dragging down the lever area or shaking the phone starts
 * a play. A play sends the member's stored card number and password through
 * GetLuckyGameInfoAsync_BAK, and two broadcast receivers handle what follows. On success, the slot
 * WebView is reloaded with the previous and new three-character slot strings. A 7.2-second
 * SlotCDTimer then plays music and shows a win or lose dialog, while a short SlotBarUpCDTimer
 * resets the lever; on failure the lever is handed back at once. slotRunningOrNot blocks a second
 * play while one runs, and receivers, the sensor listener and the service binding are paired
 * across onResume/onStop, onResume/onPause and onViewCreated/onDestroy.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CalendarData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.LuckyGameItem;
import com.dorsazo.app.PostAsync.GetLuckyGameInfoAsync_BAK;
import com.dorsazo.app.R;
import com.dorsazo.app.ShakeDetector.ShakeDetector;
import com.dorsazo.app.ShakeDetector.ShakeService;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class LuckyGameItemUsePointFragment extends BaseFragment {

    /**
     * True from the moment gameStart accepts a play until the spin timer finishes or the failure
     * receiver runs; a second pull or shake while it is true starts nothing.
     */
    private Boolean                     slotRunningOrNot = false ;
    private AbsoluteLayout              abs;
    /**
     * Three-character strings appended after "?slots=" in the slot URL: lastTime is what the slot
     * shows before a spin, currentTime what it moves to, and each reload copies currentTime into
     * lastTime.
     */
    private String                      lastTime = "", currentTime = "";
    private ImageView                   iv_bar ;
    private LinearLayout                ll_scroll_area;
    private WebView                     wv_slot;
    private ShakeDetector               mShakeDetector;
    private SensorManager               mSensorManager;
    private Sensor                      mAccelerometer;
    private String                      url;
    /**
     * Set true in onResume and false in onStop; the spin timer's background thread checks it
     * before building the result dialog.
     */
    private boolean                     isFragmentNotStop  = true;
    private GifImageView                giv_light;
    private TextView                    tv_count;
    private Activity                    mActivity;
    private Context                     mContext;
    private boolean                     isBind;
    /**
     * Keeps the two receivers from being registered twice when onResume runs again without an
     * onStop in between; onStop clears it.
     */
    private boolean                     receiversRegistered = false;


    @Nullable
    @Override
    public View onCreateView(
            @androidx.annotation.NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_lucky_game_item_use_point, null);
        abs                 = view.findViewById(R.id.abl_whole_view);
        tv_count            = view.findViewById(R.id.tv_lucky_game_item_count);
        giv_light           = view.findViewById(R.id.giv_lucky_game_item_light);
        iv_bar              = view.findViewById(R.id.iv_lucky_game_item_bar);
        ll_scroll_area      = view.findViewById(R.id.ll_lucky_game_item_scroll);
        wv_slot             = view.findViewById(R.id.wv_lucky_game_item);

        // JavaScript and DOM storage are on for the slot page, wide viewport with overview mode
        // fits the page to the view width, and zoom controls stay off.
        wv_slot.getSettings().setJavaScriptEnabled(true);
        wv_slot.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv_slot.getSettings().setDomStorageEnabled(true);
        wv_slot.getSettings().setDisplayZoomControls(false);
        wv_slot.getSettings().setBuiltInZoomControls(false);
        wv_slot.getSettings().setLoadWithOverviewMode(true);
        wv_slot.getSettings().setUseWideViewPort(true);
        wv_slot.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to another app.
        wv_slot.setWebChromeClient(new WebChromeClient());
        wv_slot.setWebViewClient(new WebViewClient());

        return  view;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding runs before mActivity is cleared, because unbindShakeService does nothing once
        // mActivity is null.
        unbindShakeService();
        mActivity           = null;
        mContext            = null;
        abs                 = null;
        iv_bar              = null;
        ll_scroll_area      = null;
        wv_slot             = null;
        mShakeDetector      = null;
        url                 = null;
        lastTime            = null;
        currentTime         = null;
        giv_light           = null;
        tv_count            = null;
        mSensorManager      = null;
        mAccelerometer      = null;
    }



    @Override
    public void onResume() {
        super.onResume();
        try {

            // Screen metrics are read again on every resume and the whole absolute layout is
            // scaled to the current pixel width.
            getScreenSize();
            resizeViewScale(abs, GlobalData.pxWidth);

            // Filled here if still null, since the receiver registration below calls through
            // mContext.
            if(mContext == null) mContext = getContext();
            if(mActivity == null) mActivity = getActivity();

            isFragmentNotStop = true;

            // Paired with the unregister in onPause, so shakes only start a play while the page is
            // in the foreground.
            mSensorManager.registerListener(mShakeDetector,mAccelerometer, SensorManager.SENSOR_DELAY_UI);  //讓SensorManager 註冊Accelerometer


            if(receiversRegistered) return;
            // From API 33 the RECEIVER_NOT_EXPORTED flag keeps other apps' broadcasts out; older
            // versions instead require senders to hold the permission named in BroadcastMSG.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(getApiSuccessReturn, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);
                mContext.registerReceiver(getApiFailedReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(getApiSuccessReturn, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
                mContext.registerReceiver(getApiFailedReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            }
            receiversRegistered = true;

        }catch (Exception e){
            // Any exception is printed, and the steps after the failing one in this block are
            // skipped.
            e.printStackTrace();
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // Stops shake events while paused; onResume registers the listener again.
        mSensorManager.unregisterListener(mShakeDetector);
    }




    @Override
    public void onStop() {
        super.onStop();
        // Cleared first, so a spin timer finishing later skips its dialog.
        isFragmentNotStop = false;
        // A spin still running at stop cannot finish on this page, so the bar is given back now.
        if(slotRunningOrNot) getApiFailedReturn.onReceive(mContext, null);
        // Both receivers are dropped to match the registration in onResume, and the flag is reset
        // so the next resume registers them again.
        if(getApiSuccessReturn != null)mContext.unregisterReceiver(getApiSuccessReturn);
        mContext.unregisterReceiver(getApiFailedReturn);
        receiversRegistered = false;
    }



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Context and activity are captured before the shake setup and service binding, which both
        // return early without them.
        if(mContext == null) mContext = getContext();
        if(mActivity == null) mActivity = getActivity();

        initShakeDetector();
        bindShakeService();

        // Without a connection the page is never set up; the dialog cannot be cancelled, and its
        // button pops two entries off the shared fragment back stack.
        if( CheckUtils.checkInternetConnection(mContext) ) {
            findViews();
        }else{
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GlobalData.fm.popBackStack(); GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }


    private void findViews() {
        if (mContext == null) return;

        // The slot URL is the resource URL plus "?slots=", then lastTime and currentTime, so the
        // first load ends in "?slots=000xxx".
        url         = mContext.getResources().getString(R.string.url_lucky_game_slot_pint)+"?slots=";
        lastTime    = "000";
        currentTime = "xxx";

        if(wv_slot == null) return;
        wv_slot.loadUrl(url + lastTime + currentTime);

        LuckyGameItem.getTotalPlayCount();
        LuckyGameItem.getDidPlayedCount();
        // Each view is checked just before use; a missing view ends setup there, leaving later
        // steps such as the touch listener undone.
        if (tv_count == null) return;
        tv_count.setText("今天還有 1 次抽獎機會");

        if (giv_light == null) return;
        // The light animation is loaded but kept hidden until gameStart shows it.
        giv_light.setImageResource( R.drawable.game_slot_led_point );
        if(giv_light != null ) if(giv_light.getVisibility() != View.INVISIBLE) giv_light.setVisibility( View.INVISIBLE );

        if (ll_scroll_area == null) return;
        ll_scroll_area.setOnTouchListener(new MyOnTouchListener());
    }


    /**
     * Turns a finger dragged over the scroll area into a lever pull by its vertical position.
     */
    public class MyOnTouchListener implements View.OnTouchListener {

        /**
         * Y of the latest move event, in pixels relative to the scroll area.
         */
        public float touchY;
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            //抓取滑動當下的點點的Y座標
            try {
                // Only move events change the lever: with thresholds at 170 and 280 pixels, y 100
                // shows the first bar image, y 200 the second, and y 300 starts a play.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    this.touchY = event.getY();
                    if (iv_bar == null) return false;
                    if (touchY < 170) {
                        if (iv_bar == null) return false;
                        iv_bar.setImageResource(R.drawable.ic_game_slot_bar_1_point);
                    } else if (touchY >= 170 && touchY < 280) {
                        if (iv_bar == null) return false;
                        iv_bar.setImageResource(R.drawable.ic_game_slot_bar_2_point);
                    } else if (touchY >= 280) {
                        gameStart();
                    }
                    // Move events return false; every other action, including ACTION_DOWN, reaches
                    // return true, which claims the gesture so later move events keep arriving.
                    return false;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }
    }


    private void gameStart(){
        // The bar is drawn fully pulled even when a play is already running.
        if (iv_bar == null) return;
        iv_bar.setImageResource( R.drawable.ic_game_slot_bar_3_point );
        // The flag is set and the touch listener removed before the request, so the same drag or a
        // shake cannot start a second play; the failure receiver or the spin timer restores both.
        if(!slotRunningOrNot){
            slotRunningOrNot = true;
            if (ll_scroll_area == null) return;
            ll_scroll_area.setOnTouchListener(null);
        }else return;

        // The light stays on for the spin and is hidden again in SlotCDTimer.onFinish or in the
        // failure receiver.
        if(giv_light != null ) if(giv_light.getVisibility() != View.VISIBLE) giv_light.setVisibility( View.VISIBLE );

        runTheSlot();
    }




    private void getScreenSize(){
        // dp values are pixels divided by density; for example, 1080 px at density 3.0 gives 360
        // dp.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height  = metrics.heightPixels;
        int width   = metrics.widthPixels;
        float density = metrics.density;
        //Height
        GlobalData.dpHeight = height/density;
        //Width
        GlobalData.dpWidth = width/density;
        //Height
        GlobalData.pxHeight = height;
        //Width
        GlobalData.pxWidth = width;
    }


    //等比例放大縮小
    private void resizeViewScale(AbsoluteLayout absoluteLayout, float width){
        float Scale;
        // Scale is screen width over the layout's declared width, so a 1080 px screen and a 720 px
        // layout give 1.5. The same factor goes on X and Y so proportions hold.
        Scale = (float) width / (float) absoluteLayout.getLayoutParams().width;
        absoluteLayout.setScaleX(Scale);
        absoluteLayout.setScaleY(Scale);
    }


    private void runTheSlot(){
        try{
            if(mContext == null) return;
            // Only starts the request, with card number and password read from shared preferences;
            // the slot continues when one of the two receivers is triggered.
            String memberLoginPw    = SharePreferencesUtility.getMemberLoginPw(      (mContext), SharedFunctions.mMemberLoginPw);
            String memberId         = SharePreferencesUtility.getMemberCardNumber(   (mContext), SharedFunctions.mMemberCardNumber);
            new GetLuckyGameInfoAsync_BAK(mContext, memberId, memberLoginPw, true).execute();
        }catch(Exception e){
        }
    }


    /**
     * Times one spin: it plays slot music while running, then resets the game and shows the result
     * dialog. isWin picks the dialog text, resultMap holds the prize data and is null on a loss,
     * and fallbackText is shown on a loss.
     */
    public class SlotCDTimer extends CountDownTimer {
        public Map      resultMap;
        public Boolean  isWin;
        public String   fallbackText;
        private MediaPlayer mediaPlayer;
        public SlotCDTimer(long millisInFuture, long countDownInterval, Boolean isWin, @Nullable Map resultMap, String failText) {
            super(millisInFuture, countDownInterval);
            this.isWin          = isWin;
            this.resultMap      = resultMap;
            this.fallbackText   = failText;
            if(mediaPlayer == null && getHostContext(LuckyGameItemUsePointFragment.this) != null){
                mediaPlayer = MediaPlayer.create( getHostContext(LuckyGameItemUsePointFragment.this), R.raw.game_slot_music_2 );
            }
            // Music starts when the timer is created, not when start() is called, and runs until
            // onFinish stops it.
            mediaPlayer.start();
        }
        public void onTick(long millisUntilFinished) {}
        public void onFinish() {
            // The player is stopped if it is still playing at the end of the spin, and always
            // released.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            setSlotRunning(LuckyGameItemUsePointFragment.this, false);
            if(getLightView(LuckyGameItemUsePointFragment.this) != null ) if(getLightView(LuckyGameItemUsePointFragment.this).getVisibility() != View.INVISIBLE) getLightView(LuckyGameItemUsePointFragment.this).setVisibility( View.INVISIBLE );
            // Play counts are read off the main thread, and the UI work is then posted back to the
            // activity.
            new Thread( new Runnable() {
                public void run() {

                    // A stopped page gets no dialog and no new touch listener from here.
                    if(!isFragmentAlive(LuckyGameItemUsePointFragment.this)) return;

                    LuckyGameItem.getTotalPlayCount();
                    LuckyGameItem.getDidPlayedCount();

                    if(getHostActivity(LuckyGameItemUsePointFragment.this) == null) return;
                    getHostActivity(LuckyGameItemUsePointFragment.this).runOnUiThread( new Runnable(){
                        public void run(){
                            if(getCountView(LuckyGameItemUsePointFragment.this) == null) return;
                            if(getScrollArea(LuckyGameItemUsePointFragment.this) == null) return;
                            // The touch listener goes back on so the lever can be pulled again.
                            getScrollArea(LuckyGameItemUsePointFragment.this).setOnTouchListener(new MyOnTouchListener());

                            if(getHostContext(LuckyGameItemUsePointFragment.this) == null) return;

                            AlertDialog.Builder builder = new AlertDialog.Builder(getHostContext(LuckyGameItemUsePointFragment.this));
                            if(getHostActivity(LuckyGameItemUsePointFragment.this) == null) return;
                            LayoutInflater inflater = (LayoutInflater) getHostActivity(LuckyGameItemUsePointFragment.this).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View dialogView = inflater.inflate(R.layout.item_lucky_game_item_after_play_dialog, null);

                            builder.setView(dialogView);

                            TextView tv_head_1                  = dialogView.findViewById(R.id.tv_lucky_game_item_dialog_text1);
                            TextView tv_member_card     = dialogView.findViewById(R.id.tv_lucky_game_item_dialog_text2);
                            TextView tv_head_2                  = dialogView.findViewById(R.id.tv_lucky_game_item_dialog_text3);
                            TextView tv_position_bt     = dialogView.findViewById(R.id.tv_lucky_game_item_dialog_position_bt);

                            // Created before the button listener is set, so that listener can
                            // dismiss this same dialog.
                            AlertDialog dialog = builder.create();

                            // A loss shows only the fallback text, which the success receiver
                            // takes from the reply's error message.
                            if(!isWin) {
                                tv_member_card.setText(fallbackText);
                            }else{

                                String tag          = (String) resultMap.get("tag");
                                String gitFullName  = "";
                                String count        = "";

                                // The result tag selects which map keys hold the prize name and
                                // amount; an unmatched tag leaves the name empty.
                                switch (tag){


                                    case "T5549":
                                        gitFullName = (String)resultMap.get("T554913");
                                        break;

                                    case "T5538":
                                        gitFullName = (String)resultMap.get("T553814");
                                        // The amount and its unit are appended only when the
                                        // formatted count is neither empty nor "0"; a formatted
                                        // "100" gives the name + " 100 " + the dollar text.
                                        count = StringParser.formatTheNumber((String)resultMap.get("T553805"));
                                        if(count != null && !count.equals(("")) && !count.equals(("0"))) gitFullName += " "+count+" "+ getHostContext(LuckyGameItemUsePointFragment.this).getResources().getString(R.string.text_dollor);
                                        break;


                                    case "T5532":
                                        gitFullName = (String)resultMap.get("T553206");
                                        count       = (String)resultMap.get("T553202");
                                        // This case checks the raw value before formatting and
                                        // compares the formatted value with "0".
                                        if(count != null && !count.equals(("")))  {
                                            count = StringParser.formatTheNumber(count);
                                            if(!count.equals(("0")))gitFullName += " "+count+" "+ getHostContext(LuckyGameItemUsePointFragment.this).getResources().getString(R.string.text_point);
                                        }
                                        break;
                                }
                                tv_head_1.setText(R.string.lucky_game_alert_winning_text_1);
                                tv_head_2.setText(R.string.lucky_game_alert_winning_text_2);
                                tv_member_card.setText(gitFullName);
                            }

                            // The button closes the dialog, calls ViewControl.popBackFragment and
                            // then opens a new LuckyGameFragment.
                            tv_position_bt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    ViewControl.popBackFragment( 0 );

                                    changeFragmentWithTag(new LuckyGameFragment(), null, "LuckyGameFragment");
                                }
                            });

                            dialog.show();


                        }

                    });

                }
            }).start();

        }
    }


    /**
     * Plays the lever sound and, after its single 500 ms interval, sets the bar image back to the
     * first frame.
     */
    public class SlotBarUpCDTimer extends CountDownTimer {
        private MediaPlayer mediaPlayer;
        public SlotBarUpCDTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            if(mediaPlayer == null && getHostContext(LuckyGameItemUsePointFragment.this) != null){
                mediaPlayer = MediaPlayer.create( getHostContext(LuckyGameItemUsePointFragment.this), R.raw.game_slot_bar_sound );
            }
            // The player releases itself when the sound ends, so onFinish does no player cleanup.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        }
        public void onTick(long millisUntilFinished) {}
        public void onFinish() {
            if(getBarView(LuckyGameItemUsePointFragment.this) == null) return;
            getBarView(LuckyGameItemUsePointFragment.this).setImageResource(R.drawable.ic_game_slot_bar_1_point);
        }
    }


    // A failed play stops the slot and gives the bar back; MainActivity shows the error.
    private BroadcastReceiver getApiFailedReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onStop also calls this with a null intent, and the intent is never read here.
            slotRunningOrNot = false;
            if(giv_light != null) giv_light.setVisibility( View.INVISIBLE );
            if(iv_bar != null) iv_bar.setImageResource(R.drawable.ic_game_slot_bar_1_point);
            if(ll_scroll_area != null) ll_scroll_area.setOnTouchListener(new MyOnTouchListener());
        }
    };

    /**
     * Handles a finished play request. A non-empty result map means a prize: the win timer starts
     * and the tag fixes the new slot string. An empty or missing map means a loss, with a random
     * slot string and the error message as dialog text.
     */
    private BroadcastReceiver getApiSuccessReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            final HashMap  result = (HashMap) intent.getSerializableExtra("GetLuckyGameResult");
            if (getHostActivity(LuckyGameItemUsePointFragment.this) == null) return;

            getHostActivity(LuckyGameItemUsePointFragment.this).runOnUiThread(new Runnable(){
                public void run(){
                    if (result != null && result.size() > 0) {
                        // Both branches start a 7200 ms spin with 200 ms ticks, and the dialog
                        // appears when it ends.
                        new SlotCDTimer( 7200L, 200L, true, result, errorMsg).start();
                        String Tag = (String) result.get("tag");
                        // Each known tag maps to a fixed three-character string; any other tag
                        // leaves currentTime as it was.
                        switch ( Tag ){

                            case "T5549":
                                setCurrentTime(LuckyGameItemUsePointFragment.this,  "111");
                                break;

                            case "T5538":
                                setCurrentTime(LuckyGameItemUsePointFragment.this,  "333");
                                break;

                            case "T5532":
                                setCurrentTime(LuckyGameItemUsePointFragment.this,  "000");
                                break;

                        }
                    } else {
                        new SlotCDTimer( 7200L, 200L, false, null, errorMsg).start();
                        currentTime = pickRandomCurrentTime(LuckyGameItemUsePointFragment.this);
                    }

                    // The lever springs back half a second after the reply arrives.
                    new SlotBarUpCDTimer( 500, 500 ).start();

                    // Counts the play and saves today's date, parsed as an integer, in
                    // preferences.
                    LuckyGameItem.setDidPlayedCount( LuckyGameItem.getDidPlayedCount()+1 );
                    SharePreferencesUtility.setLastPlayedTime(context, SharedFunctions.mLastPlayedTime, Integer.valueOf(CalendarData.getCurrentDate()));

                    if(getSlotWebView(LuckyGameItemUsePointFragment.this) == null) return;
                    // Loads lastTime followed by currentTime, so a first-spin T5538 result gives
                    // "?slots=000333". currentTime is then copied into lastTime, so the next spin
                    // starts from "333".
                    getSlotWebView(LuckyGameItemUsePointFragment.this).loadUrl( getUrl(LuckyGameItemUsePointFragment.this) + getLastTime(LuckyGameItemUsePointFragment.this) + getCurrentTime(LuckyGameItemUsePointFragment.this) );
                    setLastTime(LuckyGameItemUsePointFragment.this, getCurrentTime(LuckyGameItemUsePointFragment.this));
                }
            });

        }
    };


    public void initShakeDetector(){

        // Needs the activity for the sensor service; without it no detector or sensor manager is
        // created.
        if (mActivity == null) return;

        mSensorManager  = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer  = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); //取得手機的 Accelerometer 資訊

        mShakeDetector  = new ShakeDetector();
        // A shake goes through gameStart, so the same running flag blocks it as blocks a pull.
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int count) {
                gameStart();
            }
        });

    }


    public void bindShakeService() {
        // isBind prevents a second bind, and BIND_AUTO_CREATE creates ShakeService if it is not
        // already running.
        if(!isBind && mContext != null){
            mContext.bindService(new Intent().setClass((mContext), ShakeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            isBind = true;
        }
    }

    public void unbindShakeService() {
        // Unbinds only when a bind was recorded, then clears the flag so a later bind can happen.
        if(isBind && mActivity != null){
            mActivity.unbindService(serviceConnection);
            isBind = false;
        }
    }

    /**
     * Holds the ShakeService instance from the binder while connected and drops it on disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public ShakeService shakeService;
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ShakeService.ServiceBinder serviceBinder = (ShakeService.ServiceBinder) iBinder;
            shakeService = serviceBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            shakeService = null;
        }
    };



    private String getRandomCurrentTime(){
        // rand is 0 to 9; 1 to 9 pick a listed string and 0 falls to the default "123".
        int rand = (int) ( Math.random() * 10 );
        switch(rand){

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

            case 2:
                return "021";

            case 3:
                return "022";

            case 4:
                return "131";

            case 1:
                return "012";

            default:
                return "123";
        }
    }




    //getter and setter
    public static boolean                          isFragmentAlive(LuckyGameItemUsePointFragment fragment){
        // These static accessors give the inner timers and listeners, and the separate click
        // listener class, access to the fragment's private fields.
        return fragment.isFragmentNotStop;
    }
    public static GifImageView                     getLightView(LuckyGameItemUsePointFragment fragment){
        return fragment.giv_light;
    }
    public static LinearLayout                     getScrollArea(LuckyGameItemUsePointFragment fragment){
        return fragment.ll_scroll_area;
    }
    public static ImageView                        getBarView(LuckyGameItemUsePointFragment fragment){
        return fragment.iv_bar;
    }
    public static Boolean                          setSlotRunning(LuckyGameItemUsePointFragment fragment, Boolean t){
        // Assigns and returns the new value, as the other setters below do.
        return fragment.slotRunningOrNot = t;
    }
    public static String                           getCurrentTime(LuckyGameItemUsePointFragment fragment){
        return fragment.currentTime;
    }
    public static String                           setCurrentTime(LuckyGameItemUsePointFragment fragment, String string){
        return fragment.currentTime = string;
    }
    public static String                           pickRandomCurrentTime(LuckyGameItemUsePointFragment fragment){
        return fragment.getRandomCurrentTime();
    }
    public static WebView                          getSlotWebView(LuckyGameItemUsePointFragment fragment){
        return fragment.wv_slot;
    }
    public static String                           getUrl(LuckyGameItemUsePointFragment fragment){
        return fragment.url;
    }
    public static String                           getLastTime(LuckyGameItemUsePointFragment fragment){
        return fragment.lastTime;
    }
    public static String                           setLastTime(LuckyGameItemUsePointFragment fragment, String string){
        return fragment.lastTime = string;
    }
    public static Activity                         getHostActivity(LuckyGameItemUsePointFragment fragment){
        return fragment.mActivity;
    }
    public static Context                          getHostContext(LuckyGameItemUsePointFragment fragment){
        return fragment.mContext;
    }
    public static TextView                         getCountView(LuckyGameItemUsePointFragment fragment){
        return fragment.tv_count;
    }
    public static void                             startGame(LuckyGameItemUsePointFragment fragment){
        // Public entry to gameStart, with the same running-flag guard.
        fragment.gameStart();
    }


}
