/*
 * Runs a lucky-game slot screen. It shows how many free plays are left and starts a play from the
 * Start button, a shake, or a drag on the bar image, then sends the request through
 * GetLuckyGameInfoAsync. The success broadcast starts SlotCDTimer, which plays music and runs the
 * frame animation in gameAnime, and SlotBarUpCDTimer; it also picks a target frame from the result
 * tag and raises the used-play count held in gameItem. When the 9.5-second countdown ends, the
 * result dialog appears and Start gets its listener back. slotRunningOrNot and removing Start's
 * listener keep a second play from starting while one is running, and the static accessors give
 * the inner and anonymous classes access to the fragment's fields. Receivers are registered in
 * onStart and removed in onStop, the shake listener is registered in onResume and removed in
 * onPause, and the shake service is bound in onViewCreated and unbound in onDestroy.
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
import com.dorsazo.app.PostAsync.GetLuckyGameInfoAsync;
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

/**
 * Expects its arguments Bundle to carry a GameItem under the key "GameItem"; onCreateView reads it
 * without a check, and every play count in the class comes from its T55B604 and T55B605 strings.
 */
public class LuckyGameItemWheelFragment extends BaseFragment {
    private ImageView luckyGame;
    private Button start;
    private LinearLayout ll_game;
    /**
     * Holds the play counters as strings: T55B604 minus T55B605 gives the free plays left, and the
     * success receiver raises T55B605 by one per play while it is below T55B604.
     */
    private GameItem gameItem;
    private Context mContext;
    private Activity mActivity;
    private ImageView iv_bar;
    private LinearLayout ll_scroll_area;
    private WebView wv_slot;
    private ShakeDetector mShakeDetector;
    private String url;
    /**
     * The frame that the last animation phase steps up to. The success receiver sets it to a
     * shuffled pick before the stepping phase reads it; a T5538 result leaves it unchanged.
     */
    public int targetSlot;
    /**
     * Shared between gameAnime, which resets these, and its background thread, which advances
     * them: spinStep is the frame sent while spinning, spinRound counts finished passes through
     * the frames, and slotPosition is the frame sent while stepping toward targetSlot.
     */
    public int spinStep = 1;
    public int spinRound = 0;
    public int slotPosition = 1;
    /**
     * True while a play is in progress, so gameStart ignores further taps, shakes and drags;
     * SlotCDTimer's finish step and the failure broadcast clear it.
     */
    private Boolean slotRunningOrNot = false;
    /**
     * findViews seeds both. currentTime then gets a fixed string per result tag or a random one
     * from getRandomCurrentTime, and lastTime copies it after each successful response.
     */
    private String lastTime = "", currentTime = "";
    private GifImageView giv_light;
    private TextView tv_count;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * isFragmentNotStop is false from onStop until the next onResume, which keeps SlotCDTimer's
     * finish step from showing its dialog. isBind records whether bindShakeService has bound, so
     * binding and unbinding each happen once.
     */
    private boolean isFragmentNotStop = true, isBind;

    /**
     * Returns early when there is no context, in which case no Start listener is attached. The
     * free-play count is T55B604 minus T55B605, clamped at zero: "3" and "1" give 2, while "1" and
     * "3" give 0. Integer.valueOf throws on a non-numeric string.
     */
    private void findViews() {
        if (mContext == null) {
            return;
        }
        // Builds the slot URL from a string resource and appends a slots query parameter with an
        // empty value.
        url = mContext.getResources().getString(R.string.url_lucky_game_slot) + "?slots=";
        lastTime = "000";
        currentTime = "xxx";

        int countLucky = Integer.valueOf(gameItem.getT55B604()) - Integer.valueOf(gameItem.getT55B605()), placeLucky;
        placeLucky = countLucky > 0 ? countLucky : 0;
        if (tv_count == null) {
            return;
        }
        tv_count.setText("今天還有 " + placeLucky + " 次免費機會");
        // Start is wired only after the count is shown. gameStart removes this listener while a
        // play runs, and the finish and failure paths attach a new one.
        start.setOnClickListener(new MyOnClickListener());
    }

    /**
     * 玩遊戲圖示動畫
     */
    private void gameAnime() {
        // Resets the icon and the animation state, then starts a background thread that posts
        // frame numbers to a Handler, which swaps the icon drawable. 1 shows the pressed image, 2
        // to 8 show app_game_01 to app_game_07, and any other value shows app_game_08. SlotCDTimer
        // reaches this method from the success receiver's runOnUiThread block, so the Handler is
        // bound to the main looper and the drawable changes on the UI thread.
        luckyGame.setImageResource(R.drawable.app_game_orig);
        spinStep = 1;
        spinRound = 0;
        // Stepping starts at frame 2, so a targetSlot of 2 is shown at once and a higher target is
        // reached one frame per 400 ms.
        slotPosition = 2;
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages can still arrive after the fragment is detached; dropping them avoids
                // calling getResources on a fragment that has no host.
                if (!isAdded()) {
                    return;
                }
                int m = msg.what;
                if (m == 1) {
                    getLuckyGame(LuckyGameItemWheelFragment.this).setImageDrawable(getResources().getDrawable(R.drawable.app_game_pressed));
                } else if (m == 2) {
                    getLuckyGame(LuckyGameItemWheelFragment.this).setImageDrawable(getResources().getDrawable(R.drawable.app_game_01));
                } else if (m == 3) {
                    getLuckyGame(LuckyGameItemWheelFragment.this).setImageDrawable(getResources().getDrawable(R.drawable.app_game_02));
                } else if (m == 4) {
                    getLuckyGame(LuckyGameItemWheelFragment.this).setImageDrawable(getResources().getDrawable(R.drawable.app_game_03));
                } else if (m == 5) {
                    getLuckyGame(LuckyGameItemWheelFragment.this).setImageDrawable(getResources().getDrawable(R.drawable.app_game_04));
                } else if (m == 6) {
                    getLuckyGame(LuckyGameItemWheelFragment.this).setImageDrawable(getResources().getDrawable(R.drawable.app_game_05));
                } else if (m == 7) {
                    getLuckyGame(LuckyGameItemWheelFragment.this).setImageDrawable(getResources().getDrawable(R.drawable.app_game_06));
                } else if (m == 8) {
                    getLuckyGame(LuckyGameItemWheelFragment.this).setImageDrawable(getResources().getDrawable(R.drawable.app_game_07));
                } else {
                    getLuckyGame(LuckyGameItemWheelFragment.this).setImageDrawable(getResources().getDrawable(R.drawable.app_game_08));
                }
            }
        };
        // Spin fast for a few rounds, slow down, then step toward the target slot
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each loop posts spinStep and, when it is 9, resets it to 1 and increments
                // spinRound before the shared increment, so the first pass sends 1 to 9 and later
                // passes send 2 to 9. That is 9 frames at 200 ms (1800 ms) here, then 3 passes of
                // 8 frames at 100 ms (2400 ms), then one pass at 300 ms (2400 ms): about 6600 ms
                // before stepping begins.
                while (spinRound < 1) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Message msg = new Message();
                    msg.what = spinStep;
                    mHandler.sendMessage(msg);
                    if (spinStep == 9) {
                        spinStep = 1;
                        spinRound++;
                    }
                    spinStep++;
                }

                while (spinRound >= 1 && spinRound <= 3) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Message msg = new Message();
                    msg.what = spinStep;
                    mHandler.sendMessage(msg);
                    if (spinStep == 9) {
                        spinStep = 1;
                        spinRound++;
                    }
                    spinStep++;
                }

                while (spinRound == 4) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Message msg = new Message();
                    msg.what = spinStep;
                    mHandler.sendMessage(msg);
                    if (spinStep == 9) {
                        spinStep = 1;
                        spinRound++;
                    }
                    spinStep++;
                }

                // Posts slotPosition every 400 ms for as long as the fragment is added, moving it
                // up by one until it equals targetSlot; after that the same frame is posted again,
                // so the icon stays on the target. Example: for targetSlot 7, frames 2 to 7 are
                // sent at about 7.0 s to 9.0 s after the animation starts.
                while (spinRound > 4 && isAdded()) {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Message msg = new Message();
                    msg.what = slotPosition;
                    mHandler.sendMessage(msg);
                    if (slotPosition != targetSlot) {
                        slotPosition += 1;
                    }
                }
            }
        }).start();
    }

    /**
     * Stores the display size in GlobalData in both pixels and density-independent pixels; dp is
     * pixels divided by density, so 1080 px at density 3.0 becomes 360 dp.
     */
    private void getScreenSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int px_h = dm.heightPixels;
        float scale = dm.density;
        int px_w = dm.widthPixels;
        GlobalData.dpHeight = px_h / scale;
        GlobalData.dpWidth = px_w / scale;
        GlobalData.pxHeight = px_h;
        GlobalData.pxWidth = px_w;
    }

    /**
     * Maps a drag on the bar image to bar frames by the touch's y position within the view, in
     * pixels: below 170 shows bar_1, 170 up to 280 shows bar_2, and 280 or more starts a play.
     */
    public class MyOnTouchListener implements View.OnTouchListener {
        public float touchY;

        private MyOnTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    touchY = event.getY();
                    if (getBarImage(LuckyGameItemWheelFragment.this) != null) {
                        if (touchY < 170) {
                            if (getBarImage(LuckyGameItemWheelFragment.this) == null) {
                                return false;
                            }
                            getBarImage(LuckyGameItemWheelFragment.this).setImageResource(R.drawable.ic_game_slot_bar_1);
                        } else if (touchY >= 170 && touchY < 280) {
                            if (getBarImage(LuckyGameItemWheelFragment.this) == null) {
                                return false;
                            }
                            getBarImage(LuckyGameItemWheelFragment.this).setImageResource(R.drawable.ic_game_slot_bar_2);
                        } else if (touchY >= 280) {
                            gameStart();
                        }
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
            return true;
        }
    }

    /**
     * Starts a play only for the view with id start; a new instance is attached each time Start is
     * re-enabled.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.start) {
                gameStart();
            }
        }
    }

    /**
     * Does nothing while a play is in progress. With free plays left, it marks the play running,
     * removes Start's listener so taps are ignored until a finish or failure path restores it,
     * shows the light animation and sends the request. With none left, it removes the listener and
     * asks whether to spend T55B606 points on one more play.
     */
    private void gameStart() {
        if (!slotRunningOrNot) {
            // The count is recomputed from gameItem rather than read from the label, so it
            // includes the increment the success receiver made after the previous play.
            final int count, countLucky = Integer.valueOf(gameItem.getT55B604()) - Integer.valueOf(gameItem.getT55B605());
            count = countLucky > 0 ? countLucky : 0;
            if (count > 0) {
                slotRunningOrNot = true;
                if (start == null) {
                    return;
                }
                start.setOnClickListener(null);
                if (giv_light != null) {
                    if (giv_light.getVisibility() != View.VISIBLE) {
                        giv_light.setVisibility(View.VISIBLE);
                    }
                }
                runTheSlot();
            } else if (count <= 0) {
                if (start == null) {
                    return;
                }
                start.setOnClickListener(null);
                if (mContext == null || mActivity == null) {
                    return;
                }
                AlertDialog.Builder builders = new AlertDialog.Builder(mContext);
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View displayDialog;
                displayDialog = inflater.inflate(R.layout.item_lucky_game_item_redeem_question_play_dialog, null);
                builders.setView(displayDialog);
                TextView text1, btPosition, btNegative;
                text1 = displayDialog.findViewById(R.id.tv_content);
                btPosition = displayDialog.findViewById(R.id.tv_lucky_game_item_block_dialog_position_bt);
                btNegative = displayDialog.findViewById(R.id.tv_lucky_game_item_block_dialog_negative_bt);
                text1.setText("您已用完當日免費遊玩次數\n可以扣除 " + gameItem.getT55B606() + " 點再玩一次。");
                final AlertDialog dialog = builders.create();
                // Confirming runs the same steps as the free path but skips the count check;
                // declining re-enables Start.
                btPosition.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        setSlotRunning(LuckyGameItemWheelFragment.this, true);
                        if (getLightView(LuckyGameItemWheelFragment.this) != null) {
                            if (getLightView(LuckyGameItemWheelFragment.this).getVisibility() != View.VISIBLE) {
                                getLightView(LuckyGameItemWheelFragment.this).setVisibility(View.VISIBLE);
                            }
                        }
                        runSlot(LuckyGameItemWheelFragment.this);
                    }
                });
                btNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        getStartButton(LuckyGameItemWheelFragment.this).setOnClickListener(new MyOnClickListener());
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * 後台資料處理
     */
    public class SlotCDTimer extends CountDownTimer {

        private MediaPlayer mediaPlayer;
        public Boolean won;
        public Map result;
        public String fallbackText;

        /**
         * The player and the animation start in the constructor, so both begin as soon as the
         * object is created, before start() is called; the success receiver creates and starts the
         * timer in one expression.
         */
        public SlotCDTimer(long millisInFuture, long countDownInterval, Boolean won, Map r, String defaultErrorMsg) {
            super(millisInFuture, countDownInterval);
            this.won = won;
            this.result = r;
            this.fallbackText = defaultErrorMsg;
            if (mediaPlayer == null && getAppContext(LuckyGameItemWheelFragment.this) != null) {
                mediaPlayer = MediaPlayer.create(getAppContext(LuckyGameItemWheelFragment.this), R.raw.game_slot_music_2);
            }
            mediaPlayer.start();
            startAnimation(LuckyGameItemWheelFragment.this);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // The player is stopped if it is still playing when the countdown ends, and always
            // released.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Clearing the flag here, before the dialog is built, lets gameStart accept a new play
            // as soon as the countdown ends.
            setSlotRunning(LuckyGameItemWheelFragment.this, false);
            // A worker thread reads the stopped flag and the counters, then moves back to the UI
            // thread for all view work. If the fragment is stopped, the label update, the listener
            // restore and the dialog are all skipped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isNotStopped(LuckyGameItemWheelFragment.this)) {
                        final int countLater;
                        // Same clamped difference as in findViews. The success receiver has
                        // already raised T55B605 for this play, so the label shows the plays left
                        // after it.
                        countLater = Integer.valueOf(getGameItem(LuckyGameItemWheelFragment.this).getT55B604()) - Integer.valueOf(getGameItem(LuckyGameItemWheelFragment.this).getT55B605());
                        final int countLucky = countLater > 0 ? countLater : 0;
                        if (getHostActivity(LuckyGameItemWheelFragment.this) == null) {
                            return;
                        }
                        getHostActivity(LuckyGameItemWheelFragment.this).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getCountView(LuckyGameItemWheelFragment.this) == null) {
                                    return;
                                }
                                getCountView(LuckyGameItemWheelFragment.this).setText("今天還有 " + countLucky + " 次免費機會");
                                if (getStartButton(LuckyGameItemWheelFragment.this) == null) {
                                    return;
                                }
                                // Re-enabling Start here pairs with its removal in gameStart.
                                getStartButton(LuckyGameItemWheelFragment.this).setOnClickListener(new MyOnClickListener());
                                if (getAppContext(LuckyGameItemWheelFragment.this) == null) {
                                    return;
                                }
                                AlertDialog.Builder builders = new AlertDialog.Builder(getAppContext(LuckyGameItemWheelFragment.this));
                                if (getHostActivity(LuckyGameItemWheelFragment.this) == null) {
                                    return;
                                }
                                LayoutInflater inflater = (LayoutInflater) getHostActivity(LuckyGameItemWheelFragment.this).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View displayDialog;
                                displayDialog = inflater.inflate(R.layout.item_lucky_game_item_after_play_dialog, null);
                                builders.setView(displayDialog);
                                TextView text1, text2, text3, btPosition;
                                text1 = displayDialog.findViewById(R.id.tv_lucky_game_item_dialog_text1);
                                text2 = displayDialog.findViewById(R.id.tv_lucky_game_item_dialog_text2);
                                text3 = displayDialog.findViewById(R.id.tv_lucky_game_item_dialog_text3);
                                btPosition = displayDialog.findViewById(R.id.tv_lucky_game_item_dialog_position_bt);
                                final AlertDialog dialog = builders.create();

                                // When won is false only text2 is filled, so text1 and text3 keep
                                // whatever text the layout gives them.
                                if (!won) {
                                    text2.setText(fallbackText);
                                } else {
                                    String buffer2 = "", buffer3 = "";
                                    // Each tag reads its own keys from result; a tag not listed
                                    // here leaves buffer2 and buffer3 empty, so the dialog shows
                                    // the heading above empty lines.
                                    switch ((String) result.get("tag")) {
                                        case "T5532":
                                            buffer3 = getAppContext(LuckyGameItemWheelFragment.this).getString(R.string.lucky_game_alert_winning_text_2);
                                            buffer2 = (String) result.get("T553206");
                                            String amount = ((String) result.get("T553202"));
                                            // The amount is added only when it is present and its
                                            // formatted form is not "0"; the result reads as the
                                            // T553206 name, a space, the formatted amount, a space
                                            // and the points label.
                                            if (amount != null && !amount.equals("")) {
                                                String standardAmount = StringParser.formatTheNumber(amount);
                                                if (!standardAmount.equals("0")) {
                                                    buffer2 += " " +
                                                            standardAmount +
                                                            " " +
                                                            getAppContext(LuckyGameItemWheelFragment.this).getResources().getString(R.string.text_point);
                                                }
                                            }
                                            break;
                                        case "T5538":
                                            buffer2 = (String) result.get("T553814");
                                            String point = ((String) result.get("T553805"));
                                            // Here the value is formatted before the checks, so
                                            // the null and empty tests apply to formatTheNumber's
                                            // result rather than to the raw T553805 value.
                                            point = StringParser.formatTheNumber(point);
                                            if (point != null && !point.equals("") && !point.equals("0")) {
                                                buffer2 += " " + point + " " + getAppContext(LuckyGameItemWheelFragment.this).getResources().getString(R.string.text_dollor);
                                            }
                                            break;
                                        // T5549 shows only the T554913 name with the third winning
                                        // text, and no amount.
                                        case "T5549":
                                            buffer2 = (String) result.get("T554913");
                                            buffer3 = getAppContext(LuckyGameItemWheelFragment.this).getString(R.string.lucky_game_alert_winning_text_3);
                                            break;
                                    }

                                    // text1 gets the winning heading only on this path.
                                    text1.setText(R.string.lucky_game_alert_winning_text_1);
                                    text3.setText(buffer3);
                                    text2.setText(buffer2);
                                }
                                // The button only closes the dialog; Start was already re-enabled
                                // above.
                                btPosition.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                }
            }).start();
        }
    }


    /**
     * Plays the bar sound once and, when the countdown ends (500 ms as the success receiver uses
     * it), puts the bar image back to its first frame.
     */
    public class SlotBarUpCDTimer extends CountDownTimer {

        private MediaPlayer mediaPlayer;

        public SlotBarUpCDTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            if (mediaPlayer == null && getAppContext(LuckyGameItemWheelFragment.this) != null) {
                mediaPlayer = MediaPlayer.create(getAppContext(LuckyGameItemWheelFragment.this), R.raw.game_slot_bar_sound);
            }
            // The completion listener releases the player and clears the field when the sound
            // ends, separately from the countdown.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    mediaPlayer = null;
                }
            });
            mediaPlayer.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // The bar view may be null; in that case only the sound plays.
            if (getBarImage(LuckyGameItemWheelFragment.this) == null) {
                return;
            }
            getBarImage(LuckyGameItemWheelFragment.this).setImageResource(R.drawable.ic_game_slot_bar_1);
        }
    }

    /**
     * Scales the layout evenly by the target width divided by its layout-params width: a layout
     * 360 px wide with slotScWidth 540 gets a scale of 1.5 on both axes. The division is done in
     * float because slotScWidth is a float.
     */
    private void resizeViewScale(AbsoluteLayout luckySc, float slotScWidth)//控制轉輪圖片大小
    {
        final ViewGroup.LayoutParams params = luckySc.getLayoutParams();
        final int originalWidth = params.width;
        final float scale = slotScWidth / originalWidth;
        luckySc.setScaleX(scale);
        luckySc.setScaleY(scale);
    }

    /**
     * 點擊玩遊戲
     */
    private void runTheSlot() {
        // Sends the play request with the stored card number and login password and the game's
        // T55B601 id. Nothing is read back here; this fragment reacts to the outcome only through
        // getApiSuccessReturn and getApiFailedReturn. Any exception is swallowed.
        try {

            if (mContext == null) {
                return;
            }

            String MemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
            String MemberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
            String FunctionID = gameItem.getT55B601();
            GetLuckyGameInfoAsync info = new GetLuckyGameInfoAsync(mContext, MemberCardNumber, MemberLoginPw, FunctionID);
            info.execute();
        } catch (Exception e) {

        }
    }

    /**
     * mSensorManager, mAccelerometer and mShakeDetector must exist before onResume registers the
     * listener; onViewCreated calls this first, and it runs before onResume in the fragment
     * lifecycle. Each detected shake goes through startGame into gameStart, so shaking acts like
     * pressing Start.
     */
    public void initShakeDetector() {
        if (mActivity == null) {
            return;
        }
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

            @Override
            public void onShake(int count) {
                startGame(LuckyGameItemWheelFragment.this);
            }
        });
    }

    /**
     * Binds to ShakeService with BIND_AUTO_CREATE, so the service is created if it is not already
     * running; isBind keeps a second call from binding again. Without a context nothing happens
     * and isBind stays false.
     */
    public void bindShakeService() {
        if (!isBind) {
            if (mContext != null) {
                Intent intent = new Intent();
                intent.setClass(mContext, ShakeService.class);
                mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                isBind = true;
            }
        }
    }

    /**
     * Unbinds only when a bind was recorded and the activity is still known; isBind is cleared
     * only after the unbind call.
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
     * Keeps the service instance taken from the binder while connected and drops it on disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public ShakeService shakeService;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ShakeService.ServiceBinder binder = (ShakeService.ServiceBinder) service;
            shakeService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            shakeService = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view;
        view = inflater.inflate(R.layout.fragment_lucky_game_item_wheel, null);

        Bundle bundle = getArguments();
        gameItem = (GameItem) bundle.get("GameItem");
        start = view.findViewById(R.id.start);

        luckyGame = view.findViewById(R.id.lucky_game);

        luckyGame.setImageResource(R.drawable.app_game_orig);

        ll_game = view.findViewById(R.id.ll_game);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams params = luckyGame.getLayoutParams();
        // The ratio comes from the drawable's intrinsic size, so the app_game_orig image set just
        // above decides it.
        double height_ratio = Double.valueOf(luckyGame.getDrawable().getIntrinsicHeight()) / Double.valueOf(luckyGame.getDrawable().getIntrinsicWidth());
        //图片长宽比例
        params.height = (int) Math.round(metrics.widthPixels * height_ratio);
        params.width = Math.round(metrics.widthPixels);
        luckyGame.setLayoutParams(params);
        params = ll_game.getLayoutParams();
        params.height = (int) Math.round(metrics.widthPixels * height_ratio);
        params.width = Math.round(metrics.widthPixels);
        ll_game.setLayoutParams(params);

        tv_count = view.findViewById(R.id.tv_lucky_game_item_count);

        return view;
    }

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

    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(mShakeDetector);
    }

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
            mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // These are registered in onStart and unregistered in onStop, so each start is
            // paired with one stop.
            // RECEIVER_NOT_EXPORTED is honoured from API 33; below that the NOT_EXPORTED_PERMISSION
            // registration keeps broadcasts from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(getApiSuccessReturn, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), Context.RECEIVER_NOT_EXPORTED);
                mContext.registerReceiver(getApiFailedReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(getApiSuccessReturn, new IntentFilter("API_RESPONSE_CODE_SUCCESS"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
                mContext.registerReceiver(getApiFailedReturn, new IntentFilter("API_RESPONSE_CODE_FAILED"), BroadcastMSG.NOT_EXPORTED_PERMISSION, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isFragmentNotStop = false;
        if (getApiSuccessReturn != null) {
            mContext.unregisterReceiver(getApiSuccessReturn);
            mContext.unregisterReceiver(getApiFailedReturn);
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

        initShakeDetector();
        bindShakeService();

        if (CheckUtils.checkInternetConnection(mContext)) {
            findViews();
        } else {
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GlobalData.fm.popBackStack();
                    GlobalData.fm.popBackStack();
                }
            }).setCancelable(false).show();

        }
    }

    // A failed play stops the spin and gives Start back; MainActivity shows the error.
    private BroadcastReceiver getApiFailedReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Start gets a new listener because gameStart removed the old one; this receiver does
            // not change gameItem's counters.
            slotRunningOrNot = false;
            if (giv_light != null) {
                giv_light.setVisibility(View.INVISIBLE);
            }
            if (start != null) {
                start.setOnClickListener(new MyOnClickListener());
            }
        }
    };

    /**
     * A non-empty GetLuckyGameResult map counts as a win; an empty or missing one counts as a
     * loss, with ApiResponseErrorMsg as the message. Either way the receiver starts the 9.5 s
     * result timer (which also starts the animation), sets currentTime, plays the bar sound and
     * records the play.
     */
    private BroadcastReceiver getApiSuccessReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            final HashMap resultMap = (HashMap) intent.getSerializableExtra("GetLuckyGameResult");
            if (getHostActivity(LuckyGameItemWheelFragment.this) == null) {
                return;
            }
            getHostActivity(LuckyGameItemWheelFragment.this).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resultMap != null && resultMap.size() > 0) {
                        // The timer starts the animation before targetSlot is set below; that
                        // order works because the animation reads targetSlot only in its stepping
                        // phase, about 6.6 s later.
                        new SlotCDTimer(9500, 200, true, resultMap, errorMsg).start();
                        switch ((String) resultMap.get("tag")) {
                            case "T5532":
                                // A T5532 result stops on frame 2, 5, 7 or 9 and a T5549 result on
                                // frame 3, 4, 6 or 8; the frame is chosen by shuffling the list
                                // and taking its first element.
                                List<String> slotResultList1 = Arrays.asList("2", "5", "7", "9");
                                Collections.shuffle(slotResultList1);
                                targetSlot = Integer.parseInt(slotResultList1.get(0));
                                setCurrentTime(LuckyGameItemWheelFragment.this, "000");
                                break;
                            case "T5538":
                                setCurrentTime(LuckyGameItemWheelFragment.this, "333");
                                break;
                            case "T5549":
                                List<String> slotResultList3 = Arrays.asList("3", "4", "6", "8");
                                Collections.shuffle(slotResultList3);
                                targetSlot = Integer.parseInt(slotResultList3.get(0));
                                setCurrentTime(LuckyGameItemWheelFragment.this, "111");
                                break;
                        }
                    } else {
                        new SlotCDTimer(9500, 200, false, null, errorMsg).start();
                        setCurrentTime(LuckyGameItemWheelFragment.this, rollCurrentTime(LuckyGameItemWheelFragment.this));
                    }

                    new SlotBarUpCDTimer(500, 500).start();
                    // The used count goes up by one only while it is below the maximum, so a play
                    // paid with points after the free plays are used up, say at 3 of 3, leaves
                    // T55B605 at 3 and the label at 0.
                    int counting = Integer.valueOf(getGameItem(LuckyGameItemWheelFragment.this).getT55B605());
                    int max = Integer.valueOf(getGameItem(LuckyGameItemWheelFragment.this).getT55B604());
                    if (counting < max) {
                        getGameItem(LuckyGameItemWheelFragment.this).setT55B605(String.valueOf(counting + 1));
                    }
                    // CalendarData's current date is stored as an integer, so Integer.valueOf
                    // needs it to be a numeric string.
                    SharePreferencesUtility.setLastPlayedTime(context, SharedFunctions.mLastPlayedTime, Integer.valueOf(CalendarData.getCurrentDate()));
                    setLastTime(LuckyGameItemWheelFragment.this, getCurrentTime(LuckyGameItemWheelFragment.this));
                }
            });
        }
    };

    /**
     * These static accessors let inner and anonymous classes read and write the fragment's fields
     * through an explicit instance; the getters return null for any field that onDestroy has
     * cleared.
     */
    public static ImageView getLuckyGame(LuckyGameItemWheelFragment fragmentThis) {
        return fragmentThis.luckyGame;
    }

    public static boolean isNotStopped(LuckyGameItemWheelFragment fragmentThis) {
        return fragmentThis.isFragmentNotStop;
    }

    public static GameItem getGameItem(LuckyGameItemWheelFragment fragmentThis) {
        return fragmentThis.gameItem;
    }

    public static Activity getHostActivity(LuckyGameItemWheelFragment fragmentThis) {
        return fragmentThis.mActivity;
    }

    public static TextView getCountView(LuckyGameItemWheelFragment fragmentThis) {
        return fragmentThis.tv_count;
    }

    public static String getCurrentTime(LuckyGameItemWheelFragment fragmentThis) {
        return fragmentThis.currentTime;
    }

    /**
     * Returns the value it stored, so it can be used inline.
     */
    public static String setCurrentTime(LuckyGameItemWheelFragment fragmentThis, String newTimeString) {
        fragmentThis.currentTime = newTimeString;
        return newTimeString;
    }

    public static String rollCurrentTime(LuckyGameItemWheelFragment fragmentThis) {
        return fragmentThis.getRandomCurrentTime();
    }

    public static String setLastTime(LuckyGameItemWheelFragment fragmentThis, String newTimeString) {
        fragmentThis.lastTime = newTimeString;
        return newTimeString;
    }

    /**
     * Entry point for the shake listener.
     */
    public static void startGame(LuckyGameItemWheelFragment fragmentThis) {
        fragmentThis.gameStart();
    }

    public static ImageView getBarImage(LuckyGameItemWheelFragment fragmentThis) {
        return fragmentThis.iv_bar;
    }

    public static Boolean setSlotRunning(LuckyGameItemWheelFragment fragmentThis, Boolean newStatus) {
        fragmentThis.slotRunningOrNot = newStatus;
        return newStatus;
    }

    /**
     * Math.random() times 10, truncated, gives 0 to 9. Values 1 to 9 select the listed strings and
     * 0 falls through to the default "123", each with one chance in ten.
     */
    private String getRandomCurrentTime() {
        String returnTime = "";
        int selectedType = (int) (Math.random() * 10);
        switch (selectedType) {
            case 1:
                returnTime = "012";
                break;
            case 2:
                returnTime = "021";
                break;
            case 3:
                returnTime = "022";
                break;
            case 4:
                returnTime = "131";
                break;
            case 5:
                returnTime = "134";
                break;
            case 6:
                returnTime = "242";
                break;
            case 7:
                returnTime = "323";
                break;
            case 8:
                returnTime = "344";
                break;
            case 9:
                returnTime = "400";
                break;
            case 10:
                returnTime = "432";
                break;
            default:
                returnTime = "123";
                break;
        }
        return returnTime;
    }

    public static GifImageView getLightView(LuckyGameItemWheelFragment fragmentThis) {
        return fragmentThis.giv_light;
    }

    /**
     * Used by the paid-play confirm button, which skips gameStart's count check.
     */
    public static void runSlot(LuckyGameItemWheelFragment fragmentThis) {
        fragmentThis.runTheSlot();
    }

    public static Button getStartButton(LuckyGameItemWheelFragment fragmentThis) {
        return fragmentThis.start;
    }

    public static Context getAppContext(LuckyGameItemWheelFragment fragmentThis) {
        return fragmentThis.mContext;
    }

    /**
     * Called from SlotCDTimer's constructor, so each result timer starts a new animation thread.
     */
    public static void startAnimation(LuckyGameItemWheelFragment fragmentThis) {
        fragmentThis.gameAnime();
    }


}
