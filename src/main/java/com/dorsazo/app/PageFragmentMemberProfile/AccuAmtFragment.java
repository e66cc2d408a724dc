/*
 * Shows a member's profile summary: name, grade icon and label, accumulated amount and membership
 * validity period, all read from shared preferences. Each onResume resets isThreadComplete and,
 * when online, calls initItem; when offline, a blocking dialog leaves the page instead. initItem
 * asks dialogHandler to show a loading dialog. A background thread then posts the label updates to
 * the UI thread and afterwards asks the handler to dismiss the dialog. onCreateView, onViewCreated
 * or onResume must set the context and activity fields before the thread runs, and onStop and
 * onDestroy dismiss any dialog still showing.
 */
package com.dorsazo.app.PageFragmentMemberProfile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.CheckUtils;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.R;

public class AccuAmtFragment extends BaseFragment {

    private Activity mActivity;
    private Context mContext;
    private TextView tv_name, tv_member_grade, tv_accu_amt, tv_exp_date, tv_accu_amt_title, tv_desc;
    private ImageView iv_member_grade;
    private ProgressDialog progressDialog;
    /**
     * Set false at each onResume and true when a loading pass ends; the thread does its work only
     * while it is false.
     */
    private boolean isThreadComplete;

    private static final int SHOW_LOADING = 1;
    private static final int DISMISS_LOADING = 2;

    /**
     * Built with no Looper argument, the handler is bound to the thread that constructs the
     * fragment. It is the one place that creates progressDialog and clears the reference.
     */
    private Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case SHOW_LOADING:
                    if (mContext == null)
                        return;

                    // The cast assumes the context is an Activity. A dialog is created only when
                    // none exists and the activity is not finishing, so repeated show messages
                    // never stack dialogs.
                    if (progressDialog == null && !((Activity) mContext).isFinishing())
                        progressDialog = ViewControl.setLoadingDialog(mContext);
                    break;

                case DISMISS_LOADING:
                    if (progressDialog == null)
                        return;

                    progressDialog.dismiss();
                    // Clearing the reference lets the next show message build a fresh dialog.
                    progressDialog = null;
                    break;
            }
        }
    };

    private void initItem() {
        // The show message is queued ahead of the label updates, so the loading dialog goes up
        // before the labels change.
        dialogHandler.sendEmptyMessage(SHOW_LOADING);

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isThreadComplete) {
                    try {
                        // After onDestroy these fields are null, and the thread returns before
                        // touching any view.
                        if (mContext == null)
                            return;

                        if (mActivity == null)
                            return;

                        // All preference reads and view updates run on the UI thread; the
                        // background thread only schedules them.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //顯示會員姓名
                                String name = SharePreferencesUtility.getMemberUsername(mContext, SharedFunctions.mMemberUsername);
                                tv_name.setText(name + " 貴賓您好");

                                //會員等級代號 V:鑽石級會員 G:金級會員 S:銀級會員 N:零級會員
                                String memberGrade = SharePreferencesUtility.getMemberGrade(mContext, SharedFunctions.mMemberGrade);
                                // Grade codes pick the icon and label and hide fields that do not
                                // apply. V hides the description, the amount and the amount title;
                                // G hides the description; S hides the validity dates; N hides
                                // nothing. Any other code clears the icon with resource 0 and
                                // leaves the label empty.
                                switch (memberGrade)
                                {
                                    case "V": //鑽石級
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_diamond);
                                        memberGrade = "鑽石級會員";
                                        tv_desc.setVisibility(View.INVISIBLE);
                                        tv_accu_amt.setVisibility(View.INVISIBLE);
                                        tv_accu_amt_title.setVisibility(View.INVISIBLE);
                                        break;

                                    case "G": //金級
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_gold);
                                        memberGrade = "金級會員";
                                        tv_desc.setVisibility(View.INVISIBLE);
                                        break;

                                    case "S": //銀級
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_silver);
                                        memberGrade = "銀級會員";
                                        tv_exp_date.setVisibility(View.INVISIBLE);
                                        break;

                                    case "N": //零級
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_zero);
                                        memberGrade = "零級會員";
                                        break;

                                    default:
                                        iv_member_grade.setImageResource(0);
                                        memberGrade = "";
                                }
                                tv_member_grade.setText("您目前等級為 " + memberGrade);

                                //累計的金額
                                String netAmt = SharePreferencesUtility.getNetAmt(mContext, SharedFunctions.mNetAmt);

                                //會籍有效期
                                String startDate = SharePreferencesUtility.getMemberRightStartDate(mContext, SharedFunctions.mMemberRightStartDate);
                                String closeDate = SharePreferencesUtility.getMemberRightCloseDate(mContext, SharedFunctions.mMemberRightCloseDate);
                                // Only the first eight characters are kept, so a 14-character
                                // value is cut to 8 before StringParser.getDateFormat formats it;
                                // shorter values pass through unchanged.
                                if (startDate.length() >= 8)
                                    startDate = startDate.substring(0, 8);

                                if (closeDate.length() >= 8)
                                    closeDate = closeDate.substring(0, 8);

                                startDate = StringParser.getDateFormat(startDate);
                                closeDate = StringParser.getDateFormat(closeDate);

                                tv_exp_date.setText("會籍有效期：" + startDate + "~" + closeDate);
                                // The amount is shown as the stored text, with no number
                                // formatting.
                                tv_accu_amt.setText(netAmt);
                            }
                        });
                    } catch (Exception e) {
                        // This catch covers only failures in this thread. The posted UI code runs
                        // later on the UI thread, outside this try.
                        e.printStackTrace();
                    }

                    // The dismiss message is sent after the UI work is posted. When both go
                    // through the main thread's queue, the dialog therefore closes after the
                    // labels are set.
                    dialogHandler.sendEmptyMessage(DISMISS_LOADING);
                    isThreadComplete = true;
                }
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accu_amt, null);

        if (mContext == null)
            mContext = getContext();

        //findViewById
        iv_member_grade = (ImageView) view.findViewById(R.id.iv_member_grade);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_member_grade = (TextView) view.findViewById(R.id.tv_member_grade);
        tv_accu_amt = (TextView) view.findViewById(R.id.tv_accu_amt);
        tv_exp_date = (TextView) view.findViewById(R.id.tv_exp_date);
        tv_accu_amt_title = (TextView) view.findViewById(R.id.tv_accu_amt_title);
        tv_desc = (TextView) view.findViewById(R.id.tv_desc);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A dialog still on screen is dismissed so that it does not outlive the fragment. Clearing
        // the context and activity makes a late thread return early.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();

        // Reset so that every return to this page reloads the labels.
        isThreadComplete = false;

        //頁面名稱
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_accu_amt));

        if (CheckUtils.checkInternetConnection(mContext)) {
            initItem();
        } else {
            //無網路 顯示說明視窗
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes the loading dialog once the page is no longer visible.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
            mContext = getContext();

        // The fields are filled here as well, since the thread and the handler rely on them.
        if (mActivity == null)
            mActivity = getActivity();
    }
}
