/*
 * Shows one coupon from the "moreCouponItem" argument and lets the member redeem it in a quantity
 * from 1 to 9. onCreateView binds the views, then onViewCreated fills them through findViews, so
 * the view fields must be bound before findViews runs. Confirming the exchange calls
 * connectApiNDo, which starts SendExchangeGiftRequestAsync with the stored card number and
 * password and waits for its result on a plain thread. On a "00" reply a dialog offers to open
 * DiscountCouponFragment. mContext and mActivity are filled in onViewCreated and onResume and
 * cleared in onDestroy; the background thread checks mActivity before posting back.
 */
package com.dorsazo.app.PageFragmentDiscountCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.MoreCouponItem;
import com.dorsazo.app.PostAsync.SendExchangeGiftRequestAsync;
import com.dorsazo.app.R;

import java.util.concurrent.ExecutionException;

public class MoreCouponItemFragment extends BaseFragment {

    private Context mContext;
    private Activity mActivity;

    private ImageView iv_img;
    private TextView tv_date, tv_description;
    private Button bt_number_minus, bt_number_plus, bt_use;
    private EditText et_number;
    private ProgressDialog progressDialog;


    public MoreCouponItemFragment() {
        // Required empty public constructor
    }


    /**
     * Sends the exchange request for the coupon serial number sn and reports the outcome on the UI
     * thread. It returns at once when mContext was cleared by onDestroy.
     */
    private void connectApiNDo(String sn) {

        if (mContext == null) {
            return;
        }

        // The first call creates the loading dialog, and later calls re-show the existing one if
        // it is hidden. Both steps are skipped while the activity is finishing.
        if (progressDialog == null && !((Activity) mContext).isFinishing()) {//ProgressDialog
            progressDialog = ViewControl.setLoadingDialog(mContext);
        } else if (progressDialog != null && !progressDialog.isShowing() && !((Activity) mContext).isFinishing()) {
            progressDialog.show();
        }

        try {

            // Both credentials come from shared preferences under keys held in SharedFunctions and
            // go to the request together with sn.
            String loginPwd = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
            String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);//MemberCardNumber

            final SendExchangeGiftRequestAsync mSendExchangeGiftRequestAsync = new SendExchangeGiftRequestAsync(mContext, cardNumber, loginPwd, sn);

            // get() waits for the task's result on a background thread, so the success dialog
            // below is built on the main thread only after the server has answered.
            mSendExchangeGiftRequestAsync.execute();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String code = null;
                    try {
                        // Blocks only this helper thread until the task finishes; if get() throws,
                        // code stays null.
                        code = mSendExchangeGiftRequestAsync.get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    // A final copy is needed so the UI runnable below can read the result.
                    final String returnCode = code;
                    Activity activity = mActivity;
                    // onDestroy sets mActivity to null, so a fragment destroyed during the wait
                    // posts nothing back.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
            try {

            // The loading dialog is closed before the return code is checked, so it closes on
            // every outcome.
            if (progressDialog != null) progressDialog.dismiss();

            // Only "00" is handled as success; any other non-null code just leaves the loading
            // dialog closed. A null code throws here and is caught below, which shows the failure
            // toast.
            if (returnCode.equals("00")) {//成功

                //設定Dialog和標題
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                // Returns before anything is shown if the activity reference has already been
                // cleared.
                if (mActivity == null) {
                    return;
                }

                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);

                View CustomView = inflater.inflate(R.layout.item_gift_exchange_dialog, null);
                builder.setView(CustomView);

                TextView tv_ok = CustomView.findViewById(R.id.tv_birthday_gift_exchange_pos_btn);
                TextView tv_no = CustomView.findViewById(R.id.tv_birthday_gift_exchange_neg_btn);
                // The dialog is built after setView, and both button listeners capture this same
                // final instance so they can close it.
                final AlertDialog dialog = builder.create();//生成Dialog
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();//關閉Dialog

                        //優惠券page
                        BaseFragment discountCouponFragment;

                        // Pops the back stack and sets both coupon flags before the coupon list is
                        // pushed, with "CouponType" set to "N".
                        ViewControl.popBackFragment(0);
                        ViewControl.setIsDiscountCoupon(true);
                        ViewControl.setIsFreeDiscountCoupon(true);

                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("CouponType", "N");

                        discountCouponFragment = new DiscountCouponFragment();
                        changeFragment(discountCouponFragment, mBundle);

                    }
                });
                tv_no.setOnClickListener(new View.OnClickListener() {//不兌換
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();//關閉Dialog
                    }
                });


                //顯示Dialog
                dialog.show();

            }

            } catch (Exception e) {
                // Catches any failure while building the success dialog, including the null return
                // code, and reports it through the shared failure path.
                e.printStackTrace();
                showExchangeFailed();
            }
                        }
                    });
                }
            }).start();

        } catch (Exception e) {
            // Covers failures during setup, such as reading preferences, building or starting the
            // task, or starting the thread.
            e.printStackTrace();
            showExchangeFailed();
        }

    }

    /**
     * Shared failure path: it closes the loading dialog if one exists and shows a short toast only
     * while a context is still held.
     */
    private void showExchangeFailed() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (mContext != null) {
            Toast.makeText(mContext, "兌換失敗", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the views from the fragment arguments and wires the exchange button. With no arguments
     * nothing is bound at all.
     */
    private void findViews() {

        Bundle bundle = getArguments();//Bundle

        if (bundle == null) {
            return;
        }

        //get MoreCouponItem
        MoreCouponItem moreCouponItem = (MoreCouponItem) bundle.getSerializable("moreCouponItem");

        String imgUrl = moreCouponItem.getT554909();//圖片
        String des = moreCouponItem.getT554908();//內容
        String needPoint = moreCouponItem.getT554922();//兌換需要點數

        // A missing point cost hides the exchange button and uses "000", so the parse below gets
        // digits instead of an empty string.
        if (needPoint == null || needPoint.equals("")) {
            bt_use.setVisibility(View.INVISIBLE);
            needPoint = "000";
        }

        // The parsed cost is used only to choose the confirmation wording below.
        int needPoint_int = Integer.valueOf(StringParser.formatTheNumber(needPoint));

        if (imgUrl == null || imgUrl.equals("")) {
            // An empty URL is replaced with a bare scheme before loading; when Glide cannot load
            // it, the error drawable set in the options is shown.
            imgUrl = "http://";
        }

        // Each view check returns early, so a missing view also skips every binding step after it.
        if (mContext == null || iv_img == null) {
            return;
        }

        //圖片
        RequestOptions options = new RequestOptions()
                .error(R.drawable.ic_title_logo);//預設圖
        Glide.with(mContext)
                .load(imgUrl)
                .apply(options)
                .into(iv_img);

        if (tv_description == null) {
            return;
        }
        tv_description.setText(des);

        if (bt_use == null) {
            return;
        }
        //使用優惠
        bt_use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //設定Dialog和標題
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                if (mActivity == null) {
                    return;
                }

                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);


                View CustomView = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
                builder.setView(CustomView);

                TextView tv_ok = CustomView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                TextView tv_no = CustomView.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
                TextView tv_msg1 = CustomView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                TextView tv_msg2 = CustomView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
                TextView tv_title = CustomView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);

                // The quantity is read when the button is pressed, not when the view is built. A
                // field of "3" stores "300" on the item.
                String number = et_number.getText().toString();//取得數量-個位數
                moreCouponItem.setT554903(number + "00");//設定數量

                // The serial number is captured here and passed to connectApiNDo only if the
                // member confirms.
                final String sn = moreCouponItem.getT5549();

                final AlertDialog dialog = builder.create();

                String title = mContext.getResources().getString(R.string.text_remind);

                String askExchange = "";//顯示文字

                // A positive cost picks the message that mentions points; a cost of zero or less
                // picks the plain one.
                if (needPoint_int > 0) {
                    askExchange = mContext.getString(R.string.string_ask_for_exchanging_coupon_need_point);
                } else {
                    askExchange = mContext.getResources().getString(R.string.string_ask_for_exchanging_coupon);
                }

                // Appends the chosen quantity after a blank line, so with a quantity of 3 the
                // message ends in "兌換數量：3".
                askExchange += "\n\n兌換數量：" + number;

                // The layout has two message lines, but only the first is used here.
                tv_msg2.setVisibility(View.GONE);
                tv_title.setText(title);//設定title
                tv_msg1.setText(askExchange);//顯示內容

                tv_ok.setOnClickListener(new View.OnClickListener() {//確認兌換
                    @Override
                    public void onClick(View v) {
                        // The request is started before this dialog is dismissed.
                        connectApiNDo(sn);//呼叫API
                        dialog.dismiss();//關閉Dialog

                    }
                });
                tv_no.setOnClickListener(new View.OnClickListener() {//不兌換
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();//關閉Dialog
                    }
                });

                dialog.show();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_discount_coupon_item_exchange, null);

        // Clears the discount-coupon flag when this page is built; the success path sets it back
        // to true before opening the coupon list.
        ViewControl.setIsDiscountCoupon(false);

        //設定View
        tv_date = (TextView) view.findViewById(R.id.tv_discount_coupon_item_exchange_date);
        // The date field is hidden on this page.
        if (tv_date.getVisibility() != View.GONE) {
            tv_date.setVisibility(View.GONE);
        }
        tv_description = (TextView) view.findViewById(R.id.tv_discount_coupon_item_exchange_description);
        iv_img = (ImageView) view.findViewById(R.id.iv_discount_coupon_item_exchange_img);

        bt_number_minus = (Button) view.findViewById(R.id.bt_discount_coupon_item_exchange_number_minus);
        bt_number_plus = (Button) view.findViewById(R.id.bt_discount_coupon_item_exchange_number_plus);
        // Each button gets its own listener instance, and the listener decides what to do by
        // checking the clicked view's id.
        bt_number_minus.setOnClickListener(new NumberChangeOnClickListener());
        bt_number_plus.setOnClickListener(new NumberChangeOnClickListener());

        et_number = (EditText) view.findViewById(R.id.ed_discount_coupon_item_exchange_number);
        bt_use = (Button) view.findViewById(R.id.bt_discount_coupon_item_exchange);
        bt_use.setText(R.string.text_exchange_coupon);

        return view;
    }

    /**
     * 將畫面資源釋放
     */
    @Override
    public void onDestroy() {
        // Drops the context, activity and view references; onResume and onViewCreated look them up
        // again if they are null.
        super.onDestroy();

        if (mContext != null) {
            mContext = null;
        }

        if (mActivity != null) {
            mActivity = null;
        }

        if (iv_img != null) {
            iv_img = null;
        }


        if (tv_date != null) {
            tv_date = null;
        }


        if (tv_description != null) {
            tv_description = null;
        }

        if (bt_use != null) {
            bt_use = null;
        }
    }

    /**
     * Restores the context and activity references if onDestroy had cleared them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.mContext == null) {
            this.mContext = getContext();
        }
        if (this.mActivity == null) {
            this.mActivity = getActivity();
        }
    }

    @Override
    public void onStop() {
        // Closes the loading dialog so it is not left on screen after the fragment stops.
        super.onStop();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.mContext == null) {
            this.mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // Sets the page name from a string resource; this needs mContext, which was filled just
        // above.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_discount_coupon));

        // Runs after onCreateView, so all view fields are already bound.
        findViews();

    }

    /**
     * 增減優惠兌換數量
     */
    public class NumberChangeOnClickListener implements View.OnClickListener {

        /**
         * A private constructor means only the enclosing fragment can create these listeners.
         */
        private NumberChangeOnClickListener() {
        }

        @Override
        public void onClick(View v) {

            // An empty field or one that is not a whole number is set back to 1.
            int number;
            try {
                number = Integer.parseInt(et_number.getText().toString());//取得原數量
            } catch (NumberFormatException e) {
                et_number.setText("1");
                return;
            }

            // A click from any other view leaves the number unchanged.
            switch (v.getId()) {
                case R.id.bt_discount_coupon_item_exchange_number_minus://減少數字

                    number--;
                    break;
                case R.id.bt_discount_coupon_item_exchange_number_plus://增加數字

                    number++;
                    break;
            }

            // Keeps the quantity between 1 and 9 by re-reading the field when a step goes out of
            // range. With 9 showing, plus gives 10, which is rejected, so 9 is kept; with 1
            // showing, minus gives 0, so 1 is kept.
            if (number > 9 || number < 1) {//判斷數字是否合法(由1-9)

                number = Integer.parseInt(et_number.getText().toString());//不合法,則數字還原

            }

            final int number_set = number;

            // Clicks already arrive on the UI thread, so runOnUiThread runs this update at once.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        et_number.setText(String.valueOf(number_set));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }
}
