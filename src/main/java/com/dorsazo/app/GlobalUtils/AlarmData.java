/*
 * Two countdown timers that do nothing on each tick and, when they run out, send a broadcast whose
 * Intent carries only the action BroadcastMSG.ALARM_INTENT. Both send the same action, so a
 * receiver cannot tell which timer finished. Neither counts until the caller invokes start().
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

public class AlarmData {

    /**
     *
     * 功能：倒數計時器，時間到時，並發出廣播。
     * Countdown Timer, at the time of time, and for broadcasting.
     * **/
    //Complete the add member progress

    //CompleteAddMemberCDTimer
    public static class CompleteAddMemberCDTimer extends CountDownTimer {
        /**
         * Held for the timer's whole lifetime and used only in onFinish to send the broadcast.
         */
        public Context context;

        public CompleteAddMemberCDTimer(Context context, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.context = context;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // The Intent has no extras, component or package, so any receiver registered for this
            // action gets it.
            Intent intent = new Intent();
            intent.setAction(BroadcastMSG.ALARM_INTENT);
            context.sendBroadcast(intent);

        }
    }

    /**
     *
     * 功能：倒數計時器，時間到時，並發出廣播。
     * Countdown Timer, at the time of time, and for broadcasting.
     *
     * **/
    public static class FlashPictureCDTimer extends CountDownTimer {

        public Context context;



        public FlashPictureCDTimer(Context context, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.context = context;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Intent intent = new Intent();
            intent.setAction(BroadcastMSG.ALARM_INTENT); //ALARM_INTENT
            context.sendBroadcast(intent);
        }

    }



}
