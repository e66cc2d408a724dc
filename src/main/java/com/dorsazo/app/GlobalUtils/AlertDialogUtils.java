/*
 * Builds three kinds of modal alert with the AppCompat AlertDialog builder. One shows a message
 * with a single confirm button. The second does the same, and its confirm button also resets
 * member state and moves to another screen. The third inflates a custom layout with a title, a
 * message and a text view that serves as the confirm button. Each method shows its dialog at once
 * and returns nothing, so the caller gets no report of the click.
 */
package com.dorsazo.app.GlobalUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.Activity.AppCertificationActivity;
import com.dorsazo.app.R;

public class AlertDialogUtils {

    /**
     * 沒有客製化的綜合型 AlertDialog
     * @param context : Activity context
     * @param title : 提示框標題
     * @param informationString : 提示訊息
     * @param posButtonString : 肯定鍵文字
     * **/
    public static void alertDialogNotCustomView(final Context context, String title , String informationString , String posButtonString ) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // setCancelable(false) means Back and taps outside do not close the dialog, so the
        // positive button is the only way out.
        builder.setTitle(title)
                .setMessage(informationString)
                .setCancelable(false)
                .setPositiveButton(posButtonString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * alertDialogNotCustomViewForResponse14
     * 沒有客製化的綜合型 AlertDialog，按下肯定鍵後清除會員資料並回到 AppCertificationActivity。
     * @param context : Activity context
     * @param title : 提示框標題
     * @param informationString : 提示訊息
     * @param posButtonString : 肯定鍵文字
     * @param activity : 本對話窗執行的Activity，按下肯定鍵後結束。
      */
    public static void alertDialogNotCustomViewForResponse14(final Context context, String title , String informationString , String posButtonString, final Activity activity ) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(informationString)
                .setCancelable(false)
                .setPositiveButton(posButtonString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The confirm handler runs in this order: dismiss,
                        // MemberInfoData.clearData, set the SharedFunctions.mGetInFirstTime flag
                        // to true, start AppCertificationActivity, then finish the given activity.
                        // The data is cleared before the new screen is launched. activity must be
                        // non-null, or the last call throws.
                        dialog.dismiss();

                        MemberInfoData.clearData(context);
                        SharePreferencesUtility.setGetInFirstTime(context, SharedFunctions.mGetInFirstTime, true);
                        Intent intent = new Intent();
                        intent.setClass(context, AppCertificationActivity.class);
                        context.startActivity(intent);
                        activity.finish();

                    }
                })
                .show();

    }



    //======================================================

    /**
     * 功能：有標題的提示畫面
     * @param context          Activity context
     * @param titleString      標題文字
     * @param centerTextString 中間說明文字字串
     **/
    public static void alertDialogCustomView_haveTitle(
            Context context,
            String titleString,
            String centerTextString
    ) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The view is inflated with no parent because the dialog supplies its own container, which
        // is why the lint warning is suppressed.
        @SuppressLint("InflateParams")
        View view = layoutInflater.inflate(R.layout.item_alertdialog_customvitw_havetitle, null);
        alertDialogBuilder.setView(view);

        TextView tv_dialog = (TextView) view.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        TextView tv_dialogCenterInfo = (TextView) view.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
        TextView tv_dialogTitle = (TextView) view.findViewById(R.id.tv_alertdialog_customview_havetitle_title);

        // The dialog is created before the click listener is set so that the listener can capture
        // it as a final local and dismiss it.
        final AlertDialog dialog = alertDialogBuilder.create(); // create dialog
        tv_dialogTitle.setText(titleString); //
        tv_dialogCenterInfo.setText(centerTextString);

        // This dialog stays cancelable, unlike the other two, so Back or a tap outside also
        // dismisses it.
        tv_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }
}
