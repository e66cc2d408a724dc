/*
 * Runs a slot-machine style lucky game screen, where the start button or a phone shake calls
 * gameStart, which checks the remaining plays and starts GetLuckyGameInfoAsync_BAK with the stored
 * card number and login password. The receiver for API_RESPONSE_CODE_SUCCESS broadcasts starts
 * SlotCDTimer (music plus the gameAnime frame animation), picks the final frame through
 * targetNumber and records the play. gameAnime's worker thread posts frame numbers to a
 * main-thread Handler and shares slotIndex, phase and displayNumber with it. When the 9.5 s timer
 * ends, slotRunningOrNot is cleared and a result dialog is shown. The receiver is registered in
 * onResume and removed in onStop, while the sensor listener is attached in onResume and detached
 * in onPause.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CalendarData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.GameItem;
import com.dorsazo.app.InfoItem.LuckyGameItem;
import com.dorsazo.app.PostAsync.GetLuckyGameInfoAsync_BAK;
import com.dorsazo.app.R;
import com.dorsazo.app.ShakeDetector.ShakeDetector;
import com.dorsazo.app.ShakeDetector.ShakeService;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

//slot-machine

public class LuckyGameItemWheelFragment_BAK extends BaseFragment {
    private TextView tv_count;
    private ImageView iv_bar;
    private LinearLayout ll_scroll_area, ll_game;
    private WebView wv_slot;
    private ShakeDetector mShakeDetector;
    private String url;
    /**
     * targetNumber picks the frame the final stage of gameAnime stops on; slotIndex, phase and
     * displayNumber are the animation cursor, written by gameAnime's worker thread and reset
     * before each spin.
     */
    public int targetNumber, slotIndex = 1, phase = 0, displayNumber = 1;
    private Context mContext;
    private Activity mActivity;
    /**
     * Set in gameStart when a spin begins and cleared in SlotCDTimer.onFinish, so taps, shakes and
     * bar pulls during the spin are ignored.
     */
    private Boolean slotRunningOrNot = false;
    /**
     * currentTime is chosen per result in the receiver and copied into lastTime after each play.
     */
    private String lastTime = "", currentTime = "";
    private GifImageView giv_light;
    /**
     * Cleared in onStop and set again in onResume; the post-game thread in SlotCDTimer checks it
     * before showing its dialog.
     */
    private boolean isFragmentNotStop = true;
    private GameItem gameItem;

    /**
     * Filled in initShakeDetector; onResume and onPause use them directly to attach and detach the
     * shake listener.
     */
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Button start;
    private ImageView luckyGame;


    /**
     * Needs mContext, so it does its work only after onViewCreated has captured it; it builds url
     * from a string resource plus a query suffix, seeds the two time strings and wires the start
     * button to gameStart.
     */
    private void findViews() {
        if (mContext == null) {
            return;
        }

        url = mContext.getResources().getString(R.string.url_lucky_game_slot);

        url += "?slots=";

        lastTime = "000";
        currentTime = "xxx";
        // The return values are discarded here; gameStart uses the same two getters to work out
        // the remaining plays.
        LuckyGameItem.getTotalPlayCount();
        LuckyGameItem.getDidPlayedCount();


        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameStart();
            }

        });

    }


    /**
     * Plays the bar sound once when constructed and, when the countdown ends, puts the bar image
     * back to its first frame; onTick does nothing. It is created with 500 ms after a result
     * arrives and with 100 ms when no plays are left.
     */
    public class SlotBarUpCDTimer extends CountDownTimer {
        private MediaPlayer mediaPlayer;

        public SlotBarUpCDTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);


            if(mediaPlayer == null && mContext != null) {
                mediaPlayer  = MediaPlayer.create(mContext, R.raw.game_slot_bar_sound);
            }

            // The player releases itself when the sound completes, so each timer instance owns one
            // player that is used once.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();


        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (iv_bar == null) {
                return;
            }


            iv_bar.setImageResource(
                    R.drawable.ic_game_slot_bar_1
            );
        }
    }

    /**
     * Covers one spin: the constructor starts the music and gameAnime, and onFinish, once the
     * countdown elapses (9500 ms as used here), stops the music, clears slotRunningOrNot and shows
     * the result dialog. winning, resultMap and message carry the broadcast result through to that
     * dialog.
     */
    public class SlotCDTimer extends CountDownTimer {
        public Boolean winning;
        public Map resultMap;
        public String message;
        private MediaPlayer mediaPlayer;
        public SlotCDTimer(long millisInFuture, long countDownInterval, Boolean winning, Map resultMap, String message) {
            super(millisInFuture, countDownInterval);

            this.winning = winning;
            this.resultMap = resultMap;
            this.message = message;
            if(mediaPlayer == null && mContext != null){
                mediaPlayer = MediaPlayer.create(mContext, R.raw.game_slot_music_2);
            }
            mediaPlayer.start();

            LuckyGameItemWheelFragment_BAK.this.gameAnime();

        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {

            // Only a player that is still playing is stopped and released, and the field is nulled
            // after release.
            if (mediaPlayer != null && mediaPlayer.isPlaying()){
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }


            // Cleared before the dialog is built, so gameStart accepts a new spin as soon as the
            // timer ends, even while the dialog is still open.
            slotRunningOrNot = false;

            // The count getters run off the main thread and the dialog is then posted back with
            // runOnUiThread; if the fragment has stopped by then, nothing is shown.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (!isFragmentNotStop) {
                        return;
                    }

                    LuckyGameItem.getTotalPlayCount();
                    LuckyGameItem.getDidPlayedCount();

                    if (mActivity == null) {
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (mContext == null) {
                                return;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                            if (mActivity == null) {
                                return;
                            }

                            LayoutInflater myInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                               View view = myInflater.inflate(R.layout.item_lucky_game_item_after_play_dialog, null);
                             builder.setView(view);

                            TextView tv_lucky_game_item_dialog_text1 = (TextView) view.findViewById(R.id.tv_lucky_game_item_dialog_text1);
                             TextView tv_lucky_game_item_dialog_text2 = (TextView) view.findViewById(R.id.tv_lucky_game_item_dialog_text2);
                             TextView tv_lucky_game_item_dialog_text3 = (TextView) view.findViewById(R.id.tv_lucky_game_item_dialog_text3);
                             TextView tv_lucky_game_item_dialog_position_bt = (TextView) view.findViewById(R.id.tv_lucky_game_item_dialog_position_bt);

                                // The dialog is created before its texts are set; this works
                                // because the TextViews belong to the inflated view already handed
                                // to the builder.
                                final AlertDialog dialog = builder.create();

                            // On a loss only the middle line changes, to the message from the
                            // broadcast; the other two lines keep their layout texts.
                            if (!winning) {
                                tv_lucky_game_item_dialog_text2.setText(message);
                            } else {
                                String winningPrize = "";

                                String tag = (String) resultMap.get("tag");
                                // The prize text and an optional amount are read from resultMap
                                // under keys chosen by tag. For T5532 and T5538 the amount goes
                                // through StringParser.formatTheNumber and, unless it is empty or
                                // "0", is appended as prize, space, amount, space, unit label;
                                // T5549 shows the prize alone, and any other tag leaves the prize
                                // empty.
                                switch (tag) {
                                    case "T5532":
                                        winningPrize = (String) resultMap.get("T553206");
                                        String totalPoint = (String) resultMap.get("T553202");

                                        // For points the null and empty checks come before
                                        // formatting; for money in the next case they come after
                                        // it.
                                        if (totalPoint != null && !totalPoint.equals("")) {
                                            totalPoint = StringParser.formatTheNumber(totalPoint);
                                            if (!totalPoint.equals("0")) {
                                                winningPrize += " " + totalPoint + " " + mContext.getResources().getString(R.string.text_point);
                                            }
                                        }

                                        break;
                                    case "T5538":
                                        winningPrize = (String) resultMap.get("T553814");
                                        String totalMoney = (String) resultMap.get("T553805");

                                        totalMoney = StringParser.formatTheNumber(totalMoney);
                                        if (totalMoney != null && !totalMoney.equals("") && !totalMoney.equals("0")) {

                                            winningPrize += " " + totalMoney + " " + mContext.getResources().getString(R.string.text_dollor);
                                        }

                                        break;
                                    case "T5549":
                                        winningPrize = (String) resultMap.get("T554913");
                                        break;
                                }

                                tv_lucky_game_item_dialog_text1.setText(R.string.lucky_game_alert_winning_text_1);
                                tv_lucky_game_item_dialog_text3.setText(R.string.lucky_game_alert_winning_text_2);
                                tv_lucky_game_item_dialog_text2.setText(winningPrize);
                            }

                            // The button only dismisses the dialog; the game state was already
                            // reset before it was built.
                            tv_lucky_game_item_dialog_position_bt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                         dialog.dismiss();
                                }
                            });



                            dialog.show();

                        }});
                }
            }).start();
        }
    }

    //BroadcastReceiver to receive the lucky game API result
    private BroadcastReceiver getApiSuccessReturn = new BroadcastReceiver() {

        // Runs for each API_RESPONSE_CODE_SUCCESS broadcast while registered. A non-empty
        // GetLuckyGameResult map counts as a win, and an absent or empty one counts as a loss
        // carrying ApiResponseErrorMsg; either way the spin, the bar animation, the local play
        // count and the saved last-played date all move forward on the main thread.
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            final HashMap result = (HashMap) intent.getSerializableExtra("GetLuckyGameResult");

            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (result != null && result.size() > 0) {
                        // The spin starts before targetNumber is set below; the worker reads
                        // targetNumber only in its last stage, after about 6.6 s of spinning, so
                        // the value set here is in place by then.
                        new SlotCDTimer(9500, 200, true, result, errorMsg).start();

                        String tag = (String) result.get("tag");
                        // T5532 draws a final frame from 2, 5, 7, 9 and T5549 from 3, 4, 6, 8, by
                        // shuffling the list and taking its first entry; T5538 keeps whatever
                        // targetNumber the previous play left.
                        switch (tag) {
                            case "T5532":
                                List list = Arrays.asList("2", "5", "7", "9");
                                Collections.shuffle(list);
                                targetNumber = Integer.parseInt((String) list.get(0));
                                currentTime = "000";
                                break;
                            case "T5538":
                                currentTime = "333";
                                break;
                            case "T5549":
                                list = Arrays.asList("3", "4", "6", "8");
                                Collections.shuffle(list);
                                targetNumber = Integer.parseInt((String) list.get(0));
                                currentTime = "111";
                                break;
                        }
                    } else {
                        // A loss leaves targetNumber as it was and takes currentTime from the
                        // fixed list in getRandomCurrentTime.
                        new SlotCDTimer(9500, 200, false, null, errorMsg).start();
                        currentTime = getRandomCurrentTime();
                    }

                    new SlotBarUpCDTimer(500, 500).start();

                    // The played count is raised locally so that gameStart's remaining-plays check
                    // sees this play at once.
                    LuckyGameItem.setDidPlayedCount(LuckyGameItem.getDidPlayedCount() + 1);

                    // The current date is saved under the last-played key right after each result,
                    // win or loss.
                    SharePreferencesUtility.setLastPlayedTime(context, SharedFunctions.mLastPlayedTime, CalendarData.getCurrentDate());


                    lastTime = currentTime;
                }
            });

        }
    };

    /**
     * Keeps the ShakeService obtained from the binder and drops it when the service disconnects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public ShakeService shakeService;

        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            shakeService = ((ShakeService.ServiceBinder) iBinder).getService();
        }


        public void onServiceDisconnected(ComponentName componentName) {
            shakeService = null;
        }
    };

    //whether the ShakeService is currently bound
    private boolean isBind;

    //bind my Service
    public void bindShakeService() {
        // isBind stops a second call from binding twice; binding goes through mContext while
        // unbinding goes through mActivity, and both are captured in onViewCreated.
        if (!isBind && mContext != null) {
            mContext.bindService(new Intent().setClass(mContext, ShakeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            isBind = true;
        }
    }

    //unbind my Service
    public void unbindShakeService() {
        // Does nothing if not bound or once mActivity is gone, which is why onDestroy calls it
        // before nulling mActivity.
        if (isBind && mActivity != null) {
            mActivity.unbindService(serviceConnection);
            isBind = false;
        }
    }

    /**
     * Builds the sensor manager, the accelerometer and a ShakeDetector whose shake callback calls
     * gameStart; the listener is attached to the sensor only in onResume and detached in onPause,
     * so this must run before those.
     */
    public void initShakeDetector() {


        if (mActivity == null) {
            return;
        }


        // Get an instance of the SensorManager
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        // Get an instance of the accelerometer
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // ShakeDetector initialization
        mShakeDetector = new ShakeDetector();
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int count) {
                gameStart();
            }
        });
    }

    /**
     * Converts the display size to dp by dividing pixels by density, so 1080 by 1920 px at density
     * 3 gives 360 by 640 dp, and stores both forms in GlobalData.
     */
    private void getScreenSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int pxHeight = dm.heightPixels;
        float dmDensity = dm.density;
        int pxWidth = dm.widthPixels;

        GlobalData.dpHeight = pxHeight / dmDensity;
        GlobalData.dpWidth = pxWidth / dmDensity;

        GlobalData.pxHeight = pxHeight;
        GlobalData.pxWidth = pxWidth;

    }

    /**
     * scale arrives as a target width in pixels and becomes a factor of that width over the layout
     * width, so 540 over 1080 gives 0.5 on both axes.
     */
    private void resizeViewScale(AbsoluteLayout view, float scale) {
        float viewWidth = view.getLayoutParams().width;
        scale = scale / viewWidth;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Called from the SlotCDTimer constructor. It resets the frame cursor and starts a worker
     * thread that walks it through four speed stages, posting each frame number to a Handler that
     * swaps the image on the main thread.
     */
    private void gameAnime() {
        if(luckyGame.equals(R.drawable.app_game_orig)){
        }else {
            luckyGame.setImageResource(R.drawable.app_game_orig);
            // Resetting to slotIndex 1, phase 0 and displayNumber 2 starts each spin from the same
            // first frame and the same start for the final stage.
            slotIndex = 1;
            phase = 0;
            displayNumber = 2;
        }


        // Created with no looper argument, so it binds to the calling thread's looper; that is the
        // main thread, because SlotCDTimer is built inside runOnUiThread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                    // isAdded guards getResources, which needs the fragment attached; messages
                    // that arrive after the fragment leaves are dropped.
                    if (isAdded()){
                        // Maps a frame number to an image: 1 is the pressed image, 2 to 8 are
                        // frames 01 to 07, and any other value, in practice 9, is frame 08.
                        switch(msg.what){
                            case 1: luckyGame.setImageDrawable(getResources().getDrawable(R.drawable.app_game_pressed)); break;
                            case 2: luckyGame.setImageDrawable(getResources().getDrawable(R.drawable.app_game_01)); break;
                            case 3: luckyGame.setImageDrawable(getResources().getDrawable(R.drawable.app_game_02)); break;
                            case 4: luckyGame.setImageDrawable(getResources().getDrawable(R.drawable.app_game_03)); break;
                            case 5: luckyGame.setImageDrawable(getResources().getDrawable(R.drawable.app_game_04)); break;
                            case 6: luckyGame.setImageDrawable(getResources().getDrawable(R.drawable.app_game_05)); break;
                            case 7: luckyGame.setImageDrawable(getResources().getDrawable(R.drawable.app_game_06)); break;
                            case 8: luckyGame.setImageDrawable(getResources().getDrawable(R.drawable.app_game_07)); break;
                            default: luckyGame.setImageDrawable(getResources().getDrawable(R.drawable.app_game_08)); break;
                        }

                }

            }
        };


        // Spin fast, then slower, then step the display up to the target number
        new Thread(new Runnable() {
            @Override
            public void run() {


                // First stage, at 200 ms per frame. slotIndex goes from 1 to 9, and at 9 it resets
                // to 1 and is then incremented, so this stage sends 9 frames (1.8 s) and each
                // later cycle sends 8 frames, 2 to 9.
                while (phase < 1) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int index = slotIndex;
                    Message message = new Message();
                    message.what = index;
                    handler.sendMessage(message);
                    if (slotIndex == 9) {
                        slotIndex = 1;
                        phase++;
                    }
                    slotIndex++;
                }
                // Phases 1 to 3 are three fast cycles at 100 ms per frame: 24 frames, 2.4 s.
                while (phase >= 1 && phase <= 3) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int index = slotIndex;
                    Message message = new Message();
                    message.what = index;
                    handler.sendMessage(message);
                    if (slotIndex == 9) {
                        slotIndex = 1;
                        phase++;
                    }
                    slotIndex++;
                }
                // Phase 4 is one slow cycle at 300 ms per frame: 8 frames, 2.4 s, which brings the
                // spin to about 6.6 s before the final stage.
                while (phase == 4) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int index = slotIndex;
                    Message message = new Message();
                    message.what = index;
                    handler.sendMessage(message);
                    if (slotIndex == 9) {
                        slotIndex = 1;
                        phase++;
                    }
                    slotIndex++;
                }
                // Steps displayNumber up by one every 400 ms, and stops once it has sent a value
                // at or above targetNumber. Going from 2 to a target of 9 is seven steps, about 2.8 s,
                // so together with the spin it comes to roughly 9.4 s, inside the 9500 ms of
                // SlotCDTimer. displayNumber only rises, so it settles on targetNumber only if the
                // target is at least its start value of 2.
                while (phase > 4) {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Here the message carries displayNumber instead of slotIndex, so the Handler
                    // shows frames in order from 2 up to the target; a targetNumber of 0, the
                    // default before any draw, sends frame 2 once and stops.
                    int number = displayNumber;
                    Message message = new Message();
                    message.what = number;
                    handler.sendMessage(message);
                    if (displayNumber >= targetNumber) {
                        break;
                    }
                    displayNumber++;
                }
            }
        }).start();
    }



    /**
     * Maps a vertical drag on the bar to its image: a move above y 170 shows bar frame 1, 170 up
     * to 280 shows frame 2, and 280 or further down calls gameStart. Move events return false so
     * they are not consumed, while other actions return true.
     */
    public class MyOnTouchListener implements View.OnTouchListener {
        public float lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Boolean returnValue = true;
            try {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    lastY = event.getY();
                    if (iv_bar != null) {
                        if (lastY < 170) {
                            if (iv_bar == null) {
                                return false;
                            }

                            iv_bar.setImageResource(
                                    R.drawable.ic_game_slot_bar_1
                            );
                        } else if (lastY >= 170 && lastY < 280) {
                            if (iv_bar == null) {
                                return false;
                            }

                            iv_bar.setImageResource(
                                    R.drawable.ic_game_slot_bar_2
                            );
                        } else if (lastY >= 280) {
                            gameStart();
                        }
                    }
                    return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                returnValue = true;
            }
            return returnValue;
        }

        private MyOnTouchListener() {
        }
    }

    /**
     * Works out the remaining plays as total minus played from LuckyGameItem. Above zero starts a
     * spin, exactly zero shows the bar animation and the no-more-plays dialog, and a negative
     * value does nothing; while a spin runs, every call is ignored.
     */
    private void gameStart() {
        if (!slotRunningOrNot) {

            int remaining = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();
            if (remaining > 0) {
                slotRunningOrNot = true;
                runTheSlot();
            } else if (remaining == 0) {
                new SlotBarUpCDTimer(100, 100).start();

                if (mContext == null || mActivity == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                LayoutInflater myInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = myInflater.inflate(R.layout.item_lucky_game_item_block_play_dialog, null);
                builder.setView(view);

                TextView tv_lucky_game_item_block_dialog_position_bt = (TextView) view.findViewById(R.id.tv_lucky_game_item_block_dialog_position_bt);

                final AlertDialog dialog = builder.create();

                tv_lucky_game_item_block_dialog_position_bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                            dialog.dismiss();
                    }
                });
                dialog.show();

            }
        }
    }

    /**
     * Reads the stored card number and login password and starts GetLuckyGameInfoAsync_BAK with
     * them; the outcome is handled by the broadcast receiver.
     */
    private void runTheSlot() {
        try {
            if(mContext == null){
                return;
            }
            String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
            String cardNo = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
            new GetLuckyGameInfoAsync_BAK(mContext, cardNo, loginPw, false).execute();
        } catch (Exception ex) {
        }
    }


    /**
     * Math.random() times 10, cast to int, gives 0 to 9; each value from 1 to 9 picks the entry at
     * that same index, and 0 falls to the default and picks the first entry.
     */
    private String getRandomCurrentTime() {
        String[] times = {"123", "012", "021", "022", "131", "134", "242", "323", "344", "400", "432"};
        int rand = (int) (Math.random() * 10);
        String time;

        switch (rand) {
            case 1:
                time = times[1];
                break;
            case 2:
                time = times[2];
                break;
            case 3:
                time = times[3];
                break;
            case 4:
                time = times[4];
                break;
            case 5:
                time = times[5];
                break;
            case 6:
                time = times[6];
                break;
            case 7:
                time = times[7];
                break;
            case 8:
                time = times[8];
                break;
            case 9:
                time = times[9];
                break;
            case 10:
                time = times[10];
                break;
            default:
                time = times[0];
        }

        return time;
    }

    /**
     * Requires a GameItem in the arguments. It sizes the game image and its container to the full
     * screen width while keeping the drawable's height-to-width ratio, so a drawable 800 wide and
     * 600 tall on a 1080 px wide screen gets 1080 by 810.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_lucky_game_item_wheel, null);
        gameItem = (GameItem) getArguments().get("GameItem");
        start = (Button) view.findViewById(R.id.start);
        luckyGame = (ImageView) view.findViewById(R.id.lucky_game);
        luckyGame.setImageResource(R.drawable.app_game_orig);
        ll_game = (LinearLayout) view.findViewById(R.id.ll_game);

        //set photo ratio to width
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams params = luckyGame.getLayoutParams();
        // The ratio comes from app_game_orig, set just above, so changing that image changes the
        // layout height.
        double ratio = (double)luckyGame.getDrawable().getIntrinsicHeight()/(double)luckyGame.getDrawable().getIntrinsicWidth();
        params.height = (int)Math.round(ratio * (dm.widthPixels)) ;
        params.width = Math.round(dm.widthPixels);
        luckyGame.setLayoutParams(params);

        //ll_game
        ViewGroup.LayoutParams ll_params = ll_game.getLayoutParams();
        ll_params.height = (int)Math.round(ratio * (dm.widthPixels)) ;
        ll_params.width = Math.round(dm.widthPixels);
        ll_game.setLayoutParams(ll_params);




        return view;
    }


    /**
     * Unbinds first, while mActivity is still set, and then drops the references to views, sensors
     * and context.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unbindShakeService();

        mContext = null;
        mActivity = null;
        iv_bar = null;
        ll_scroll_area = null;
        wv_slot = null;
        mShakeDetector = null;
        url = null;
        lastTime = null;
        currentTime = null;
        giv_light = null;
        tv_count = null;
        mSensorManager = null;
        mAccelerometer = null;
        luckyGame = null;
        start = null;
    }

    /**
     * Detaches the shake listener attached in onResume, so shakes are not sensed while the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(mShakeDetector);

    }

    /**
     * Captures context and activity if they are still missing, marks the fragment running,
     * registers the result receiver and attaches the shake listener; an exception at any step is
     * printed and the remaining steps are skipped.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {

            if (mContext == null) {
                mContext = getContext();
            }

            if (mActivity == null) {
                mActivity = getActivity();
            }



            isFragmentNotStop = true;
            // RECEIVER_NOT_EXPORTED is honoured from API 33; below that the NOT_EXPORTED_PERMISSION
            // registration keeps broadcasts from other apps out.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                mContext.registerReceiver(getApiSuccessReturn, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);

            else
                mContext.registerReceiver(getApiSuccessReturn, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);

            mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks the fragment stopped so that a finishing spin shows no dialog, and unregisters the
     * receiver registered in onResume, so results broadcast while stopped are not received.
     */
    @Override
    public void onStop() {
        super.onStop();
        isFragmentNotStop = false;

        if(getApiSuccessReturn != null) {
            mContext.unregisterReceiver(getApiSuccessReturn);
        }
    }


    /**
     * Captures context and activity, sets up shake detection and binds ShakeService, then wires
     * the screen through findViews only when a connection is present; otherwise a non-cancelable
     * dialog is shown.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        // ShakeService initialization
        initShakeDetector();
        bindShakeService();

        // Check connection
        if (CheckUtils.checkInternetConnection(mContext)) {
            findViews();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming removes two entries from the back stack of GlobalData.fm.
                            GlobalData.fm.popBackStack();
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

}
