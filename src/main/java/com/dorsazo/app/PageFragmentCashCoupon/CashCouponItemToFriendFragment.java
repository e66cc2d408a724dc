/*
 * Shows one cash coupon wallet and lets the user give part of its balance to another member found
 * by phone number. onViewCreated stores the context and calls findViews, which fills the text
 * views from the "wallet" argument and wires both buttons. The confirm button validates the amount
 * and the phone, then looks the phone up with a blocking inquiry. It converts the amount to
 * points, stores them on the wallet, and replaces this fragment with the choose fragment, passing
 * the inquiry result and the wallet. onDestroy clears the context and view fields, and the null
 * checks throughout then stop further work.
 */
package com.dorsazo.app.PageFragmentCashCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.GlobalData;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.GlobalUtils.ViewControl;
import com.dorsazo.app.InfoItem.GiveToFriendItem;
import com.dorsazo.app.PostAsync.MemberInquiryForGiveToFriendAsync;
import com.dorsazo.app.R;
import com.dorsazo.app.custom_object.Wallet;

import java.util.ArrayList;

public class CashCouponItemToFriendFragment extends BaseFragment {

    private Context mContext;
    private ProgressDialog progressDialog;

    private TextView tv_title, tv_date, tv_amt, tv_description;
    private Button bt_yes_to_friend, bt_no_to_friend;
    private EditText ed_to_friend_phone, ed_to_friend_amt;

    /**
     * Runs the inquiry synchronously: execute().get() blocks the calling thread, here the click
     * handler, until the task returns. It returns null when there is no context. If the call
     * throws, it returns the empty list created first, so callers must treat both null and empty
     * as "not found".
     */
    private ArrayList<GiveToFriendItem> doMemberInquiryForGiveToFriend(String phone) {
        ArrayList<GiveToFriendItem> giveToFriendItemList = new ArrayList<>();
        try {
            if (mContext == null) {
                return null;
            }
            // The cast expects the context to be an Activity. A new dialog is created on each call
            // and cleared once dismissed.
            if (progressDialog == null && !((Activity)mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            giveToFriendItemList = new MemberInquiryForGiveToFriendAsync(mContext, phone).execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block dismisses the loading dialog on every path, success or exception,
            // so the spinner never stays on screen after the inquiry.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        return giveToFriendItemList;
    }

    private void findViews() {
        // The arguments must hold a serializable Wallet under the key "wallet"; the caller that
        // opens this fragment is expected to set it.
        final Wallet wallet = (Wallet)getArguments().get("wallet");

        // If the wallet or a view is missing, the method stops early, leaving the texts blank and
        // the buttons without listeners.
        if (wallet == null || tv_title == null || tv_date == null || tv_description == null) {
            return;
        }
        tv_title.setText(wallet.getName());

        if (mContext == null) {
            return;
        }
        // Shows the validity range as the formatted start date, then "~", then the formatted end
        // date.
        tv_date.setText("使用期限：" + StringParser.getDateFormat(wallet.getWalletStartDate()) + "~" + StringParser.getDateFormat(wallet.getDate()));
        // The balance is stored as a string, so it is parsed to int before money formatting.
        tv_amt.setText("餘額：" + StringParser.formatMoney(Integer.valueOf(wallet.getBalance())) + "元");
        tv_description.setText(wallet.getDetail());

        if (bt_yes_to_friend == null) {
            return;
        }

        bt_yes_to_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String friendPhone = ed_to_friend_phone.getText().toString();
                String giveAmount = ed_to_friend_amt.getText().toString();
                ArrayList<GiveToFriendItem> giveToFriendItemList;

                if (mContext == null) {
                    return;
                }

                // The checks run in order and stop at the first failure. Limiting the input to 9
                // characters keeps Integer.valueOf within int range, since 999,999,999 is below
                // 2,147,483,647. Zero and negative amounts are rejected here.
                if (giveAmount == null || giveAmount.equals("") || giveAmount.length() > 9 || Integer.valueOf(giveAmount) <= 0) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("提醒")
                            .setMessage("請輸入正確轉贈金額。")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                }

                // The amount may not exceed the wallet balance; both values are compared as parsed
                // ints.
                if (Integer.valueOf(giveAmount) > Integer.valueOf(wallet.getBalance())) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("提醒")
                            .setMessage("餘額不足，請重新輸入。")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                }

                // The redeemed money is the smallest unit that can be transferred, and the amount
                // must be a whole number of units. For example, with a unit of 100, an amount of
                // 250 leaves 50 and is rejected, while 300 passes.
                int giveMoney = Integer.valueOf(wallet.getRedeemed_money());

                if (Integer.valueOf(giveAmount) % giveMoney != 0) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("提醒")
                            .setMessage("轉贈金額須為" + wallet.getRedeemed_money() + "的倍數")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                }


                // The phone is only checked for being non-empty, and only after all the amount
                // checks pass, so amount errors are reported first.
                if (friendPhone == null || friendPhone.equals("")) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("提醒")
                            .setMessage("請輸入受贈者手機號碼。")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                }
                // This blocks until the server lookup finishes; a null or empty result means no
                // member matched the phone.
                giveToFriendItemList = doMemberInquiryForGiveToFriend(friendPhone);
                if (giveToFriendItemList == null || giveToFriendItemList.size() <= 0) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("提醒")
                            .setMessage("查無此手機號碼資料，請確認手機號碼輸入正確。")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                }

                // convert the entered amount into points: (amount / redeemed money) * redeemed points
                int giveWallet = (Integer.valueOf(giveAmount) / Integer.valueOf(wallet.getRedeemed_money())) * Integer.valueOf(wallet.getRedeemed_point());



                // Because divisibility was already checked, the division is exact. For example, an
                // amount of 300, redeemed money of 100 and redeemed points of 10 give (300 / 100)
                // * 10 = 30, stored as "30". The same wallet object, now carrying this value, goes
                // to the next fragment.
                wallet.setTransferAmt(String.valueOf(giveWallet));

                Bundle giveToFriendItemBundle = new Bundle();
                giveToFriendItemBundle.putSerializable("GiveToFriendItemList", giveToFriendItemList);
                giveToFriendItemBundle.putSerializable("wallet", wallet);

                // Uses the shared fragment manager held in GlobalData. The back stack entry is
                // named after the choose fragment class, so pressing back there returns to this
                // screen.
                FragmentTransaction ft = GlobalData.fm.beginTransaction();
                Fragment fragment = new CashCouponItemToFriendChooseFragment();
                fragment.setArguments(giveToFriendItemBundle);
                ft.replace(R.id.frame_fragment_contain, fragment);
                ft.addToBackStack(CashCouponItemToFriendChooseFragment.class.getName());
                ft.commit();
            }
        });
        if(bt_no_to_friend==null){
            return;
        }
        bt_no_to_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decline button behaves like the system back key, popping this fragment off
                // the back stack.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root view's layout parameters from the XML are
        // not applied.
        View view = inflater.inflate(R.layout.fragment_cash_coupon_item_to_friend, null);
        tv_title = view.findViewById(R.id.tv_cash_coupon_item_page_title);
        tv_date = view.findViewById(R.id.tv_cash_coupon_item_page_date);
        tv_amt = view.findViewById(R.id.tv_cash_coupon_item_page_amt);
        tv_description = view.findViewById(R.id.tv_cash_coupon_item_page_content);
        bt_yes_to_friend = view.findViewById(R.id.bt_discount_coupon_item_yes_to_friend);
        bt_no_to_friend=view.findViewById(R.id.bt_discount_coupon_item_no_to_friend);
        ed_to_friend_phone = view.findViewById(R.id.ed_to_friend_phone);
        ed_to_friend_amt = view.findViewById(R.id.ed_to_friend_amt);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these fields makes the listeners' null checks return early if they run after
        // destruction.
        mContext = null;
        tv_title = null;
        tv_date = null;
        tv_amt = null;
        tv_description = null;
        bt_yes_to_friend = null;
        bt_no_to_friend = null;
        ed_to_friend_phone = null;
        ed_to_friend_amt = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the context when it is null, for example on first resume, so the click handlers
        // have it again.
        if (mContext == null) {
            mContext = getContext();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }
        mContext.getResources().getString(R.string.page_give_to_friend);
        findViews();
    }

}
