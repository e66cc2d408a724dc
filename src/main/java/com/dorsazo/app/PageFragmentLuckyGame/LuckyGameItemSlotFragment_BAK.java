/*
 * Runs a slot-machine lucky game: the reels are a web page in a WebView, and a spin starts either
 * when a finger drags far enough down the lever area or when the shake detector fires. A start
 * checks the plays left (total minus played), locks the lever area, lights the LED effect and
 * sends the request through GetLuckyGameInfoAsync. The spin itself starts only in the
 * API_RESPONSE_CODE_SUCCESS receiver, which picks the reel faces, reloads the page, counts the
 * play and starts the music and lever timers. When the 7.2 s SlotCDTimer ends, the lever is
 * unlocked and a win or error dialog is shown. onResume registers the sensor and receiver, onPause
 * and onStop undo them, and onDestroy nulls the views so late callbacks stop at their null checks.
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

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CalendarData;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.GameItem;
import com.dorsazo.app.InfoItem.LuckyGameItem;
import com.dorsazo.app.PostAsync.GetLuckyGameInfoAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.ShakeDetector.ShakeDetector;
import com.dorsazo.app.ShakeDetector.ShakeService;
import com.dorsazo.app.GlobalUtils.BroadcastMSG;

import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class LuckyGameItemSlotFragment_BAK extends BaseFragment {
    private Context mContext;
    private Activity mActivity;
    private AbsoluteLayout abs;     //根view
    private ImageView iv_bar;       //拉霸ic
    private LinearLayout ll_scroll_area;    //拉霸互動區域
    private WebView wv_slot;        //畫老虎機
    private String url;             //老虎機url
    /**
     * Both are three-character faces appended to url as slots=<lastTime><currentTime>; e.g. after
     * "000" a T5538 result loads slots=000333, and lastTime then becomes "333" for the next spin.
     */
    private String lastTime = "";        //前一次老虎機拉桿編號
    private String currentTime = "";     //目前老虎機拉桿編號
    private GifImageView giv_light; //燈光effect
    private TextView tv_count;      //今日還有x次(抽獎)機會
    private GameItem gameItem;
    /**
     * Set true in gameStart and back to false only in SlotCDTimer.onFinish, so drags or shakes
     * during a spin only change the bar image.
     */
    private Boolean slotRunningOrNot = false;       //老虎機是否在啟動中
    private SensorManager mSensorManager;           //感應器Manager
    private Sensor mAccelerometer;                  //加速度感應器
    private ShakeDetector mShakeDetector;           //搖晃偵測器
    //fragment 未停止時才更新畫面
    private boolean isFragmentNotStop = true;

    /**
     * Takes the error message and result map from the broadcast and does all view work through
     * runOnUiThread; once onDestroy has nulled mActivity the broadcast is ignored.
     */
    private BroadcastReceiver getApiSuccessReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            final Map<String, Object> result = (HashMap<String, Object>) intent.getSerializableExtra("GetLuckyGameResult");
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-empty result counts as a win for the dialog; its tag picks the reel
                    // faces, and an unlisted tag keeps the previous currentTime.
                    if (result != null && result.size() > 0) {
                        // onTick does nothing, so only the 7200 ms length matters: music plays and
                        // the lever stays locked until onFinish.
                        new SlotCDTimer(7200, 200, true, result, errorMsg).start();   //固定數值
                        switch ((String) result.get("tag")) {
                            case "T5532":
                                currentTime = "000";
                                break;

                            case "T5538":
                                currentTime = "333";
                                break;

                            case "T5549":
                                currentTime = "111";
                                break;

                            default:
                                break;
                        }

                    } else {
                        // A null or empty result is a loss: the dialog later shows errorMsg and
                        // the reels land on a random face.
                        new SlotCDTimer(7200, 200, false, null, errorMsg).start();   //固定數值
                        currentTime = getRandomCurrentTime();
                    }

                    // Plays the lever sound now and puts the bar back to its first image after 500
                    // ms.
                    new SlotBarUpCDTimer(500, 500).start();
                    //累計參與次數
                    LuckyGameItem.setDidPlayedCount(LuckyGameItem.getDidPlayedCount() + 1);
                    //更新玩的次數
                    SharePreferencesUtility.setLastPlayedTime(context, SharedFunctions.mLastPlayedTime, CalendarData.getCurrentDate());

                    // The play is already counted and stored by this point, even when the view is
                    // gone and the page is not reloaded.
                    if (wv_slot == null) {
                        return;
                    }
                    // Loading before copying currentTime into lastTime lets the page animate from
                    // the face shown before to the new one.
                    wv_slot.loadUrl(url + lastTime + currentTime);
                    lastTime = currentTime;
                }
            });
        }
    };


    /**
     * Keeps the bound ShakeService between connect and disconnect; bindShakeService and
     * unbindShakeService drive the connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public ShakeService shakeService;

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            shakeService = ((ShakeService.ServiceBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            shakeService = null;
        }
    };

    /**
     * Set when bindService is called, not when the service connects, so bind and unbind each run
     * at most once per pair.
     */
    private boolean isBind;


    /**
     * Puts the page on its start face "000xxx", shows the plays left, hides the light and attaches
     * the lever listener; a null view stops all the steps after it.
     */
    private void findViews() {
        if (mContext == null) {
            return;
        }
        // Every later load adds six characters to this base, three for the old face and three for
        // the new.
        url = mContext.getResources().getString(R.string.url_lucky_game_slot) + "?slots=";
        lastTime = "000";
        currentTime = "xxx";

        if (wv_slot == null) {
            return;
        }

        wv_slot.loadUrl(url + lastTime + currentTime);
        // E.g. 3 plays allowed and 1 played gives the text with 2 remaining.
        int surplus = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();                             //抽獎總次數 - 玩過的次數 = 今天還有幾次
        if (tv_count == null) {
            return;
        }
        tv_count.setText("今天還有 " + surplus + " 次機會");
        if (giv_light == null) {
            return;
        }
        // The LED gif stays invisible until gameStart shows it for a spin.
        giv_light.setImageResource(R.drawable.game_slot_led);
        if (giv_light != null && giv_light.getVisibility() != View.INVISIBLE) {
            giv_light.setVisibility(View.INVISIBLE);
        }
        if (ll_scroll_area == null) {
            return;
        }

        // Until this runs the lever area ignores drags; gameStart and SlotCDTimer detach and
        // reattach it to lock the lever during a spin.
        ll_scroll_area.setOnTouchListener(new MyOnTouchListener());   //設定touch事件

    }

    /**
     * Tracks how far a drag has moved down the lever area and starts the game once it passes the
     * bottom threshold.
     */
    public class MyOnTouchListener implements View.OnTouchListener {

        public float touchY;

        /**
         * The constructor is private, so only the outer fragment creates these listeners.
         */
        private MyOnTouchListener() {
        }

        /**
         * Only ACTION_MOVE is handled; returning true for every other action, ACTION_DOWN
         * included, keeps the move events of the gesture coming.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    touchY = event.getY();
                    //變更bar的圖片
                    if (iv_bar != null) {
                        // Y is in pixels inside ll_scroll_area: e.g. 120 shows bar image 1, 200
                        // shows image 2, and 300 starts the game.
                        if (touchY < 170) {
                            if (iv_bar == null) {
                                return false;
                            }
                            iv_bar.setImageResource(R.drawable.ic_game_slot_bar_1);
                        } else if (touchY >= 170 && touchY < 280) {
                            if (iv_bar == null) {
                                return false;
                            }
                            iv_bar.setImageResource(R.drawable.ic_game_slot_bar_2);
                        } else if (touchY >= 280) {
                            // When a spin starts, gameStart removes this listener, so further
                            // moves in the same drag do not start another one.
                            gameStart();
                        }
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Shared by the lever drag and the shake listener; it always shows the fully pulled bar image
     * first, then acts only when no spin is running.
     */
    private void gameStart() {
        if (iv_bar == null) {
            return;
        }
        iv_bar.setImageResource(R.drawable.ic_game_slot_bar_3);
        if (!slotRunningOrNot) {
            //開始嘍
            int surplus = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();                             //抽獎總次數 - 玩過的次數 = 今天還有幾次
            // Only an exact zero reaches the no-plays dialog; a negative count takes neither
            // branch and leaves just the pulled bar image.
            if (surplus > 0) {
                //啟用拉霸
                slotRunningOrNot = true;
                if (ll_scroll_area == null) {
                    return;
                }
                // Locks the lever until SlotCDTimer.onFinish attaches a new listener.
                ll_scroll_area.setOnTouchListener(null);
                if (giv_light != null && giv_light.getVisibility() != View.VISIBLE) {
                    giv_light.setVisibility(View.VISIBLE);
                }
                //跑圖
                runTheSlot();
            } else if (surplus == 0) {
                // Plays the lever sound and resets the bar image after 100 ms, since no spin will
                // follow.
                new SlotBarUpCDTimer(100, 100).start();
                //沒次數了
                if (ll_scroll_area == null) {
                    return;
                }
                // The lever stays locked while the dialog is open; only its button attaches a new
                // listener.
                ll_scroll_area.setOnTouchListener(null);
                if (mContext == null || mActivity == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.item_lucky_game_item_block_play_dialog, null);
                builder.setView(view);
                TextView tv_bt = view.findViewById(R.id.tv_lucky_game_item_block_dialog_position_bt);
                final AlertDialog dialog = builder.create();
                tv_bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (ll_scroll_area == null) {
                            return;
                        }
                        ll_scroll_area.setOnTouchListener(new MyOnTouchListener());   //設定touch事件
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Plays the lever sound as soon as it is built and puts the bar back to its resting image when
     * the countdown ends.
     */
    public class SlotBarUpCDTimer extends CountDownTimer {

        private MediaPlayer mediaPlayer;

        public SlotBarUpCDTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The field is still null here, so each timer creates its own player, and that player
            // releases itself when the sound finishes.
            if (mediaPlayer == null) {
                if (mContext != null) {
                    mediaPlayer = MediaPlayer.create(mContext, R.raw.game_slot_bar_sound);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                }
            }
            // The sound starts in the constructor, before start() is called on the timer.
            mediaPlayer.start();
        }

        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            if (iv_bar == null) {
                return;
            }
            iv_bar.setImageResource(R.drawable.ic_game_slot_bar_1);
        }
    }

    /**
     * Carries one spin's outcome from the receiver to onFinish, where the lever is unlocked and
     * the result dialog is built.
     */
    public class SlotCDTimer extends CountDownTimer {

        private MediaPlayer mediaPlayer;
        public Boolean isWin;         //是否中獎
        public Map result;
        public String errorMsg;


        public SlotCDTimer(long millisInFuture, long countDownInterval, Boolean isWin, Map result, String errorMsg) {
            super(millisInFuture, countDownInterval);
            this.isWin = isWin;
            this.result = result;
            this.errorMsg = errorMsg;
            if (mediaPlayer == null) {
                if (mContext != null) {
                    mediaPlayer = MediaPlayer.create(mContext, R.raw.game_slot_music_1);
                }
            }
            mediaPlayer.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // The music is stopped and released only if it is still playing when the countdown
            // ends.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
            // Clearing the flag, hiding the light and reattaching the listener end the spin, so
            // the next drag or shake can start one.
            slotRunningOrNot = false;
            if (giv_light != null && giv_light.getVisibility() != View.INVISIBLE) {
                giv_light.setVisibility(View.INVISIBLE);
            }
            //開啟touch事件
            if (ll_scroll_area != null) {
                ll_scroll_area.setOnTouchListener(new MyOnTouchListener());   //設定touch事件
            }
            // The count is read off the UI thread and then posted back; after onStop has cleared
            // isFragmentNotStop, no count update or dialog appears.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(!isFragmentNotStop){
                        return;
                    }
                    // The receiver has already added this play, so the number shown includes it.
                    final int remainingCount = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();
                    if (mActivity == null) {
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //可以抽了，解除touch 禁止事件
                            if (tv_count == null) {
                                return;
                            }
                            tv_count.setText("今天還有 " + (remainingCount) + " 次機會");
                            //開啟touch事件
                            if (ll_scroll_area == null) {
                                return;
                            }
                            ll_scroll_area.setOnTouchListener(new MyOnTouchListener());   //設定touch事件
                            if (mContext == null) {
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            if (mActivity == null) {
                                return;
                            }
                            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = inflater.inflate(R.layout.item_lucky_game_item_after_play_dialog, null);
                            builder.setView(view);

                            TextView tv_text_1 = view.findViewById(R.id.tv_lucky_game_item_dialog_text1);
                            TextView tv_text_2 = view.findViewById(R.id.tv_lucky_game_item_dialog_text2);
                            TextView tv_text_3 = view.findViewById(R.id.tv_lucky_game_item_dialog_text3);
                            TextView dialog_bt = view.findViewById(R.id.tv_lucky_game_item_dialog_position_bt);
                            final AlertDialog dialog = builder.create();

                            // A loss shows only errorMsg in the middle line; a win fills the first
                            // and third lines with fixed strings and the middle one from the
                            // result fields of its tag.
                            if (!isWin) {                         //判斷是否中獎
                                tv_text_2.setText(errorMsg);
                            } else {
                                String winningText = "";
                                switch ((String) result.get("tag")) {
                                    case "T5532":
                                        // For T5532 the T553206 text is followed by the formatted
                                        // T553202 amount and the point unit, unless that amount is
                                        // missing, empty or formats to "0".
                                        winningText = (String) result.get("T553206");
                                        String t553202 = (String) result.get("T553202");
                                        if (t553202 != null && !t553202.equals("")) {
                                            String theNum = StringParser.formatTheNumber(t553202);
                                            if (!theNum.equals("0")) {
                                                winningText += (" " + theNum + " " + mContext.getResources().getString(R.string.text_point));
                                            }

                                        }
                                        break;

                                    case "T5538":
                                        // For T5538 the T553814 text gets the formatted T553805
                                        // amount and the dollar unit, unless the formatted amount
                                        // is null, empty or "0".
                                        winningText = (String) result.get("T553814");
                                        String winMoney = StringParser.formatTheNumber((String) result.get("T553805"));
                                        if (winMoney != null && !winMoney.equals("") && !winMoney.equals("0")) {
                                            winningText += (" " + winMoney + " " + mContext.getResources().getString(R.string.text_dollor));
                                        }
                                        break;

                                    case "T5549":
                                        // For T5549 only the T553913 text is shown, with no
                                        // amount.
                                        winningText = (String) result.get("T554913");
                                        break;

                                    // Other tags leave winningText empty, so the win dialog has a
                                    // blank middle line.
                                    default:
                                        break;
                                }
                                tv_text_1.setText(R.string.lucky_game_alert_winning_text_1);
                                tv_text_3.setText(R.string.lucky_game_alert_winning_text_2);
                                tv_text_2.setText(winningText);
                            }

                            dialog_bt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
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
     * Sends the stored card number and password with gameItem.getT55B601(); nothing here handles
     * the reply, and the spin, timers and count update happen only when getApiSuccessReturn
     * receives its broadcast.
     */
    private void runTheSlot() {
        try {
            if (mContext == null) {
                return;
            }
            String pwd = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);                                //shared pwd
            String card = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);                                //shared member
            new GetLuckyGameInfoAsync(mContext, card, pwd, gameItem.getT55B601()).execute();

        } catch (Exception e) {

        }
    }


    /**
     * Builds the accelerometer and a shake detector whose callback goes through gameStart, so
     * shakes follow the same plays-left and running checks as the lever; onResume registers the
     * detector with the sensor manager.
     */
    public void initShakeDetector() {
        if (mActivity == null) {
            return;
        }
        mSensorManager = (SensorManager) (mActivity.getSystemService(Context.SENSOR_SERVICE));   //new一個出來
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);    //設定成加速規感應
        mShakeDetector = new ShakeDetector();                                                 //new一個搖晃偵測器
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int count) {
                gameStart();
            }
        });
    }

    /**
     * BIND_AUTO_CREATE creates ShakeService if it is not running; mContext must be set first,
     * which onViewCreated does before calling this.
     */
    public void bindShakeService() {
        if (!isBind) {
            if (mContext != null) {
                mContext.bindService((new Intent()).setClass(mContext, ShakeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                isBind = true;
            }
        }
    }

    /**
     * Without mActivity the unbind is skipped and isBind stays true.
     */
    public void unbindShakeService() {
        if (isBind) {
            if (mActivity != null) {
                mActivity.unbindService(serviceConnection);
                isBind = false;
            }
        }
    }


    /**
     * Reads the GameItem argument that runTheSlot needs, finds the views and sets up the WebView
     * for a scripted page with DOM storage, a wide viewport and no zoom controls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lucky_game_item_slot, null);
        gameItem = (GameItem) getArguments().get("GameItem");
        abs = view.findViewById(R.id.abl_whole_view);
        tv_count = view.findViewById(R.id.tv_lucky_game_item_count);
        giv_light = view.findViewById(R.id.giv_lucky_game_item_light);
        iv_bar = view.findViewById(R.id.iv_lucky_game_item_bar);
        ll_scroll_area = view.findViewById(R.id.ll_lucky_game_item_scroll);         //下半區塊，計算已拉動距離的view
        wv_slot = view.findViewById(R.id.wv_lucky_game_item);
        wv_slot.getSettings().setJavaScriptEnabled(true);
        wv_slot.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv_slot.getSettings().setDomStorageEnabled(true);
        wv_slot.getSettings().setDisplayZoomControls(false);
        wv_slot.getSettings().setBuiltInZoomControls(false);
        wv_slot.getSettings().setLoadWithOverviewMode(true);
        wv_slot.getSettings().setUseWideViewPort(true);
        wv_slot.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        wv_slot.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps page loads inside the WebView.
        wv_slot.setWebViewClient(new WebViewClient());
        return view;
    }

    /**
     * unbindShakeService runs before mActivity is cleared because it unbinds through mActivity;
     * the nulled views turn pending timer and broadcast callbacks into early returns.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindShakeService();
        mContext = null;
        mActivity = null;
        abs = null;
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
    }

    /**
     * Pairs with the register in onResume, so shakes only count while the fragment is in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(mShakeDetector);      //取消註冊
    }

    /**
     * Scales the root layout to the screen, then registers the sensor and the result receiver; an
     * exception in any step skips the steps after it.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            //計算縮放比例
            getScreenSize();            //獲取螢幕大小
            // E.g. a 1080 px wide screen and a root laid out 720 px wide gives a scale of 1.5 on
            // both axes.
            resizeViewScale(abs, GlobalData.pxWidth);
            if (mContext == null) {
                mContext = getContext();
            }
            if (mActivity == null) {
                mActivity = getActivity();
            }
            isFragmentNotStop = true;
            mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);            //註冊感應器
            // From API 33 a receiver registered at runtime must state if it is exported, so
            // RECEIVER_NOT_EXPORTED is passed; older versions limit senders with a permission
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(getApiSuccessReturn, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(getApiSuccessReturn, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the flag stops SlotCDTimer's dialog after the fragment stops, and the unregister
     * pairs with the registration in onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        isFragmentNotStop = false;
        if (getApiSuccessReturn != null) {
            mContext.unregisterReceiver(getApiSuccessReturn);
        }
    }


    /**
     * Gets the context and activity, sets up and binds the shake parts, then loads the start page
     * only when a connection is present.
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
        initShakeDetector();
        bindShakeService();
        if (CheckUtils.checkInternetConnection(mContext)) {
            findViews();
        } else {
            // Offline, the dialog cannot be cancelled, and its button pops two back stack entries
            // from GlobalData.fm to leave the game.
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    GlobalData.fm.popBackStack();
                    GlobalData.fm.popBackStack();
                }
            }).setCancelable(false).show();
        }

    }

    //region 方法
    private void getScreenSize() {
        //取得螢幕DisplayMetrics
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //取得實際解析度,單位px
        int h = dm.heightPixels;

        //取得螢幕密度
        //例:螢幕900x1800像素  density=2 則dpHeight=~900dp
        final float density = dm.density;
        //取得螢幕寬
        int w = dm.widthPixels;
        // E.g. a 1080x2160 px screen at density 3 stores 360x720 dp, and the raw pixels go to
        // pxWidth and pxHeight.
        GlobalData.dpHeight = h / density;
        GlobalData.dpWidth = w / density;
        GlobalData.pxHeight = h;
        GlobalData.pxWidth = w;
    }

    /**
     * The view's layout params need a fixed pixel width; the same factor on X and Y keeps the
     * aspect ratio.
     */
    private void resizeViewScale(AbsoluteLayout myView, float calculateWidth) {
        float scale = calculateWidth / myView.getLayoutParams().width;//縮放比例
        myView.setScaleX(scale);
        myView.setScaleY(scale);

    }


    //endregion

    //隨機要秀拉霸哪一面
    private String getRandomCurrentTime() {
        // Math.random() is below 1, so random is 0 to 9; 1 to 9 return their listed faces and 0
        // falls to "123", each with a one-in-ten chance.
        int random = (int) (Math.random() * 10);
        switch (random) {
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
}
