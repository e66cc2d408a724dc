/*
 * Shows one birthday gift, passed in the arguments under "BirthdayItem", and lets the member
 * exchange it. initData runs from onViewCreated: it loads the item's image with Glide, shows its
 * description and wires the use button to a confirm dialog. Confirming calls the static
 * requestExchange, which runs connectToDo. connectToDo reads the stored card number and password
 * and sends them with the gift code through SendExchangeGiftRequestAsync. On a "00" reply, a
 * success dialog appears; its button calls ViewControl.popBackFragment(1) and then opens a new
 * BirthdayGiftFragment.
 */
package com.dorsazo.app.PageFragmentBirthdayGift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.BirthdayItem;
import com.dorsazo.app.PostAsync.SendExchangeGiftRequestAsync;
import com.dorsazo.app.R;

public class BirthdayDetailFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;

    /**
     * progressDialog covers initData and progressDialog1 covers the exchange request; each is
     * created once and reused.
     */
    private ProgressDialog progressDialog, progressDialog1;

    private ImageView iv_item_img;
    private TextView tv_description;
    private Button btn_use;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_birthday_detail, null);

        iv_item_img = (ImageView) view.findViewById(R.id.iv_birthday_detail_item_img);
        tv_description = (TextView) view.findViewById(R.id.tv_birthday_detail_item_description);
        btn_use = (Button) view.findViewById(R.id.bt_birthday_item_use);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mContext = null;
        mActivity = null;

        iv_item_img = null;
        tv_description = null;
        btn_use = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        initData();
    }

    private void initData() {

        // mContext must be an Activity for this cast; no loading dialog is made while that
        // activity is finishing.
        if (progressDialog == null
                && !((Activity) mContext).isFinishing())
            progressDialog = ViewControl.setLoadingDialog(mContext);

        Bundle bundle = getArguments();
        if (bundle == null)
            return;

        // A missing item closes the loading dialog and leaves the page empty.
        final BirthdayItem item = (BirthdayItem) bundle.getSerializable("BirthdayItem");
        if (item == null) {
            if (progressDialog != null)
                progressDialog.dismiss();
            return;
        }

        String img_url = item.getT554909(); //T554909商品圖片連結
        String description = item.getT554908();  //T554908商品描述

        // An empty or null link is replaced so Glide is always given a non-null string.
        if (img_url == null || img_url.equals(""))
            img_url = "http://";

        if (mContext == null || iv_item_img == null)
            return;
        Glide.with(mContext).load(img_url).into(iv_item_img);

        if (tv_description == null)
            return;
        tv_description.setText(description);

        String points = item.getT554922();  //T554922商品點數
        // Without points the use button is hidden, and a digit string is put in place so the parse
        // below still has input.
        if (points == null || points.equals("")) {
            btn_use.setVisibility(View.INVISIBLE);
            points = "000";
        }

        // Integer.valueOf throws NumberFormatException if the formatted string is not a whole
        // number. pointValue later picks the confirm message.
        final int pointValue = Integer.valueOf(StringParser.formatTheNumber(points));


        if (btn_use == null)
            return;
        btn_use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gift code is read from the item when the button is clicked, not when the
                // listener is set.
                final String giftCode = item.getT5549();

                // Context and activity are reached through the static accessors. If the activity
                // reference has been cleared, the click returns before any dialog is built.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getFragmentContext(BirthdayDetailFragment.this));
                if (getFragmentActivity(BirthdayDetailFragment.this) == null)
                    return;

                View dialogView = ((LayoutInflater) getFragmentActivity(BirthdayDetailFragment.this)
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);

                dialog.setView(dialogView);

                TextView tv_pos_btn = (TextView) dialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                TextView tv_neg_btn = (TextView) dialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
                TextView tv_msg1 = (TextView) dialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                TextView tv_msg2 = (TextView) dialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
                TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);


                // Created before the listeners are set so both buttons can dismiss this same
                // dialog.
                final AlertDialog alertDialog = dialog.create();
                String title = getFragmentContext(BirthdayDetailFragment.this).getResources().getString(R.string.text_remind);
                String message;
                // For example, pointValue 50 shows the message that mentions needed points, while
                // 0 or a negative value shows the plain exchange question.
                if (pointValue > 0)
                    message = getFragmentContext(BirthdayDetailFragment.this).getString(R.string.string_ask_for_exchanging_coupon_need_point);
                else
                    message = getFragmentContext(BirthdayDetailFragment.this).getResources().getString(R.string.string_ask_for_exchanging_coupon);

                // The second message line is hidden, so the dialog shows only the title and one
                // message.
                tv_msg2.setVisibility(View.GONE);
                tv_title.setText(title);
                tv_msg1.setText(message);
                tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts the request before closing the confirm dialog; the result is
                        // handled in connectToDo's callback.
                        requestExchange(BirthdayDetailFragment.this, giftCode);
                        alertDialog.dismiss();
                    }
                });
                tv_neg_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });

        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void connectToDo(String giftCode) {
        // mContext is cleared in onDestroy, so a call after that does nothing.
        if (mContext == null)
            return;

        if (progressDialog1 == null
                && !((Activity) mContext).isFinishing())
            progressDialog1 = ViewControl.setLoadingDialog(mContext);

        try {
            // Both values come from shared preferences, using the keys held in SharedFunctions.
            String memberPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
            String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
            // The reply is handled in onPostExecute, on the main thread, so the loading dialog
            // shows and the page does not wait for the server.
            new SendExchangeGiftRequestAsync(
                    mContext,
                    memberCardNumber,
                    memberPw,
                    giftCode) {
                @Override
                protected void onPostExecute(String result3) {
            // Dismissed before any return, so the request's loading dialog closes on every reply.
            if (progressDialog1 != null)
                progressDialog1.dismiss();
            if (mContext == null)
                return;

            // A reply without TransXML gives null and shows nothing.
            if (result3 != null && !result3.equals("")) {
                // Only "00" shows the success dialog; any other non-empty code shows nothing.
                if (result3.equals("00")) {
                    //Show a dialog when the exchange succeeded.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    // mActivity supplies the layout inflater for the dialog view.
                    if (mActivity == null)
                        return;

                    @SuppressLint("InflateParams")
                    View dialogView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.item_birthday_gift_exchange_dialog, null);
                    dialog.setView(dialogView);

                    TextView tv_pos_btn = (TextView) dialogView.findViewById(R.id.tv_birthday_gift_exchange_pos_btn);

                    final AlertDialog alertDialog = dialog.create();

                    tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            // Called before changeFragment, so the new gift list is opened after
                            // ViewControl.popBackFragment(1) has run.
                            ViewControl.popBackFragment(1);
                            changeFragment(new BirthdayGiftFragment(), null);
                        }
                    });
                    alertDialog.show();
                }
            }
                }
            }.execute();
        } catch (Exception e) {
            // Exceptions from reading preferences or starting the task are only printed.
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the page's loading dialog is closed here; progressDialog1 is closed in the request
        // callback.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Static accessors let the anonymous listeners read this fragment's cached fields; both return
     * null after onDestroy.
     */
    public static Context getFragmentContext(BirthdayDetailFragment fragment) {
        return fragment.mContext;
    }

    public static Activity getFragmentActivity(BirthdayDetailFragment fragment) {
        return fragment.mActivity;
    }

    /**
     * Routes the confirm button's request into connectToDo on the given fragment.
     */
    public static void requestExchange(BirthdayDetailFragment fragment, String code) {
        fragment.connectToDo(code);
    }
}
